/*
 * Supplies the endpoint, protocol, default retry policy, idle-monitoring flag and extra properties
 * a client is initialised with.
 */
package io.macaw.commons.net.http;

import java.util.Properties;

public interface HttpClientContext {
	
	boolean monitorIdleConnections();
	
	String getRemoteHost();
	
	int getRemotePort();

	Protocol getProtocol();
	
	RetryPolicy getDefaultRetryPolicy();
	
	Properties getConfigProperties();
}
