/*
 * Keeps per-key throttle state for an agent in one bounded cache that every instance shares, keyed
 * by the caller key plus the window type's ordinal. Each instance lazily builds one window wrapper
 * per duration from its current throttles rule. getAgentWindowLockInfo charges a request to each
 * rule's window and turns the first new window lock into an AccessInfoLock, which becomes the
 * instance's current lock. verifyHip, unLockIfExpired and unLock later clear that lock through
 * lockedAgentWindow, which is saved when the lock is described. Live windows are entered with
 * enterLiveWindow and left with accessExit, which drops the cache entry once no live access
 * remains.
 */
package com.adventnet.iam.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.agent.ratelimiter.FixedWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.RollingWindowConfig;
import com.zoho.security.agent.ratelimiter.RollingWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.SlidingWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.WindowConfig;
import com.zoho.security.agent.ratelimiter.agent.AbstractAgentAtomicLockWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentFixedWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentLiveWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentRollingWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentRollingWindowCaptchaChallengeLock;
import com.zoho.security.agent.ratelimiter.agent.AgentRollingWindowHipLock;
import com.zoho.security.agent.ratelimiter.agent.AgentRollingWindowProgressiveLock;
import com.zoho.security.agent.ratelimiter.agent.AgentSlidingWindow;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.util.cache.CacheManager;

import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The cache returns the same instance to every caller of a key, so its fields are read and written
 * by concurrent requests; the mutable ones are volatile for that reason.
 */
public class AgentThrottleWindowInfo {

    /**
     * Live window info cache entries expire after 15 minutes.
     */
    public static final long LIVE_WINDOW_INFO_CACHE_EXPIRY_TIME = TimeUnit.MINUTES.toNanos(15);

    /**
     * Upper bound on cached entries; past it the cache evicts entries whatever their expiry.
     */
    private static final long AGENT_APPSERVER_THROTTLES_INFO_CACHE_MAX_SIZE = 100000;
    /**
     * Duration key under which the live window is stored in agentWindowMap, and under which its
     * rule is looked up in the throttle rule map.
     */
    private static final long LIVE_WINDOW_DURATION = 0;
    /**
     * Each live entry is charged a credit of 1, whatever score the caller uses elsewhere.
     */
    private static final int LIVE_WINDOW_CREDIT_SCORE = 1;

    /**
     * Expiry times are in nanoseconds. Live entries always get 15 minutes; other entries get the
     * rule's expire duration on create and update, so 60000 ms becomes 60,000,000,000 ns.
     */
    static Expiry<String, AgentThrottleWindowInfo> expiryPolicy = new Expiry<String, AgentThrottleWindowInfo>() {

        @Override
        public long expireAfterCreate(String key, AgentThrottleWindowInfo value, long currentTime) {
            if (value.getThrottlesRule().getWindow() == ThrottlesRule.Windows.LIVE) {
                return LIVE_WINDOW_INFO_CACHE_EXPIRY_TIME;
            }
            return TimeUnit.MILLISECONDS.toNanos(value.getThrottlesRule().getExpireDuration());
        }

        @Override
        public long expireAfterUpdate(String key, AgentThrottleWindowInfo value, long currentTime,
            long currentDuration) {
            if (value.getThrottlesRule().getWindow() == ThrottlesRule.Windows.LIVE) {
                return LIVE_WINDOW_INFO_CACHE_EXPIRY_TIME;
            }
            return TimeUnit.MILLISECONDS.toNanos(value.getThrottlesRule().getExpireDuration());
        }

        @Override
        public long expireAfterRead(String key, AgentThrottleWindowInfo value, long currentTime,
            long currentDuration) {
            if (value.getThrottlesRule().getWindow() == ThrottlesRule.Windows.LIVE) {
                return LIVE_WINDOW_INFO_CACHE_EXPIRY_TIME;
            }
            // A read does not restart the expire duration; it only keeps the current remaining
            // time or stretches it to cover an active lock.
            return getCacheExpireTimeAfterRead(value, currentDuration);
        }
    };

