/*
 * Rolling window whose lock lasts for a time: the lock period, or until the oldest counted access
 * rolls out when no lock period is set. When the lock ends the window counts afresh.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RollingWindowConfig;
import com.zoho.security.agent.ratelimiter.RollingWindowRateLimitWindowLock;

public class AgentRollingWindow extends AbstractAgentRollingWindow {

    public AgentRollingWindow(String key, RollingWindowConfig config) {
        super(key, config);
    }

    @Override
    protected boolean preViolationCheck(long time) {
        RollingWindowRateLimitWindowLock heldLock = lock;
        return heldLock != null && time < heldLock.getViolatedTimeInMillis() + heldLock.getLockPeriodInMillis();
    }

    /**
     * A time lock needs nothing beyond the lock itself.
     */
    @Override
    protected void violationAction(long time) {
    }

    @Override
    protected void clearState() {
        accessTimes.clear();
        size.set(0);
    }
}
