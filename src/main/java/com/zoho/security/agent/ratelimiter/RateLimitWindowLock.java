/*
 * A lock a rate limit window took when an access broke its threshold: when it happened and the
 * threshold and duration of the broken rule. Subclasses add what each kind of window knows about
 * the violation and log it for a refused request.
 */
package com.zoho.security.agent.ratelimiter;

import java.util.logging.Logger;

public abstract class RateLimitWindowLock {

	protected static final Logger LOGGER = Logger.getLogger(RateLimitWindowLock.class.getName());

	protected final long violatedTimeInMillis;
	private final int violatedThrottleThreshold;
	private final long violatedThrottleDuration;

	protected RateLimitWindowLock(long violatedTimeInMillis, int threshold, long duration) {
		this.violatedTimeInMillis = violatedTimeInMillis;
		this.violatedThrottleThreshold = threshold;
		this.violatedThrottleDuration = duration;
	}

	public long getViolatedTimeInMillis() {
		return this.violatedTimeInMillis;
	}

	public int getViolatedThrottleThreshold() {
		return this.violatedThrottleThreshold;
	}

	/**
	 * @return the duration of the broken window in milliseconds; 0 for a live window
	 */
	public long getViolatedThrottleDuration() {
		return this.violatedThrottleDuration;
	}

	/**
	 * Logs why a request arriving at the given time is refused.
	 */
	public abstract void logError(long currentAccessTime, String rateLimitProtectionRuleInfo);
}
