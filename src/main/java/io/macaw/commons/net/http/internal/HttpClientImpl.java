/*
 * Builds one pooled Apache HttpClient bound to a single target host from an HttpClientContext,
 * then sends POST and PUT requests with byte or string bodies and passes each response to a
 * caller's ResponseHandler. init must run before any request, because it fills every field the
 * request path reads, and close stops the idle-connection monitor and the client. All four request
 * methods build an entity, then go through the shared execute pair, which applies a per-request
 * retry policy through a thread-local for the length of one call. Retry policies, whether from the
 * context or from a request, are turned into handlers by makeRetryHandler, which also checks their
 * options.
 */
package io.macaw.commons.net.http.internal;

import com.fenranor.registry.access.internal.IdleConnectionMonitor;
import com.fenranor.registry.access.internal.SSLAccessManager;
import com.fenranor.registry.access.internal.constants.ConnectionConstants;
import com.fenranor.registry.access.internal.constants.RetryConstants;
import com.fenranor.registry.access.internal.retry.DelegatingRetryHandler;
import com.fenranor.registry.access.internal.retry.MethodLevelRetryHandlerThreadLocal;
import com.fenranor.registry.access.internal.retry.NoRetryHandler;
import com.fenranor.registry.access.internal.retry.RetryMultipleTimesHandler;
import com.fenranor.registry.access.internal.retry.RetryWithExponentialBackoffHandler;
import com.google.common.base.Preconditions;

import io.macaw.commons.net.http.HttpClient;
import io.macaw.commons.net.http.HttpClientContext;
import io.macaw.commons.net.http.RequestContext;
import io.macaw.commons.net.http.ResponseHandler;
import io.macaw.commons.net.http.RetryPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

public class HttpClientImpl implements HttpClient {
    /**
     * All five fields are written only by init and stay null until it runs; close checks two of
     * them for null so it can run on an uninitialised or unmonitored client.
     */
    private HttpClientContext clientContext;
    private CloseableHttpClient underlyingHttpClient;
    private IdleConnectionMonitor idleConnectionMonitor;
    private SSLAccessManager sslAccessManager;
    private HttpHost targetHost;

