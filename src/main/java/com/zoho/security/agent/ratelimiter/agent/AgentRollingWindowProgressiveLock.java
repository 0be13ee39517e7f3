/*
 * Rolling time-lock window whose lock grows for repeat offenders: a violation within the watch time
 * after the previous lock ended multiplies the lock period by the lock factor once more, up to
 * violation-limit times. A violation after the watch time starts again from the plain lock period.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RollingWindowConfig;

public class AgentRollingWindowProgressiveLock extends AgentRollingWindow {

    /**
     * Repeated violations in a row, each within the watch time of the previous lock's end.
     */
    private int repeatedViolations = 0;
    /**
     * End of the last lock; -1 before the first one.
     */
    private long lastLockEndTime = -1;

    public AgentRollingWindowProgressiveLock(String key, RollingWindowConfig config) {
        super(key, config);
    }

    @Override
    protected void violationAction(long time) {
        RollingWindowConfig config = rollingConfig();
        if (lastLockEndTime >= 0 && time - lastLockEndTime <= config.getWatchTime()) {
            repeatedViolations = Math.min(repeatedViolations + 1, config.getViolationLimit());
        } else {
            repeatedViolations = 0;
        }
    }

    /**
     * Example: lock period 10 s, factor 2 and limit 3 give 10, 20, 40, 80, 80 s for violations
     * each coming within the watch time of the previous lock's end.
     */
    @Override
    protected long lockPeriod(long time, RollingWindowConfig config) {
        long period = super.lockPeriod(time, config);
        for (int step = 0; step < repeatedViolations && config.getLockFactor() > 1; step++) {
            if (period > Long.MAX_VALUE / config.getLockFactor() / 2) {
                break;
            }
            period *= config.getLockFactor();
        }
        lastLockEndTime = time + period;
        return period;
    }
}
