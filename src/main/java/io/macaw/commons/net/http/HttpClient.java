/*
 * Declares a client that is set up through init and then sends POST and PUT requests with byte or
 * string bodies, handing each response to a ResponseHandler; close comes from AutoCloseable.
 */
package io.macaw.commons.net.http;

import java.io.IOException;

public interface HttpClient extends AutoCloseable {
	void init(HttpClientContext clientContext);
	void post(RequestContext requestContext, String url, byte[] body, ResponseHandler responseHandler) throws IOException;
	void post(RequestContext requestContext, String url, String body, ResponseHandler responseHandler) throws IOException;
	void put(RequestContext requestContext, String url, byte[] body, ResponseHandler responseHandler) throws IOException;
	void put(RequestContext requestContext, String url, String body, ResponseHandler responseHandler) throws IOException;
}