    /**
     * Keeps a locked entry in the cache at least until its lock period ends; otherwise the current
     * expiry duration is kept.
     */
    static long getCacheExpireTimeAfterRead(AgentThrottleWindowInfo value, long currentDuration) {
        AccessInfoLock accessInfoLock = value.accessInfoLock;
        if (accessInfoLock == null) {
            return currentDuration;
        }
        // Wall-clock time at which the lock ends, for example violated at 1000 ms with a 5000 ms
        // lock period gives 6000 ms.
        long lockExpirationTimeMs = accessInfoLock.getViolatedTimeInMillis() + accessInfoLock.getLockPeriodInMillis();

        long expiryNanos = 0;
        long currentAccessTimeInMillis = System.currentTimeMillis();

        // At 4000 ms, with a lock ending at 6000 ms, 2000 ms remain, so expiryNanos is
        // 2,000,000,000. If the lock has already ended, expiryNanos stays 0 and the current
        // duration wins below.
        if (lockExpirationTimeMs > currentAccessTimeInMillis) {
            long remainingLockMs = lockExpirationTimeMs - currentAccessTimeInMillis;
            expiryNanos = TimeUnit.MILLISECONDS.toNanos(remainingLockMs);
        }

        return currentDuration > expiryNanos ? currentDuration : expiryNanos;
    }

    /**
     * Static, so one cache holds the entries of all keys and window types.
     */
    private static final Cache<String, AgentThrottleWindowInfo> AGENT_APPSERVER_THROTTLES_INFO_CACHE = CacheManager
            .createCacheWithCustomExpiry("AgentThrottlesWindowInfo",
                    AGENT_APPSERVER_THROTTLES_INFO_CACHE_MAX_SIZE, expiryPolicy);

    /**
     * Read only when a HIP rolling window is built, so windows built before
     * setRedisCacheConfigurationOfHip is called receive null.
     */
    protected static CacheConfiguration hipCacheConfiguration = null;

    protected final String throttlesKey;
    protected volatile ThrottlesRule throttlesRule;
    /**
     * Current lock reported to callers; null means not locked.
     */
    protected volatile AccessInfoLock accessInfoLock = null;
    /**
     * Window whose lock was last described; verifyHip and unLock act on it.
     */
    private volatile Window lockedAgentWindow = null;
    private volatile int throttleCreditScore = 1;
    public static final String DELIMITER = "_";
    /**
     * May be null, in which case getCaptchaManager returns null.
     */
    private final Supplier<CaptchaManager> captchaManagerSupplier;

    /**
     * One wrapper per window duration, sorted by duration, with the live window at key 0.
     */
    private volatile ConcurrentSkipListMap<Long, AgentThrottleWindowWrapper> agentWindowMap = new ConcurrentSkipListMap<Long, AgentThrottleWindowWrapper>();

    public static AgentThrottleWindowInfo getAgentThrottleWindowInfo(String key, ThrottlesRule newThrottlesRule) {
        return getAgentThrottleWindowInfo(key, newThrottlesRule, null);
    }

    public static AgentThrottleWindowInfo getAgentThrottleWindowInfo(String key, ThrottlesRule newThrottlesRule,
        Supplier<CaptchaManager> captchaManagerSupplier) {
        // With key "user1" and a window whose ordinal is 2, the lookup key is "user1_2", so one
        // key holds a separate entry per window type.
        final String lookUpKey = key + DELIMITER + newThrottlesRule.getWindow().ordinal();
        // The constructor runs only when the key is absent, so a supplier passed on a later call
        // for an existing entry is ignored.
        AgentThrottleWindowInfo windowInfo = AGENT_APPSERVER_THROTTLES_INFO_CACHE.get(lookUpKey,
            k -> new AgentThrottleWindowInfo(lookUpKey, newThrottlesRule, captchaManagerSupplier));
        // Even a cached entry takes the newest rule; wrappers built from older rule versions are
        // reconciled lazily in getAgentWindowWrapper.
        windowInfo.updateAgentThrottleWindow(newThrottlesRule);
        return windowInfo;
    }

    private AgentThrottleWindowInfo(String throttlesKey, ThrottlesRule throttlesRule,
        Supplier<CaptchaManager> captchaManagerSupplier) {
        this.throttlesKey = throttlesKey;
        this.throttlesRule = throttlesRule;
        this.captchaManagerSupplier = captchaManagerSupplier;
    }

    private void updateAgentThrottleWindow(ThrottlesRule throttlesRule) {
        this.throttlesRule = throttlesRule;
    }

