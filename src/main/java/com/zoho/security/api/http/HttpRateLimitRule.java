/*
 * One rate-limit rule of the HTTP API firewall configuration (an entry of its RATE_LIMIT list). It
 * limits the requests of one client IP to one PATH (exact match), optionally to one METHOD:
 * a FIXED or SLIDING window admits THRESHOLD credits per DURATION and then refuses the client for
 * LOCK_PERIOD (0: to the end of the window); a LIVE window admits THRESHOLD requests in flight at
 * once. SCOPE AGENT counts on this agent, SCOPE SERVER (LIVE only) counts on the Redis pool named
 * by CACHE_POOL, shared by every server. Each request costs CREDIT_SCORE (default 1). Durations
 * are milliseconds or written with a unit, e.g. "10s". A ROLLING window (SCOPE AGENT) admits THRESHOLD
 * credits in any DURATION and is counted by the rate-limit windows of the URL throttles
 * (AgentThrottleWindowInfo); with a CAPTCHA_PROFILE its lock is lifted by passing a captcha
 * challenge of that profile, which stays on offer for LOCK_PERIOD, else it is a time lock of
 * LOCK_PERIOD (0: until the oldest counted request rolls out). Examples:
 * {"NAME": "hello-limit", "PATH": "/hello", "WINDOW": "FIXED", "THRESHOLD": 3, "DURATION": "10s", "LOCK_PERIOD": "5s"}
 * {"NAME": "hello-captcha", "PATH": "/hello", "WINDOW": "ROLLING", "THRESHOLD": 3, "DURATION": "60s", "LOCK_PERIOD": "120s", "CAPTCHA_PROFILE": "login"}
 */
package com.zoho.security.api.http;

