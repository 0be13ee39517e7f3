/*
 * Records a slot-based rate limit violation with a lock period, the access count at the violation,
 * and the set of contributors. Unlike the fixed-window lock, the release time is derived on each
 * call as violation time plus lock period. The remaining time is derived from that release time.
 */
package com.zoho.security.agent.ratelimiter;

import com.zoho.security.util.date.DateFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

public class SlotWindowRateLimitWindowLock extends RateLimitWindowLock implements TimeReleasedWindowLock {

	private final long lockPeriod;
	private final int violatedAccessCount;
	private final Set<String> contributors;
	
	public SlotWindowRateLimitWindowLock(long violatedTimeInMillis, int threshold, long duration, long lockPeriod, int violatedAccessCount, Collection<String> contributors) {
		super(violatedTimeInMillis, threshold, duration);
		this.lockPeriod = lockPeriod;
		this.violatedAccessCount = violatedAccessCount;
		// Copying into a TreeSet drops duplicates and sorts the names. The unmodifiable wrapper
		// lets getContributors hand the set out without callers changing it. A null collection
		// makes the TreeSet constructor throw NullPointerException.
		this.contributors = Collections.unmodifiableSet(new TreeSet<String>(contributors));
	}
	
	//the original lock period
	public long getLockPeriodInMillis() {
		return this.lockPeriod;
	}
	
	public int getViolatedAccessCount() {
		return this.violatedAccessCount;
	}
	
	public Set<String> getContributors() {
		return this.contributors;
	}
	
	@Override
	public long getLockReleaseTimeInMillis() {
		// For example, violated at 5_000 with a 30_000 lock period gives release at 35_000.
		return this.violatedTimeInMillis + this.lockPeriod;
	}
	
	public long getRemainingLockPeriodInMillis(long accessTimeInMillis) {
		// With release at 35_000, an access at 20_000 leaves 15_000 and an access at 40_000 gives
		// -5_000; no clamping is applied.
		return (this.getLockReleaseTimeInMillis() - accessTimeInMillis);
	}
	
	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		//Slot based throttling
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		LOGGER.log(Level.SEVERE, "The request is locked for throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, ViolatedTime (H:M:S:MS): {1}, ViolatedAccessCount: {2}, RemainingLockPeriod (ms) / TotalLockPeriod (ms) : {3} / {4}, LockReleaseAt: {5}, RateLimitProtectionRule: {6}, ViolatedRateLimitRule:: Threshold: {7}, SlotDuration: {8}",
				 new Object[] { format.format(currentAccessTime), format.format(this.violatedTimeInMillis), this.violatedAccessCount, this.getRemainingLockPeriodInMillis(currentAccessTime), this.lockPeriod, format.format(this.getLockReleaseTimeInMillis()),
						rateLimitProtectionRuleInfo, getViolatedThrottleThreshold(), getViolatedThrottleDuration() });
	}
}
