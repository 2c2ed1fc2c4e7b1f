package com.fenranor.registry.access.internal.retry;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * A retry handler that never retries a failed request.
 */
public class NoRetryHandler implements HttpRequestRetryHandler {

	/**
	 * Refuses every exception at every count, so the first I/O failure ends the request.
	 */
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		return false;
	}
}
