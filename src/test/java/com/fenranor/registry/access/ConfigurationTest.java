/*
 * Checks, without any server, which property sets ServiceApiConnector.from accepts and which retry
 * policies initialize accepts. A shared helper builds the three registry properties and leaves out
 * any passed as null; the other test classes reuse it. A second helper builds a retry policy from
 * a type and option pairs, so that malformed options can be tried.
 */
package com.fenranor.registry.access;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The configuration rules of {@link ServiceApiConnector#from} and the retry-policy rules that
 * {@link ServiceApiConnector#initialize} applies; neither needs a server.
 */
class ConfigurationTest {

	static Properties properties(String host, String port, String protocol) {
		final Properties properties = new Properties();
		if (host != null) properties.setProperty("service.registry.host", host);
		if (port != null) properties.setProperty("service.registry.port", port);
		if (protocol != null) properties.setProperty("service.registry.protocol", protocol);
		return properties;
	}

	@Test
	void missingOrBadValuesFailAtOnce() {
		assertThrows(IllegalArgumentException.class, () -> ServiceApiConnector.from(properties(null, "80", "http")));
		assertThrows(IllegalArgumentException.class, () -> ServiceApiConnector.from(properties("localhost", null, "http")));
		assertThrows(IllegalArgumentException.class, () -> ServiceApiConnector.from(properties("localhost", "80", null)));
		// A port that is present but is not a number is expected to fail with
		// IllegalStateException, unlike the missing and unsupported cases, which give
		// IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> ServiceApiConnector.from(properties("localhost", "eighty", "http")));
		assertThrows(IllegalArgumentException.class, () -> ServiceApiConnector.from(properties("localhost", "80", "ftp")));
	}

	@Test
	void protocolInCapitalsIsTaken() {
		// The test expects spaces around the port and the protocol, and a protocol in capitals, to
		// be accepted.
		final ServiceApiConnector connector = ServiceApiConnector.from(properties("localhost", " 443 ", " HTTPS "));
		connector.initialize(false, null);
		connector.destroy();
	}

	/**
	 * Options come as alternating key and value. For example ("times", "three",
	 * "retryIntervalInMillis", 10) gives a map of two entries. An odd count would throw
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static RetryPolicy policy(String type, Object... options) {
		final Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < options.length; i += 2) {
			map.put((String) options[i], options[i + 1]);
		}
		return new RetryPolicy() {
			@Override
			public String type() {
				return type;
			}

			@Override
			public Map<String, Object> options() {
				return map;
			}
		};
	}

	/**
	 * destroy runs even when initialize throws, so each refused policy still has its connector
	 * destroyed before the next assert.
	 */
	private static void initialize(RetryPolicy policy) {
		final ServiceApiConnector connector = ServiceApiConnector.from(properties("localhost", "80", "http"));
		try {
			connector.initialize(false, policy);
		} finally {
			connector.destroy();
		}
	}

	@Test
	void badRetryPoliciesAreRefused() {
		// An unknown type and a missing times option give IllegalArgumentException, while a times
		// value of the wrong type gives IllegalStateException. The two backoff cases show that a
		// zero first argument and a negative second one are refused.
		assertThrows(IllegalArgumentException.class, () -> initialize(policy("retry-forever")));
		assertThrows(IllegalArgumentException.class, () -> initialize(policy("retry-multiple-times", "retryIntervalInMillis", 10)));
		assertThrows(IllegalStateException.class, () -> initialize(policy("retry-multiple-times", "times", "three", "retryIntervalInMillis", 10)));
		assertThrows(IllegalArgumentException.class, () -> initialize(RetryPolicies.exponentialBackoff(0, 100, 3)));
		assertThrows(IllegalArgumentException.class, () -> initialize(RetryPolicies.exponentialBackoff(10, -1, 3)));
	}

	@Test
	void goodRetryPoliciesAreTaken() {
		assertDoesNotThrow(() -> initialize(RetryPolicies.noretry()));
		assertDoesNotThrow(() -> initialize(RetryPolicies.multipleTimes(3, 10)));
		assertDoesNotThrow(() -> initialize(RetryPolicies.exponentialBackoff(10, 100, 3)));
	}
}