    /**
     * Creates the agent window matching the window type and lock type of the given throttle rule.
     */
    private Window getAgentWindow(ThrottleRule throttleRule, long duration, WindowConfig runtimeConfig) {
        // For example lookup key "user1_2" and duration 60000 give the window key "user1_2_60000".
        String windowKey = throttlesKey + DELIMITER + duration;
        switch (throttleRule.getWindow()) {
            case FIXED:
                return new AgentFixedWindow(windowKey, (TimedWindowConfig) runtimeConfig);
            case SLIDING:
                return new AgentSlidingWindow(windowKey, (TimedWindowConfig) runtimeConfig);
            case ROLLING:
                RollingWindowThrottleRule rollingThrottleRule = (RollingWindowThrottleRule) throttleRule;
                RollingWindowConfig rollingConfig = (RollingWindowConfig) runtimeConfig;
                // Checked in order: a HIP lock type first, then a captcha challenge lock type,
                // then a progressive lock, otherwise a plain rolling window.
                if (rollingThrottleRule.getLockType() == ThrottleRule.LockType.HIP) {
                    return new AgentRollingWindowHipLock(windowKey, rollingConfig, hipCacheConfiguration);
                } else if (rollingThrottleRule.getLockType() == ThrottleRule.LockType.CAPTCHA_CHALLENGE) {
                    return new AgentRollingWindowCaptchaChallengeLock(windowKey, rollingConfig);
                } else if (rollingThrottleRule.isProgressiveLockDefined()) {
                    return new AgentRollingWindowProgressiveLock(windowKey, rollingConfig);
                } else {
                    return new AgentRollingWindow(windowKey, rollingConfig);
                }
            case LIVE:
                return new AgentLiveWindow(windowKey, runtimeConfig);
            default:
                // Window types other than these four get no window.
                return null;
        }
    }

    /**
     * Fixed and sliding windows get threshold, duration and lock period. Rolling windows also get
     * watch time, violation limit and lock factor. All other windows get the threshold only.
     */
    private static WindowConfig getWindowConfig(ThrottleRule throttleRule) {
        switch (throttleRule.getWindow()) {
            case FIXED:
            case SLIDING:
                return new TimedWindowConfig(throttleRule.getThreshold(), throttleRule.getDuration(),
                    throttleRule.getLockPeriod());
            case ROLLING:
                final RollingWindowThrottleRule rollingThrottleRule = (RollingWindowThrottleRule) throttleRule;
                return new RollingWindowConfig(rollingThrottleRule.getThreshold(), rollingThrottleRule.getDuration(),
                    rollingThrottleRule.getLockPeriod(), rollingThrottleRule.getWatchTime(),
                    rollingThrottleRule.getViolationLimit(), rollingThrottleRule.getLockFactor());
            default:
                return new WindowConfig(throttleRule.getThreshold());
        }
    }

    private boolean isRollingLockTypeChanged(final ThrottleRule existingRule, final ThrottleRule newRule) {
        // The window class is chosen by lock type, so any change in lock type means the built
        // window no longer matches the rule.
        if (existingRule.getLockType() != newRule.getLockType()) {
            return true;
        }
        // For rolling windows, whether a progressive lock is defined also selects the class, so a
        // change there counts as well.
        if (newRule.getWindow() == ThrottlesRule.Windows.ROLLING) {
            return ((RollingWindowThrottleRule) existingRule).isProgressiveLockDefined() != ((RollingWindowThrottleRule) newRule)
                    .isProgressiveLockDefined();
        }
        return false;
    }

    private AgentThrottleWindowWrapper getAgentWindowWrapper(ThrottleRule throttleRule, long duration) {
        final AgentThrottleWindowWrapper existingWrapper = agentWindowMap.get(duration);
        // The two-argument remove deletes only the wrapper that was read, so a replacement put in
        // by another thread survives. The old window's counts and lock are dropped with it.
        if (existingWrapper != null && isRollingLockTypeChanged(existingWrapper.getThrottleRule(), throttleRule)) {
            agentWindowMap.remove(duration, existingWrapper);
        }
        // The config and window are built only when no wrapper is mapped for this duration, for
        // example after the removal above.
        AgentThrottleWindowWrapper agentWindowWrapper = agentWindowMap.computeIfAbsent(duration, k -> {
            WindowConfig initialConfig = getWindowConfig(throttleRule);
            return new AgentThrottleWindowWrapper(throttleRule, initialConfig,
                getAgentWindow(throttleRule, duration, initialConfig));
        });
        // Other rule changes, such as a new threshold, update the config in place, so the window
        // keeps its counts.
        if (!agentWindowWrapper.getThrottleRule().equal(throttleRule)) {
            agentWindowWrapper.updateThrottleRule(throttleRule, getWindowConfig(throttleRule));
        }
        return agentWindowWrapper;
    }

