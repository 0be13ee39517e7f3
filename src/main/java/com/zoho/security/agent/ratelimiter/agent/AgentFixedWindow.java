/*
 * Counts accesses in windows of the configured duration, whose starts come from
 * TimeUtil.getFloorTimeInMillis, and returns a lock once an access would push the count past the
 * threshold. The window start and count are atomics shared by all callers, while holding and
 * publishing the lock is left to the superclass.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.FixedWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed, lock, timed window variant for the agent.
 */
public class AgentFixedWindow extends AbstractAgentAtomicLockWindow<FixedWindowRateLimitWindowLock, Void> {

    /**
     * Start of the window the count belongs to; zero until the first access.
     */
    private final AtomicLong currentWindow = new AtomicLong();
    private final AtomicInteger currentCount = new AtomicInteger();

    public AgentFixedWindow(String key, TimedWindowConfig config) {
        super(key, config);
    }

    @Override
    public RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        return refusingLock(currentRequestArrivalTimeInMillis, throttleCreditScore, null);
    }

    @Override
    protected synchronized FixedWindowRateLimitWindowLock countOrLock(long timeInMillis, int throttleCreditScore, Void access) {
        TimedWindowConfig config = config();
        long duration = config.getDuration();
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(timeInMillis);
        long timeToWindow = TimeUtil.getFloorTimeInMillis(duration, currentCalendar);

        if (currentWindow.get() != timeToWindow) {
            moveWindow(timeToWindow);
        }
        // The access is refused when it would exceed the threshold, and the refused credit is not
        // added: threshold 10, count 8, credit 3 gives 11 and a lock while the count stays 8.
        if (currentCount.get() + throttleCreditScore > config.getThreshold()) {
            long windowEndTime = currentWindow.get() + duration;
            // A positive lock period counts from this access; otherwise the lock lasts to the
            // window's end.
            long lockReleaseTime = config.getLockPeriod() > 0 ? (timeInMillis + config.getLockPeriod()) : windowEndTime;
            return new FixedWindowRateLimitWindowLock(timeInMillis, config.getThreshold(), duration, new TimeFrame(currentWindow.get(), windowEndTime, currentCount.get()), lockReleaseTime);
        }

        currentCount.addAndGet(throttleCreditScore);
        return null;
    }

    private void moveWindow(long newWindowTime) {
        synchronized (this) {
            // Checked again under the monitor so only the first thread to see the new window
            // resets it; unlock drops a lock left from the old window.
            if (currentWindow.get() != newWindowTime) {
                currentWindow.set(newWindowTime);
                unlock();
                currentCount.set(0);
            }
        }
    }

    @Override
    public int getAccessCount() {
        return currentCount.get();
    }
}