    @Override
    public void init(HttpClientContext context) {
        clientContext = context;
        // The protocol string becomes the scheme of the host that every request is executed
        // against.
        targetHost = new HttpHost(clientContext.getRemoteHost(), clientContext.getRemotePort(), clientContext.getProtocol().getProtocolString());
        // Built before makeConnectionManager because the HTTPS branch there reads this manager's
        // socket factory registry.
        sslAccessManager = SSLAccessManager.from(clientContext.getConfigProperties());

        HttpClientBuilder builder = HttpClients.custom().setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
        // makeRequestConfig reads clientContext, so the assignment at the top of init must come
        // first.
        builder.setDefaultRequestConfig(makeRequestConfig());
        HttpClientConnectionManager connectionManager = makeConnectionManager();
        builder.setConnectionManager(connectionManager);
        // The context's default policy becomes the client-wide handler; a null policy yields the
        // library's default handler, and an invalid one throws here, so init fails before the
        // client is built.
        final HttpRequestRetryHandler delegatingRetryHandler = new DelegatingRetryHandler(makeRetryHandler(clientContext.getDefaultRetryPolicy()));
        builder.setRetryHandler(delegatingRetryHandler);

        builder.setDefaultCredentialsProvider(makeCredentialsProvider());
        // Proxy routes come from the JVM's default ProxySelector, while the credentials registered
        // just above come from the proxy system properties.
        final SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        builder.setRoutePlanner(routePlanner);
        underlyingHttpClient = builder.build();
        // The monitor thread is a daemon, so it does not keep the JVM alive; close stops it
        // through idleConnectionMonitor.
        if(clientContext.monitorIdleConnections()) {
            idleConnectionMonitor = new IdleConnectionMonitor(connectionManager);
            final Thread monitorThread = new Thread(idleConnectionMonitor);
            monitorThread.setName("Idle connection monitor");
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }

    @Override
    public void post(RequestContext requestContext, String uri, byte[] requestBody,
                     ResponseHandler responseHandler) throws IOException {
        final HttpPost httpRequest = new HttpPost(uri);
        String contentType = requestContext.getContentType();
        // A null body sends the POST with no entity at all.
        if (requestBody != null) {
            ByteArrayEntity requestEntity;
            // Without a content type the byte entity carries no Content-Type of its own; otherwise
            // the string is parsed by ContentType.parse, which throws on text it cannot parse.
            if (contentType == null) {
                requestEntity = new ByteArrayEntity(requestBody);
            }
            else {
                requestEntity = new ByteArrayEntity(requestBody, ContentType.parse(contentType));
            }
            httpRequest.setEntity(requestEntity);
        }
        execute(requestContext, httpRequest, responseHandler);
    }

    @Override
    public void post(RequestContext requestContext, String uri, String requestBody,
                     ResponseHandler responseHandler) throws IOException {
        final HttpPost httpRequest = new HttpPost(uri);
        String contentType = requestContext.getContentType();
        if (requestBody != null) {
            StringEntity requestEntity;
            // StringEntity without a content type sends text/plain encoded as ISO-8859-1; with
            // one, the string is encoded with the charset named in it, or ISO-8859-1 if none is
            // named.
            if (contentType == null) {
                requestEntity = new StringEntity(requestBody);
            }
            else {
                requestEntity = new StringEntity(requestBody, ContentType.parse(contentType));
            }
            httpRequest.setEntity(requestEntity);
        }
        execute(requestContext, httpRequest, responseHandler);
    }

    @Override
    public void put(RequestContext requestContext, String uri, byte[] requestBody,
                    ResponseHandler responseHandler) throws IOException {
        final HttpPut httpRequest = new HttpPut(uri);
        String contentType = requestContext.getContentType();
        // Same body rules as the byte POST: null sends no entity, and the content type, when
        // given, is parsed and attached.
        if (requestBody != null) {
            ByteArrayEntity requestEntity;
            if (contentType == null) {
                requestEntity = new ByteArrayEntity(requestBody);
            }
            else {
                requestEntity = new ByteArrayEntity(requestBody, ContentType.parse(contentType));
            }
            httpRequest.setEntity(requestEntity);
        }
        execute(requestContext, httpRequest, responseHandler);
    }

    @Override
    public void put(RequestContext requestContext, String uri, String requestBody,
                    ResponseHandler responseHandler) throws IOException {
        final HttpPut httpRequest = new HttpPut(uri);
        String contentType = requestContext.getContentType();
        // Same body and charset rules as the string POST.
        if (requestBody != null) {
            StringEntity requestEntity;
            if (contentType == null) {
                requestEntity = new StringEntity(requestBody);
            } else {
                requestEntity = new StringEntity(requestBody, ContentType.parse(contentType));
            }
            httpRequest.setEntity(requestEntity);
        }
        execute(requestContext, httpRequest, responseHandler);
    }

    @Override
    public void close() throws Exception {
        // The monitor is stopped before the client is closed, since the monitor works on the
        // connection manager that the client owns.
        if(idleConnectionMonitor != null) {
            idleConnectionMonitor.shutdown();
        }
        if(underlyingHttpClient != null) {
            underlyingHttpClient.close();
        }
    }

    private HttpClientConnectionManager makeConnectionManager() {
        PoolingHttpClientConnectionManager connectionManager;
        // Each protocol gets a pool whose connections live at most DEFAULT_TIME_TO_LIVE_IN_MILLIS;
        // any other protocol value fails init with a RuntimeException.
        switch(clientContext.getProtocol()) {
            case HTTP:
                connectionManager = new PoolingHttpClientConnectionManager(ConnectionConstants.DEFAULT_TIME_TO_LIVE_IN_MILLIS, TimeUnit.MILLISECONDS);
                break;
            case HTTPS:
                // The nulls select the library's default connection factory, scheme port resolver
                // and DNS resolver, so only the socket factories differ from the HTTP case.
                connectionManager = new PoolingHttpClientConnectionManager(
                        sslAccessManager.getSocketFactoryRegistry(), null, null, null, ConnectionConstants.DEFAULT_TIME_TO_LIVE_IN_MILLIS, TimeUnit.MILLISECONDS);
                break;
            default:
                throw new RuntimeException("Unknown protocol " + clientContext.getProtocol());
        }
        connectionManager.setMaxTotal(ConnectionConstants.DEFAULT_MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(ConnectionConstants.DEFAULT_MAX_CONCURRENT_CONNECTIONS_PER_ROUTE);
        // Pooled connections idle for longer than this interval are checked before they are
        // reused.
        connectionManager.setValidateAfterInactivity(ConnectionConstants.DEFAULT_MAX_VALIDATE_AFTER_INACTIVITY_INTERVAL);
        return connectionManager;
    }

    private CredentialsProvider makeCredentialsProvider() {
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Both proxy schemes are registered on one provider; if both name the same host and port,
        // the HTTP entry set second replaces the HTTPS one.
        setupHttpsProxySettings(credentialsProvider);
        setupHttpProxySettings(credentialsProvider);
        return credentialsProvider;
    }

    private void setupHttpsProxySettings(CredentialsProvider credentialsProvider) {
        final String proxyUser = System.getProperty("https.proxyUser");
        // No user property means no credentials are registered for this proxy; the password and
        // host may still be null.
        if(proxyUser == null) return;
        final String proxyPassword = System.getProperty("https.proxyPassword");
        final String host = System.getProperty("https.proxyHost");
        final String portStr = System.getProperty("https.proxyPort");
        // The port falls back to 443 when the property is missing or blank, so
        // https.proxyHost=proxy alone gives the scope proxy:443; a non-numeric port throws
        // NumberFormatException out of init.
        int port = 443;
        if(portStr != null && !portStr.trim().isEmpty()) {
            port = Integer.valueOf(portStr);
        }
        // A null host gives an AuthScope that matches any host on that port.
        credentialsProvider.setCredentials(new AuthScope(host, port),
                new UsernamePasswordCredentials(proxyUser, proxyPassword));
    }

    private void setupHttpProxySettings(CredentialsProvider credentialsProvider) {
        final String proxyUser = System.getProperty("http.proxyUser");
        if(proxyUser == null) return;
        final String proxyPassword = System.getProperty("http.proxyPassword");
        final String host = System.getProperty("http.proxyHost");
        final String portStr = System.getProperty("http.proxyPort");
        // Falls back to port 80 under the same missing-or-blank rule as the HTTPS setup.
        int port = 80;
        if(portStr != null && !portStr.trim().isEmpty()) {
            port = Integer.valueOf(portStr);
        }
        credentialsProvider.setCredentials(new AuthScope(host, port),
                new UsernamePasswordCredentials(proxyUser, proxyPassword));
    }

    private RequestConfig makeRequestConfig() {
        // Each of the three timeouts takes its value from the config properties when present and
        // valid, otherwise its constant default.
        final Properties configProperties = clientContext.getConfigProperties();
        final RequestConfig.Builder builder = RequestConfig.custom();
        builder.setConnectTimeout(getIntProperty(configProperties,
                ConnectionConstants.CONNECTION_TIMEOUT, ConnectionConstants.DEFAULT_CONNECTION_TIMEOUT));
        builder.setConnectionRequestTimeout(getIntProperty(configProperties,
                ConnectionConstants.CONNECTION_REQUEST_TIMEOUT, ConnectionConstants.DEFAULT_CONNECTION_REQUEST_TIMEOUT));
        builder.setSocketTimeout(getIntProperty(configProperties,
                ConnectionConstants.SOCKET_TIMEOUT, ConnectionConstants.DEFAULT_SOCKET_TIMEOUT));
        return builder.build();
    }

    private static Integer getIntProperty(Properties properties, String key, Integer defaultValue) {
        if(properties == null) return defaultValue;
        // get rather than getProperty is used, so values held only in a Properties defaults table
        // are not seen.
        final Object value = properties.get(key);
        if(value == null) {
            return defaultValue;
        }
        // Only Integer values and numeric strings count: 5000 or "5000" gives 5000, while "abc" or
        // a Long 5000 gives the default.
        if(value instanceof Integer) {
            return (Integer)value;
        }
        if(value instanceof String) {
            try {
                return Integer.parseInt((String)value);
            } catch (NumberFormatException nfe) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private HttpRequestRetryHandler makeRetryHandler(final RetryPolicy retryPolicy) {
        // Called once from init for the client-wide policy and again for each request that carries
        // its own policy.
        if(retryPolicy == null) {
            // No policy given: fall back to the library's default retry handler
            return new DefaultHttpRequestRetryHandler();
        }
        // An unsupported type throws IllegalArgumentException, and NO_RETRY then returns before
        // any option is read.
        Preconditions.checkArgument(RetryConstants.isSupportedRetryPolicy(retryPolicy.type()), "Connection Retry Policy: %s is not a valid policy", retryPolicy.type());
        if(RetryConstants.NO_RETRY.equals(retryPolicy.type())) {
            return new NoRetryHandler();
        }
        // Get and validate times
        final Object times = retryPolicy.options().get("times");
        Preconditions.checkArgument(times != null, "Connection Retry Policy: %s is not a valid times value", times);
        int timesNumber;
        try {
            // Options are parsed through toString, so both Integer 3 and "3" are accepted; a bad
            // value throws IllegalStateException rather than IllegalArgumentException.
            timesNumber = Integer.parseInt(times.toString());
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException("Connection retry times: " + times + " is invalid");
        }
        // retry-multiple-times policy
        if(RetryConstants.RETRY_MULTIPLE_TIMES.equals(retryPolicy.type())) {
            // retryIntervalInMillis is required only by this policy and is parsed the same way as
            // times.
            final Object retryIntervalInMillis = retryPolicy.options().get("retryIntervalInMillis");
            Preconditions.checkArgument(retryIntervalInMillis != null, "Connection Retry Policy: %s is not a valid retryIntervalInMillis value", retryIntervalInMillis);
            int intervalNumber;
            try {
                intervalNumber = Integer.parseInt(retryIntervalInMillis.toString());
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("Connection retry interval: " + retryIntervalInMillis + " is invalid");
            }
            return new RetryMultipleTimesHandler(timesNumber, intervalNumber);
        }
        // retry-with-exponential-backoff policy
        else if(RetryConstants.RETRY_WITH_EXPONENTIAL_BACKOFF.equals(retryPolicy.type())) {
            final Object multiplier = retryPolicy.options().get("multiplier");
            Preconditions.checkArgument(multiplier != null, "Connection Retry Policy: %s is not a valid multiplier value", multiplier);
            // Validate multiplier is int > 0
            int multiplierNumber;
            try {
                // For example multiplier "2" passes, while "0" parses but fails the check below
                // with IllegalArgumentException.
                multiplierNumber = Integer.parseInt(multiplier.toString());
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("Multiplier: " + multiplier + " is invalid for " + RetryConstants.RETRY_WITH_EXPONENTIAL_BACKOFF + " policy");
            }
            Preconditions.checkArgument(multiplierNumber > 0, "multiplier must be > 0 but is %s", multiplierNumber);

            final Object maximumWait = retryPolicy.options().get("maximumWait");
            // Validate maximumWait is int >= 0
            Preconditions.checkArgument(maximumWait != null, "Connection Retry Policy: %s is not a valid maximumWait value", maximumWait);
            int maximumWaitNumber;
            try {
                maximumWaitNumber = Integer.parseInt(maximumWait.toString());
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("Maximum wait: " + maximumWait + " is invalid for " + RetryConstants.RETRY_WITH_EXPONENTIAL_BACKOFF + " policy");
            }
            Preconditions.checkArgument(maximumWaitNumber >= 0, "Maximum wait must be >= 0 but is %s", maximumWaitNumber);
            // The handler receives multiplier, maximum wait and retry count, in that order.
            return new RetryWithExponentialBackoffHandler(multiplierNumber, maximumWaitNumber, timesNumber);
        }
        // Reached only by a supported type that matches none of the branches above.
        return new NoRetryHandler();
    }

    /**
     * Groups headers by name, whatever its case; repeated headers keep their response order in the list. Null
     * or empty input gives an immutable empty map, and null entries are skipped.
     */
    private static final Map<String, List<String>> toHeadersMap(Header[] headers) {
        if(headers == null || headers.length == 0) return Collections.emptyMap();
        // The returned TreeMap is mutable and iterates in case-insensitive name order, not
        // response order.
        final Map<String, List<String>> allHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for(Header header : headers) {
            if(header == null) continue;
            final String name = header.getName();
            // Header names do not depend on case, so "Content-Type" and "content-type" share one
            // entry.
            final List<String> values = allHeaders.computeIfAbsent(name, key -> new ArrayList<>());
            values.add(header.getValue());
        }
        return allHeaders;
    }

    private void execute(RequestContext requestContext, HttpRequest request, ResponseHandler responseHandler) throws IOException {
        // try-with-resources closes the response once handle returns or throws, so the handler has
        // to finish reading the stream inside handle.
        try (CloseableHttpResponse response = execute(requestContext, request)) {
            // With no handler the response is closed unread.
            if(responseHandler == null) return;
            final HttpEntity responseEntity = response.getEntity();
            // A response without an entity fails even if its status is a success, and the response
            // is still closed on the way out.
            if(responseEntity == null) {
                throw new IOException("Request " + request + " returned a response with no content");
            }
            final StatusLine statusLine = response.getStatusLine();
            final InputStream responseStream = responseEntity.getContent();
            final Map<String, List<String>> responseHeaders = toHeadersMap(response.getAllHeaders());
            // The Response view is built on values captured above, so getContent returns the same
            // stream each time and close on it closes only that stream.
            responseHandler.handle(new ResponseHandler.Response() {
                @Override
                public InputStream getContent() throws IOException {
                    return responseStream;
                }

                @Override
                public int getStatusCode() {
                    return statusLine.getStatusCode();
                }

                @Override
                public String getReasonPhrase() {
                    return statusLine.getReasonPhrase();
                }

                @Override
                public void close() throws Exception {
                    responseStream.close();
                }
            }, responseHeaders);
            // Closes the content stream even if the handler left it open; if handle throws, this
            // line is skipped, but the response is still closed.
            responseStream.close();
        }
    }

    private CloseableHttpResponse execute(RequestContext context, HttpRequest request) throws IOException {
        final RetryPolicy requestLevelRetryPolicy = context.getRetryPolicy();
        // Without a request-level policy no thread-local is set, and the client-wide handler from
        // init decides retries.
        if(requestLevelRetryPolicy == null) {
            return underlyingHttpClient.execute(targetHost, request);
        }
        try {
            // set the thread local retry settings for the method so that the retry handler can act accordingly.
            MethodLevelRetryHandlerThreadLocal.set(makeRetryHandler(requestLevelRetryPolicy));
            return underlyingHttpClient.execute(targetHost, request);
        } finally {
            // remove the thread local variable which was set before method execution, so that subsequent invocations
            // do not stick to same method retry policy.
            MethodLevelRetryHandlerThreadLocal.remove();
        }
    }
}
