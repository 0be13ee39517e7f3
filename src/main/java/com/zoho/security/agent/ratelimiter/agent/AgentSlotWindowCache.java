/*
 * Keeps one slot window per key in a size-bounded cache, creating it on the first record and
 * letting it expire once it goes unused for its lock period. Checks never create a window, so a
 * key with no window, or an evicted one, reads as unlocked.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.agent.ratelimiter.SlotWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;
import com.zoho.security.util.cache.CacheManager;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Slot windows kept per key in a cache.
 */
public final class AgentSlotWindowCache {

    /**
     * Every create, update and read keeps the window for its lock period.
     */
    static final Expiry<String, AgentSlotWindow> EXPIRY_POLICY = new Expiry<String, AgentSlotWindow>() {

        @Override
        public long expireAfterCreate(String key, AgentSlotWindow window, long currentTime) {
            return expiryInNanos(window);
        }

        @Override
        public long expireAfterUpdate(String key, AgentSlotWindow window, long currentTime, long currentDuration) {
            return expiryInNanos(window);
        }

        @Override
        public long expireAfterRead(String key, AgentSlotWindow window, long currentTime, long currentDuration) {
            // Reads reset the expiry too, so a key checked more often than its lock period keeps
            // its window and count.
            return expiryInNanos(window);
        }
    };

    private final Cache<String, AgentSlotWindow> cache;
    private final AgentSlotWindow.CountMode countMode;

    public AgentSlotWindowCache(String cacheName, long maximumSize, AgentSlotWindow.CountMode countMode) {
        this.countMode = countMode;
        this.cache = CacheManager.createCacheWithCustomExpiry(cacheName, maximumSize, EXPIRY_POLICY);
    }

    /**
     * The key's live lock, empty when the key has no window.
     */
    public Optional<SlotWindowRateLimitWindowLock> check(String key, long timeInMillis) {
        AgentSlotWindow window = cache.getIfPresent(key);
        // An absent window means no lock; nothing is created here.
        if (window == null) {
            return Optional.empty();
        }
        return window.check(timeInMillis);
    }

    /**
     * Counts an access against the key's window, creating the window with the
     * given configuration when absent.
     */
    public Optional<SlotWindowRateLimitWindowLock> record(String key, TimedWindowConfig config, long timeInMillis, String contributor) {
        return window(key, config).record(timeInMillis, contributor);
    }

    /**
     * Counts a distinct key against the key's window, creating the window with
     * the given configuration when absent.
     */
    public Optional<SlotWindowRateLimitWindowLock> record(String key, TimedWindowConfig config, long timeInMillis, String distinctKey, String contributor) {
        return window(key, config).record(timeInMillis, distinctKey, contributor);
    }

    public Optional<AgentSlotWindow> getWindowIfPresent(String key) {
        return Optional.ofNullable(cache.getIfPresent(key));
    }

    private AgentSlotWindow window(String key, TimedWindowConfig config) {
        // The config is used only when the window is created, so a later record with another
        // config keeps the existing window; a config without a positive duration and lock period
        // makes the constructor throw here.
        return cache.get(key, newKey -> new AgentSlotWindow(newKey, config, countMode));
    }

    private static long expiryInNanos(AgentSlotWindow window) {
        // Expiry is in nanoseconds, so a lock period of 60000 ms becomes 60000000000 ns.
        return TimeUnit.MILLISECONDS.toNanos(window.getLockPeriod());
    }
}
