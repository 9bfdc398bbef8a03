// Stand-in for the HTTP client library cn.melneria.r.client, which no registry serves:
// real HTTP through Apache HttpClient 4.5.
package cn.melneria.r.client;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/** Sends a request, hands the response to the extractor and releases the connection. */
public class SimpleHttpTemplate {
	private final CloseableHttpClient client = HttpClients.createDefault();

	public <T> T get(String url, Map<String, String> headers, ResponseExtractor<T> extractor) throws IOException {
		return execute(new HttpGet(url), headers, extractor);
	}

	public <T> T post(String url, Map<String, String> headers, ResponseExtractor<T> extractor, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, headers, extractor);
	}

	private <T> T execute(HttpRequestBase request, Map<String, String> headers, ResponseExtractor<T> extractor) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		// The handler form consumes the entity and releases the connection, also when the extractor throws.
		return client.execute(request, extractor::extractData);
	}
}
