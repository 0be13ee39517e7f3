/*
 * The lock a client got for breaking one throttle of a URL's throttles: when it was broken and how
 * long the lock lasts from then. Each window kind adds what it knows about the violation.
 */
package com.adventnet.iam.security;

public abstract class AccessInfoLock {

	protected final ThrottlesRule throttlesRule;
	protected final ThrottleRule violatedThrottleRule;
	protected final long violatedTimeInMillis;

	protected AccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis) {
		this.throttlesRule = throttlesRule;
		this.violatedThrottleRule = violatedThrottleRule;
		this.violatedTimeInMillis = violatedTimeInMillis;
	}

	public long getViolatedTimeInMillis() {
		return this.violatedTimeInMillis;
	}

	/**
	 * @return the whole lock period in milliseconds, counted from the violation
	 */
	public abstract long getLockPeriodInMillis();

	/**
	 * @return the lock period left at the given time; zero or less once the lock has ended
	 */
	public long getRemainingLockPeriodInMillis(long accessTimeInMillis) {
		return this.violatedTimeInMillis + getLockPeriodInMillis() - accessTimeInMillis;
	}
}
