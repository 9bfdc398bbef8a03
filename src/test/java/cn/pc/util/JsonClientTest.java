package cn.pc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.melneria.r.client.SimpleHttpTemplate;
import standin.StandInServer;

/** Each job of JsonClient against the stand-in server of stubs/, started on a free port. */
public class JsonClientTest {
	static HttpServer server;
	static String base;
	JsonClient client = new JsonClient();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick. The settings path is relative to the working directory, so
		// the tests must run from the project root.
		server = StandInServer.start(0, "stubs/settings.json");
		server.createContext("/empty", exchange -> {
			// A length of -1 sends headers with no body at all, which is the reply the
			// empty-result tests need.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	{
		// JUnit 4 creates a new instance for every test method, so each test gets a fresh client
		// and template. A direct-mode flag set in one test therefore never carries into another.
		client.setSimpleHttpTemplate(new SimpleHttpTemplate());
	}

	private static Map<String, Object> one(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	private static String queue(String name) {
		return base + "/httpsqs?name=" + name + "&opt=put";
	}

	private String take(String name) {
		return client.getHttpJsonResult(base + "/httpsqs?name=" + name + "&opt=get").getResult();
	}

	/** Takes one BIP message off the queue and gives its msg part. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> message(String name, String actionType) {
		// A queued BIP message is a JSON object with appName, actionType and msg. Within msg,
		// content is itself a JSON string, which is why callers parse it again.
		Map<String, Object> data = client.json2Map(take(name));
		assertEquals("bip", data.get("appName"));
		assertEquals(actionType, data.get("actionType"));
		return (Map<String, Object>) data.get("msg");
	}

	private Map<String, Object> settingParams(long accountId) {
		Map<String, Object> params = new HashMap<>();
		params.put("accountId", accountId);
		params.put("genName", "weibo");
		return params;
	}

	@Test
	public void getHttpJsonResultParsesACodeReplyAndWrapsAnyOther() {
		JsonResult json = client.getHttpJsonResult(base + "/intf/newsfeed.jsp?act=create&accountId=1&typeId=2&content=%7B%7D");
		assertEquals(0, json.getCode());
		assertEquals("created", json.getMessage());
		assertEquals("2", client.json2Map(json.getResult()).get("typeId"));
		// A plain-text reply without a code field comes back whole in result.
		assertEquals("HTTPSQS_GET_END", client.getHttpJsonResult(base + "/httpsqs?name=none&opt=get").getResult());
	}

	@Test
	public void getSendsItsParamsInGbkOnTheUrl() throws Exception {
		// The value holds a space, &, = and ? plus non-ASCII characters, so one round trip checks
		// both the escaping and the GBK encoding.
		assertEquals("HTTPSQS_PUT_OK", client.get(queue("get"), one("data", "中文 &=?")).getResult());
		assertEquals("中文 &=?", take("get"));
	}

	@Test
	public void postSendsItsParamsAsAForm() throws Exception {
		assertEquals("HTTPSQS_PUT_OK", client.post(queue("post"), one("data", "中文 &=?")).getResult());
		assertEquals("中文 &=?", take("post"));
	}

	@Test
	public void newsfeedGoesDirectToBipOrAsOneQueueMessage() {
		Map<String, Object> contents = one("text", "你好 & 再见");
		client.setDirectToBIP(true);
		JsonResult json = client.newsfeed(base, 7, 3, contents);
		assertEquals(0, json.getCode());
		Map<String, Object> item = client.json2Map(json.getResult());
		assertEquals("7", item.get("accountId"));
		assertEquals(contents, item.get("content"));

		client.setDirectToBIP(false);
		assertEquals("HTTPSQS_PUT_OK", client.newsfeed(queue("newsfeed"), 7, 3, contents).getResult());
		// In queue mode the contents arrive as a JSON string inside msg, and parsing it back must
		// give the original map.
		assertEquals(contents, client.json2Map((String) message("newsfeed", "createNewsfeed").get("content")));
		// Only one message was queued, so the second take finds the queue empty.
		assertEquals("HTTPSQS_GET_END", take("newsfeed"));
	}

	@Test
	public void sysnoticeGoesDirectToBipOrAsOneQueueMessage() {
		client.setDirectToBIP(true);
		JsonResult json = client.sysnotice(base, 5, 7, 3, one("text", "通知"));
		assertEquals(0, json.getCode());
		assertEquals("5", client.json2Map(json.getResult()).get("senderId"));

		client.setDirectToBIP(false);
		assertEquals("HTTPSQS_PUT_OK", client.sysnotice(queue("sysnotice"), 5, 7, 3, one("text", "通知")).getResult());
		// In the queued message senderId is the number 5, unlike the string "5" in the direct
		// reply.
		assertEquals(5, message("sysnotice", "createSysnotice").get("senderId"));
	}

	@Test
	public void weiboByHttpsqsPostsOneCreateWeiboMessage() {
		assertEquals("HTTPSQS_PUT_OK", client.weiboByHttpsqs(queue("weibo"), 7, 3, one("text", "微博")).getResult());
		Map<String, Object> msg = message("weibo", "createWeibo");
		assertEquals(7, msg.get("accountId"));
		assertEquals(one("text", "微博"), client.json2Map((String) msg.get("content")));
	}

	@Test
	public void getSettingReadsTheSettingsAndGivesNullWithoutUrlOrOnFailure() throws IOException {
		List<?> settings = (List<?>) client.getSetting(base + "/setting", settingParams(1002)).get("result");
		assertEquals(false, ((Map<?, ?>) settings.get(0)).get("settingStatus"));
		// A null URL and a port with no listener both make getSetting give null instead of
		// throwing.
		assertNull(client.getSetting(null, settingParams(1002)));
		assertNull(client.getSetting("http://127.0.0.1:" + closedPort(), settingParams(1002)));
	}

	@Test
	public void sendWeiboQueuesTheContentsWithTheSettingsWhereOneIsOn() {
		Map<String, Object> contents = new HashMap<>();
		contents.put("text", "微博");
		assertEquals("HTTPSQS_PUT_OK", client.sendWeibo(base + "/setting", queue("on"), 1001, "weibo", 3, contents).getResult());
		Map<String, Object> sent = client.json2Map((String) message("on", "createWeibo").get("content"));
		assertEquals("微博", sent.get("text"));
		// Both setting entries for account 1001 and group weibo travel inside the sent contents.
		assertEquals(2, ((List<?>) sent.get("setting")).size());
	}

	@Test
	public void sendWeiboRefusesNullContentsAndUsersWithoutSettingsAndSendsNothingWhenAllAreOff() {
		JsonResult json = client.sendWeibo(base + "/setting", queue("off"), 1001, "weibo", 3, null);
		assertFailed("内容不能为空", json);
		json = client.sendWeibo(base + "/setting", queue("off"), 9999, "weibo", 3, new HashMap<>());
		assertFailed("没有用户配置", json);
		json = client.sendWeibo(base + "/setting", queue("off"), 1002, "weibo", 3, new HashMap<>());
		// Account 1002's settings are off: the call succeeds with code 0 and no message, yet the
		// later take shows that nothing was queued.
		assertEquals(0, json.getCode());
		assertNull(json.getMessage());
		assertEquals("HTTPSQS_GET_END", take("off"));
	}

	@Test
	public void json2MapReadsAnObjectAndGivesAnEmptyMapForBlankOrBadText() {
		Map<String, Object> map = client.json2Map("{\"a\":1,\"b\":\"中文\"}");
		assertEquals(1, map.get("a"));
		assertEquals("中文", map.get("b"));
		assertTrue(client.json2Map(" ").isEmpty());
		assertTrue(client.json2Map("{bad").isEmpty());
	}

	@Test
	public void aFailedCallGivesCodeMinusOne() throws IOException {
		// A 404 reply and a refused connection both give the same fixed failure message from
		// getHttpJsonResult.
		for (String url : new String[] { base + "/nothing", "http://127.0.0.1:" + closedPort() }) {
			JsonResult json = client.getHttpJsonResult(url);
			assertFailed("接口调用出错", json);
		}
		JsonResult json = client.newsfeedByDirect(base + "/nothing", 7, 3, one("text", "x"));
		// newsfeedByDirect reports the HTTP status line as its message instead.
		assertFailed("HTTP/1.1 404 Not Found", json);
	}

	@Test
	public void anEmptyReplyThrowsFromGetAndPostAndFailsNewsfeed() {
		try {
			client.get(base + "/empty", one("a", 1));
			fail();
		} catch (Exception e) {
			assertEquals("返回空结果集,提交有误!", e.getMessage());
		}
		try {
			client.post(base + "/empty", one("a", 1));
			fail();
		} catch (Exception e) {
			assertEquals("返回空结果集,提交有误!", e.getMessage());
		}
		JsonResult json = client.newsfeedByDirect(base + "/empty", 7, 3, one("text", "x"));
		assertFailed("返回空结果集,提交有误!", json);
	}

	@Test
	public void aBipErrorReplyComesBackParsed() {
		JsonResult json = client.newsfeedByDirect(base, 7, 3, null);
		assertFailed("content is not a JSON object", json);
	}

	private static void assertFailed(String message, JsonResult json) {
		assertEquals(-1, json.getCode());
		assertEquals(message, json.getMessage());
	}

	private static int closedPort() throws IOException {
		// The socket is closed on leaving the block, so the returned port has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
