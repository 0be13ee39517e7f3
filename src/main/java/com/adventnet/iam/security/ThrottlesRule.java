/*
 * The throttles of one kind of window declared for a URL: the window kind (fixed, sliding,
 * rolling or live), where the counts are kept (the app server's memory or the shared database
 * cache), and one throttle rule per window duration. A live window has a single rule, kept under
 * duration 0.
 */
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

public class ThrottlesRule {

	public enum Windows {
		FIXED,
		SLIDING,
		ROLLING,
		LIVE
	}

	/**
	 * Where the counts of the throttles are kept.
	 */
	public enum Scopes {
		/** in the memory of each app server */
		APPSERVER,
		/** in the database cache (Redis), shared by all app servers */
		DBCACHE
	}

	private final Windows window;
	private final Scopes scope;
	/**
	 * Ordered by duration, so every reader walks the rules in the same order.
	 */
	private final Map<Long, ThrottleRule> throttleRuleMap = new ConcurrentSkipListMap<>();

	public ThrottlesRule(Windows window, Scopes scope) {
		this.window = Objects.requireNonNull(window, "window");
		this.scope = Objects.requireNonNull(scope, "scope");
	}

	/**
	 * @throws IllegalArgumentException when the rule is of another window kind or its duration is
	 *                                  already taken
	 */
	public ThrottlesRule addThrottle(ThrottleRule throttleRule) {
		if (throttleRule.getWindow() != this.window) {
			throw new IllegalArgumentException("A " + throttleRule.getWindow() + " throttle cannot be added to " + this.window + " throttles");
		}
		long duration = this.window == Windows.LIVE ? 0 : throttleRule.getDuration();
		if (this.throttleRuleMap.putIfAbsent(duration, throttleRule) != null) {
			throw new IllegalArgumentException("The " + this.window + " throttles already have a throttle of duration " + duration + " ms");
		}
		return this;
	}

	public Windows getWindow() {
		return this.window;
	}

	/**
	 * @return the throttle rules by duration in milliseconds (a live rule under 0), read-only
	 */
	public Map<Long, ThrottleRule> getThrottleRuleMap() {
		return Collections.unmodifiableMap(this.throttleRuleMap);
	}

	/**
	 * Tells these throttles apart from other kinds of throttles counted for the same client, for
	 * example in shared counter names: "FIXED_DBCACHE".
	 */
	public String getKey() {
		return this.window.name() + "_" + this.scope.name();
	}

	/**
	 * @return how long, in milliseconds, the counts of these throttles are worth keeping: the
	 *         longest duration plus the longest lock period (and watch time of rolling rules)
	 */
	public long getExpireDuration() {
		long longestDuration = 0;
		long longestLock = 0;
		for (ThrottleRule throttleRule : this.throttleRuleMap.values()) {
			longestDuration = Math.max(longestDuration, throttleRule.getDuration());
			long lock = throttleRule.getLockPeriod();
			if (throttleRule instanceof RollingWindowThrottleRule) {
				lock += ((RollingWindowThrottleRule) throttleRule).getWatchTime();
			}
			longestLock = Math.max(longestLock, lock);
		}
		return longestDuration + longestLock;
	}

	@Override
	public String toString() {
		return this.window + " " + this.scope + " " + this.throttleRuleMap.values();
	}
}
