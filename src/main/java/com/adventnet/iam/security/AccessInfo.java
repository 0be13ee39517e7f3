/*
 * What the server knows about one client's accesses to a URL under its throttles: the counts kept
 * by the subclass and the lock the client got for breaking a throttle, if any. tryLock counts an
 * access and answers the lock that refuses it.
 */
package com.adventnet.iam.security;

public abstract class AccessInfo {

	protected volatile ThrottlesRule throttlesRule;
	protected volatile AccessInfoLock lock = null;
	/**
	 * The credit of the access being counted.
	 */
	protected volatile int throttleCreditScore = 1;

	protected AccessInfo(ThrottlesRule throttlesRule) {
		this.throttlesRule = throttlesRule;
	}

	/**
	 * Counts an access.
	 *
	 * @return the lock refusing the access, or null when it is admitted
	 */
	public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);

	/**
	 * @return the accesses counted in the current window of the throttle of that duration
	 */
	public abstract int getAccessCount(long throttleDuration);

	public AccessInfoLock getLock() {
		return this.lock;
	}

	public void unLock() {
		this.lock = null;
	}
}
