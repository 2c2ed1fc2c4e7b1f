package com.fenranor.registry.access.internal.retry;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves which retry handler decides on a retry: the method-level handler held by
 * {@link MethodLevelRetryHandlerThreadLocal} if one is set for the current thread,
 * otherwise the client-level handler.
 */
public class DelegatingRetryHandler implements HttpRequestRetryHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(DelegatingRetryHandler.class);
	
	private HttpRequestRetryHandler clientLevelRetryHandler;

	public DelegatingRetryHandler(HttpRequestRetryHandler clientLevelRetryHandler) {
		this.clientLevelRetryHandler = clientLevelRetryHandler;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// The thread-local is read on every decision, so a handler set for one call must be
		// removed afterwards or it governs later requests on the same thread.
		HttpRequestRetryHandler methodLevelRetryHandler = MethodLevelRetryHandlerThreadLocal.get();
		if(methodLevelRetryHandler != null) {
			logger.debug("Execution count: " + executionCount + " with method-level retry handler: " + methodLevelRetryHandler);
			// When a method-level handler is present, the client-level handler is never consulted.
			return methodLevelRetryHandler.retryRequest(exception, executionCount, context);
		}
		logger.debug("Execution count: " + executionCount + " with client-level retry handler: " + clientLevelRetryHandler);
		// Throws NullPointerException if the constructor was given null.
		return clientLevelRetryHandler.retryRequest(exception, executionCount, context);
	}
}
