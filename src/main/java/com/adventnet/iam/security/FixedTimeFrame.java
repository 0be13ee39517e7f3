/*
 * One fixed-window time frame of a throttle whose count is shared through a Redis counter. The
 * frame starts from the shared count, counts accesses locally and sends them to Redis when
 * FixedWindowRedisConfig says a sync is due; the Redis answer, with every server's accesses, then
 * becomes the frame's count. The counter expires a while after the frame ends.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;

public class FixedTimeFrame extends TimeFrame {

	/**
	 * How long the shared counter outlives the frame, so late readers still find it.
	 */
	static final long COUNTER_EXPIRY_AFTER_FRAME_MILLIS = 60_000L;

	private final String redisThrottleKey;
	private final CacheConfiguration cacheConfiguration;
	private int unsyncedCount = 0;
	private volatile long lastUpdatedTimeInMillis;

	public FixedTimeFrame(long startTime, long endTime, int accessCount, String redisThrottleKey, CacheConfiguration cacheConfiguration) {
		super(startTime, endTime, accessCount);
		this.redisThrottleKey = redisThrottleKey;
		this.cacheConfiguration = cacheConfiguration;
		this.lastUpdatedTimeInMillis = System.currentTimeMillis();
	}

	/**
	 * Counts an access and sends the unsent ones to Redis when a sync is due. If Redis fails, the
	 * unsent accesses stay for the next sync.
	 */
	public synchronized void increment(long currentAccessTimeInMillis, int throttleCreditScore, ThrottleRule throttleRule, FixedWindowRedisConfig redisConfig) {
		this.accessCount += throttleCreditScore;
		this.unsyncedCount += throttleCreditScore;
		if (redisConfig.isSyncDue(this.accessCount, this.unsyncedCount, currentAccessTimeInMillis - this.lastUpdatedTimeInMillis, throttleRule)) {
			long expiry = getEndTime() - currentAccessTimeInMillis + COUNTER_EXPIRY_AFTER_FRAME_MILLIS;
			long sharedCount = RedisCacheAPI.incrementBy(this.redisThrottleKey, this.unsyncedCount, expiry, false, this.cacheConfiguration);
			this.accessCount = (int) Math.min(Integer.MAX_VALUE, sharedCount);
			this.unsyncedCount = 0;
			this.lastUpdatedTimeInMillis = currentAccessTimeInMillis;
		}
	}

	/**
	 * @return when the frame last read or wrote the shared count
	 */
	public long getLastUpdatedTimeInMillis() {
		return this.lastUpdatedTimeInMillis;
	}
}
