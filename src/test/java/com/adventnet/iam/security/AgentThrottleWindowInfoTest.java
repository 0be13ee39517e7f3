package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The throttle windows as the DoS control and the pre-validation limiter drive them: through
 * AgentThrottleWindowInfo, which builds the agent window of each throttle.
 */
class AgentThrottleWindowInfoTest {

	/** aligned to every window duration used here */
	private static final long T0 = 1_800_000_000_000L;

	private static AgentThrottleWindowInfo info(String key, ThrottlesRule.Windows window, ThrottleRule throttle) {
		return AgentThrottleWindowInfo.getAgentThrottleWindowInfo(key, new ThrottlesRule(window, ThrottlesRule.Scopes.APPSERVER).addThrottle(throttle));
	}

	@Test
	void fixedWindowLocksPastTheThresholdUntilTheWindowRollsOver() {
		AgentThrottleWindowInfo info = info("fixed-client", ThrottlesRule.Windows.FIXED, new ThrottleRule(ThrottlesRule.Windows.FIXED, 3, 60_000, 0));
		for (int i = 0; i < 3; i++) {
			assertNull(info.getAgentWindowLockInfo(T0 + 1_000 + i, 1));
		}
		AccessInfoLock lock = info.getAgentWindowLockInfo(T0 + 10_000, 1);
		assertTrue(lock instanceof FixedWindowAccessInfoLock);
		// without a lock period the lock lasts to the end of the window
		assertEquals(50_000, lock.getRemainingLockPeriodInMillis(T0 + 10_000));
		assertSame(lock, info.getAgentWindowLockInfo(T0 + 30_000, 1));
		assertEquals(3, info.getAccessCount(60_000));

		assertTrue(lock.getRemainingLockPeriodInMillis(T0 + 60_000) <= 0);
		info.unLock();
		assertNull(info.getAgentWindowLockInfo(T0 + 60_000, 2));
		assertEquals(2, info.getAccessCount(60_000));
		// a credit of 2 would make 4 > 3
		assertTrue(info.getAgentWindowLockInfo(T0 + 61_000, 2) instanceof FixedWindowAccessInfoLock);
	}

	@Test
	void slidingWindowCarriesOverTheShareOfTheOldestSubWindowStillInsideTheDuration() {
		AgentThrottleWindowInfo info = info("sliding-client", ThrottlesRule.Windows.SLIDING, new ThrottleRule(ThrottlesRule.Windows.SLIDING, 10, 60_000, 0));
		// 60 s is split into three 20 s sub windows: 8 + 1 + 1 accesses
		for (int i = 0; i < 8; i++) {
			assertNull(info.getAgentWindowLockInfo(T0 + 1_000, 1));
		}
		assertNull(info.getAgentWindowLockInfo(T0 + 21_000, 1));
		assertNull(info.getAgentWindowLockInfo(T0 + 41_000, 1));
		// 5 s into the fourth sub window 75 % of the first one is still inside: 10 - 8 + 6 = 8, plus this access
		assertNull(info.getAgentWindowLockInfo(T0 + 65_000, 1));
		assertEquals(9, info.getAccessCount(60_000));
		assertNull(info.getAgentWindowLockInfo(T0 + 65_000, 1));
		SlidingWindowAccessInfoLock lock = (SlidingWindowAccessInfoLock) info.getAgentWindowLockInfo(T0 + 65_000, 1);
		assertEquals(8, lock.getPreviousTimeFrameAccessCount());
		assertEquals(6, lock.getAccessCountTakenFromPreviousTimeFrame());
		assertEquals(10, lock.getViolatedTimeFrame().getAccessCount());
	}

	@Test
	void anExpiredSlidingLockIsLiftedAndTheWindowCountsAfresh() {
		AgentThrottleWindowInfo info = info("sliding-lock-client", ThrottlesRule.Windows.SLIDING, new ThrottleRule(ThrottlesRule.Windows.SLIDING, 3, 6_000, 2_000));
		// as the DoS control polls: an expired lock is lifted before each access is counted
		for (long time = T0; time < T0 + 1_500; time += 500) {
			info.unLockIfExpired(time);
			assertNull(info.getAgentWindowLockInfo(time, 1));
		}
		AccessInfoLock lock = info.getAgentWindowLockInfo(T0 + 1_500, 1);
		assertTrue(lock instanceof SlidingWindowAccessInfoLock);
		info.unLockIfExpired(T0 + 3_000);
		assertSame(lock, info.getAgentWindowLockInfo(T0 + 3_000, 1));
		// the 2 s lock has ended: the window was emptied, so three accesses pass and the fourth locks
		for (long time = T0 + 3_500; time < T0 + 5_000; time += 500) {
			info.unLockIfExpired(time);
			assertNull(info.getAgentWindowLockInfo(time, 1));
		}
		assertTrue(info.getAgentWindowLockInfo(T0 + 5_000, 1) instanceof SlidingWindowAccessInfoLock);
	}

