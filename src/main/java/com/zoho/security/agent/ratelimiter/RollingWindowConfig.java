/*
 * Settings of a rolling window, which counts the accesses of the last duration milliseconds. On
 * top of the timed settings it carries the progressive lock: a violation that comes within the
 * watch time of the previous lock's end multiplies the lock period by the lock factor, at most
 * violation-limit steps in a row.
 */
package com.zoho.security.agent.ratelimiter;

public class RollingWindowConfig extends TimedWindowConfig {

	private final long watchTime;
	private final int violationLimit;
	private final int lockFactor;

	public RollingWindowConfig(int threshold, long duration, long lockPeriod, long watchTime, int violationLimit, int lockFactor) {
		super(threshold, duration, lockPeriod);
		if (watchTime < 0 || violationLimit < 0 || lockFactor < 0) {
			throw new IllegalArgumentException("A rolling window needs a watch time, violation limit and lock factor of zero or more, got "
					+ watchTime + ", " + violationLimit + " and " + lockFactor);
		}
		this.watchTime = watchTime;
		this.violationLimit = violationLimit;
		this.lockFactor = lockFactor;
	}

	/**
	 * @return how long after a lock ends, in milliseconds, a new violation still counts as a
	 *         repeat
	 */
	public long getWatchTime() {
		return this.watchTime;
	}

	/**
	 * @return the most repeated violations that raise the lock period
	 */
	public int getViolationLimit() {
		return this.violationLimit;
	}

	/**
	 * @return the factor the lock period is multiplied by for each repeated violation
	 */
	public int getLockFactor() {
		return this.lockFactor;
	}

	@Override
	public String toString() {
		return super.toString() + ", watchTime=" + this.watchTime + "ms, violationLimit=" + this.violationLimit + ", lockFactor=" + this.lockFactor;
	}
}
