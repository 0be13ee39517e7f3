package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import org.junit.jupiter.api.Test;

/**
 * A shared fixed window whose Redis cannot be reached: the failure trips the circuit breaker and
 * DbCacheFixedAccessInfo keeps limiting with this server's own counts.
 */
class DbCacheFixedAccessInfoTest {

	private static final long T0 = 1_800_000_000_000L;

	@Test
	void unreachableRedisFallsBackToCountingOnThisServer() throws Exception {
		DataFormat<?> entry = FormatFactory.MAP.newInstance();
		entry.put(CacheConfiguration.POOL_NAME, "RATE_LIMIT");
		entry.put(CacheConfiguration.HOST, "127.0.0.1");
		// nothing listens on port 1, so every Redis call fails at once
		entry.put(CacheConfiguration.PORT, "1");
		ThrottlesRule rule = new ThrottlesRule(ThrottlesRule.Windows.FIXED, ThrottlesRule.Scopes.DBCACHE)
				.addThrottle(new ThrottleRule(ThrottlesRule.Windows.FIXED, 2, 60_000, 0));
		DbCacheFixedAccessInfo info = new DbCacheFixedAccessInfo("198.51.100.7 /login", rule, new CacheConfiguration(entry));

		assertNull(info.tryLock(T0 + 1_000, 1));
		assertNull(info.tryLock(T0 + 2_000, 1));
		assertTrue(info.tryLock(T0 + 3_000, 1) instanceof FixedWindowAccessInfoLock);
		// the next window lifts the lock
		assertNull(info.tryLock(T0 + 60_000, 1));
	}
}