	@Test
	void rollingProgressiveLockGrowsForRepeatOffendersWithinTheWatchTime() {
		AgentThrottleWindowInfo info = info("rolling-client", ThrottlesRule.Windows.ROLLING,
				new RollingWindowThrottleRule(2, 10_000, 1_000, ThrottleRule.LockType.TIME, 60_000, 2, 3, null));
		long[] expectedLockPeriods = { 1_000, 3_000, 9_000, 9_000 };
		long time = T0;
		for (long expected : expectedLockPeriods) {
			assertNull(info.getAgentWindowLockInfo(time, 1));
			assertNull(info.getAgentWindowLockInfo(time + 100, 1));
			RollingWindowAccessInfoLock lock = (RollingWindowAccessInfoLock) info.getAgentWindowLockInfo(time + 200, 1);
			assertEquals(expected, lock.getLockPeriodInMillis());
			assertEquals(2, lock.getStartTimeFrame().getAccessCount() + lock.getAccessCountTakenFromOutTimeFrame());
			assertSame(lock, info.getAgentWindowLockInfo(time + 200 + expected - 1, 1));
			// the lock has run out: the caller lifts it and the window counts afresh
			time += 200 + expected;
			assertTrue(lock.getRemainingLockPeriodInMillis(time) <= 0);
			info.unLock();
		}
		// a violation after the watch time starts again from the plain lock period
		time += 60_001;
		assertNull(info.getAgentWindowLockInfo(time, 1));
		assertNull(info.getAgentWindowLockInfo(time + 1, 1));
		assertEquals(1_000, info.getAgentWindowLockInfo(time + 2, 1).getLockPeriodInMillis());
	}

	@Test
	void hipLockIsLiftedOnlyByTheCurrentCode() {
		AgentThrottleWindowInfo info = info("hip-client", ThrottlesRule.Windows.ROLLING,
				new RollingWindowThrottleRule(1, 60_000, 0, ThrottleRule.LockType.HIP, 0, 0, 0, null));
		long now = System.currentTimeMillis();
		assertNull(info.getAgentWindowLockInfo(now, 1));
		AccessInfoLock lock = info.getAgentWindowLockInfo(now + 1, 1);
		String digest = info.getHipDigest();
		assertEquals(info.getHipCode(), AgentThrottleWindowInfo.getHipCodeFromCache(digest));

		// a wrong code (O and 1 never occur in codes) brings a new code under a new digest
		assertSame(lock, info.verifyHip("WRONG1"));
		assertNotEquals(digest, info.getHipDigest());
		assertNull(AgentThrottleWindowInfo.getHipCodeFromCache(digest));
		assertEquals(info.getHipCode(), AgentThrottleWindowInfo.getHipCodeFromCache(info.getHipDigest()));

		assertNull(info.verifyHip(info.getHipCode().toLowerCase()));
		assertNull(info.getLock());
	}

	@Test
	void liveWindowCapsRequestsInFlightUntilOneExits() {
		ThrottlesRule cap = new ThrottlesRule(ThrottlesRule.Windows.LIVE, ThrottlesRule.Scopes.APPSERVER).addThrottle(new LiveWindowThrottleRule(2));
		AgentThrottleWindowInfo slots = AgentThrottleWindowInfo.getAgentThrottleWindowInfo("live-client", cap);
		assertFalse(slots.enterLiveWindow(T0).isPresent());
		assertFalse(slots.enterLiveWindow(T0).isPresent());
		assertTrue(slots.enterLiveWindow(T0).isPresent());
		slots.accessExit();
		assertFalse(slots.enterLiveWindow(T0).isPresent());
		assertTrue(slots.enterLiveWindow(T0).isPresent());
	}
}
