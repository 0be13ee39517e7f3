/*
 * Counts the accesses of the last duration milliseconds (a rolling window) for one key, keeping each
 * admitted access with its time and credit. An access that would take the rolling count past the
 * threshold is refused with a rolling lock, and violationAction lets the subclass react. While a
 * lock is held, preViolationCheck decides whether it still holds; once it does not, the lock and
 * the counts are cleared and counting starts afresh. Subclasses decide what lifts a lock: time, a
 * progressive time, a HIP code or a captcha challenge.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RollingWindowConfig;
import com.zoho.security.agent.ratelimiter.RollingWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindow;
import com.zoho.security.agent.ratelimiter.WindowConfig;

import java.util.Calendar;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAgentRollingWindow extends TimedWindow {

    /**
     * One admitted access: its time and the credit it cost.
     */
    protected static final class Access {
        final long timeInMillis;
        final int credit;

        Access(long timeInMillis, int credit) {
            this.timeInMillis = timeInMillis;
            this.credit = credit;
        }
    }

    /**
     * Admitted accesses, oldest first; accesses older than the duration are dropped on the next
     * access.
     */
    protected final Deque<Access> accessTimes = new ConcurrentLinkedDeque<>();
    /**
     * The credit of the accesses in accessTimes.
     */
    protected final AtomicInteger size = new AtomicInteger();
    protected volatile RollingWindowRateLimitWindowLock lock = null;

    protected AbstractAgentRollingWindow(String key, RollingWindowConfig config) {
        super(key, config);
    }

    protected RollingWindowConfig rollingConfig() {
        return (RollingWindowConfig) config();
    }

    @Override
    public void updateConfig(WindowConfig config) {
        if (!(config instanceof RollingWindowConfig)) {
            throw new IllegalArgumentException("The rolling window " + getKey() + " needs a rolling window config, got " + config);
        }
        super.updateConfig(config);
    }

    /**
     * @param time the time of the access, with a lock held
     * @return true while the held lock still refuses accesses
     */
    protected abstract boolean preViolationCheck(long time);

    /**
     * Called when an access breaks the threshold, before its lock is built.
     */
    protected abstract void violationAction(long time);

    /**
     * Drops the counts (and any lock state of the subclass) so counting starts afresh.
     */
    protected abstract void clearState();

    @Override
    public synchronized RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        RollingWindowRateLimitWindowLock heldLock = this.lock;
        if (heldLock != null) {
            if (preViolationCheck(currentRequestArrivalTimeInMillis)) {
                return heldLock;
            }
            this.lock = null;
            clearState();
        }
        RollingWindowConfig config = rollingConfig();
        dropAccessesUpTo(currentRequestArrivalTimeInMillis - config.getDuration());
        // Example: threshold 5, four accesses in the last duration and credit 2 give 6 > 5, so the
        // access is refused and not recorded.
        if (size.get() + throttleCreditScore > config.getThreshold()) {
            violationAction(currentRequestArrivalTimeInMillis);
            this.lock = buildLock(currentRequestArrivalTimeInMillis, config);
            return this.lock;
        }
        accessTimes.addLast(new Access(currentRequestArrivalTimeInMillis, throttleCreditScore));
        size.addAndGet(throttleCreditScore);
        return null;
    }

    private void dropAccessesUpTo(long boundaryInMillis) {
        Access oldest;
        while ((oldest = accessTimes.peekFirst()) != null && oldest.timeInMillis <= boundaryInMillis) {
            accessTimes.pollFirst();
            size.addAndGet(-oldest.credit);
        }
    }

    private RollingWindowRateLimitWindowLock buildLock(long time, RollingWindowConfig config) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        long frameStart = TimeUtil.getFloorTimeInMillis(config.getDuration(), calendar);
        int inFrame = 0;
        for (Access access : accessTimes) {
            if (access.timeInMillis >= frameStart) {
                inFrame += access.credit;
            }
        }
        TimeFrame startTimeFrame = new TimeFrame(frameStart, frameStart + config.getDuration(), inFrame);
        return createLock(time, config, startTimeFrame, size.get() - inFrame);
    }

    /**
     * Builds the lock of a violation; the default is a time lock of lockPeriod(time, config).
     */
    protected RollingWindowRateLimitWindowLock createLock(long time, RollingWindowConfig config, TimeFrame startTimeFrame, int accessCountTakenFromOutTimeFrame) {
        return new RollingWindowRateLimitWindowLock(time, config.getThreshold(), config.getDuration(), startTimeFrame,
                accessCountTakenFromOutTimeFrame, lockPeriod(time, config), null, null);
    }

    /**
     * The configured lock period; without one, the lock lasts until the oldest counted access
     * rolls out of the window.
     */
    protected long lockPeriod(long time, RollingWindowConfig config) {
        if (config.getLockPeriod() > 0) {
            return config.getLockPeriod();
        }
        Access oldest = accessTimes.peekFirst();
        return oldest == null ? config.getDuration() : Math.max(1, oldest.timeInMillis + config.getDuration() - time);
    }

    @Override
    public int getAccessCount() {
        return size.get();
    }

    @Override
    public RateLimitWindowLock getLock() {
        return lock;
    }

    /**
     * Lifts the lock and starts counting afresh.
     */
    @Override
    public synchronized void unlock() {
        lock = null;
        clearState();
    }
}
