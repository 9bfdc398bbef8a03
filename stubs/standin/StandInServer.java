// Stand-in for three hosts that can't be had here, in one small HTTP server on 127.0.0.1:
// the BIP interface (/intf/newsfeed.jsp, /intf/sysnotice.jsp), an httpsqs queue (/httpsqs)
// and the user-setting service (/setting). Arguments: the port (0 for a free one) and the settings file.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	interface Handler {
		String reply(Map<String, String> params) throws IOException;
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final List<Map<String, Object>> created = new ArrayList<>();
	private final Map<String, Deque<String>> queues = new HashMap<>();
	private final Map<String, Map<String, Object>> settings;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String settingsFile) throws IOException {
		return new StandInServer(port, settingsFile).server;
	}

	private StandInServer(int port, String settingsFile) throws IOException {
		settings = mapper.readValue(new File(settingsFile), new TypeReference<Map<String, Map<String, Object>>>() {});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		handle("/intf/newsfeed.jsp", p -> bip(p, "accountId", "typeId", "content"));
		handle("/intf/sysnotice.jsp", p -> bip(p, "senderId", "accountId", "typeId", "content"));
		handle("/httpsqs", this::httpsqs);
		handle("/setting", this::setting);
		server.start();
	}

	private void handle(String path, Handler handler) {
		server.createContext(path, exchange -> {
			String reply = handler.reply(params(exchange));
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** The query in GBK, as JsonClient.get encodes it; a POST form body in the charset its Content-Type names. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		decode(exchange.getRequestURI().getRawQuery(), "GBK", params);
		if ("POST".equals(exchange.getRequestMethod())) {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
			Scanner body = new Scanner(exchange.getRequestBody(), "ISO-8859-1").useDelimiter("\\A");
			decode(body.hasNext() ? body.next() : null, charset, params);
		}
		return params;
	}

	private static void decode(String text, String charset, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/** Creates an item from the named parameters, content being a JSON object, and keeps it under a running id. */
	private String bip(Map<String, String> params, String... names) throws IOException {
		if (!"create".equals(params.get("act"))) return answer(-1, "act must be create", null);
		Map<String, Object> item = new LinkedHashMap<>();
		for (String name : names) {
			if (params.get(name) == null) return answer(-1, "missing " + name, null);
			item.put(name, params.get(name));
		}
		Object content;
		try {
			content = mapper.readValue(params.get("content"), Object.class);
		} catch (IOException e) {
			content = null;
		}
		if (!(content instanceof Map)) return answer(-1, "content is not a JSON object", null);
		item.put("content", content);
		created.add(item);
		item.put("id", created.size());
		return answer(0, "created", mapper.writeValueAsString(item));
	}

	private String answer(int code, String message, String result) throws IOException {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", code);
		answer.put("message", message);
		if (result != null) answer.put("result", result);
		return mapper.writeValueAsString(answer);
	}

	private String httpsqs(Map<String, String> params) {
		String name = params.get("name"), opt = params.get("opt"), data = params.get("data");
		if (name == null) return "HTTPSQS_ERROR";
		Deque<String> queue = queues.computeIfAbsent(name, k -> new ArrayDeque<>());
		// Queues live only in memory with no length limit, so a put here never fails for a full
		// queue; the httpsqs server keeps queues on disk and answers HTTPSQS_PUT_END when one is
		// full.
		if ("put".equals(opt) && data != null) {
			// Data is taken only from the data parameter, decoded from the query or a POST form.
			// The httpsqs server instead stores a POST's raw body as the message, so a form post
			// would be queued with its "data=" prefix there.
			queue.add(data);
			return "HTTPSQS_PUT_OK";
		}
		if ("get".equals(opt)) return queue.isEmpty() ? "HTTPSQS_GET_END" : queue.poll();
		return "HTTPSQS_ERROR";
	}

	/** The account's setting list for the group, from the settings file: {"accountId":{"genName":[...]}}. */
	private String setting(Map<String, String> params) throws IOException {
		Map<String, Object> groups = settings.get(params.get("accountId"));
		Object list = groups == null ? null : groups.get(params.get("genName"));
		return mapper.writeValueAsString(list == null ? Collections.emptyMap() : Collections.singletonMap("result", list));
	}
}
