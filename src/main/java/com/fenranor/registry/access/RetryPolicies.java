package com.fenranor.registry.access;

import com.fenranor.registry.access.internal.constants.RetryConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * A factory to create {@link RetryPolicy} instances
 *
 */
public class RetryPolicies {


	/**
	 * Returns a {@link RetryPolicy} which ensures that there are no retry attempts for
	 * requests
	 */
	public static RetryPolicy noretry() {
		// The no-retry policy carries no options at all, so options() returns null rather than an
		// empty map, and callers must allow for null.
		return new RetryPolicy() {
			@Override
			public String type() {
				return RetryConstants.NO_RETRY;
			}

			@Override
			public Map<String, Object> options() {
				return null;
			}
		};
	}


	/**
	 * Returns a {@link RetryPolicy} which ensures that 'n' (specified via <code>times</code>)
	 * retry attempts are made for requests before marking those requests as failed.
	 *
	 * @param times                     Number of times to retry
	 * @param retryIntervalInMillis Interval between the retry attempts for the requests (in milliseconds)
	 */
	public static RetryPolicy multipleTimes(Integer times, long retryIntervalInMillis) {
		// Each policy instance owns its own map, and every options() call rewrites the same two
		// keys, so repeated calls return that one map holding the same values.
		return new RetryPolicy() {
			private Map<String, Object> m = new HashMap<String, Object>();

			@Override
			public String type() {
				return RetryConstants.RETRY_MULTIPLE_TIMES;
			}
			@Override
			public Map<String, Object> options() {
				// times is a boxed Integer and may be null; HashMap stores it as given.
				m.put("times", times);
				m.put("retryIntervalInMillis", retryIntervalInMillis);
				return m;
			}
		};
	}

	/**
	 * Returns a {@link RetryPolicy} which uses an exponential backoff retry algorithm to
	 * retry failed requests. The maximum number of attempts is controlled by the <code>times</code>
	 * argument.
	 * <p/>
	 * <p>
	 * <strong>IMPORTANT:</strong> From an exponential backoff algorithm perspective, this <code>times</code> argument is emulation of retry attempts and <b>not</b> an expectation to control the exact number of attempts for a request. The eventual attempt count can vary than the <code>times</code> argument and depends on the <code>multiplier</code> and <code>maximumWait</code> time arguments
	 * </p>
	 *
	 * @param multiplier The multiplication factor for the backoff algo. Use values like 1000 (second) or 60000 (minute) or 3600000 (hour)
	 * @param maximumWait The maximum waiting time between retrying
	 * @param times                 Number of times to retry
	 */
	public static RetryPolicy exponentialBackoff(long multiplier, long maximumWait, Integer times) {
		return new RetryPolicy() {
			private Map<String, Object> m = new HashMap<String, Object>();

			@Override
			public String type() {
				return RetryConstants.RETRY_WITH_EXPONENTIAL_BACKOFF;
			}

			@Override
			public Map<String, Object> options() {
				// The option names are plain strings, so whatever reads this map must use exactly
				// "multiplier", "maximumWait" and "times".
				m.put("multiplier", multiplier);
				m.put("maximumWait", maximumWait);
				m.put("times", times);
				return m;
			}
		};
	}
}
