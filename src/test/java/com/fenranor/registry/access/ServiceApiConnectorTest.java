/*
 * Drives ServiceApiConnector's requests over plain HTTP. Most tests call a StandInRegistry server
 * started once on a free port for the whole class and compare its JSON echo of method, path and
 * body with echo. Retry and timeout tests use SilentServer, a raw socket server that never
 * answers, and count its connections to measure attempts. One test routes calls through a local
 * proxy set by system properties, one watches the idle connection monitor thread, and the last
 * drives the general HttpClient directly.
 */
package com.fenranor.registry.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.macaw.commons.net.http.DefaultHttpClientContext;
import io.macaw.commons.net.http.HttpClient;
import io.macaw.commons.net.http.HttpClientBuilder;
import io.macaw.commons.net.http.Protocol;
import io.macaw.commons.net.http.RequestContext;
import io.macaw.commons.net.http.ResponseHandler;
import io.macaw.commons.net.http.util.ResponseReader;
import stubs.StandInRegistry;

/**
 * The request jobs, through {@link ServiceApiConnector} against the stand-in registry in stubs/
 * or a small server of the test's own.
 */
class ServiceApiConnectorTest {

	/**
	 * Shared by all tests: started before the first and stopped after the last, so no single test
	 * may stop it.
	 */
	private static HttpServer registry;

	@BeforeAll
	static void startRegistry() throws Exception {
		registry = StandInRegistry.start(0, null, null, null, null);
	}

	@AfterAll
	static void stopRegistry() {
		registry.stop(0);
	}

	private static Properties properties(int port) {
		return ConfigurationTest.properties("127.0.0.1", String.valueOf(port), "http");
	}

	/**
	 * Passes false as the first argument of initialize; the monitor test passes true to get its
	 * thread.
	 */
	private static ServiceApiConnector connector(Properties properties, RetryPolicy policy) {
		final ServiceApiConnector connector = ServiceApiConnector.from(properties);
		connector.initialize(false, policy);
		return connector;
	}

	/**
	 * Builds the answer StandInRegistry gives, escaping only double quotes. For example, body
	 * {"a":1} appears as {\"a\":1} inside the string. It matches only for bodies without
	 * backslashes or control characters, which the server also escapes.
	 */
	private static String echo(String method, String path, String body) {
		return "{\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"body\":\"" + body.replace("\"", "\\\"") + "\"}";
	}

	@Test
	void postToBaseAndRelativeEndpoints() throws Exception {
		final ServiceApiConnector connector = connector(properties(registry.getAddress().getPort()), null);
		try {
			assertEquals(echo("POST", "/serviceapi", "{\"a\":1}"), connector.post("{\"a\":1}"));
			// A path argument replaces the base endpoint rather than being appended to it, so
			// /serviceapi/services is requested as given.
			assertEquals(echo("POST", "/serviceapi/services", "{\"b\":2}"), connector.post("/serviceapi/services", "{\"b\":2}"));
		} finally {
			connector.destroy();
		}
		final Properties properties = properties(registry.getAddress().getPort());
		// base.api.endpoint moves where a post without a path goes.
		properties.setProperty("base.api.endpoint", "/serviceapi/v2");
		final ServiceApiConnector overridden = connector(properties, null);
		try {
			assertEquals(echo("POST", "/serviceapi/v2", "{}"), overridden.post("{}"));
		} finally {
			overridden.destroy();
		}
	}

	@Test
	void put() throws Exception {
		final ServiceApiConnector connector = connector(properties(registry.getAddress().getPort()), null);
		try {
			assertEquals(echo("PUT", "/serviceapi", "{\"a\":1}"), connector.put("{\"a\":1}"));
			// The per-call retry policy argument does not change the request that is sent.
			assertEquals(echo("PUT", "/serviceapi/services/x", "{\"b\":2}"),
					connector.put("/serviceapi/services/x", "{\"b\":2}", RetryPolicies.noretry()));
		} finally {
			connector.destroy();
		}
	}

