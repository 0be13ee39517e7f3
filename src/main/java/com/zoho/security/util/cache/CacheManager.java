/*
 * Creates the agent's in-memory caches (Caffeine) and keeps them by name, so a name stands for one
 * cache for the life of the agent. A cache gets a maximum size and a per-entry expiry policy; with
 * more entries than the maximum, the least valuable are evicted.
 */
package com.zoho.security.util.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CacheManager {

	private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());

	private static final Map<String, Cache<?, ?>> CACHES = new ConcurrentHashMap<>();

	private CacheManager() {
	}

	/**
	 * @return a new cache, which replaces any earlier cache of the same name in this registry
	 */
	public static <K, V> Cache<K, V> createCacheWithCustomExpiry(String name, long maximumSize, Expiry<K, V> expiry) {
		Cache<K, V> cache = Caffeine.newBuilder().maximumSize(maximumSize).expireAfter(expiry).build();
		if (CACHES.put(name, cache) != null) {
			LOGGER.log(Level.WARNING, "Cache {0} was created again; the earlier one is no longer registered", name);
		}
		return cache;
	}

	/**
	 * @return the cache of that name, or null
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Cache<K, V> getCache(String name) {
		return (Cache<K, V>) CACHES.get(name);
	}
}
