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
 * number of times, waiting multiplier * 2^executionCount milli seconds (capped at the maximum wait) before each retry.
 * With a multiplier of 1000 the waits are:
 * execution count 1, 2000 milli seconds
 * execution count 2, 4000 milli seconds
 * execution count 3, 8000 milli seconds
 * Requests failing with {@link InterruptedIOException}, {@link UnknownHostException} or {@link SSLException}
 * are not retried.
 */
public class RetryWithExponentialBackoffHandler extends DefaultRetryHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(RetryWithExponentialBackoffHandler.class);

	private long multiplier;
	
	private long maximumWait;
	
	private Integer times;

    public RetryWithExponentialBackoffHandler(final long multiplier, final long maximumWait,  final Integer times) {
    	super(times, false, 
        		Arrays.asList(InterruptedIOException.class, 
        				UnknownHostException.class, 
                  SSLException.class)
        );
    	this.multiplier = multiplier;
        this.maximumWait = maximumWait;
        this.times = times;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
    	if(!super.retryRequest(exception, executionCount, context)) {
    		return false;
    	}
 
    	// A negative count skips this check, leaving only the base handler's limit. With times =
    	// 3, attempts 1 and 2 are retried and attempt 3 is not.
    	if (times >= 0 && executionCount >= times) {
    		return false;
    	}
    	long waitTime = computeSnoozeTime(executionCount);
    	logger.info("Request will be retried in " + waitTime + " milli seconds for a request which failed due to " + exception.getMessage());
    	// Blocks the calling thread for the computed wait before the retry.
    	sleep(waitTime);
    	return true;
    }

    /**
     * Computes multiplier * 2^retryRound capped at maximumWait, e.g. a multiplier of 500 at round
     * 3 gives 4000 ms. A negative result becomes 0 so Thread.sleep does not throw.
     */
    private long computeSnoozeTime(int retryRound) {
        double exp = Math.pow(2, retryRound);
        // Math.round saturates at Long.MAX_VALUE for huge products, and the cap then applies.
        long result = Math.round(multiplier * exp);
        if (result > maximumWait) {
            result = maximumWait;
        }
        return result >= 0l ? result : 0l;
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
    			+ ":: multiplier: "
    			+ multiplier 
    			+ ", maximumWait: " 
    			+ maximumWait 
    			+ ", times: " 
    			+ times;
    }
}
