// Stand-in for the HTTP client library cn.melneria.r.client, which no registry serves.
package cn.melneria.r.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

/** Turns a response into the value that the template call returns. */
public interface ResponseExtractor<T> {
	T extractData(HttpResponse response) throws IOException;
}
