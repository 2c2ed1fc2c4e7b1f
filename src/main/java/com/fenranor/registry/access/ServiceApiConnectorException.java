package com.fenranor.registry.access;

/**
 * An exception thrown by {@link ServiceApiConnector}
 *
 */
public class ServiceApiConnectorException extends Exception {

    /**
     * Creates an exception with a message and no cause
     *
     * @param msg the message
     */
    public ServiceApiConnectorException(String msg) {
        super(msg);
    }

    /**
     * Creates an exception with a message and cause
     *
     * @param msg the message
     * @param t the cause for this exception
     */
    public ServiceApiConnectorException(String msg, Throwable t) {
        // The cause is kept so the underlying IOException of a failed request stays reachable
        // through getCause().
        super(msg, t);
    }
}
