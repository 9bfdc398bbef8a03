/*
 * Runs JsonClient against one base address. It first puts a newsfeed onto the httpsqs queue named
 * bip, then switches to direct mode and sends a newsfeed and a system notice to the base itself.
 * Next it sends a weibo that reads the user settings under /setting and queues its message. Last
 * it takes one message from the bip queue, printing every JsonResult.
 */
package cn.pc.example;

import java.util.HashMap;
import java.util.Map;

import cn.melneria.r.client.SimpleHttpTemplate;
import cn.pc.util.JsonClient;
import cn.pc.util.JsonResult;

/**
 * 调用方示例: 参数为BIP接口、httpsqs队列和用户配置服务的基地址, 如 http://127.0.0.1:8765
 */
public class JsonClientExample {
	public static void main(String[] args) {
		// The base address must be given: with no argument, this line throws
		// ArrayIndexOutOfBoundsException.
		String base = args[0];
		String queueUrl = base + "/httpsqs?name=bip&opt=put";
		JsonClient client = new JsonClient();
		client.setSimpleHttpTemplate(new SimpleHttpTemplate());
		Map<String, Object> contents = new HashMap<>();
		contents.put("text", "你好");

		print("newsfeed by httpsqs", client.newsfeed(queueUrl, 1001, 1, contents));
		client.setDirectToBIP(true);
		print("newsfeed direct to BIP", client.newsfeed(base, 1001, 1, contents));
		print("sysnotice direct to BIP", client.sysnotice(base, 1, 1001, 2, contents));
		print("sendWeibo", client.sendWeibo(base + "/setting", queueUrl, 1001, "weibo", 3, contents));
		print("getHttpJsonResult", client.getHttpJsonResult(base + "/httpsqs?name=bip&opt=get"));
	}

	private static void print(String call, JsonResult json) {
		System.out.println(call + ": code=" + json.getCode() + " message=" + json.getMessage() + " result=" + json.getResult());
	}
}
