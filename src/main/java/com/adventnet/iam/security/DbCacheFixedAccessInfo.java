/*
 * Counts requests against each rule of a throttles rule in fixed time windows, keeping one
 * FixedTimeFrame per rule whose count is seeded from a shared Redis counter for that window, and
 * produces a lock once any rule's count passes its threshold. tryLock is the entry point: it
 * clears an expired lock or returns a live one, otherwise counts the request through
 * lockAccessWhenViolatesThreshold, and falls back to applyAppserverThrottle when the circuit
 * breaker trips. It then raises expireUnixTimeInMillis to the latest window end or lock end. The
 * expiry policy of ACCESSINFO_CACHE reads that time and the lock, so a cached entry's lifetime
 * follows the state tryLock leaves behind.
 */
package com.adventnet.iam.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.agent.ratelimiter.TimeFrame;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;
import com.zoho.security.util.cache.CacheManager;
import com.zoho.zcp.cb.v300.CircuitBreakerException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DbCacheFixedAccessInfo extends DbCacheAccessInfo {

  /**
   * An entry lives until expireUnixTimeInMillis. If that time is already past or still -1, the
   * entry gets one hour instead. For example, an expire time 30 s ahead gives a lifetime of 30 s,
   * converted to nanoseconds.
   */
  private static final Expiry<String, DbCacheFixedAccessInfo> EXPIRY = new Expiry<String, DbCacheFixedAccessInfo>() {
    @Override
    public long expireAfterCreate(String key, DbCacheFixedAccessInfo value, long currentTime) {
      long remaining = value.expireUnixTimeInMillis - System.currentTimeMillis();
      return remaining > 0 ? TimeUnit.MILLISECONDS.toNanos(remaining) : TimeUnit.HOURS.toNanos(1);
    }

    @Override
    public long expireAfterUpdate(String key, DbCacheFixedAccessInfo value, long currentTime, long currentDuration) {
      long remaining = value.expireUnixTimeInMillis - System.currentTimeMillis();
      return remaining > 0 ? TimeUnit.MILLISECONDS.toNanos(remaining) : TimeUnit.HOURS.toNanos(1);
    }

    // A read never shortens the lifetime, but while a lock is active it stretches the lifetime to
    // at least the lock's end. For example, a lock violated at t with a 60000 ms period, read at
    // t+10000, keeps the entry for at least 50000 ms.
    @Override
    public long expireAfterRead(String key, DbCacheFixedAccessInfo value, long currentTime, long currentDuration) {
      AccessInfoLock lock = value.lock;
      if (lock == null) {
        return currentDuration;
      }
      long lockExpiryTimeMs = lock.getViolatedTimeInMillis() + lock.getLockPeriodInMillis();
      long currentAccessTimeInMillis = System.currentTimeMillis();
      if (lockExpiryTimeMs > currentAccessTimeInMillis) {
        long expiryNanos = TimeUnit.MILLISECONDS.toNanos(lockExpiryTimeMs - currentAccessTimeInMillis);
        return currentDuration > expiryNanos ? currentDuration : expiryNanos;
      }
      return currentDuration;
    }
  };
  
  public static final Cache<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = CacheManager.createCacheWithCustomExpiry("DbCacheFixedAccessInfo",  1_000_000L, EXPIRY);
  
  /**
   * Holds one slot per rule, indexed by the iteration order of getThrottleRuleMap().values(). A
   * slot stays null until its rule is first counted.
   */
  protected FixedTimeFrame[]                     throttleTimeFrameArray                              = null;

  protected FixedWindowRedisConfig               redisConfig                                         = new FixedWindowRedisConfig(-1, -1,10, 10 , 50, 80);

  protected String                               key                                                 = null;

  /**
   * A value of -1 means no expire time is set yet. setAccessInfoExpireTime only ever raises this
   * value.
   */
  protected long                                 expireUnixTimeInMillis                              = -1;

  /**
   * Lets getAccessCount find a frame by rule duration. When several rules share a duration, the
   * frame created most recently replaces the earlier entry.
   */
  protected Map<Long, FixedTimeFrame> throttleDurationVsTimeFrame = new HashMap<>();

  DbCacheFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration) {
    super(throttlesKey, throttlesRule, cacheConfiguration);
    throttleTimeFrameArray = new FixedTimeFrame[throttlesRule.getThrottleRuleMap().size()];
    key = throttlesRule.getKey();
  }

  /**
   * Synchronized because the frames, the lock and the expire time of one instance are changed
   * here. A non-null result means the request is throttled.
   */
  public synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore) {
    AccessInfoLock accessInfoLock = null;

    try {
      this.throttleCreditScore = throttleCreditScore;
      // The rule map can change size after construction. The array is then rebuilt empty, so every
      // index matches a rule again, at the cost of losing the old frames.
      if (throttleTimeFrameArray.length != throttlesRule.getThrottleRuleMap().size()) {
        throttleTimeFrameArray = new FixedTimeFrame[throttlesRule.getThrottleRuleMap().size()];
      }

      // A live lock is returned as it is, without counting the request and without touching the
      // expire time. Once the lock has expired it is cleared and the request is counted normally.
      if (isLocked()) {
        if (isLockReleasedNow(currentAccessTimeInMillis)) {
          unLock();
        } else {
          return lock;
        }
      }

      accessInfoLock = lockAccessWhenViolatesThreshold(currentAccessTimeInMillis);

    } catch (CircuitBreakerException exp) {
      accessInfoLock = applyAppserverThrottle(throttlesRule, actualThrottlesKey, currentAccessTimeInMillis, throttleCreditScore);
    }
    lock = accessInfoLock;

    // Runs on both the normal path and the circuit-breaker path, so the cache lifetime always
    // covers the newest frames and lock.
    setAccessInfoExpireTime(currentAccessTimeInMillis);

    return lock;
  }

  public void unLock() {
    lock = null;
    
    // Clears the agent window's lock as well, so both locks are released together.
    if (agentWindowInfo != null) {
      agentWindowInfo.unLock();
    }
    
    return;
  }

  protected Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock) {
    return null;
  }

  /**
   * Without a lock, returns the cached frame's count if the frame covers now and was updated
   * within redisConfig's effective small duration. Otherwise it reads the Redis counter for the
   * current window key. With a lock, it returns the count captured when the lock was taken.
   */
  public synchronized int getAccessCount(long throttleDuration) {
    AccessInfoLock lock = this.getLock();
    if (lock == null) {
      FixedTimeFrame throttleTimeFrame = throttleDurationVsTimeFrame.get(throttleDuration);
      long currentTimeInMillis = System.currentTimeMillis();
      if (throttleTimeFrame != null && throttleTimeFrame.isTimeInRange(currentTimeInMillis)) {
        if (currentTimeInMillis - throttleTimeFrame.getLastUpdatedTimeInMillis() < redisConfig.getEffectiveSmallDuration(throttleDuration)) {
          return throttleTimeFrame.getAccessCount();
        }
      }
      Calendar currentCalendar = Calendar.getInstance();
      currentCalendar.setTimeInMillis(currentTimeInMillis);
      DbCacheFixedWindowKeyInfo keyInfo = new DbCacheFixedWindowKeyInfo(throttleDuration, currentCalendar);
      String throttleRedisKey = keyInfo.getRedisThrottleKey();

      return getCountFromRedis(throttleRedisKey);
    } else {
      return ((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().getAccessCount();
    }
  }

  protected int getCountFromRedis(String throttleKey) {
    // A missing or invalid value counts as 0. A non-numeric value makes parseInt throw
    // NumberFormatException.
    String accessCountInfo = RedisCacheAPI.getValue(throttleKey, cacheConfiguration);
    if (SecurityUtil.isValid(accessCountInfo)) {
      return Integer.parseInt(accessCountInfo);
    } else {
      return 0;
    }
  }

  public AccessInfoLock getLock() {
    return lock;
  }

  protected void setLockInfo(Map<String, String> info, boolean isLockedNow) {
    return;
  }

  protected boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock) {

    return ((FixedWindowAccessInfoLock) lock).getRemainingLockPeriodInMillis(currentAccessTimeInMillis) <= 0;
  }

  /*
   * helper methods to manage the lock
   */
  protected boolean isLockReleasedNow(long currentAccessTimeInMillis) {
    if (!this.isLockPeriodExpired(currentAccessTimeInMillis, lock)) {
      return false;
    }
    return true;
  }

  protected boolean isLocked() {
    if (lock == null) {
      return false;
    }
    return true;
  }

  private AccessInfoLock lock(ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame) {

    return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle, violatedTimeInMillis, violatedTimeFrame);
  }

  /**
   * Every rule's frame is fetched, which rolls it over if needed, but counts are incremented only
   * while no lock is held. If several rules pass their thresholds, the lock for the rule that
   * comes last in iteration order is returned. For example, with A (threshold 5) and B (threshold
   * 100) both reaching 6, the lock is for A.
   */
  protected AccessInfoLock lockAccessWhenViolatesThreshold(long currentAccessTimeInMillis) {

    AccessInfoLock lock = null;

    Calendar currentCalendar = Calendar.getInstance();
    currentCalendar.setTimeInMillis(currentAccessTimeInMillis);
    int throttleRuleIndex = -1;
    for (ThrottleRule throttleRule : this.throttlesRule.getThrottleRuleMap().values()) {
      throttleRuleIndex++;
      FixedTimeFrame throttleTimeFrame = getTimeFrame(throttleRuleIndex, throttleRule, currentCalendar);
      if (isLocked() == false) {
        throttleTimeFrame.increment(currentAccessTimeInMillis, this.throttleCreditScore, throttleRule, this.redisConfig);
        if (throttleTimeFrame.getAccessCount() > throttleRule.getThreshold()) {
          lock = lock(throttleRule, currentAccessTimeInMillis, new TimeFrame(throttleTimeFrame.getStartTime(), throttleTimeFrame.getEndTime(), throttleTimeFrame.getAccessCount()));
        }
      }
    }
    return lock;
  }

  private FixedTimeFrame getTimeFrame(int throttleRuleIndex, ThrottleRule throttleRule, Calendar currentCalendar) {
    FixedTimeFrame throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex];
    // A frame is replaced when it is missing, when the current time falls outside it, or when its
    // span no longer equals the rule's duration. The replacement is also indexed by duration for
    // getAccessCount.
    if (throttleTimeFrame == null || !throttleTimeFrame.isTimeInRange(currentCalendar.getTimeInMillis()) || throttleTimeFrame.getEndTime() - throttleTimeFrame.getStartTime() != throttleRule.getDuration()) {
      throttleTimeFrameArray[throttleRuleIndex] = throttleTimeFrame = createTimeFrame(throttleRule, currentCalendar);
      throttleDurationVsTimeFrame.put(throttleRule.getDuration(), throttleTimeFrame);
    }
    return throttleTimeFrame;
  }

  protected FixedTimeFrame createTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar) {
    DbCacheFixedWindowKeyInfo keyInfo = new DbCacheFixedWindowKeyInfo(throttleRule.getDuration(), currentCalendar);
    String redisThrottleKey = keyInfo.getRedisThrottleKey();    
    // The new frame starts at the window floor and ends one rule duration later. Its initial count
    // is loaded from Redis, so counts made by other holders of the same key carry over.
    return new FixedTimeFrame(keyInfo.getFloorTime(), keyInfo.getFloorTime() + throttleRule.getDuration(), getCountFromRedis(redisThrottleKey), redisThrottleKey, cacheConfiguration);
  }

  /**
   * The expire time becomes the largest of every frame's end time and the lock end. An empty slot
   * contributes the access time. The value is never lowered.
   */
  protected void setAccessInfoExpireTime(long currentAccessTimeInMillis) {

    for (int i = 0; i < throttleTimeFrameArray.length; i++) {
      long expireTime = throttleTimeFrameArray[i] != null ? throttleTimeFrameArray[i].getEndTime() : currentAccessTimeInMillis;
      if (expireTime > expireUnixTimeInMillis) {
        expireUnixTimeInMillis = expireTime;
      }
    }

    if (lock != null) {
      long lockExpiry = lock.getViolatedTimeInMillis() + lock.getLockPeriodInMillis();
      if (lockExpiry > expireUnixTimeInMillis) {
        expireUnixTimeInMillis = lockExpiry;
      }
    }
  }

  public boolean isExpired(long accessTimeInSec) {
    // An unset value of -1 never reports the entry as expired.
    if (expireUnixTimeInMillis != -1 && accessTimeInSec > expireUnixTimeInMillis) {
      return true;
    }
    return false;
  }

  public long getWeight() {
    // Gives 12 plus 32 for each frame slot. For example, 3 rules give 12 + 96 = 108.
    return 12 + (4L * 8 * throttleTimeFrameArray.length);
  }

  protected void setRedisConfig(long timeInterval, long countLimit, int timeFactor, int countFactor, int initialPercent, int secondaryPercent) {
    this.redisConfig.update(timeInterval, countLimit, timeFactor, countFactor, initialPercent, secondaryPercent);
  }

  private class DbCacheFixedWindowKeyInfo {
    private long   floorTime   = -1L;
    private String throttleKey = null;

    private DbCacheFixedWindowKeyInfo(long throttleDuration, Calendar currentCalendar) {
      this.floorTime = TimeUtil.getFloorTimeInMillis(throttleDuration, currentCalendar);
      // The key is constructThrottleUniqueKey(duration) + "_" + floor time. Every holder of the
      // same rule in the same window therefore shares one Redis counter, and the key changes when
      // the window rolls over.
      throttleKey = constructThrottleUniqueKey(throttleDuration) + "_" + floorTime;
    }

    private String getRedisThrottleKey() {
      return this.throttleKey;
    }

    private long getFloorTime() {
      return this.floorTime;
    }
  }
}
