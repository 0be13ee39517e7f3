package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import org.junit.jupiter.api.Test;

/**
 * Shared fixed windows: two app servers counting one client in the same Redis lock it together
 * (the Redis .ci/run starts on localhost:6379, or -Dzsec.test.redis.port); a Redis that cannot be
 * reached trips the circuit breaker and DbCacheFixedAccessInfo keeps limiting with this server's
 * own counts.
 */
class DbCacheFixedAccessInfoTest {

	private static final long T0 = 1_800_000_000_000L;

	private static CacheConfiguration redis(String port) throws Exception {
		DataFormat<?> entry = FormatFactory.MAP.newInstance();
		entry.put(CacheConfiguration.POOL_NAME, "RATE_LIMIT");
		entry.put(CacheConfiguration.HOST, "localhost");
		entry.put(CacheConfiguration.PORT, port);
		return new CacheConfiguration(entry);
	}

	@Test
	void twoServersSharingRedisLockTogether() throws Exception {
		CacheConfiguration redis = redis(System.getProperty("zsec.test.redis.port", "6379"));
		ThrottlesRule rule = new ThrottlesRule(ThrottlesRule.Windows.FIXED, ThrottlesRule.Scopes.DBCACHE)
				.addThrottle(new ThrottleRule(ThrottlesRule.Windows.FIXED, 3, 60_000, 0));
		String client = "198.51.100.8 /login " + java.util.UUID.randomUUID();
		DbCacheFixedAccessInfo serverA = new DbCacheFixedAccessInfo(client, rule, redis);
		DbCacheFixedAccessInfo serverB = new DbCacheFixedAccessInfo(client, rule, redis);
		long now = System.currentTimeMillis();

		assertNull(serverA.tryLock(now, 1));
		assertNull(serverA.tryLock(now, 1));
		// B starts from A's two accesses in Redis: its first access is the third, its second breaks the threshold
		assertNull(serverB.tryLock(now, 1));
		assertTrue(serverB.tryLock(now, 1) instanceof FixedWindowAccessInfoLock);
		// A's own count was 2, but the shared count locks it as well
		assertTrue(serverA.tryLock(now, 1) instanceof FixedWindowAccessInfoLock);
	}

	@Test
	void unreachableRedisFallsBackToCountingOnThisServer() throws Exception {
		ThrottlesRule rule = new ThrottlesRule(ThrottlesRule.Windows.FIXED, ThrottlesRule.Scopes.DBCACHE)
				.addThrottle(new ThrottleRule(ThrottlesRule.Windows.FIXED, 2, 60_000, 0));
		// nothing listens on port 1, so every Redis call fails at once
		DbCacheFixedAccessInfo info = new DbCacheFixedAccessInfo("198.51.100.7 /login", rule, redis("1"));

		assertNull(info.tryLock(T0 + 1_000, 1));
		assertNull(info.tryLock(T0 + 2_000, 1));
		assertTrue(info.tryLock(T0 + 3_000, 1) instanceof FixedWindowAccessInfoLock);
		// the next window lifts the lock
		assertNull(info.tryLock(T0 + 60_000, 1));
	}
}
