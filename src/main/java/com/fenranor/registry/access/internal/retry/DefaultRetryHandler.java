package com.fenranor.registry.access.internal.retry;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.NoHttpResponseException;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Apache's {@link DefaultHttpRequestRetryHandler} that additionally retries requests which failed with
 * {@link NoHttpResponseException}, logging such retries at trace level only.
 */
class DefaultRetryHandler extends DefaultHttpRequestRetryHandler {
	private static final Logger logger = LoggerFactory.getLogger(DefaultRetryHandler.class);

	/**
	 * The listed exception classes are never retried, and requestSentRetryEnabled decides whether
	 * a request already sent may be retried.
	 */
	protected DefaultRetryHandler(final int retryCount, final boolean requestSentRetryEnabled, final Collection<Class<? extends IOException>> clazzes) {
		super(retryCount, requestSentRetryEnabled, clazzes);
	}

	protected DefaultRetryHandler(final int retryCount, final boolean requestSentRetryEnabled) {
		super(retryCount, requestSentRetryEnabled);
	}

	/**
	 * Uses the no-argument defaults of DefaultHttpRequestRetryHandler.
	 */
	protected DefaultRetryHandler() {}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean retry = super.retryRequest(exception, executionCount, context);
		if(retry) {
			return true;
		}
		//NoHttpResponseException is retried here as long as the retry count allows it,
		//even when the default handler declined to retry it.
		if(exception instanceof NoHttpResponseException && executionCount <= getRetryCount()) {
			if(logger.isTraceEnabled()) {
				logger.trace("Retrying request that failed with "  + NoHttpResponseException.class.getName());
			}
			return true;
		}
		return false;
	}
}
