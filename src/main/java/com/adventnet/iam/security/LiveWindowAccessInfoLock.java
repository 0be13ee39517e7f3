/*
 * Refusal by a live throttle: the request came while every seat was taken. It concerns that request
 * only, so its lock period is zero.
 */
package com.adventnet.iam.security;

public class LiveWindowAccessInfoLock extends AccessInfoLock {

	public LiveWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
	}

	@Override
	public long getLockPeriodInMillis() {
		return 0;
	}
}
