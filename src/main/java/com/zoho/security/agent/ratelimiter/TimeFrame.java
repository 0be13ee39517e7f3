/*
 * A span of time, from its start (inclusive) to its end (exclusive) in epoch milliseconds, with the
 * access count made in it.
 */
package com.zoho.security.agent.ratelimiter;

public class TimeFrame {

	private final long startTime;
	private final long endTime;
	protected volatile int accessCount;

	public TimeFrame(long startTime, long endTime, int accessCount) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.accessCount = accessCount;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public int getAccessCount() {
		return this.accessCount;
	}

	public boolean isTimeInRange(long timeInMillis) {
		return timeInMillis >= this.startTime && timeInMillis < this.endTime;
	}

	@Override
	public String toString() {
		return "[" + this.startTime + " - " + this.endTime + "): " + this.accessCount;
	}
}
