/*
 * Lock for breaking a sliding-window throttle: the exceeded time frame, the previous frame's count
 * and the part of it carried into the sliding total. It lasts the throttle's lock period, or to
 * the end of the time frame when the throttle sets none.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;

public class SlidingWindowAccessInfoLock extends AccessInfoLock {

	private final TimeFrame violatedTimeFrame;
	private final int previousTimeFrameAccessCount;
	private final int accessCountTakenFromPreviousTimeFrame;
	private final long lockPeriodInMillis;

	public SlidingWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottleRule, long violatedTimeInMillis, TimeFrame violatedTimeFrame,
			int previousTimeFrameAccessCount, int accessCountTakenFromPreviousTimeFrame) {
		super(throttlesRule, violatedThrottleRule, violatedTimeInMillis);
		this.violatedTimeFrame = violatedTimeFrame;
		this.previousTimeFrameAccessCount = previousTimeFrameAccessCount;
		this.accessCountTakenFromPreviousTimeFrame = accessCountTakenFromPreviousTimeFrame;
		this.lockPeriodInMillis = violatedThrottleRule.getLockPeriod() > 0 ? violatedThrottleRule.getLockPeriod()
				: Math.max(0, violatedTimeFrame.getEndTime() - violatedTimeInMillis);
	}

	public TimeFrame getViolatedTimeFrame() {
		return this.violatedTimeFrame;
	}

	public int getPreviousTimeFrameAccessCount() {
		return this.previousTimeFrameAccessCount;
	}

	public int getAccessCountTakenFromPreviousTimeFrame() {
		return this.accessCountTakenFromPreviousTimeFrame;
	}

	@Override
	public long getLockPeriodInMillis() {
		return this.lockPeriodInMillis;
	}
}
