package com.fenranor.registry.access;

import com.fenranor.registry.access.internal.ServiceApiConnectorImpl;

import java.util.Properties;

/**
 * Connects to the service registry's service API
 *
 */
public interface ServiceApiConnector {

	/**
	 * Static factory delegating to the implementation. It throws IllegalArgumentException when
	 * host, port or protocol is missing or the protocol is unsupported, and IllegalStateException
	 * when the port is not an integer. The returned connector has no HTTP client until
	 * initialize() is called, so initialize() must run before any post or put. destroy() releases
	 * the client afterwards and does nothing when initialize() was never called.
	 */
	static ServiceApiConnector from(Properties configProperties) {
		return ServiceApiConnectorImpl.from(configProperties);
	}

    /**
     * Initializes the <code>ServiceApiConnector</code> with the provided client level retry policy.
     *
     * @param monitorIdleConnections true enables request monitoring for idle connections that can be validated
     * @param clientLevelRetryPolicy client level retry policy that would be used for all service requests
     */
	void initialize(boolean monitorIdleConnections, RetryPolicy clientLevelRetryPolicy);

    /**
     * Execute the request using a POST against the default/base endpoint and return
     * the response as string.
     *
     * @param inputJson the json to be sent to the base endpoint
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the POST
     */
	String post(String inputJson) throws ServiceApiConnectorException;

    /**
     * Execute the request using a POST against the provided relative endpoint and return
     * the response as string.
     *
     * @param relativeEndpoint the relative endpoint
     * @param inputJson the json to be sent to the endpoint
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the POST
     */
	String post(String relativeEndpoint, String inputJson) throws ServiceApiConnectorException;

    /**
     * Execute the request using a POST against the provided relative endpoint and return
     * the response as string.
     *
     * @param relativeEndpoint the relative endpoint
     * @param inputJson the json to be sent to the endpoint
     * @param policy the retry policy for this POST call
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the POST
     */
	String post(String relativeEndpoint, String inputJson, RetryPolicy policy) throws ServiceApiConnectorException;

    /**
     * Execute the request using a PUT against the default/base endpoint and return
     * the response as string.
     *
     * @param inputJson the json to be sent to the base endpoint
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the PUT
     */
	String put(String inputJson) throws ServiceApiConnectorException;

    /**
     * Execute the request using a PUT against the provided relative endpoint and return
     * the response as string.
     *
     * @param relativeEndpoint the relative endpoint
     * @param inputJson the json to be sent to the endpoint
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the PUT
     */
	String put(String relativeEndpoint, String inputJson) throws ServiceApiConnectorException;

    /**
     * Execute the request using a PUT against the provided relative endpoint and return
     * the response as string.
     *
     * @param relativeEndpoint the relative endpoint
     * @param inputJson the json to be sent to the endpoint
     * @param policy the retry policy for this PUT call
     * @return the response
     * @throws ServiceApiConnectorException if there is a failure doing the PUT
     */
	String put(String relativeEndpoint, String inputJson, RetryPolicy policy) throws ServiceApiConnectorException;

	/**
	 * Destroy any resources held by this {@link ServiceApiConnector}
	 */
	void destroy();
}
