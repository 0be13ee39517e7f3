/*
 * Lock for breaking a fixed-window throttle. It lasts the throttle's lock period from the
 * violation, or to the end of the exceeded time frame when the throttle sets no lock period.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;

public class FixedWindowAccessInfoLock extends AccessInfoLock {

	private final TimeFrame violatedTimeFrame;
	private final long lockPeriodInMillis;

	public FixedWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis, TimeFrame violatedTimeFrame) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
		// Example: a frame ending at 60_000 broken at 45_000 without a lock period locks for 15_000.
		this.lockPeriodInMillis = violatedThrottleRule.getLockPeriod() > 0 ? violatedThrottleRule.getLockPeriod()
				: Math.max(0, violatedTimeFrame.getEndTime() - violatedTimeInMillis);
	}

	public TimeFrame getViolatedTimeFrame() {
		return this.violatedTimeFrame;
	}

	@Override
	public long getLockPeriodInMillis() {
		return this.lockPeriodInMillis;
	}
}
