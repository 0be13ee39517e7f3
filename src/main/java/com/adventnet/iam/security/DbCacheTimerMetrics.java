/*
 * Latency timers of the Redis pools the security filter uses, one per pool: every Redis call made
 * for a pool is recorded on its timer, which keeps the min (0th percentile), median and upper
 * percentiles that DbCacheMetricsMonitoring logs.
 */
package com.adventnet.iam.security;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

public enum DbCacheTimerMetrics {

	RATE_LIMIT_REDIS(PoolName.RATE_LIMIT, "zsec.redis.ratelimit.latency"),
	HIP_REDIS(PoolName.HIP, "zsec.redis.hip.latency");

	/**
	 * The POOL_NAME values of the cache configurations.
	 */
	public enum PoolName {
		/** counters of throttles and live windows shared by the app servers */
		RATE_LIMIT,
		/** HIP codes of rolling-window HIP locks */
		HIP
	}

	private static final class Registry {
		private static final MeterRegistry REGISTRY = new SimpleMeterRegistry();
	}

	private final PoolName poolName;
	private final Timer timer;

	DbCacheTimerMetrics(PoolName poolName, String timerName) {
		this.poolName = poolName;
		this.timer = Timer.builder(timerName).publishPercentiles(0.0, 0.5, 0.95, 0.99).register(Registry.REGISTRY);
	}

	public PoolName getPoolName() {
		return this.poolName;
	}

	public Timer getTimer() {
		return this.timer;
	}

	/**
	 * @return the metrics of the pool of that name, or null for a pool without metrics
	 */
	public static DbCacheTimerMetrics forPool(String poolName) {
		for (DbCacheTimerMetrics metrics : values()) {
			if (metrics.poolName.name().equals(poolName)) {
				return metrics;
			}
		}
		return null;
	}
}