import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.WindowConfig;
import com.zoho.security.agent.ratelimiter.agent.AgentFixedWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentLiveWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentSlidingWindow;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRateLimitRule {

  private static final Logger LOGGER = Logger.getLogger(HttpRateLimitRule.class.getName());

  public enum WINDOW {
    FIXED, SLIDING, ROLLING, LIVE
  }

  public enum SCOPE {
    AGENT, SERVER
  }

  public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

  public static final ConfigAttributeSchema<String> NAME = CONFIG_SCHEMA.defineString("NAME");
  public static final ConfigAttributeSchema<String> PATH = CONFIG_SCHEMA.defineString("PATH");
  public static final ConfigAttributeSchema<String> METHOD = CONFIG_SCHEMA.defineString("METHOD");
  public static final ConfigAttributeSchema<String> WINDOW_TYPE = CONFIG_SCHEMA.defineString("WINDOW", WINDOW.FIXED.name());
  public static final ConfigAttributeSchema<String> SCOPE_TYPE = CONFIG_SCHEMA.defineString("SCOPE", SCOPE.AGENT.name());
  public static final ConfigAttributeSchema<String> CACHE_POOL = CONFIG_SCHEMA.defineString("CACHE_POOL");
  public static final ConfigAttributeSchema<Integer> THRESHOLD = CONFIG_SCHEMA.defineInt("THRESHOLD", null, ConfigAttributeConstraint.noConstraint());
  public static final ConfigAttributeSchema<String> DURATION = CONFIG_SCHEMA.defineString("DURATION");
  public static final ConfigAttributeSchema<String> LOCK_PERIOD = CONFIG_SCHEMA.defineString("LOCK_PERIOD", "0");
  public static final ConfigAttributeSchema<Integer> CREDIT_SCORE = CONFIG_SCHEMA.defineInt("CREDIT_SCORE", 1, ConfigAttributeConstraint.noConstraint());
  public static final ConfigAttributeSchema<String> CAPTCHA_PROFILE = CONFIG_SCHEMA.defineString("CAPTCHA_PROFILE");

  private final String name;
  private final String path;
  private final String method;
  private final WINDOW window;
  private final SCOPE scope;
  private final String cachePool;
  private final int creditScore;
  private final WindowConfig windowConfig;
  /**
   * The throttles of a ROLLING rule: locked by captcha challenge when the rule names a captcha
   * profile, else by time; null for other windows.
   */
  private final ThrottlesRule rollingThrottles;
  /**
   * The time-locked throttles of a ROLLING rule with a captcha profile, used while the agent has no
   * captcha manager; else null.
   */
  private final ThrottlesRule rollingTimeLockThrottles;
  private final String captchaProfile;

  /**
   * @throws WAFConfigurationException ERROR_RATE_LIMIT_RULE_MISCONFIGURATION for a missing NAME or
   *         PATH, an unknown WINDOW or SCOPE, a threshold, duration or credit that is not
   *         positive, a CAPTCHA_PROFILE on a window other than ROLLING;
   *         ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION for SCOPE SERVER on a window
   *         other than LIVE or without a CACHE_POOL
   */
  public HttpRateLimitRule(DataFormat<?> data) throws WAFConfigurationException {
    ConfigData configData;
    try {
      configData = ConfigData.from(data, CONFIG_SCHEMA);
    } catch (Exception e) {
      throw misconfigured("unreadable entry " + data + ": " + e.getMessage(), e);
    }
    this.name = required(configData.get(NAME), "NAME", data);
    this.path = required(configData.get(PATH), "PATH", data);
    String configuredMethod = configData.get(METHOD);
    this.method = WAFCommonUtil.isValid(configuredMethod) ? configuredMethod.trim().toUpperCase(Locale.ROOT) : null;
    this.window = valueOf(WINDOW.class, configData.get(WINDOW_TYPE), "WINDOW");
    this.scope = valueOf(SCOPE.class, configData.get(SCOPE_TYPE), "SCOPE");
    String pool = configData.get(CACHE_POOL);
    this.cachePool = WAFCommonUtil.isValid(pool) ? pool.trim() : null;
    Integer threshold = configData.get(THRESHOLD);
    Integer credit = configData.get(CREDIT_SCORE);
    if (threshold == null || threshold <= 0 || credit == null || credit <= 0) {
      throw misconfigured("THRESHOLD and CREDIT_SCORE must be positive", null);
    }
    this.creditScore = credit;
    String profile = configData.get(CAPTCHA_PROFILE);
    this.captchaProfile = WAFCommonUtil.isValid(profile) ? profile.trim() : null;
    if (this.captchaProfile != null && this.window != WINDOW.ROLLING) {
      throw misconfigured("CAPTCHA_PROFILE needs WINDOW ROLLING", null);
    }
    ThrottlesRule rolling = null;
    ThrottlesRule rollingTimeLock = null;
    if (this.window == WINDOW.LIVE) {
      this.windowConfig = new WindowConfig(threshold);
    } else {
      int duration = TimeUtil.getTimeInMillis(configData.get(DURATION));
      int lockPeriod = TimeUtil.getTimeInMillis(configData.get(LOCK_PERIOD));
      if (duration <= 0 || lockPeriod < 0) {
        throw misconfigured("a " + this.window + " window needs a positive DURATION and a LOCK_PERIOD of zero or more", null);
      }
      this.windowConfig = new TimedWindowConfig(threshold, duration, lockPeriod);
      if (this.window == WINDOW.ROLLING) {
        rollingTimeLock = rollingThrottles(threshold, duration, lockPeriod, null);
        rolling = this.captchaProfile == null ? rollingTimeLock : rollingThrottles(threshold, duration, lockPeriod, this.captchaProfile);
      }
    }
    this.rollingThrottles = rolling;
    this.rollingTimeLockThrottles = this.captchaProfile == null ? null : rollingTimeLock;
    if (this.scope == SCOPE.SERVER && (this.window != WINDOW.LIVE || this.cachePool == null)) {
      LOGGER.log(Level.SEVERE, "Rate limit rule {0}: SCOPE SERVER needs WINDOW LIVE and a CACHE_POOL", this.name);
      throw new WAFConfigurationException(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION);
    }
  }

  private static ThrottlesRule rollingThrottles(int threshold, long duration, long lockPeriod, String profile) {
    ThrottleRule.LockType lockType = profile == null ? ThrottleRule.LockType.TIME : ThrottleRule.LockType.CAPTCHA_CHALLENGE;
    return new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER)
        .addThrottle(new RollingWindowThrottleRule(threshold, duration, lockPeriod, lockType, 0, 0, 0, profile));
  }

  private String required(String value, String attribute, DataFormat<?> data) throws WAFConfigurationException {
    if (!WAFCommonUtil.isValid(value)) {
      throw misconfigured(attribute + " is missing in " + data, null);
    }
    return value.trim();
  }

  private <E extends Enum<E>> E valueOf(Class<E> type, String value, String attribute) throws WAFConfigurationException {
    try {
      return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
    } catch (RuntimeException e) {
      throw misconfigured("unknown " + attribute + " " + value, e);
    }
  }

  private WAFConfigurationException misconfigured(String reason, Throwable cause) {
    LOGGER.log(Level.SEVERE, "Invalid rate limit rule {0}: {1}", new Object[] { this.name, reason });
    return cause == null ? new WAFConfigurationException(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION)
        : new WAFConfigurationException(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION, cause);
  }

  /**
   * @return whether the rule limits this request: the same path and, when the rule names one, the
   *         same method
   */
  public boolean matches(HttpAPIDefinition request) {
    return this.path.equals(request.getPath()) && (this.method == null || this.method.equalsIgnoreCase(request.getMethod()));
  }

  /**
   * A new agent window of this rule for one key; ROLLING rules are counted through
   * getRollingThrottles instead.
   */
  public Window newAgentWindow(String key) {
    switch (this.window) {
    case ROLLING:
      throw new IllegalStateException(this + " is counted by AgentThrottleWindowInfo");
    case FIXED:
      return new AgentFixedWindow(key, (TimedWindowConfig) this.windowConfig);
    case SLIDING:
      return new AgentSlidingWindow(key, (TimedWindowConfig) this.windowConfig);
    default:
      return new AgentLiveWindow(key, this.windowConfig);
    }
  }

  /**
   * @return how long an idle agent window of this rule must be kept: a timed window idle longer
   *         than its duration and lock period starts afresh anyway; live windows are kept an hour
   */
  public long getIdleRetentionMillis() {
    if (this.windowConfig instanceof TimedWindowConfig) {
      TimedWindowConfig timed = (TimedWindowConfig) this.windowConfig;
      return timed.getDuration() + timed.getLockPeriod();
    }
    return 3_600_000L;
  }

  public String getName() {
    return name;
  }

  public WINDOW getWindow() {
    return window;
  }

  public SCOPE getScope() {
    return scope;
  }

  /**
   * @return the Redis pool of a SERVER rule, or null
   */
  public String getCachePool() {
    return cachePool;
  }

  /**
   * @param captchaAvailable whether the agent has a captcha manager to issue challenges
   * @return the throttles of a ROLLING rule: with a captcha profile and a captcha manager, locked
   *         by captcha challenge; otherwise locked by time. Null for other windows.
   */
  public ThrottlesRule getRollingThrottles(boolean captchaAvailable) {
    return captchaAvailable || this.rollingTimeLockThrottles == null ? this.rollingThrottles : this.rollingTimeLockThrottles;
  }

  public int getCreditScore() {
    return creditScore;
  }

  public WindowConfig getWindowConfig() {
    return windowConfig;
  }

  /**
   * Names the rule with its settings, so windows of a rule whose settings changed on a
   * configuration reload are not mixed with the earlier ones.
   */
  @Override
  public String toString() {
    return "rate limit " + this.name + " [" + this.scope + " " + this.window + " " + this.windowConfig + ", credit=" + this.creditScore
        + (this.captchaProfile == null ? "" : ", captcha=" + this.captchaProfile) + "] on "
        + (this.method == null ? "" : this.method + " ") + this.path;
  }
}
