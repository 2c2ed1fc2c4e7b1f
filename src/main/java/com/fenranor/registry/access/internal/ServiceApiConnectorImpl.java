/*
 * Sends JSON bodies by POST or PUT to the service registry through an HTTP client and returns the
 * response body as text. from reads host, port, protocol and an optional base endpoint from
 * properties and rejects missing or malformed values. initialize must run before any request,
 * since it creates the client from the copied properties, the idle-connection flag and a
 * client-wide retry policy. Each post and put overload funnels into execute with a method name, an
 * optional endpoint and an optional per-call retry policy, and an inner handler turns statuses of
 * 300 or more into exceptions and decodes the rest.
 */
package com.fenranor.registry.access.internal;

import com.fenranor.registry.access.RetryPolicy;
import com.fenranor.registry.access.ServiceApiConnector;
import com.fenranor.registry.access.ServiceApiConnectorException;
import com.fenranor.registry.access.internal.constants.ProtocolConstants;
import com.google.common.base.Preconditions;

import io.macaw.commons.net.http.DefaultHttpClientContext;
import io.macaw.commons.net.http.HttpClient;
import io.macaw.commons.net.http.Protocol;
import io.macaw.commons.net.http.RequestContext;
import io.macaw.commons.net.http.ResponseHandler;
import io.macaw.commons.net.http.internal.HttpClientImpl;
import io.macaw.commons.net.http.util.ResponseReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceApiConnectorImpl implements ServiceApiConnector {

    private static final Logger logger = LoggerFactory.getLogger(ServiceApiConnectorImpl.class);

    private static final String CONTENT_TYPE_JSON = ContentType.APPLICATION_JSON.toString();
    private String host;
    private int portNumber;
    private final Protocol protocol;
    /**
     * A private copy, so later edits to the caller's Properties do not reach the client context;
     * putAll copies only entries held directly, not defaults chained into the source.
     */
    private final Properties configs = new Properties();

    private String baseEndpoint;

    /**
     * Null until initialize runs; execute uses it without a check, so a request sent before
     * initialize fails with a NullPointerException.
     */
    private HttpClient httpClient;


    public static ServiceApiConnector from(Properties configProperties) {
        final String host = configProperties.getProperty("service.registry.host");
        Preconditions.checkArgument(host != null, "Service registry host is not set");

        final String port = configProperties.getProperty("service.registry.port");
        Preconditions.checkArgument(port != null, "Service registry port is not set");

        int portNumber;
        try {
            // Surrounding whitespace is tolerated: " 8443 " gives 8443, while "84a3" becomes an
            // IllegalStateException naming the raw value.
            portNumber = Integer.parseInt(port.trim());
        } catch (NumberFormatException nfe) {
            throw new IllegalStateException("Service registry port: " + port + " is invalid");
        }

        String protocol = configProperties.getProperty("service.registry.protocol");
        Preconditions.checkArgument(protocol != null, "Service registry access protocol is not set");
        // Normalised before the support check, so " HTTPS " is accepted and passed on as "https".
        protocol = protocol.trim().toLowerCase(Locale.ENGLISH);
        Preconditions.checkArgument(ProtocolConstants.isSupported(protocol), "Protocol %s is not supported for communicating with service registry", protocol);

        String baseEndpoint = "/serviceapi";
        String overrideEndpoint = configProperties.getProperty("base.api.endpoint");
        // Any non-null override replaces the default as given, including an empty string; it is
        // neither trimmed nor checked for a leading slash.
        if (overrideEndpoint != null) {
            baseEndpoint = overrideEndpoint;
        }

        return new ServiceApiConnectorImpl(host, portNumber, protocol, baseEndpoint, configProperties);
    }

    private ServiceApiConnectorImpl(String host, int portNumber, final String protocol, final String baseEndpoint, final Properties configs) {
        this.host = host;
        this.portNumber = portNumber;
        if (configs != null) {
            this.configs.putAll(configs);
        }
        // from never passes null, but the constructor still maps null to HTTP; any value other
        // than http or https, ignoring case and surrounding whitespace, is rejected.
        if (protocol == null) {
            this.protocol = Protocol.HTTP;
        } else if (protocol.trim().equalsIgnoreCase(ProtocolConstants.HTTP)) {
            this.protocol = Protocol.HTTP;
        } else if (protocol.trim().equalsIgnoreCase(ProtocolConstants.HTTPS)) {
            this.protocol = Protocol.HTTPS;
        } else {
            throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
        this.baseEndpoint = baseEndpoint;
    }

    @Override
    public void initialize(boolean monitorIdleConnections, RetryPolicy clientLevelRetryPolicy) {
        this.httpClient = new HttpClientImpl();
        final DefaultHttpClientContext httpClientContext = new DefaultHttpClientContext(this.host, this.portNumber, this.protocol, this.configs);
        httpClientContext.setMonitorIdleConnections(monitorIdleConnections);
        // Stored as the client-wide default; execute supplies any per-call policy separately
        // through each request's RequestContext.
        httpClientContext.setDefaultRetryPolicy(clientLevelRetryPolicy);
        this.httpClient.init(httpClientContext);
    }

    private String getURI(final String specificEndpoint) {
        if (specificEndpoint != null) {
            return specificEndpoint;
        }
        return this.baseEndpoint;
    }

    @Override
    public String post(final String inputJson) throws ServiceApiConnectorException {
        // A null endpoint makes execute fall back to baseEndpoint, and a null policy is what the
        // request context returns when the caller gave none.
        return this.execute(null, inputJson, null, "post");
    }

    @Override
    public String post(final String endpoint, final String inputJson) throws ServiceApiConnectorException {
        return this.execute(endpoint, inputJson, null, "post");
    }

    @Override
    public String post(final String endpoint, final String inputJson, RetryPolicy policy) throws ServiceApiConnectorException {
        return this.execute(endpoint, inputJson, policy, "post");
    }

    @Override
    public String put(final String inputJson) throws ServiceApiConnectorException {
        return this.execute(null, inputJson, null, "put");
    }

    @Override
    public String put(final String endpoint, final String inputJson) throws ServiceApiConnectorException {
        return this.execute(endpoint, inputJson, null, "put");
    }

    @Override
    public String put(final String endpoint, final String inputJson, RetryPolicy policy) throws ServiceApiConnectorException {
        return this.execute(endpoint, inputJson, policy, "put");
    }

    private String execute(final String uri, final String inputJson, final RetryPolicy methodLevelRetryPolicy, String methodType) throws
            ServiceApiConnectorException {
        // An endpoint is used as given, not appended to baseEndpoint: post("/health", json)
        // targets "/health", not "/serviceapi/health".
        String requestURI = uri == null ? baseEndpoint : uri;

        // Built per call so the optional policy and the JSON content type travel with this request
        // only.
        final RequestContext requestContext = new RequestContext() {
            @Override
            public io.macaw.commons.net.http.RetryPolicy getRetryPolicy() {
                return methodLevelRetryPolicy;
            }

            @Override
            public String getContentType() {
                return CONTENT_TYPE_JSON;
            }
        };
        // A fresh handler per request means each call reads back only its own response body.
        DefaultResponseHandler responseHandler = new DefaultResponseHandler();
        try {
            // Matches only the exact lowercase names the public overloads pass; any other name
            // throws IllegalArgumentException, which is not wrapped.
            switch (methodType) {
                case "post":
                    httpClient.post(requestContext, requestURI, inputJson, responseHandler);
                    break;
                case "put":
                    httpClient.put(requestContext, requestURI, inputJson, responseHandler);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown HTTP method " + methodType + " for request URI " + requestURI);
            }
        } catch (IOException e) {
            // The original IOException is kept as the cause, so its message and status detail stay
            // reachable through getCause.
            throw new ServiceApiConnectorException("Failed to execute request to " + requestURI, e);
        }
        // Remains null if the handler never completed a successful read.
        return responseHandler.responseAsString;
    }

    @Override
    public void destroy() {
        // Does nothing before initialize; any failure while closing is logged at debug level and
        // not rethrown.
        try {
            if (this.httpClient != null) {
                this.httpClient.close();
            }
        } catch (Exception e) {
            logger.debug("Ignoring exception that occurred during closing of HTTP client", e);
        }
    }

    private final class DefaultResponseHandler implements ResponseHandler {

        private String responseAsString;

        @Override
        public void handle(final Response response, final Map<String, List<String>> responseHeaders) throws IOException {
            // Every status of 300 or more counts as failure, redirects included: a 302 raises an
            // IOException carrying 302 and the server's reason phrase before the body is read.
            if(response.getStatusCode() >= 300 ){
                throw new IOException("Status code: " + response.getStatusCode() + ", Reason: " + response.getReasonPhrase());
            }
            final ContentType contentType = getContentType(responseHeaders);
            // The charset comes only from the Content-Type header; a header without a charset
            // parameter, such as plain "application/json", yields null here.
            final Charset charset = contentType.getCharset();
            this.responseAsString = ResponseReader.readAsString(response.getContent(), charset);
        }

        private ContentType getContentType(Map<String, List<String>> headers) {
            if(headers == null || headers.isEmpty()){
                return ContentType.DEFAULT_TEXT;
            }
            // The key is looked up exactly as "Content-Type" and only the first value is parsed; a
            // missing header or an empty map falls back to text/plain with ISO-8859-1.
            List<String> contentTypeValue = headers.get("Content-Type");
            if(contentTypeValue == null || contentTypeValue.isEmpty()){
                return ContentType.DEFAULT_TEXT;
            }
            return ContentType.parse(contentTypeValue.get(0));
        }
    }

}
