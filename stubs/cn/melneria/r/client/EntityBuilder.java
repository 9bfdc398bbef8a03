// Stand-in for the HTTP client library cn.melneria.r.client, which no registry serves.
package cn.melneria.r.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/** Builds a URL-encoded form body in UTF-8. */
public class EntityBuilder {
	private final List<NameValuePair> params = new ArrayList<>();

	public static EntityBuilder entity() {
		return new EntityBuilder();
	}

	public EntityBuilder params(Map<String, Object> params) {
		for (Map.Entry<String, Object> param : params.entrySet()) {
			this.params.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}
		return this;
	}

	public HttpEntity build() {
		return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
	}
}
