/*
 * Defines a per-entry expiry policy and a string-keyed cache of AccessInfoLock entries, so each
 * entry lives until its own lock ends at violation time plus lock period.
 */
package com.adventnet.iam.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.util.cache.CacheManager;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class LockInfoExpiryHandler {
	
	static final Logger LOGGER = Logger.getLogger(LockInfoExpiryHandler.class.getName());
	
	private static final Expiry<String, AccessInfoLock> EXPIRY_POLICY = new Expiry<String, AccessInfoLock>(){
		@Override
		public long expireAfterCreate(String key, AccessInfoLock value, long currentTime) {
			// Expire when the remaining lock period ends.
			long lockExpiryTimeMs = value.getViolatedTimeInMillis() + value.getLockPeriodInMillis();
			// Caffeine expects nanoseconds, and wall-clock millis are used instead of the
			// currentTime argument. Example: violated at 10,000 ms with a 5,000 ms period, now
			// 12,000 ms, gives 3,000 ms or 3,000,000,000 ns; a lock that has already passed gives
			// 0, expiring the entry at once.
			long remainingNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0, lockExpiryTimeMs - System.currentTimeMillis()));
			return remainingNanos;
		}
		
		@Override
		public long expireAfterUpdate(String key, AccessInfoLock value, long currentTime, long currentDuration) {
			// Expire when the remaining lock period ends.
			long lockExpiryTimeMs = value.getViolatedTimeInMillis() + value.getLockPeriodInMillis();
			// An update recomputes from the new value, so a changed violation time or period
			// resets the expiry.
			long remainingNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0, lockExpiryTimeMs - System.currentTimeMillis()));
			return remainingNanos;
		}
		
		@Override
		public long expireAfterRead(String key, AccessInfoLock value, long currentTime, long currentDuration) {
			// Keep the entry at least until the lock period ends.
			long lockExpiryTimeMs = value.getViolatedTimeInMillis() + value.getLockPeriodInMillis();
			long currentAccessTimeInMillis = System.currentTimeMillis();
			// A read never shortens the lifetime: it returns the larger of the current duration
			// and the remaining lock time, and leaves the duration unchanged once the lock has
			// passed.
			if(lockExpiryTimeMs > currentAccessTimeInMillis) {
				long remainingLockMs = lockExpiryTimeMs - currentAccessTimeInMillis;
				long expiryNanos = TimeUnit.MILLISECONDS.toNanos(remainingLockMs);
				return currentDuration>expiryNanos?currentDuration:expiryNanos;
			}
			return currentDuration;
		}
	};
	
	/**
	 * Named "LockInfoCache"; entry lifetimes follow EXPIRY_POLICY.
	 */
	public static final Cache<String, AccessInfoLock> LOCKINFO_CACHE = CacheManager.createCacheWithCustomExpiry("LockInfoCache", 1000000L, EXPIRY_POLICY);
}