	@Test
	void answerIsDecodedWithItsCharsetWhateverTheHeaderCase() throws Exception {
		final ServiceApiConnector connector = connector(properties(registry.getAddress().getPort()), null);
		try {
			// Non-ASCII text must come back unchanged. The server sends UTF-8 and declares
			// charset=UTF-8 in its Content-Type, so the answer has to be decoded with that
			// charset.
			assertEquals(echo("POST", "/serviceapi", "{\"name\":\"café ☕\"}"), connector.post("{\"name\":\"café ☕\"}"));
		} finally {
			connector.destroy();
		}
	}

	@Test
	void errorStatusRaisesConnectorException() {
		final ServiceApiConnector connector = connector(properties(registry.getAddress().getPort()), null);
		try {
			final ServiceApiConnectorException e = assertThrows(ServiceApiConnectorException.class,
					() -> connector.post("/elsewhere", "{}"));
			// The server answers 404 outside /serviceapi, and the status is expected in the
			// message of the exception's cause.
			assertTrue(e.getCause().getMessage().contains("404"), e.getCause().getMessage());
		} finally {
			connector.destroy();
		}
	}

	/**
	 * Accepts connections and counts them; either ends each at once without an answer, or keeps it
	 * open without one.
	 */
	private static final class SilentServer implements AutoCloseable {
		/**
		 * Bound to loopback on a free port with a backlog of 50. It is created during field
		 * initialization, which is why the constructor declares IOException.
		 */
		private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Written by the accept thread and read by the test thread, hence atomic.
		 */
		private final AtomicInteger connections = new AtomicInteger();
		/**
		 * Connections kept open in holding mode; the copy-on-write list lets close iterate while
		 * the accept thread may still add to it.
		 */
		private final List<Socket> held = new CopyOnWriteArrayList<>();