    public Optional<RateLimitWindowLock> enterLiveWindow(long currentRequestArrivalTimeInMillis) {
        // The live rule is looked up under duration 0. preRequest returns null when the entry is
        // not locked, which yields an empty Optional.
        ThrottleRule throttleRule = throttlesRule.getThrottleRuleMap().get(LIVE_WINDOW_DURATION);
        Window liveWindow = getAgentWindowWrapper(throttleRule, LIVE_WINDOW_DURATION).getAgentWindow();
        return Optional
                .ofNullable(liveWindow.preRequest(LIVE_WINDOW_CREDIT_SCORE, currentRequestArrivalTimeInMillis));
    }

    /**
     * @param currentRequestArrivalTimeInMillis - time of request arrival
     * @param throttleCreditScore - credit to be used for this request
     * @return AccessInfoLock - the lock currently held, or null if not locked
     */
    public AccessInfoLock getAgentWindowLockInfo(long currentRequestArrivalTimeInMillis, int throttleCreditScore) {
        // Kept so that getThrottleCreditScore reports the score of the latest request.
        this.throttleCreditScore = throttleCreditScore;
        for (ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values()) {
            // Live rules map to duration 0 so they share the slot used by enterLiveWindow and
            // accessExit.
            long duration = throttleRule.getWindow() == ThrottlesRule.Windows.LIVE ? LIVE_WINDOW_DURATION
                    : throttleRule.getDuration();
            AgentThrottleWindowWrapper agentWindowWrapper = getAgentWindowWrapper(throttleRule, duration);
            Window agentWindow = agentWindowWrapper.getAgentWindow();
            // Windows are charged in rule-map order until one yields a new lock; windows after
            // that one are not charged for this request.
            RateLimitWindowLock windowLock = agentWindow.preRequest(throttleCreditScore,
                    currentRequestArrivalTimeInMillis);

            // A lock that was already described does not stop the loop; the request reaches the
            // final return, which yields the stored lock.
            if (agentWindowWrapper.isUndescribed(windowLock)) {
                // Save for later lookup by HIP/captcha verification.
                lockedAgentWindow = agentWindow;
                // The lock is described at most once per window lock state.
                final AccessInfoLock describedLock = agentWindowWrapper.describedLock(windowLock,
                    () -> describeLock(throttleRule, agentWindow, windowLock,
                        currentRequestArrivalTimeInMillis));
                // Null comes only from a failed captcha token creation; the stored lock is left
                // unchanged and null is returned.
                if (describedLock == null) {
                    return null;
                }
                accessInfoLock = describedLock;
                return accessInfoLock;
            }
        }
        // With no new lock, whatever lock is already held, possibly from an earlier request, or
        // null is returned.
        return accessInfoLock;
    }

    private AccessInfoLock describeLock(ThrottleRule throttleRule, Window agentWindow,
        RateLimitWindowLock windowLock, long currentRequestArrivalTimeInMillis) {
        // Each cast matches, because the window and its lock were built from this same rule's
        // window type.
        switch (throttleRule.getWindow()) {
            case FIXED:
                FixedWindowRateLimitWindowLock fixedLockInfo = (FixedWindowRateLimitWindowLock) windowLock;
                return new FixedWindowAccessInfoLock(throttlesRule, throttleRule,
                    currentRequestArrivalTimeInMillis, fixedLockInfo.getViolatedTimeFrame());
            case SLIDING:
                SlidingWindowRateLimitWindowLock slidingLockInfo = (SlidingWindowRateLimitWindowLock) windowLock;
                return new SlidingWindowAccessInfoLock(throttlesRule, throttleRule,
                    currentRequestArrivalTimeInMillis, slidingLockInfo.getViolatedTimeFrame(),
                    slidingLockInfo.getPreviousTimeFrameAccessCount(),
                    slidingLockInfo.getAccessCountTakenFromPreviousTimeFrame());
            case ROLLING:
                return describeRollingLock(throttleRule, agentWindow,
                    (RollingWindowRateLimitWindowLock) windowLock, currentRequestArrivalTimeInMillis);
            default:
                return new LiveWindowAccessInfoLock(throttlesRule, throttleRule,
                    currentRequestArrivalTimeInMillis);
        }
    }

