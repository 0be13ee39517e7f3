/*
 * Records failing URLs per source address into a slot-window cache that counts distinct keys, then
 * checks when a lock comes back, what it carries, how long check keeps reporting it and that a
 * later slot restarts the count. Each call takes an explicit time, given as an offset from T0.
 */
package com.zoho.security.agent.ratelimiter.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.ratelimiter.SlotWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Arrays;
import java.util.Optional;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Slot windows as the pre-validation limiter keeps them: distinct failing URLs per source, the
 * codes that contributed, and the lock period.
 */
class AgentSlotWindowCacheTest {

	/**
	 * T0 is a whole multiple of 60 000 ms, so T0 + 1 000 up to T0 + 59 999 lie within one 60 000
	 * ms span and T0 + 60 000 begins the next.
	 */
	private static final long T0 = 1_800_000_000_000L;

	@Test
	void distinctKeysLockTheSourceForTheLockPeriodAndANewSlotStartsAfresh() {
		AgentSlotWindowCache breadth = new AgentSlotWindowCache("TestBreadthWindow", 100, AgentSlotWindow.CountMode.DISTINCT_KEYS);
		// With these values the test shows that two distinct URLs pass and the third returns a
		// lock, and that the lock runs 30 000 ms from the time it was set.
		TimedWindowConfig config = new TimedWindowConfig(2, 60_000, 30_000);
		assertFalse(breadth.record("10.0.0.1", config, T0 + 1_000, "/a", "E1").isPresent());
		// the same URL again counts nothing
		assertFalse(breadth.record("10.0.0.1", config, T0 + 1_100, "/a", "E2").isPresent());
		assertFalse(breadth.record("10.0.0.1", config, T0 + 1_200, "/b", "E3").isPresent());

		Optional<SlotWindowRateLimitWindowLock> lock = breadth.record("10.0.0.1", config, T0 + 2_000, "/c", "E4");
		assertTrue(lock.isPresent());
		assertEquals(2, lock.get().getViolatedAccessCount());
		// E2 is missing from the contributors because its URL "/a" was already counted, so it
		// added nothing to the window.
		assertEquals(new TreeSet<>(Arrays.asList("E1", "E3", "E4")), lock.get().getContributors());

		// The lock set at T0 + 2 000 lasts 30 000 ms, so it holds at T0 + 31 999 and is gone at T0
		// + 32 000.
		assertTrue(breadth.check("10.0.0.1", T0 + 31_999).isPresent());
		assertFalse(breadth.check("10.0.0.1", T0 + 32_000).isPresent());
		// Windows are kept per source, so another address is not locked.
		assertFalse(breadth.check("10.0.0.2", T0 + 2_000).isPresent());

		// the next slot forgets the count
		assertFalse(breadth.record("10.0.0.1", config, T0 + 60_000, "/c", "E5").isPresent());
		// "/c" is the only key recorded in the new slot, so the count is 1.
		assertEquals(1, breadth.getWindowIfPresent("10.0.0.1").get().getAccessCount());
	}
}
