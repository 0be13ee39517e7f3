/*
 * Records a rolling-window violation. The rolling count of the last duration is split into the
 * accesses of the aligned time frame the violation fell in and the ones taken from before that
 * frame. The lock lasts its lock period, or until the human check (HIP code or captcha challenge)
 * of the window is passed; a HIP lock carries the code and the digest that refers to it.
 */
package com.zoho.security.agent.ratelimiter;

import com.zoho.security.util.date.DateFormat;

import java.util.logging.Level;

public class RollingWindowRateLimitWindowLock extends RateLimitWindowLock {

	private final TimeFrame startTimeFrame;
	private final int accessCountTakenFromOutTimeFrame;
	private final long lockPeriodInMillis;
	private final String hipCode;
	private final String hipDigest;

	public RollingWindowRateLimitWindowLock(long violatedTimeInMillis, int threshold, long duration, TimeFrame startTimeFrame,
			int accessCountTakenFromOutTimeFrame, long lockPeriodInMillis, String hipCode, String hipDigest) {
		super(violatedTimeInMillis, threshold, duration);
		this.startTimeFrame = startTimeFrame;
		this.accessCountTakenFromOutTimeFrame = accessCountTakenFromOutTimeFrame;
		this.lockPeriodInMillis = lockPeriodInMillis;
		this.hipCode = hipCode;
		this.hipDigest = hipDigest;
	}

	/**
	 * @return the aligned time frame the violation fell in, with the accesses counted in it
	 */
	public TimeFrame getStartTimeFrame() {
		return this.startTimeFrame;
	}

	/**
	 * @return the accesses of the rolling count made before the start time frame
	 */
	public int getAccessCountTakenFromOutTimeFrame() {
		return this.accessCountTakenFromOutTimeFrame;
	}

	public long getLockPeriodInMillis() {
		return this.lockPeriodInMillis;
	}

	/**
	 * @return the HIP code to be typed to lift the lock, or null when the lock is not a HIP lock
	 */
	public String getHipCode() {
		return this.hipCode;
	}

	public String getHipDigest() {
		return this.hipDigest;
	}

	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		int totalAccessCount = this.startTimeFrame.getAccessCount() + this.accessCountTakenFromOutTimeFrame;
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, Total Access Count: {2}, CurrentTimeFrameAccessCount: {3}, AccessCountTakenFromOutTimeFrame: {4}, LockPeriod (ms): {5}, HipLock: {6}, RateLimitProtectionRule: {7}, ViolatedRateLimitRule:: Threshold: {8}, Duration: {9}",
				new Object[] { format.format(currentAccessTime), format.format(this.violatedTimeInMillis), totalAccessCount, this.startTimeFrame.getAccessCount(),
						this.accessCountTakenFromOutTimeFrame, this.lockPeriodInMillis, this.hipDigest != null, rateLimitProtectionRuleInfo,
						getViolatedThrottleThreshold(), getViolatedThrottleDuration() });
	}
}
