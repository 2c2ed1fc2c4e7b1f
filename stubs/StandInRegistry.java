package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * A stand-in for the service registry's service API, not the real registry: it listens on
 * 127.0.0.1 and answers a request (POST or PUT) on /serviceapi or any path below it with a JSON object
 * that echoes the request's method, path and body. Other paths get 404, a blank body 400.
 * Given a keystore it serves HTTPS; given also a truststore it requires a client certificate
 * that the truststore trusts.
 *
 * Usage: java stubs/StandInRegistry.java PORT [KEYSTORE PASSWORD [TRUSTSTORE PASSWORD]]
 */
public class StandInRegistry {

	public static void main(String[] args) throws Exception {
		final HttpServer server = start(Integer.parseInt(args[0]),
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null,
				args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("Stand-in registry listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts the stand-in on the given port (0 for a free one); a null keystore serves plain HTTP.
	 */
	public static HttpServer start(int port, String keyStore, String keyStorePassword,
			String trustStore, String trustStorePassword) throws Exception {
		final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		final HttpServer server;
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(keyStore, keyStorePassword), keyStorePassword.toCharArray());
			TrustManagerFactory tmf = null;
			if (trustStore != null) {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(trustStore, trustStorePassword));
			}
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
			final boolean needClientAuth = tmf != null;
			final HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					final SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
					sslParameters.setNeedClientAuth(needClientAuth);
					params.setSSLParameters(sslParameters);
				}
			});
			server = httpsServer;
		}
		server.createContext("/", StandInRegistry::handle);
		server.start();
		return server;
	}

	private static KeyStore load(String path, String password) throws Exception {
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		final String method = exchange.getRequestMethod();
		final String path = exchange.getRequestURI().getPath();
		final String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(readAll(in), StandardCharsets.UTF_8);
		}
		int status = 200;
		String answer;
		if (!path.equals("/serviceapi") && !path.startsWith("/serviceapi/")) {
			status = 404;
			answer = "{\"error\":\"no such path " + escape(path) + "\"}";
		} else if (body.trim().isEmpty()) {
			status = 400;
			answer = "{\"error\":\"blank body\"}";
		} else {
			answer = "{\"method\":\"" + escape(method) + "\",\"path\":\"" + escape(path)
					+ "\",\"body\":\"" + escape(body) + "\"}";
		}
		final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Escapes text for a JSON string.
	 */
	private static String escape(String text) {
		final StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
