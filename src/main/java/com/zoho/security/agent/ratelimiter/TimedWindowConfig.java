/*
 * Settings of a window that counts over time: the threshold, the duration of a window in
 * milliseconds, and the lock period in milliseconds. A lock period of zero lets a lock last to the
 * end of the window that was exceeded.
 */
package com.zoho.security.agent.ratelimiter;

public class TimedWindowConfig extends WindowConfig {

	private final long duration;
	private final long lockPeriod;

	public TimedWindowConfig(int threshold, long duration, long lockPeriod) {
		super(threshold);
		if (duration <= 0 || lockPeriod < 0) {
			throw new IllegalArgumentException("A timed window needs a positive duration and a lock period of zero or more, got duration "
					+ duration + " and lock period " + lockPeriod);
		}
		this.duration = duration;
		this.lockPeriod = lockPeriod;
	}

	public long getDuration() {
		return this.duration;
	}

	public long getLockPeriod() {
		return this.lockPeriod;
	}

	@Override
	public String toString() {
		return super.toString() + ", duration=" + this.duration + "ms, lockPeriod=" + this.lockPeriod + "ms";
	}
}
