package com.fenranor.registry.access;

/**
 * Represents a retry policy to be used during query retries
 *
 * @deprecated use io.macaw.commons.net.http.RetryPolicy class instead
 */
@Deprecated
public interface RetryPolicy extends io.macaw.commons.net.http.RetryPolicy {
}
