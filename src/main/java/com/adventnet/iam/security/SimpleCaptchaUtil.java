/*
 * HIP codes (human interaction proof) of rolling-window HIP locks: a short code the user types,
 * and a random digest that refers to it without revealing it. Codes are kept by digest in Redis
 * when a cache configuration is given, so every app server can check them, else in this server's
 * memory; either way they expire.
 */
package com.adventnet.iam.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.security.util.cache.CacheManager;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public final class SimpleCaptchaUtil {

	/**
	 * How long a HIP code stays valid when the throttle sets no lock period.
	 */
	public static final long DEFAULT_HIP_EXPIRE_TIME_IN_SECONDS = 600;

	static final String HIP_KEY_PREFIX = "zsec_hip_";
	static final int HIP_CODE_LENGTH = 6;
	/**
	 * Letters and digits that cannot be mistaken for one another (no 0/O, 1/I).
	 */
	private static final String HIP_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class LocalHip {
		private final String code;
		private final long expireTimeInMillis;

		private LocalHip(String code, long expireTimeInMillis) {
			this.code = code;
			this.expireTimeInMillis = expireTimeInMillis;
		}
	}

	private static final Expiry<String, LocalHip> LOCAL_HIP_EXPIRY = new Expiry<String, LocalHip>() {
		@Override
		public long expireAfterCreate(String key, LocalHip value, long currentTime) {
			return TimeUnit.MILLISECONDS.toNanos(Math.max(0, value.expireTimeInMillis - System.currentTimeMillis()));
		}

		@Override
		public long expireAfterUpdate(String key, LocalHip value, long currentTime, long currentDuration) {
			return expireAfterCreate(key, value, currentTime);
		}

		@Override
		public long expireAfterRead(String key, LocalHip value, long currentTime, long currentDuration) {
			return currentDuration;
		}
	};

	private static final Cache<String, LocalHip> LOCAL_HIP_CACHE = CacheManager.createCacheWithCustomExpiry("LocalHipCodeCache", 100_000L, LOCAL_HIP_EXPIRY);

	private SimpleCaptchaUtil() {
	}

	public static String generateHipCode() {
		StringBuilder code = new StringBuilder(HIP_CODE_LENGTH);
		for (int i = 0; i < HIP_CODE_LENGTH; i++) {
			code.append(HIP_CHARACTERS.charAt(RANDOM.nextInt(HIP_CHARACTERS.length())));
		}
		return code.toString();
	}

	/**
	 * @return 32 random hex characters
	 */
	public static String generateHipDigest() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		char[] digest = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			digest[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			digest[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(digest);
	}

	/**
	 * @param cacheConfiguration the Redis server to keep the code in, or null for this server's memory
	 */
	public static void storeHipCode(CacheConfiguration cacheConfiguration, String hipDigest, String hipCode, long expireTimeInSeconds) {
		if (cacheConfiguration != null) {
			RedisCacheAPI.setValue(HIP_KEY_PREFIX + hipDigest, hipCode, expireTimeInSeconds, cacheConfiguration);
		} else {
			LOCAL_HIP_CACHE.put(hipDigest, new LocalHip(hipCode, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expireTimeInSeconds)));
		}
	}

	/**
	 * @return the code the digest refers to, or null when it is unknown or expired
	 */
	public static String getHipCodeFromCache(CacheConfiguration cacheConfiguration, String hipDigest) {
		if (hipDigest == null) {
			return null;
		}
		if (cacheConfiguration != null) {
			return RedisCacheAPI.getValue(HIP_KEY_PREFIX + hipDigest, cacheConfiguration);
		}
		LocalHip hip = LOCAL_HIP_CACHE.getIfPresent(hipDigest);
		return hip == null || hip.expireTimeInMillis <= System.currentTimeMillis() ? null : hip.code;
	}

	public static void removeHipCode(CacheConfiguration cacheConfiguration, String hipDigest) {
		if (hipDigest == null) {
			return;
		}
		if (cacheConfiguration != null) {
			RedisCacheAPI.deleteValue(HIP_KEY_PREFIX + hipDigest, cacheConfiguration);
		} else {
			LOCAL_HIP_CACHE.invalidate(hipDigest);
		}
	}
}
