/*
 * Creates an HttpClientImpl and runs init on it with the given context before returning it.
 */
package io.macaw.commons.net.http;

import io.macaw.commons.net.http.internal.HttpClientImpl;

public class HttpClientBuilder {

	public static HttpClient initDefaultClient(HttpClientContext clientContext) {
		HttpClient httpClient = new HttpClientImpl();
		httpClient.init(clientContext);
		return httpClient;
	}

}
