/*
 * Defines three retry policy names and checks a given name against them, ignoring case.
 */
package com.fenranor.registry.access.internal.constants;

public interface RetryConstants {
	
	String NO_RETRY = "no-retry";

	String RETRY_MULTIPLE_TIMES = "retry-multiple-times";
	
	String RETRY_WITH_EXPONENTIAL_BACKOFF = "retry-with-exponential-backoff";

	static boolean isSupportedRetryPolicy(String retryPolicy) {
		// A null name throws NullPointerException, because equalsIgnoreCase is called on it.
		if(retryPolicy.equalsIgnoreCase(NO_RETRY) ||
				retryPolicy.equalsIgnoreCase(RETRY_MULTIPLE_TIMES) ||
				retryPolicy.equalsIgnoreCase(RETRY_WITH_EXPONENTIAL_BACKOFF)) {
			return true;
		}
		return false;
	} 
}
