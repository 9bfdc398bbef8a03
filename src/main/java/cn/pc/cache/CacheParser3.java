/*
 * One Jackson ObjectMapper, created with each instance and shared by both methods, does the work.
 * parse takes a TypeReference so that generic targets such as Map<String, Object> keep their type
 * parameters.
 */
package cn.pc.cache;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * json字符串与对象互转, 转换失败时抛出非受检异常
 */
public class CacheParser3 {
	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T parse(String json, TypeReference<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			// Jackson's message and the cause are both kept, so the caller still sees which part
			// of the text failed.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String unparse(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
