/*
 * Counts the requests of one key that are in flight at once: preRequest takes a seat unless the
 * threshold is reached, and postRequest gives it back. A request that finds every seat taken is
 * refused with a live lock that concerns that request only, so the window never holds a lock.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.LiveWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.WindowConfig;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentLiveWindow extends Window {

    private final AtomicInteger liveCount = new AtomicInteger();

    public AgentLiveWindow(String key, WindowConfig config) {
        super(key, config);
    }

    /**
     * A request in flight holds one seat whatever its credit, since postRequest gives back one.
     */
    @Override
    public RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        int threshold = getConfig().getThreshold();
        while (true) {
            int current = liveCount.get();
            if (current + 1 > threshold) {
                return new LiveWindowRateLimitWindowLock(currentRequestArrivalTimeInMillis, threshold, current);
            }
            if (liveCount.compareAndSet(current, current + 1)) {
                return null;
            }
        }
    }

    /**
     * Gives back a seat; the count never goes below zero.
     */
    @Override
    public void postRequest() {
        liveCount.updateAndGet(current -> current > 0 ? current - 1 : 0);
    }

    @Override
    public int getAccessCount() {
        return liveCount.get();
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
}
