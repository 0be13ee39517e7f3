/*
 * Rolling window variant whose lock is a captcha challenge flag, set by the violation hook and
 * read by the pre-violation check of AbstractAgentRollingWindow.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.zoho.security.agent.ratelimiter.RollingWindowConfig;

/**
 * Captcha challenge lock rolling window variant using the agent.
 */
public class AgentRollingWindowCaptchaChallengeLock extends AbstractAgentRollingWindow {

    private volatile boolean lockedByCaptchaChallenge = false;

    public AgentRollingWindowCaptchaChallengeLock(String key, RollingWindowConfig config) {
        super(key, config);
    }

    @Override
    protected boolean preViolationCheck(long time) {
        return lockedByCaptchaChallenge;
    }

    @Override
    protected void violationAction(long time) {
        lockedByCaptchaChallenge = true;
    }

    @Override
    protected void clearState() {
        lockedByCaptchaChallenge = false;
        accessTimes.clear();
        size.set(0);
    }

    /**
     * Clears the flag and the lock but keeps the recorded access times and size, unlike
     * clearState.
     */
    @Override
    public synchronized void unlock() {
        lockedByCaptchaChallenge = false;
        lock = null;
    }
}
