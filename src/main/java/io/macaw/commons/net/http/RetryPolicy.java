/*
 * Describes a retry policy by its type name and a map of options.
 */
package io.macaw.commons.net.http;

import java.util.Map;

public interface RetryPolicy {
	String type();
	Map<String, Object> options();
}
