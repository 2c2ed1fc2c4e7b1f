/*
 * Runs HTTPS calls through ServiceApiConnector against a StandInRegistry server built from the
 * PKCS12 stores in the test resources. Each call starts a connector with no retries, posts an
 * empty JSON object to the base endpoint and destroys the connector. Extra properties supply the
 * truststore and, for client authentication, the keystore.
 */
package com.fenranor.registry.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInRegistry;

/**
 * HTTPS against the stand-in registry, with the stores in src/test/resources.
 */
class HttpsTest {

	private static final String KEYSTORE = "src/test/resources/keystore.p12";
	private static final String TRUSTSTORE = "src/test/resources/truststore.p12";
	private static final String PASSWORD = "changeit";

	private static String post(HttpServer registry, Properties extra) throws ServiceApiConnectorException {
		final Properties properties = ConfigurationTest.properties("localhost", String.valueOf(registry.getAddress().getPort()), "https");
		// The extra properties are merged after the three registry ones, so a key present in both
		// takes the extra value.
		properties.putAll(extra);
		final ServiceApiConnector connector = ServiceApiConnector.from(properties);
		connector.initialize(false, RetryPolicies.noretry());
		try {
			return connector.post("{}");
		} finally {
			connector.destroy();
		}
	}

	private static Properties trusting() {
		final Properties properties = new Properties();
		properties.setProperty("cfx.ssl.truststore.location", TRUSTSTORE);
		properties.setProperty("cfx.ssl.truststore.password", PASSWORD);
		return properties;
	}

	@Test
	void serverIsTrustedOnlyThroughTheTruststore() throws Exception {
		// With null truststore arguments the server serves HTTPS but asks for no client
		// certificate.
		final HttpServer registry = StandInRegistry.start(0, KEYSTORE, PASSWORD, null, null);
		try {
			assertEquals("{\"method\":\"POST\",\"path\":\"/serviceapi\",\"body\":\"{}\"}", post(registry, trusting()));
			// Without the truststore properties the connector does not accept the server's
			// certificate, and the post is expected to fail.
			assertThrows(ServiceApiConnectorException.class, () -> post(registry, new Properties()));
		} finally {
			registry.stop(0);
		}
	}

	@Test
	void clientCertificateIsPresented() throws Exception {
		// Giving the server the truststore makes it require a client certificate that the
		// truststore trusts, so the post succeeds only when the connector presents the keystore's
		// certificate.
		final HttpServer registry = StandInRegistry.start(0, KEYSTORE, PASSWORD, TRUSTSTORE, PASSWORD);
		try {
			final Properties properties = trusting();
			properties.setProperty("service.registry.enable.client.auth", "true");
			properties.setProperty("cfx.ssl.keystore.location", KEYSTORE);
			properties.setProperty("cfx.ssl.keystore.password", PASSWORD);
			assertEquals("{\"method\":\"POST\",\"path\":\"/serviceapi\",\"body\":\"{}\"}", post(registry, properties));
		} finally {
			registry.stop(0);
		}
	}
}
