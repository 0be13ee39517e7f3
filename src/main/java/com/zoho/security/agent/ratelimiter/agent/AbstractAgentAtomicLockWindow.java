/*
 * Guards a timed window with one lock kept in an AtomicReference, so callers can test and publish
 * a lock without holding a monitor. Both entry points run through admit. It reads the lock and
 * answers early while that lock is live, lets the subclass react to an expired one, then calls
 * countOrLock. Any lock that call returns is published by compare-and-set against the value first
 * read. Subclasses keep their own counters, and this class owns only the lock, which unlock or
 * clearReleasedLock return to null.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimeReleasedWindowLock;
import com.zoho.security.agent.ratelimiter.TimedWindow;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Timed window that keeps its lock in an atomic reference. A new lock built by
 * the implementation is only returned when it was published by a CAS against
 * the lock the caller observed.
 *
 * @param <L>   the rate limit window lock type
 * @param <A>   the extra argument handed on to the implementation's countOrLock
 */
public abstract class AbstractAgentAtomicLockWindow<L extends RateLimitWindowLock & TimeReleasedWindowLock, A> extends TimedWindow {

    /**
     * Null means no lock; a non-null value may already be past its release time, since nothing in
     * this class clears it when that time passes.
     */
    private final AtomicReference<L> currentLock = new AtomicReference<>();

    protected AbstractAgentAtomicLockWindow(String key, TimedWindowConfig config) {
        super(key, config);
    }

    /**
     * Counts the access, answering a live lock if there is one.
     *
     * @param timeInMillis          the time in millis of the access.
     *
     * @param throttleCreditScore   the throttle credit of the access.
     *
     * @param access                the extra argument handed on to countOrLock
     *
     * @return the live lock, or the lock this access published, null if the
     *         access was counted or no lock was published
     */
    protected final L refusingLock(long timeInMillis, int throttleCreditScore, A access) {
        return admit(timeInMillis, throttleCreditScore, access, true);
    }

    /**
     * Counts the access, answering only a lock this access published.
     *
     * @param timeInMillis          the time in millis of the access.
     *
     * @param throttleCreditScore   the throttle credit of the access.
     *
     * @param access                the extra argument handed on to countOrLock
     *
     * @return the lock this access published, null while a lock is live, when
     *         the access was counted or no lock was published
     */
    protected final L publishedLock(long timeInMillis, int throttleCreditScore, A access) {
        return admit(timeInMillis, throttleCreditScore, access, false);
    }

    /**
     * A live lock answers without counting. Otherwise an expired lock is handed
     * to releasedLockMet, which may ask for a fresh look, and then the access is
     * counted; a built lock is published by CAS, a lost CAS retries.
     */
    private L admit(long timeInMillis, int throttleCreditScore, A access, boolean answersLiveLock) {
        while (true) {
            // This read is the expected value of the CAS below, so a lock published or cleared by
            // another thread after it makes the CAS fail and the loop start over.
            L witnessedLock = currentLock.get();
            if (isLive(witnessedLock, timeInMillis)) {
                return answersLiveLock ? witnessedLock : null;
            }
            // A true answer skips counting and re-reads, which lets a subclass reset its state
            // once per expired lock; with the default false the expired lock stays stored until a
            // new lock replaces it or something clears it.
            if (witnessedLock != null && releasedLockMet(witnessedLock)) {
                continue;
            }
            // A null result means the access was counted, so it returns without a CAS; only a
            // built lock has to be published.
            L newLock = countOrLock(timeInMillis, throttleCreditScore, access);
            if (newLock == null) {
                return null;
            }
            // On a lost CAS the built lock is dropped and the access is tried again from a fresh
            // read, which may now find another thread's live lock.
            if (currentLock.compareAndSet(witnessedLock, newLock)) {
                return newLock;
            }
        }
    }

    /**
     * Counts the access against the window, or builds the lock the access
     * closes the window with.
     *
     * @param timeInMillis          the time in millis of the access.
     *
     * @param throttleCreditScore   the throttle credit of the access.
     *
     * @param access                the extra argument passed by the caller
     *
     * @return the lock the access closes the window with, or null when the access was counted
     */
    protected abstract L countOrLock(long timeInMillis, int throttleCreditScore, A access);

    /**
     * Called with an observed lock whose release time has passed. The default
     * does nothing and returns false.
     *
     * @param releasedLock  the expired lock that was observed
     *
     * @return true to read the current lock again, false to go on counting
     */
    protected boolean releasedLockMet(L releasedLock) {
        return false;
    }

    /**
     * Clears the stored lock if it is still the given one.
     *
     * @param releasedLock the lock observed released
     *
     * @return true when this caller cleared the lock
     */
    protected final boolean clearReleasedLock(L releasedLock) {
        // Conditional so that a lock published after releasedLock was seen is never wiped.
        return currentLock.compareAndSet(releasedLock, null);
    }

    /**
     * The stored lock if it is still live at the given time.
     */
    protected final Optional<L> liveLock(long timeInMillis) {
        L candidateLock = currentLock.get();
        return isLive(candidateLock, timeInMillis) ? Optional.of(candidateLock) : Optional.empty();
    }

    private static boolean isLive(TimeReleasedWindowLock candidateLock, long timeInMillis) {
        // Release time is exclusive: a lock releasing at 1000 is live at 999 and expired at 1000.
        return candidateLock != null && candidateLock.getLockReleaseTimeInMillis() > timeInMillis;
    }

    @Override
    public final RateLimitWindowLock getLock() {
        // Returns the stored lock even after its release time; callers that need liveness use
        // liveLock.
        return currentLock.get();
    }

    @Override
    public final void unlock() {
        // Unconditional, unlike clearReleasedLock, so it also drops a lock another thread has just
        // published.
        currentLock.set(null);
    }
}