    private AccessInfoLock describeRollingLock(ThrottleRule throttleRule, Window agentWindow,
        RollingWindowRateLimitWindowLock rollingLockInfo, long currentRequestArrivalTimeInMillis) {
        // Selection uses the built window's class, which reflects the lock type in force when the
        // window was created.
        if (agentWindow instanceof AgentRollingWindowCaptchaChallengeLock) {
            String challengeProfile = ((RollingWindowThrottleRule) throttleRule).getCaptchaChallengeProfile();
            // The token is generated from the rule's challenge profile; the captcha manager is
            // null when no supplier was given.
            String challengeToken = CaptchaTokenHandler.generateToken(challengeProfile, getCaptchaManager());
            if (challengeToken == null) {
                //creating captcha for user fail
                return null;
            }
            return new RollingWindowAccessInfoLock(throttlesRule, throttleRule, currentRequestArrivalTimeInMillis,
                rollingLockInfo.getStartTimeFrame(), rollingLockInfo.getAccessCountTakenFromOutTimeFrame(),
                challengeToken);
        } else if (agentWindow instanceof AgentRollingWindowHipLock) {
            return new RollingWindowAccessInfoLock(throttlesRule, throttleRule, currentRequestArrivalTimeInMillis,
                rollingLockInfo.getStartTimeFrame(), rollingLockInfo.getAccessCountTakenFromOutTimeFrame(),
                rollingLockInfo.getHipCode(), rollingLockInfo.getHipDigest());
        }
        // Plain and progressive rolling locks carry the lock period reported by the window lock.
        return new RollingWindowAccessInfoLock(throttlesRule, throttleRule, currentRequestArrivalTimeInMillis,
            rollingLockInfo.getStartTimeFrame(), rollingLockInfo.getAccessCountTakenFromOutTimeFrame(),
            rollingLockInfo.getLockPeriodInMillis());
    }

    /**
     * @param duration - window duration
     * @return return access Count for respective window
     */
    public int getAccessCount(long duration) {
        // A wrapper for this duration must already exist from an earlier lock check or live entry;
        // otherwise get returns null and the call throws NullPointerException.
        return agentWindowMap.get(duration).getAgentWindow().getAccessCount();
    }

    /**
     * HIP code sent by the user will be verified and the lock is updated with a new HIP if the verification fails.
     * CHALLENGE token sent by the user will be verified against the captcha challenge lock.
     *
     * @param captchaToken - the HIP code or challenge token sent by the user
     * @return AccessInfoLock - the lock if the verification failed, or null if it succeeded
     */
    public AccessInfoLock verifyHip(String captchaToken) {
        // With nothing locked or no locked window saved, the current lock is returned unchanged,
        // which may be null.
        if (lockedAgentWindow == null || accessInfoLock == null) {
            return accessInfoLock;
        }
        if (lockedAgentWindow instanceof AgentRollingWindowCaptchaChallengeLock) {
            // unLock is passed as the action to run when the challenge token is accepted.
            return ((RollingWindowAccessInfoLock) accessInfoLock).verifyCaptchaChallenge(
                captchaToken, getCaptchaManager(), this::unLock);
        } else if (lockedAgentWindow instanceof AgentRollingWindowHipLock) {
            return verifyHipCaptcha(captchaToken);
        }
        // Fixed, sliding, live, plain and progressive locks cannot be lifted by a token, so the
        // lock stays.
        return accessInfoLock;
    }

    private AccessInfoLock verifyHipCaptcha(String userHipCode) {
        // Checks the user's code, using the captcha expiry held in the stored lock; on success the
        // lock is lifted and null is returned.
        if (((AgentRollingWindowHipLock) lockedAgentWindow).verifyHip(userHipCode,
            ((RollingWindowAccessInfoLock) accessInfoLock).getCaptchaExpireTimeInSeconds())) {
            unLock();
            return null;
        }
        // On failure the window's current HIP code and digest are copied into the stored lock, so
        // the caller can present them.
        final AgentRollingWindowHipLock hipLock = (AgentRollingWindowHipLock) lockedAgentWindow;
        if (hipLock != null) {
            String newDigest = hipLock.getHipDigest();
            String newCode = hipLock.getHipCode();
            ((RollingWindowAccessInfoLock) accessInfoLock).setHipCodeAndDigest(newCode, newDigest);
        }
        return accessInfoLock;
    }

