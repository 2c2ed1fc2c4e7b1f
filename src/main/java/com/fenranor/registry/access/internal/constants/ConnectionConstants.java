package com.fenranor.registry.access.internal.constants;

public interface ConnectionConstants {

	/**
	 * Timeout in milliseconds until a connection is established.
	 */
	String CONNECTION_TIMEOUT = "service.registry.conn.timeout.ms";
	
	/**
	 * Used when the property named by CONNECTION_TIMEOUT is not given; 30000 ms is 30 seconds.
	 */
	int DEFAULT_CONNECTION_TIMEOUT = 30000;
	
	/**
	 * The time in milliseconds to wait for a connection from the pool.
	 */
	String CONNECTION_REQUEST_TIMEOUT = "service.registry.conn.request.timeout.ms";
	
	/**
	 * Used when the property named by CONNECTION_REQUEST_TIMEOUT is not given; 30000 ms is 30
	 * seconds.
	 */
	int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 30000;
	
	/**
	 * Defines the socket timeout ({@code SO_TIMEOUT}) in milliseconds, which is the timeout for waiting for data  or, put differently,
     * a maximum period inactivity between two consecutive data packets).
	 */
	String SOCKET_TIMEOUT = "service.registry.socket.timeout.ms";
	
	/**
	 * Used when the property named by SOCKET_TIMEOUT is not given; 300000 ms is 5 minutes.
	 */
	int DEFAULT_SOCKET_TIMEOUT = 300000;

	/**
	 * Default upper bound on pooled connections across all routes.
	 */
	int DEFAULT_MAX_CONNECTIONS = 10;
	
	/**
	 * Default upper bound on pooled connections to any single route; kept below the pool total of
	 * 10.
	 */
	int DEFAULT_MAX_CONCURRENT_CONNECTIONS_PER_ROUTE = 5;
			
	/* *
	 * Determines the duration HttpClient keeps connections alive while it is idle. Once this time has elapsed, 
	 * the connection will automatically be closed.
	 */
	int DEFAULT_CONNECTION_KEEP_ALIVE = 60000;
	
	/**
	 * The time in milliseconds of inactivity after which connections in 
	 * the {@link org.apache.http.pool.ConnectionPool} or connections leased 
	 * from the {@link org.apache.http.pool.ConnectionPool} should be validated on lease using 
	 * {@link org.apache.http.pool.ConnectionValidator#validate(org.apache.http.pool.PoolEntry)}.
	 */
	int DEFAULT_MAX_VALIDATE_AFTER_INACTIVITY_INTERVAL = 2000;
	
	
	/**
	 * The time in milliseconds {@code <=0} implies evicted based on inactivity specified by {@link #DEFAULT_CONNECTION_KEEP_ALIVE}.
	 */
	long DEFAULT_TIME_TO_LIVE_IN_MILLIS = 120000;
	
}
