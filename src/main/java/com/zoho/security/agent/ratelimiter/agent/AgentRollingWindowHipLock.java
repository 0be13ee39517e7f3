/*
 * Rolling window whose lock is lifted by typing a HIP code (human interaction proof). A violation
 * issues a code and the digest that refers to it, kept through SimpleCaptchaUtil (in Redis when a
 * cache configuration is given, else in memory). verifyHip accepts the code while it is still
 * valid; a wrong or expired code replaces it with a new one.
 */
package com.zoho.security.agent.ratelimiter.agent;

import com.adventnet.iam.security.SimpleCaptchaUtil;
import com.zoho.security.agent.ratelimiter.RollingWindowConfig;
import com.zoho.security.agent.ratelimiter.RollingWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AgentRollingWindowHipLock extends AbstractAgentRollingWindow {

    private final CacheConfiguration cacheConfiguration;
    private volatile boolean lockedByHip = false;
    private volatile String hipCode;
    private volatile String hipDigest;
    private volatile long hipIssuedTimeInMillis;

    public AgentRollingWindowHipLock(String key, RollingWindowConfig config, CacheConfiguration cacheConfiguration) {
        super(key, config);
        this.cacheConfiguration = cacheConfiguration;
    }

    @Override
    protected boolean preViolationCheck(long time) {
        return lockedByHip;
    }

    @Override
    protected void violationAction(long time) {
        issueHip(time);
        lockedByHip = true;
    }

    @Override
    protected RollingWindowRateLimitWindowLock createLock(long time, RollingWindowConfig config, TimeFrame startTimeFrame, int accessCountTakenFromOutTimeFrame) {
        return new RollingWindowRateLimitWindowLock(time, config.getThreshold(), config.getDuration(), startTimeFrame,
                accessCountTakenFromOutTimeFrame, TimeUnit.SECONDS.toMillis(hipValiditySeconds()), hipCode, hipDigest);
    }

    private long hipValiditySeconds() {
        long lockPeriod = rollingConfig().getLockPeriod();
        return lockPeriod > 0 ? Math.max(1, TimeUnit.MILLISECONDS.toSeconds(lockPeriod)) : SimpleCaptchaUtil.DEFAULT_HIP_EXPIRE_TIME_IN_SECONDS;
    }

    private void issueHip(long time) {
        String previousDigest = hipDigest;
        if (previousDigest != null) {
            SimpleCaptchaUtil.removeHipCode(cacheConfiguration, previousDigest);
        }
        String code = SimpleCaptchaUtil.generateHipCode();
        String digest = SimpleCaptchaUtil.generateHipDigest();
        SimpleCaptchaUtil.storeHipCode(cacheConfiguration, digest, code, hipValiditySeconds());
        hipCode = code;
        hipDigest = digest;
        hipIssuedTimeInMillis = time;
    }

    /**
     * @param userHipCode                 the code the user typed
     * @param captchaExpireTimeInSeconds  how long a code stays valid after it was issued
     * @return true when the window is not HIP locked or the code matches and has not expired;
     *         otherwise a new code is issued and false returned
     */
    public synchronized boolean verifyHip(String userHipCode, long captchaExpireTimeInSeconds) {
        if (!lockedByHip) {
            return true;
        }
        long now = System.currentTimeMillis();
        String expected = hipCode;
        boolean matches = expected != null && userHipCode != null && MessageDigest.isEqual(
                expected.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                userHipCode.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        if (matches && now - hipIssuedTimeInMillis <= TimeUnit.SECONDS.toMillis(captchaExpireTimeInSeconds)) {
            SimpleCaptchaUtil.removeHipCode(cacheConfiguration, hipDigest);
            return true;
        }
        issueHip(now);
        return false;
    }

    public String getHipCode() {
        return hipCode;
    }

    public String getHipDigest() {
        return hipDigest;
    }

    @Override
    protected void clearState() {
        lockedByHip = false;
        accessTimes.clear();
        size.set(0);
    }

    /**
     * Lifts the HIP lock once the code was typed; like the captcha challenge lock it keeps the
     * recorded access times, so the rolling count still holds.
     */
    @Override
    public synchronized void unlock() {
        lockedByHip = false;
        lock = null;
    }
}