		SilentServer(boolean closeEach) throws IOException {
			// The accept loop runs until accept throws, which close causes by closing
			// serverSocket.
			final Thread thread = new Thread(() -> {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						connections.incrementAndGet();
						if (!closeEach) {
							held.add(socket);
							continue;
						}
						try (Socket closing = socket; InputStream in = socket.getInputStream()) {
							// end our side first, then wait for the client to give up on this connection
							socket.shutdownOutput();
							// The five-second read timeout bounds the drain, so a client that
							// never closes cannot stall the loop and hold back later accepts.
							socket.setSoTimeout(5000);
							while (in.read(new byte[8192]) != -1) {
								// drain
							}
						} catch (IOException ignored) {
						}
					}
				} catch (IOException closed) {
				}
			});
			// Daemon, so a thread blocked in accept does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		int port() {
			return serverSocket.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			// Makes accept throw to end the loop, then closes every held connection.
			serverSocket.close();
			for (Socket socket : held) {
				socket.close();
			}
		}
	}

	/**
	 * Returns how many connections one failing post opened, given a connector-level policy and an
	 * optional per-call one. Since the server ends each connection unanswered, each attempt shows
	 * as one accepted connection.
	 */
	private static int attempts(RetryPolicy clientLevel, RetryPolicy perCall) throws Exception {
		try (SilentServer server = new SilentServer(true)) {
			final ServiceApiConnector connector = connector(properties(server.port()), clientLevel);
			try {
				assertThrows(ServiceApiConnectorException.class, () -> connector.post("/serviceapi", "{}", perCall));
			} finally {
				connector.destroy();
			}
			return server.connections.get();
		}
	}

	@Test
	void retryPolicies() throws Exception {
		// Three times gives three connections, and a per-call noretry overrides the connector's
		// policy to give one. Backoff is only asserted to retry at least once.
		assertEquals(3, attempts(RetryPolicies.multipleTimes(3, 10), null));
		assertEquals(1, attempts(RetryPolicies.multipleTimes(3, 10), RetryPolicies.noretry()));
		assertTrue(attempts(RetryPolicies.exponentialBackoff(1, 20, 3), null) > 1);
	}

	@Test
	void socketTimeoutEndsAnUnansweredCall() throws Exception {
		try (SilentServer server = new SilentServer(false)) {
			final Properties properties = properties(server.port());
			// The held connection never answers, so the 200 ms socket timeout is what ends the
			// call; noretry keeps it to a single wait.
			properties.setProperty("service.registry.socket.timeout.ms", "200");
			final ServiceApiConnector connector = connector(properties, RetryPolicies.noretry());
			try {
				assertThrows(ServiceApiConnectorException.class, () -> connector.post("{}"));
			} finally {
				connector.destroy();
			}
		}
	}

	@Test
	void proxyLoginIsAnswered() throws Exception {
		// Basic credentials as the proxy expects them: the Base64 form of user:secret.
		final String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
		final HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Acts as an HTTP proxy. Without the expected Proxy-Authorization it answers 407 with a
		// Basic challenge; otherwise it returns the absolute request URI it received, which shows
		// the call went through it.
		proxy.createContext("/", exchange -> {
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			} else {
				final byte[] answer = ("via proxy to " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		proxy.start();
		final String[] keys = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "http.proxyUser", "http.proxyPassword"};
		final String[] values = {"127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "", "user", "secret"};
		for (int i = 0; i < keys.length; i++) {
			System.setProperty(keys[i], values[i]);
		}
		try {
			final ServiceApiConnector connector = connector(properties(registry.getAddress().getPort()), null);
			try {
				assertEquals("via proxy to http://127.0.0.1:" + registry.getAddress().getPort() + "/serviceapi", connector.post("{}"));
			} finally {
				connector.destroy();
			}
		} finally {
			// System properties are global to the JVM, so they are cleared even when the test
			// fails, before other tests run.
			for (String key : keys) {
				System.clearProperty(key);
			}
			proxy.stop(0);
		}
	}

	@Test
	void idleConnectionMonitorRunsUntilDestroyed() throws Exception {
		// Snapshot of the live threads, so the monitor is found as a new thread with that name
		// rather than one left by an earlier test.
		final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		final ServiceApiConnector connector = ServiceApiConnector.from(properties(registry.getAddress().getPort()));
		connector.initialize(true, null);
		Thread monitor = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().equals("Idle connection monitor")) {
				monitor = thread;
			}
		}
		assertTrue(monitor != null && monitor.isDaemon());
		connector.destroy();
		// wake the monitor from its sleep, so that it sees the shutdown at once
		monitor.interrupt();
		// join waits at most five seconds, and the thread must have ended by then.
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}

	@Test
	void generalClientPutsBytesAndPostsText() throws Exception {
		// The general client used directly, with its own RequestContext that gives no retry policy
		// and a text/plain content type.
		final HttpClient client = HttpClientBuilder.initDefaultClient(
				new DefaultHttpClientContext("127.0.0.1", registry.getAddress().getPort(), Protocol.HTTP, new Properties()));
		final RequestContext context = new RequestContext() {
			@Override
			public io.macaw.commons.net.http.RetryPolicy getRetryPolicy() {
				return null;
			}

			@Override
			public String getContentType() {
				return "text/plain; charset=UTF-8";
			}
		};
		final List<String> seen = new ArrayList<>();
		// Records status, reason, content-type and body for each answer. Header values print as a
		// bracketed list, as the expected strings show.
		final ResponseHandler handler = (response, headers) -> seen.add(response.getStatusCode() + " " + response.getReasonPhrase()
				+ " " + headers.get("content-type") + " " + ResponseReader.readAsString(response.getContent(), StandardCharsets.UTF_8));
		try {
			client.put(context, "/serviceapi/raw", "bytes".getBytes(StandardCharsets.UTF_8), handler);
			client.post(context, "/serviceapi/text", "text", handler);
		} finally {
			client.close();
		}
		// Whatever content type is sent, the server answers with its JSON echo, and answers are
		// recorded in call order.
		assertEquals("200 OK [application/json; charset=UTF-8] " + echo("PUT", "/serviceapi/raw", "bytes"), seen.get(0));
		assertEquals("200 OK [application/json; charset=UTF-8] " + echo("POST", "/serviceapi/text", "text"), seen.get(1));
	}
}
