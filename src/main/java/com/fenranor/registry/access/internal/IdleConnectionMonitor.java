package com.fenranor.registry.access.internal;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Monitors the connections of a {@link HttpClientConnectionManager} and closes
 * connections when they are expired or idle.
 */
public class IdleConnectionMonitor implements Runnable {

    // shutdown signal
    private volatile boolean shutdown = false;
    // the connection manager whose connections are to be monitored.
    private final HttpClientConnectionManager connMgr;

    /**
     * Create an instance of this <code>IdleConnectionMonitor</code> with the provided connection manager.
     *
     * @param connMgr the connection manager to monitor.
     */
    public IdleConnectionMonitor(HttpClientConnectionManager connMgr) {
        this.connMgr = connMgr;
    }

    @Override
    public void run() {
        // the connection monitoring logic.
        // until shutdown signal is received, close expired connections and
        // idle connections that haven't been used for 60secs now.
        // then sleep for some time.
        while (!shutdown) {
            // A null manager is tolerated; the loop then only sleeps until shutdown.
            if (connMgr != null) {
                connMgr.closeExpiredConnections();
                // Closes connections that have been idle longer than 60 sec
                connMgr.closeIdleConnections(60L, TimeUnit.SECONDS);
            }
            // Checks run every 10 seconds, so an idle connection may stay open for up to about 70
            // seconds (60 idle plus one interval), and shutdown() takes effect within about 10
            // seconds.
            this.sleep(10000L);
        }
    }

    /**
     * Interruption is swallowed, so interrupting the thread only cuts the current sleep short;
     * only shutdown() ends the loop.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Shutdown this connection monitor
     */
    public void shutdown() {
        // set the shutdown signal for the monitoring loop to exit after
        // the current iteration completes.
        this.shutdown = true;
    }
}
