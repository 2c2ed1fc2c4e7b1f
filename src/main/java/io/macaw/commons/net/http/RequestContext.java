/*
 * Gives per-request settings: a retry policy and the body's content type.
 */
package io.macaw.commons.net.http;

public interface RequestContext {
	RetryPolicy getRetryPolicy();
	String getContentType();
}
