/*
 * Counts records against slots of the configured duration, aligned to multiples of it, with one
 * current slot whose count, distinct keys and contributor names are shared by all callers. A
 * record goes through publishedLock with credit 1, so only the record that first crosses the
 * threshold receives the lock. Records made while that lock is live, like checks, get nothing back
 * and count nothing. Moving to a new slot drops the lock and all counts.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.SlotWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

 /**
 * A window of fixed size slots with one active slot. A check only answers the
 * live lock and counts nothing; a record counts an access, or a distinct key,
 * against the current slot and may lock the window.
 */
public class AgentSlotWindow extends AbstractAgentAtomicLockWindow<SlotWindowRateLimitWindowLock, AgentSlotWindow.RecordArguments> {

    /**
     * What a record counts.
     */
    public enum CountMode {
        /**
         * Every record counts.
         */
        ACCESSES,

        /**
         * Only the first record of a key in a slot counts.
         */
        DISTINCT_KEYS
    }

    /**
     * The arguments of a record, handed on to countOrLock; the distinct key is
     * null when accesses are counted.
     */
    static final class RecordArguments {
        /**
         * Null for ACCESSES; otherwise the key whose first record in a slot counts.
         */
        private final String distinctKey;
        /**
         * May be null, in which case it is neither stored nor named in a lock.
         */
        private final String contributor;

        private RecordArguments(String distinctKey, String contributor) {
            this.distinctKey = distinctKey;
            this.contributor = contributor;
        }
    }

    private final CountMode countMode;
    /**
     * Keys seen in the current slot; emptied on a slot move and when a lock is published.
     */
    private final Set<String> distinctKeys = ConcurrentHashMap.newKeySet();
    /**
     * Contributors whose records were counted in the current slot, named in the lock once the
     * threshold is crossed.
     */
    private final Set<String> contributors = ConcurrentHashMap.newKeySet();
    private final AtomicLong currentSlot = new AtomicLong();
    private final AtomicInteger currentCount = new AtomicInteger();

    public AgentSlotWindow(String key, TimedWindowConfig config, CountMode countMode) {
        super(key, config);
        // A zero duration would make slotFloor divide by zero, and the lock period is handed to
        // each lock and, through getLockPeriod, to the cache expiry.
        if (config.getDuration() <= 0 || config.getLockPeriod() <= 0) {
            throw new IllegalArgumentException("Slot window " + key + " needs a positive duration and lock period, got duration "
                + config.getDuration() + " and lock period " + config.getLockPeriod());
        }
        this.countMode = countMode;
    }

    /**
     * The live lock, empty while no lock is live.
     */
    public Optional<SlotWindowRateLimitWindowLock> check(long timeInMillis) {
        return liveLock(timeInMillis);
    }

    /**
     * Records an access, only for a window counting accesses.
     */
    public Optional<SlotWindowRateLimitWindowLock> record(long timeInMillis, String contributor) {
        if (countMode != CountMode.ACCESSES) {
            throw new IllegalStateException("This slot window counts distinct keys, so a record needs a key");
        }
        return count(timeInMillis, new RecordArguments(null, contributor));
    }

    /**
     * Records a key, only for a window counting distinct keys; a key already
     * seen in the slot is not counted again.
     */
    public Optional<SlotWindowRateLimitWindowLock> record(long timeInMillis, String distinctKey, String contributor) {
        if (countMode != CountMode.DISTINCT_KEYS) {
            throw new IllegalStateException("This slot window counts accesses, so a record takes no key");
        }
        return count(timeInMillis, new RecordArguments(distinctKey, contributor));
    }

    private Optional<SlotWindowRateLimitWindowLock> count(long timeInMillis, RecordArguments arguments) {
        // A null result covers a counted record, a repeated key and a live lock alike.
        SlotWindowRateLimitWindowLock createdLock = publishedLock(timeInMillis, 1, arguments);
        if (createdLock == null) {
            return Optional.empty();
        }
        // After a lock the key and contributor sets start afresh, while the count stays until the
        // slot moves.
        distinctKeys.clear();
        contributors.clear();
        return Optional.of(createdLock);
    }

    @Override
    protected synchronized SlotWindowRateLimitWindowLock countOrLock(long timeInMillis, int throttleCreditScore, RecordArguments arguments) {
        TimedWindowConfig config = config();
        long slot = slotFloor(timeInMillis, config.getDuration());

        if (currentSlot.get() != slot) {
            moveSlot(slot);
        }
        // A repeated key returns before the threshold check, so it neither counts nor locks.
        if (arguments.distinctKey != null && distinctKeys.contains(arguments.distinctKey)) {
            return null;
        }
        // Example: threshold 3 and count 3 give 4 > 3, so the fourth counted record locks and the
        // count stays 3.
        if (currentCount.get() + 1 > config.getThreshold()) {
            return new SlotWindowRateLimitWindowLock(timeInMillis, config.getThreshold(), config.getDuration(),
                    config.getLockPeriod(), currentCount.get(), namesOfTheLock(arguments.contributor));
        }

        // Set.add returning false means another thread added the key meanwhile, so the key is
        // counted once.
        if (arguments.distinctKey == null || distinctKeys.add(arguments.distinctKey)) {
            currentCount.incrementAndGet();
            addContributor(arguments.contributor);
        }
        return null;
    }

    /**
     * Starts a new slot, clearing the lock and the slot's counts.
     */
    private void moveSlot(long newSlot) {
        synchronized (this) {
            // Rechecked under the monitor so only one thread resets the slot.
            if (currentSlot.get() != newSlot) {
                currentSlot.set(newSlot);
                unlock();
                currentCount.set(0);
                distinctKeys.clear();
                contributors.clear();
            }
        }
    }

    private void addContributor(String contributor) {
        if (contributor != null) {
            contributors.add(contributor);
        }
    }

    private Collection<String> namesOfTheLock(String contributor) {
        Collection<String> names = new ArrayList<>(contributors);
        if (contributor != null) {
            names.add(contributor);
        }
        return names;
    }

    private static long slotFloor(long timeInMillis, long duration) {
        // Example: time 125000 with duration 60000 gives slot 120000.
        return timeInMillis - timeInMillis % duration;
    }

    @Override
    public RateLimitWindowLock preRequest(int throttleCreditScore, long currentRequestArrivalTimeInMillis) {
        throw new UnsupportedOperationException("A slot window is driven by check and record, not by preRequest");
    }

    @Override
    public int getAccessCount() {
        return currentCount.get();
    }

    public int getDistinctKeyCount() {
        return distinctKeys.size();
    }

    public long getLockPeriod() {
        return config().getLockPeriod();
    }
}
