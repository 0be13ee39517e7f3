package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.WindowConfig;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class AgentThrottleWindowWrapper {

    /**
     * Throttle rule this window was built or last updated with
     */
    protected volatile ThrottleRule throttleRule;

    /**
     * Window config derived from the throttle rule
     */
    private volatile WindowConfig windowConfig;
    private final Window window;

    /**
     * The last window lock state together with the AccessInfoLock describing it, so that the
     * describe work is not repeated for the same lock state.
     */
    private final AtomicReference<DescribedLock> described = new AtomicReference<>();

    protected AgentThrottleWindowWrapper(ThrottleRule throttleRule, WindowConfig config, Window window) {
        this.throttleRule = throttleRule;
        this.windowConfig = config;
        this.window = window;
    }


    public WindowConfig getWindowConfig() {
        return windowConfig;
    }

    public void updateThrottleRule(ThrottleRule throttleRule, WindowConfig config) {
        this.throttleRule = throttleRule;
        this.windowConfig = config;
        // The new config must reach the window too, not only the wrapper fields.
        window.updateConfig(config);
    }

    public Window getAgentWindow() {
        return window;
    }

    public ThrottleRule getThrottleRule() {
        return throttleRule;
    }

    /**
     * Whether the given lock state is non-null and has not been described yet.
     */
    boolean isUndescribed(RateLimitWindowLock windowLock) {
        final DescribedLock current = described.get();
        return windowLock != null && (current == null || !current.describes(windowLock));
    }

    /**
     * Returns the {@link AccessInfoLock} describing the given lock state, reusing the recorded one when it
     * describes the same state. Concurrent requests on the same undescribed state may each run the describe work.
     */
    AccessInfoLock describedLock(RateLimitWindowLock windowLock,
        Supplier<AccessInfoLock> describe) {
        final DescribedLock current = described.get();
        if (current != null && current.describes(windowLock)) {
            return current.getAccessInfoLock();
        }
        final DescribedLock candidate = new DescribedLock(windowLock, describe.get());
        if (described.compareAndSet(current, candidate)) {
            return candidate.getAccessInfoLock();
        }
        final DescribedLock winner = described.get();
        return (winner != null && winner.describes(windowLock))
            ? winner.getAccessInfoLock()
            : candidate.getAccessInfoLock();
    }

    /**
     * Couples a lock state object with its describing {@link AccessInfoLock}. The state is identified
     * by reference equality of the lock object.
     */
    private static final class DescribedLock {

        private final RateLimitWindowLock windowLock;
        private final AccessInfoLock accessInfoLock;

        private DescribedLock(RateLimitWindowLock windowLock, AccessInfoLock accessInfoLock) {
            this.windowLock = windowLock;
            this.accessInfoLock = accessInfoLock;
        }

        private boolean describes(RateLimitWindowLock candidateLock) {
            return windowLock == candidateLock;
        }

        private AccessInfoLock getAccessInfoLock() {
            return accessInfoLock;
        }
    }
}
