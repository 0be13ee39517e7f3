/*
 * Records a refusal by a live window: the request arrived while as many requests as the
 * threshold allows were still in flight. It refuses only that request, so it has no lock period.
 */
package com.zoho.security.agent.ratelimiter;

import com.zoho.security.util.date.DateFormat;

import java.util.logging.Level;

public class LiveWindowRateLimitWindowLock extends RateLimitWindowLock {

	private final int liveAccessCount;

	public LiveWindowRateLimitWindowLock(long violatedTimeInMillis, int threshold, int liveAccessCount) {
		super(violatedTimeInMillis, threshold, 0);
		this.liveAccessCount = liveAccessCount;
	}

	@Override
	public void logError(long currentAccessTime, String rateLimitProtectionRuleInfo) {
		DateFormat format = DateFormat.HH_colon_mm_colon_ss_colon_SSS;
		LOGGER.log(Level.SEVERE, "The request is refused for live throttle violation. CurrentRequestArrivalTime (H:M:S:MS): {0}, RequestsInFlight: {1}, RateLimitProtectionRule: {2}, ViolatedRateLimitRule:: Threshold: {3}",
				new Object[] { format.format(currentAccessTime), this.liveAccessCount, rateLimitProtectionRuleInfo, getViolatedThrottleThreshold() });
	}
}
