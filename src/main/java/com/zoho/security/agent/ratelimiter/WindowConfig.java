/*
 * The settings a rate limit window is built with: the threshold of accesses it admits. Timed
 * windows add their duration and lock period in TimedWindowConfig. A config is immutable; a window
 * takes a new one through Window.updateConfig.
 */
package com.zoho.security.agent.ratelimiter;

public class WindowConfig {

	private final int threshold;

	public WindowConfig(int threshold) {
		if (threshold <= 0) {
			throw new IllegalArgumentException("A rate limit window needs a positive threshold, got " + threshold);
		}
		this.threshold = threshold;
	}

	/**
	 * @return the most credit the window admits: per time window for timed windows, in flight at
	 *         once for live windows
	 */
	public int getThreshold() {
		return this.threshold;
	}

	@Override
	public String toString() {
		return "threshold=" + this.threshold;
	}
}
