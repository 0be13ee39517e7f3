/*
 * Records a fixed-window rate limit violation, with the exceeded frame and an absolute release
 * time, and logs its details when a locked request arrives. The lock period is computed once, as
 * release time minus violation time. The remaining period is computed on each call against the
 * given access time.
 */
package com.zoho.security.agent.ratelimiter;

import com.zoho.security.util.date.DateFormat;

import java.util.logging.Level;

public class FixedWindowRateLimitWindowLock extends RateLimitWindowLock implements TimeReleasedWindowLock {

	private final TimeFrame violatedTimeFrame;
	private final long lockReleaseTimeInMillis;
	private final long lockPeriod;

	public FixedWindowRateLimitWindowLock(long violatedTimeInMillis, int threshold, long duration, 
			TimeFrame violatedTimeFrame, long lockReleaseTimeInMillis) {
		super(violatedTimeInMillis, threshold, duration);
		this.violatedTimeFrame = violatedTimeFrame;
		this.lockReleaseTimeInMillis = lockReleaseTimeInMillis;
		// For example, violated at 10_000 ms with release at 70_000 ms gives a 60_000 ms lock
		// period.
		this.lockPeriod = (lockReleaseTimeInMillis - violatedTimeInMillis);
	}

	public TimeFrame getViolatedTimeFrame() {
		return this.violatedTimeFrame;
	}
	
	@Override
	public long getLockReleaseTimeInMillis() {
		return this.lockReleaseTimeInMillis;
	}
	
	//the original lock period
	public long getLockPeriodInMillis() {
		return this.lockPeriod;
	}
	
	//the remaining Period may be lesser than the actual lock period. 
	public long getRemainingLockPeriodInMillis() {
		return getRemainingLockPeriodInMillis(System.currentTimeMillis());
	}
	
	public long getRemainingLockPeriodInMillis(long accessTimeInMillis) {
		// Goes negative once the access time passes the release time: release 70_000 and access
		// 75_000 give -5_000. Nothing here clamps it to zero.
		return (this.lockReleaseTimeInMillis - accessTimeInMillis);
	}
	
	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;

		String currentRequestArrivalTime = format.format(currentAccessTime);
		
		String violatedTime = format.format(this.violatedTimeInMillis);
		int violatedAccessCount = this.getViolatedTimeFrame().getAccessCount();
		// Uses the passed request time rather than the clock, so the logged remaining period lines
		// up with the logged arrival time.
		long remainingLockPeriod = this.getRemainingLockPeriodInMillis(currentAccessTime);
		String lockReleaseTime = format.format(this.lockReleaseTimeInMillis);
		String timeFrameStartTime = format.format(this.violatedTimeFrame.getStartTime());
		String timeFrameEndTime = format.format(this.violatedTimeFrame.getEndTime());
		
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, ViolatedAccessCount: {2}, RemainingLockPeriod (ms) / TotalLockPeriod (ms) : {3} / {4}, LockReleaseAt: {5}, ViolatedTimePeriod (H:M:S:MS): [{6} - {7}], RateLimitProtectionRule: {8}, ViolatedRateLimitRule:: Threshold: {9}, Duration: {10}"
				 , new Object[] {currentRequestArrivalTime, violatedTime, violatedAccessCount, remainingLockPeriod, this.lockPeriod, lockReleaseTime, timeFrameStartTime, timeFrameEndTime, rateLimitProtectionRuleInfo, getViolatedThrottleThreshold(), getViolatedThrottleDuration() });
	}
}
