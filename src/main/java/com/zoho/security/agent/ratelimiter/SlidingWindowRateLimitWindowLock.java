/*
 * Records a sliding-window rate limit violation. It holds the exceeded frame, the previous frame's
 * count, the part of that count carried into the sliding total, and a fixed release time. The
 * release time is supplied by the caller rather than derived here. logError combines the current
 * and carried counts into the logged total.
 */
package com.zoho.security.agent.ratelimiter;

import com.zoho.security.util.date.DateFormat;

import java.util.logging.Level;

//sliding window lock with fixed release time
public class SlidingWindowRateLimitWindowLock extends RateLimitWindowLock implements TimeReleasedWindowLock {

	public static final String PREV_TIMEFRAME_ACCESSCOUNT= "ptfac";
	public static final String ACCESSCOUNT_FROM_PREV_TIMEFRAME= "acfptf";
	private final TimeFrame violatedTimeFrame;
	private final long lockReleaseTimeInMillis;
	/**
	 * Reported through its getter only; logError uses the carried-over portion, not this full
	 * previous count.
	 */
	private int previousTimeFrameAccessCount = 0;
	/**
	 * The share of the previous frame's accesses that is added to the current frame's count to
	 * form the sliding total.
	 */
	private int accessCountTakenFromPreviousTimeFrame = 0;
	
	public SlidingWindowRateLimitWindowLock(long violatedTimeInMillis, int threshold, long duration,
			TimeFrame violatedTimeFrame, int previousTimeFrameAccessCount, int accessCountTakenFromPreviousTimeFrame, long lockReleaseTimeInMillis) {
		super(violatedTimeInMillis, threshold, duration);
		this.violatedTimeFrame = violatedTimeFrame;
		this.previousTimeFrameAccessCount = previousTimeFrameAccessCount;
		this.accessCountTakenFromPreviousTimeFrame = accessCountTakenFromPreviousTimeFrame;
		this.lockReleaseTimeInMillis = lockReleaseTimeInMillis;
	}
	
	public TimeFrame getViolatedTimeFrame() {
		return this.violatedTimeFrame;
	}
	
	@Override
	public long getLockReleaseTimeInMillis() {
		return this.lockReleaseTimeInMillis;
	}
	
	public int getPreviousTimeFrameAccessCount() {
		return this.previousTimeFrameAccessCount;
	}
	
	public int getAccessCountTakenFromPreviousTimeFrame() {
		return this.accessCountTakenFromPreviousTimeFrame;
	}
	
	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		
		// For example, 7 accesses in the violated frame plus 3 carried from the previous frame are
		// logged as a total of 10.
		int totalAccessCount = this.violatedTimeFrame.getAccessCount() + this.accessCountTakenFromPreviousTimeFrame;
		
		LOGGER.log(Level.SEVERE, "The request is blocked for throttle violation. ViolatedTimePeriod (H:M:S:MS): [{0} - {1}], CurrentViolationTime (H:M:S:MS): {2}, Total Access Count: {3}, CurrentTimeFrameAccessCount: {4}, AccessCountTakenFromPreviousTimeFrame : {5}, RateLimitProtectionRule: {6}, ViolatedRateLimitRule:: Threshold: {7}, Duration: {8}"
				 , new Object[] { format.format(this.violatedTimeFrame.getStartTime()), format.format(this.violatedTimeFrame.getEndTime()),
						format.format(currentAccessTime), totalAccessCount, this.violatedTimeFrame.getAccessCount(), this.accessCountTakenFromPreviousTimeFrame
						, rateLimitProtectionRuleInfo, getViolatedThrottleThreshold(), getViolatedThrottleDuration() });
	}
}
