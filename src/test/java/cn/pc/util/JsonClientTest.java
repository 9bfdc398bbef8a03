package cn.pc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class JsonClientTest {
	JsonClient client = new JsonClient();

	@Test
	public void json2MapReadsAnObjectAndGivesAnEmptyMapForBlankOrBadText() {
		Map<String, Object> map = client.json2Map("{\"a\":1,\"b\":\"中文\"}");
		assertEquals(1, map.get("a"));
		assertEquals("中文", map.get("b"));
		assertTrue(client.json2Map(" ").isEmpty());
		assertTrue(client.json2Map("{bad").isEmpty());
	}
}
