/*
 * Holds one retry handler per thread in a static ThreadLocal, so setting it affects only the
 * calling thread.
 */
package com.fenranor.registry.access.internal.retry;

import org.apache.http.client.HttpRequestRetryHandler;

/**
 * A very simple holder of {@link HttpRequestRetryHandler} instances using {@link ThreadLocal}.
 */
public class MethodLevelRetryHandlerThreadLocal {
	private static final ThreadLocal<HttpRequestRetryHandler> holder = new ThreadLocal<>();

	private MethodLevelRetryHandlerThreadLocal() {}

	public static HttpRequestRetryHandler get() {
		return holder.get();
	}

	public static void set(HttpRequestRetryHandler overridingHandler) {
		holder.set(overridingHandler);
	}
	
	/**
	 * Until this is called, get keeps returning the handler for later calls on the same thread.
	 */
	public static void remove() {
		holder.remove();
	}
}
