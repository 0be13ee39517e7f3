/*
 * Approximates a sliding window by splitting the duration into sub windows kept in a ring of
 * counts and start times. Each access moves the ring to the sub window holding its time and drops
 * sub windows older than the duration from the running total. When the oldest kept sub window
 * straddles the start of the duration, the load is estimated as the total minus that sub window
 * plus the share of it that still lies inside the duration. Once a lock expires, releasedLockMet
 * empties the ring so counting restarts.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.SlidingWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Sliding, lock, timed window variant for the agent.
 */
public class AgentSlidingWindow extends AbstractAgentAtomicLockWindow<SlidingWindowRateLimitWindowLock, Void> {

    /**
     * One slot more than windowParts; head indexes the newest sub window and tail the oldest kept
     * one.
     */
    private final AtomicIntegerArray windowCounts;
    /**
     * Long.MAX_VALUE marks an unused slot, so the first access never matches it and always moves
     * the ring.
     */
    private final long[] windowTimes;
    private final long windowDuration;
    private int windowParts = 3;

    /**
     * Both -1 before the first access; from then on tail is the oldest kept sub window, head itself
     * when it is the only one.
     */
    private volatile int head = -1, tail = -1;
    private final AtomicInteger totalCount = new AtomicInteger();
    private final AtomicInteger currentCount = new AtomicInteger();

    public AgentSlidingWindow(String key, TimedWindowConfig config) {
        super(key, config);
        long duration = config().getDuration();
        // between 3 and 10 sub windows, depending on the duration
        windowParts = Math.max(duration > 3600000 ? 10 : (int) Math.min((duration + 1800000) / 600000, 10), 3);
        // A one hour duration gives (3600000 + 1800000) / 600000 = 9 parts of 400000 ms; one
        // minute gives 3 parts of 20000 ms.
        windowDuration = duration / windowParts;

        windowCounts = new AtomicIntegerArray(windowParts + 1);
        windowTimes = new long[windowParts + 1];
        Arrays.fill(windowTimes, Long.MAX_VALUE);
    }

    @Override
    public RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        return refusingLock(currentRequestArrivalTimeInMillis, throttleCreditScore, null);
    }

    @Override
    protected synchronized SlidingWindowRateLimitWindowLock countOrLock(long timeInMillis, int throttleCreditScore, Void access) {
        TimedWindowConfig config = config();

        long duration = config.getDuration();
        long activeWindowDuration = windowDuration;

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(timeInMillis);
        long timeToWindow = TimeUtil.getFloorTimeInMillis(activeWindowDuration, currentCalendar);
        long excessWindowTime = timeInMillis - timeToWindow;

        if (timeToWindow != windowTimes[head == -1 ? 0 : head]) {
            moveWindow(timeToWindow, duration);
        }

        int prevWindowCount = 0;
        int countTakenFromPrevWindow = 0;
        // Only the sub window windowParts before the access's own straddles the start of the
        // duration. Example: it holds 10 and the access is 25% into its sub window, so 75% of it is
        // still inside: 7 of those 10 are kept (the cast truncates 7.5) and 3 come off the total.
        if (tail > -1 && windowTimes[tail] == timeToWindow - windowParts * activeWindowDuration) {
            float percentageExcess = (float) excessWindowTime / activeWindowDuration;
            prevWindowCount = windowCounts.get(tail);
            countTakenFromPrevWindow = (int)(prevWindowCount * (1 - percentageExcess));
        }
        int fractionalTotalCount = totalCount.get() - prevWindowCount;
        fractionalTotalCount += countTakenFromPrevWindow;
        // Set before the threshold check so getAccessCount reports the estimate even for a refused
        // access.
        currentCount.set(fractionalTotalCount);

        if (fractionalTotalCount + throttleCreditScore > config.getThreshold()) {
            long lockReleaseTime = config.getLockPeriod() > 0 ? (timeInMillis + config.getLockPeriod()) : (timeToWindow + duration);
            return new SlidingWindowRateLimitWindowLock(timeInMillis, config.getThreshold(), duration,
                    new TimeFrame(timeToWindow, timeToWindow + duration, fractionalTotalCount), prevWindowCount, countTakenFromPrevWindow, lockReleaseTime);
        }

        // The credit goes into the head sub window; a refused access adds nothing.
        windowCounts.addAndGet(head, throttleCreditScore);
        totalCount.addAndGet(throttleCreditScore);
        currentCount.addAndGet(throttleCreditScore);
        return null;
    }

    @Override
    protected boolean releasedLockMet(SlidingWindowRateLimitWindowLock releasedLock) {
        // Only the thread whose CAS clears the lock resets the ring; every caller returns true, so
        // admit re-reads and counts against the emptied state.
        if (clearReleasedLock(releasedLock)) {
            synchronized (this) {
                totalCount.set(0);
                for (int idx = 0; idx < windowCounts.length(); idx++) {
                    windowCounts.set(idx, 0);
                }
                Arrays.fill(windowTimes, Long.MAX_VALUE);
                head = -1;
                tail = -1;
            }
        }
        return true;
    }

    private void moveWindow(long newWindowTime, long duration) {
        synchronized (this) {
            // Rechecked under the monitor so concurrent callers move the ring once per sub window.
            if (newWindowTime == windowTimes[head == -1 ? 0 : head]) {
                return;
            }
            long firstWindowTime = newWindowTime - duration;

            // drop sub windows that fell out of the duration, by their time, head too when it has
            // (a ring left empty starts again at the new head)
            while (tail > -1 && windowTimes[tail] < firstWindowTime) {
                totalCount.addAndGet(-windowCounts.get(tail));
                tail = tail == head ? -1 : (tail + 1) % windowCounts.length();
            }
            head = (head + 1) % (windowCounts.length());
            if (tail == -1) {
                tail = head;
            }
            // Reuses the slot, zeroing any count left from its previous lap.
            windowCounts.set(head, 0);
            windowTimes[head] = newWindowTime;
        }
    }

    @Override
    public int getAccessCount() {
        return currentCount.get();
    }
}
