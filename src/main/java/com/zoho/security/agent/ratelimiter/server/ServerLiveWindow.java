/*
 * One request's seat in a live window shared by every server through Redis: preRequest adds the
 * request to the key's in-flight count and, when that passes the threshold, takes it back and
 * refuses the request. accessExit gives the seat back once, when the request ends. The Redis count
 * expires after an idle period, so seats of a server that died are not held for ever.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.security.agent.ratelimiter.LiveWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.WindowConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerLiveWindow extends Window {

    static final String KEY_PREFIX = "zsec_live_";

    /**
     * The count lives this long after the last request entered.
     */
    static final long LIVE_COUNT_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private final CacheConfiguration cacheConfiguration;
    private final String rateLimitProtectionRule;
    private final AtomicBoolean seated = new AtomicBoolean(false);

    /**
     * @param rateLimitProtectionRule describes the rule this window enforces, for the logs
     */
    public ServerLiveWindow(String key, WindowConfig config, CacheConfiguration cacheConfiguration, String rateLimitProtectionRule) {
        super(key, config);
        this.cacheConfiguration = cacheConfiguration;
        this.rateLimitProtectionRule = rateLimitProtectionRule;
    }

    private String redisKey() {
        return KEY_PREFIX + getKey();
    }

    /**
     * Takes a seat for this request; a window already seated admits again without counting.
     */
    @Override
    public RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        if (seated.get()) {
            return null;
        }
        int threshold = getConfig().getThreshold();
        long liveCount = RedisCacheAPI.incrementBy(redisKey(), 1, LIVE_COUNT_EXPIRY_MILLIS, true, cacheConfiguration);
        if (liveCount > threshold) {
            RedisCacheAPI.decrementBy(redisKey(), 1, cacheConfiguration);
            return new LiveWindowRateLimitWindowLock(currentRequestArrivalTimeInMillis, threshold, (int) liveCount - 1);
        }
        seated.set(true);
        return null;
    }

    /**
     * Gives the seat back; only the first call after a taken seat reaches Redis.
     */
    public void accessExit() {
        if (seated.compareAndSet(true, false)) {
            RedisCacheAPI.decrementBy(redisKey(), 1, cacheConfiguration);
        }
    }

    @Override
    public void postRequest() {
        accessExit();
    }

    /**
     * @return the requests in flight on all servers
     */
    @Override
    public int getAccessCount() {
        String value = RedisCacheAPI.getValue(redisKey(), cacheConfiguration);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * @return always null: a live window refuses single requests and holds no lock
     */
    @Override
    public RateLimitWindowLock getLock() {
        return null;
    }

    /**
     * Nothing to lift, as the window holds no lock.
     */
    @Override
    public void unlock() {
    }

    public String getRateLimitProtectionRule() {
        return rateLimitProtectionRule;
    }
}
