/*
 * When a fixed-window time frame sends its local counts to the shared Redis counter. Counts are
 * batched while the frame is far from its threshold: a sync happens after countLimit accesses or
 * timeInterval milliseconds (each -1 means threshold / countFactor and duration / timeFactor).
 * From initialPercent of the threshold on, batches are halved, and from secondaryPercent on, every
 * access is sent, so the shared count is exact where a lock is decided.
 */
package com.adventnet.iam.security;

public class FixedWindowRedisConfig {

	private volatile long timeInterval;
	private volatile long countLimit;
	private volatile int timeFactor;
	private volatile int countFactor;
	private volatile int initialPercent;
	private volatile int secondaryPercent;

	public FixedWindowRedisConfig(long timeInterval, long countLimit, int timeFactor, int countFactor, int initialPercent, int secondaryPercent) {
		update(timeInterval, countLimit, timeFactor, countFactor, initialPercent, secondaryPercent);
	}

	public synchronized void update(long timeInterval, long countLimit, int timeFactor, int countFactor, int initialPercent, int secondaryPercent) {
		if (timeFactor <= 0 || countFactor <= 0 || initialPercent < 0 || secondaryPercent < initialPercent) {
			throw new IllegalArgumentException("Invalid fixed window redis config: timeFactor " + timeFactor + ", countFactor " + countFactor
					+ ", initialPercent " + initialPercent + ", secondaryPercent " + secondaryPercent);
		}
		this.timeInterval = timeInterval;
		this.countLimit = countLimit;
		this.timeFactor = timeFactor;
		this.countFactor = countFactor;
		this.initialPercent = initialPercent;
		this.secondaryPercent = secondaryPercent;
	}

	/**
	 * @return the longest time, in milliseconds, local counts wait before they are sent; a count
	 *         read within it is taken as current
	 */
	public long getEffectiveSmallDuration(long throttleDuration) {
		return this.timeInterval > 0 ? this.timeInterval : Math.max(1, throttleDuration / this.timeFactor);
	}

	/**
	 * @return the most accesses that are batched before they are sent
	 */
	public long getEffectiveCountLimit(int threshold) {
		return this.countLimit > 0 ? this.countLimit : Math.max(1, threshold / this.countFactor);
	}

	/**
	 * Example with the defaults (-1, -1, 10, 10, 50, 80), threshold 100 and duration 60 s: below 50
	 * accesses a sync comes every 10 accesses or 6 s, from 50 every 5 or 3 s, from 80 every access.
	 *
	 * @param accessCount          the frame's count, local accesses included
	 * @param unsyncedCount        the local accesses not sent yet
	 * @param sinceLastSyncInMillis time since the frame last read or wrote the shared count
	 */
	public boolean isSyncDue(int accessCount, int unsyncedCount, long sinceLastSyncInMillis, ThrottleRule throttleRule) {
		long percent = accessCount * 100L / throttleRule.getThreshold();
		if (percent >= this.secondaryPercent) {
			return true;
		}
		long batch = getEffectiveCountLimit(throttleRule.getThreshold());
		long interval = getEffectiveSmallDuration(throttleRule.getDuration());
		if (percent >= this.initialPercent) {
			batch = Math.max(1, batch / 2);
			interval = Math.max(1, interval / 2);
		}
		return unsyncedCount >= batch || sinceLastSyncInMillis >= interval;
	}
}
