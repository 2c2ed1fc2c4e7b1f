/*
 * Callback that receives a response, with its status, reason phrase and content stream, along with
 * headers that map each name to a list of values.
 */
package io.macaw.commons.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ResponseHandler {
	void handle(Response response, Map<String, List<String>> headers) throws IOException;
	
	interface Response extends AutoCloseable {
		InputStream getContent() throws IOException;
		int getStatusCode();
		String getReasonPhrase();
	}
}