    protected CaptchaManager getCaptchaManager() {
        if (captchaManagerSupplier != null) {
            return captchaManagerSupplier.get();
        }
        return null;
    }

    public void accessExit() {
        // Only live entries track exits.
        if (throttlesRule.getWindow() != ThrottlesRule.Windows.LIVE) {
            return;
        }
        // Requires the live wrapper created through enterLiveWindow or a lock check with a live
        // rule.
        Window liveWindow = agentWindowMap.get(LIVE_WINDOW_DURATION).getAgentWindow();
        liveWindow.postRequest();
        // Once no live access remains, the whole entry is invalidated, so the next lookup creates
        // a fresh instance.
        if (liveWindow.getAccessCount() <= 0) {
            AGENT_APPSERVER_THROTTLES_INFO_CACHE.invalidate(throttlesKey);
        }
    }

    protected boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock accessInfoLock) {
        // A remaining period of exactly 0 already counts as expired.
        return accessInfoLock.getRemainingLockPeriodInMillis(currentAccessTimeInMillis) <= 0;
    }

    /**
     * Lifts the lock held, once its lock period has ended, so the next access is counted afresh.
     * A fixed or sliding window releases its own expired lock (the sliding one then empties its
     * counts), so only the lock held here is lifted for it.
     */
    public void unLockIfExpired(long currentAccessTimeInMillis) {
        if (isLocked() && isLockPeriodExpired(currentAccessTimeInMillis, accessInfoLock)) {
            if (lockedAgentWindow instanceof AbstractAgentAtomicLockWindow) {
                accessInfoLock = null;
            } else {
                unLock();
            }
        }
    }

    /**
     * Static, so it affects HIP windows built afterwards for every key.
     */
    public static void setRedisCacheConfigurationOfHip(CacheConfiguration cacheConfiguration) {
        hipCacheConfiguration = cacheConfiguration;
    }

    @Deprecated
    public static String getHipCodeFromCache(String hipDigest) {
        return SimpleCaptchaUtil.getHipCodeFromCache(hipCacheConfiguration, hipDigest);
    }

    /**
     * Returns the map itself, so changes made through it act on this instance's windows.
     */
    public ConcurrentSkipListMap<Long, AgentThrottleWindowWrapper> getAgentThrottleWindowMap() {
        return this.agentWindowMap;
    }

    public AccessInfoLock getLock() {
        return accessInfoLock;
    }

    protected boolean isLocked() {
        // Locked state depends only on the stored lock, not on the window's own state.
        return getLock() != null;
    }

    public void unLock() {
        // lockedAgentWindow stays set afterwards, and a later verifyHip returns null early because
        // the stored lock is now null.
        if (lockedAgentWindow != null) {
            lockedAgentWindow.unlock();
        }
        accessInfoLock = null;
    }

    public ThrottlesRule getThrottlesRule() {
        return throttlesRule;
    }

    /**
     * Returns HIP Digest of the user, only when the window is ROLLING and locked
     *
     * @return hipDigest of the lock, else null
     */
    public String getHipDigest() {
        // The cast relies on a ROLLING rule storing a RollingWindowAccessInfoLock.
        if (accessInfoLock != null && throttlesRule.getWindow() == ThrottlesRule.Windows.ROLLING) {
            return ((RollingWindowAccessInfoLock) accessInfoLock).getHipDigest();
        }
        return null;
    }

    /**
     * return HIP Code of the user, only when the window is ROLLING and locked
     *
     * @return hipCode of the lock, else null
     */
    public String getHipCode() {
        if (accessInfoLock != null && throttlesRule.getWindow() == ThrottlesRule.Windows.ROLLING) {
            return ((RollingWindowAccessInfoLock) accessInfoLock).getHipCode();
        }
        return null;
    }

    /**
     * Unique key to lookup this cache and fetch agent throttles info
     * @return throttlesKey
     */
    public String getThrottlesKey() {
        return this.throttlesKey;
    }

    /**
     * Holds 1 until the first call to getAgentWindowLockInfo.
     */
    public int getThrottleCreditScore() {
        return throttleCreditScore;
    }
}
