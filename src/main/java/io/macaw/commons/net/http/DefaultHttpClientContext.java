/*
 * Holds the remote host, port, protocol, default retry policy, idle-monitoring flag and extra
 * properties, exposed through the HttpClientContext interface so it can be passed to
 * HttpClient.init. It can be filled either through the four-argument constructor or through
 * setters that return this, so calls can be chained.
 */
package io.macaw.commons.net.http;

import java.util.Properties;

public class DefaultHttpClientContext implements HttpClientContext {
	private String remoteHost;
	private int remotePort;
	private Protocol protocol;
	/**
	 * Defaults to true, so idle connections are monitored unless setMonitorIdleConnections(false)
	 * is called.
	 */
	private boolean monitorIdleConnections = true;
	/**
	 * Final and never replaced: the constructor copies entries into it, and getConfigProperties
	 * returns this same object, so changes made by callers show up here.
	 */
	private final Properties contextConfigs = new Properties();
	private RetryPolicy retryPolicy;
	
	public DefaultHttpClientContext() {
		
	}
	
	public DefaultHttpClientContext(String host, int port, Protocol protocol, Properties contextConfigs) {
		this.remoteHost = host;
		this.remotePort = port;
		this.protocol = protocol;
		// A null properties argument leaves the map empty instead of failing.
		if (contextConfigs != null) {
			this.contextConfigs.putAll(contextConfigs);
		}
	}

	@Override
	public boolean monitorIdleConnections() {
		return monitorIdleConnections;
	}

	public DefaultHttpClientContext setMonitorIdleConnections(boolean monitor) {
		this.monitorIdleConnections = monitor;
		return this;
	}
	
	@Override
	public String getRemoteHost() {
		return remoteHost;
	}
	
	public DefaultHttpClientContext setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		return this;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	public DefaultHttpClientContext setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		return this;
	}
	
	@Override
	public Protocol getProtocol() {
		return protocol;
	}
	
	public DefaultHttpClientContext setProtocol(Protocol protocol) {
		this.protocol = protocol;
		return this;
	}
	
	@Override
	public RetryPolicy getDefaultRetryPolicy() {
		return retryPolicy;
	}
	
	public DefaultHttpClientContext setDefaultRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		return this;
	}

	@Override
	public Properties getConfigProperties() {
		return contextConfigs;
	}

}
