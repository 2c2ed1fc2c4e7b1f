package com.fenranor.registry.access.internal.retry;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A retry handler that retries a failed request while the execution count stays below the configured
 * number of times, waiting the configured retry interval before each retry.
 * Requests failing with {@link InterruptedIOException}, {@link UnknownHostException} or {@link SSLException}
 * are not retried.
 */
public class RetryMultipleTimesHandler extends DefaultRetryHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(RetryMultipleTimesHandler.class);

	private Integer times;
	
	private long retryIntervalInMillis;
	
    public RetryMultipleTimesHandler(final Integer times, final long retryIntervalInMillis) {
    	// Passes false, so a request already fully sent is not retried by the base handler.
    	super(times, false, 
        		Arrays.asList(InterruptedIOException.class, 
                  UnknownHostException.class, 
                  SSLException.class)
        );
        this.times = times;
        this.retryIntervalInMillis = retryIntervalInMillis;
    }

    @Override
    public boolean retryRequest(final IOException exception, int executionCount, final HttpContext context) {
    	if(!super.retryRequest(exception, executionCount, context)) {
    		return false;
    	}
    	// A negative count skips this check, leaving only the base handler's limit. With times =
    	// 3, attempts 1 and 2 are retried and attempt 3 is not.
    	if (times >= 0 && executionCount >= times) {
    		return false;
    	}
    	logger.info("Request will be retried in " + retryIntervalInMillis + " milli seconds for a request which failed due to " + exception.getMessage());
    	// Blocks the calling thread for the whole interval before the retry.
    	sleep(retryIntervalInMillis);
    	return true;
    }
    
    private void sleep(long snooze) {
    	try {
			// Interruption ends the wait early and the retry still goes ahead; the interrupt
			// flag is restored for the caller.
			Thread.sleep(snooze);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }
    
    @Override
    public String toString() {
    	return this.getClass().getSimpleName()
    			+ ":: times: "
    			+ times
    			+ ", retry interval: " 
    			+ retryIntervalInMillis;
    }
}
