/*
 * One throttle of a URL: at most threshold accesses per window of duration milliseconds, and once
 * that is broken, a lock of lock-period milliseconds (0 lets the lock last to the end of the
 * window). Rolling throttles may lift their lock by a human check instead of time (LockType).
 */
package com.adventnet.iam.security;

import java.util.Objects;

public class ThrottleRule {

	/**
	 * What lifts the lock of a broken throttle.
	 */
	public enum LockType {
		/** the lock period passing */
		TIME,
		/** typing the HIP code shown to the user */
		HIP,
		/** passing a captcha challenge */
		CAPTCHA_CHALLENGE
	}

	private final ThrottlesRule.Windows window;
	private final int threshold;
	private final long duration;
	private final long lockPeriod;
	private final LockType lockType;

	/**
	 * A throttle whose lock lasts for a time.
	 */
	public ThrottleRule(ThrottlesRule.Windows window, int threshold, long duration, long lockPeriod) {
		this(window, threshold, duration, lockPeriod, LockType.TIME);
	}

	protected ThrottleRule(ThrottlesRule.Windows window, int threshold, long duration, long lockPeriod, LockType lockType) {
		this.window = Objects.requireNonNull(window, "window");
		this.lockType = Objects.requireNonNull(lockType, "lockType");
		if (threshold <= 0) {
			throw new IllegalArgumentException("A throttle needs a positive threshold, got " + threshold);
		}
		if (window != ThrottlesRule.Windows.LIVE && duration <= 0) {
			throw new IllegalArgumentException("A " + window + " throttle needs a positive duration, got " + duration);
		}
		if (lockPeriod < 0) {
			throw new IllegalArgumentException("A throttle's lock period cannot be negative, got " + lockPeriod);
		}
		this.threshold = threshold;
		this.duration = window == ThrottlesRule.Windows.LIVE ? 0 : duration;
		this.lockPeriod = lockPeriod;
	}

	public ThrottlesRule.Windows getWindow() {
		return this.window;
	}

	public int getThreshold() {
		return this.threshold;
	}

	/**
	 * @return the window duration in milliseconds; 0 for a live throttle
	 */
	public long getDuration() {
		return this.duration;
	}

	public long getLockPeriod() {
		return this.lockPeriod;
	}

	public LockType getLockType() {
		return this.lockType;
	}

	/**
	 * @return whether the other throttle is of the same kind with the same settings
	 */
	public boolean equal(ThrottleRule other) {
		return other != null && other.getClass() == getClass() && other.window == this.window && other.threshold == this.threshold
				&& other.duration == this.duration && other.lockPeriod == this.lockPeriod && other.lockType == this.lockType;
	}

	@Override
	public String toString() {
		return this.window + "(threshold=" + this.threshold + ", duration=" + this.duration + "ms, lockPeriod=" + this.lockPeriod + "ms, lockType=" + this.lockType + ")";
	}
}
