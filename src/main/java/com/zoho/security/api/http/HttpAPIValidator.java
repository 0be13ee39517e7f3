/*
 * Decides whether an HTTP API request may go on, after app protection and protection policies
 * have passed it. With the HTTP-firewall module enabled at boot and firewall rules configured,
 * the request head is checked against the rules before the API lookup and the body after it;
 * a BLOCK rule that matches ends the request with APIValidationException(HTTP_API_ACCESS_DENIED)
 * and marks the access blocked on its tracker, an EVENT rule only reports it. Without rules every request passes.
 * Then each rate-limit rule of the API firewall configuration that matches the request counts it
 * in the window of that rule and the client IP: agent windows are kept in a cache between requests,
 * a SERVER live window counts in Redis. A window that refuses the request ends it with
 * APIValidationException(RATE_LIMIT_EXCEEDED). Live windows entered are handed to the current
 * WAFAPITransaction, whose completed() releases them when the request ends.
 * A ROLLING rule is counted in the agent throttle windows of AgentThrottleWindowInfo. Its lock
 * holds for the rule's lock period; a captcha lock offers the client a challenge token in the
 * X-ZSEC-Captcha-Token response header of the refusal, and a locked request that carries a token
 * of a passed challenge of the rule's profile (captcha_token parameter or header) is let through
 * once and lifts the lock. Without a captcha manager the rule locks by time.
 */
package com.zoho.security.api.http;

import com.adventnet.iam.security.AccessInfoLock;
import com.adventnet.iam.security.AgentThrottleWindowInfo;
import com.adventnet.iam.security.AgentThrottleWindowWrapper;
import com.adventnet.iam.security.RollingWindowAccessInfoLock;
import com.adventnet.iam.security.ThrottlesRule;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.HttpAPIFirewallConfiguration;
import com.zoho.security.agent.config.HttpFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.agent.http.HttpAPIRequestValidator;
import com.zoho.security.agent.http.HttpRequestRules;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.Window;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.captcha.constants.CaptchaConstants;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.cache.CacheManager;
import com.zoho.security.util.constant.AppConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIValidator {

  private static final Logger LOGGER = Logger.getLogger(HttpAPIValidator.class.getName());

  /**
   * Response header of a refusal by a captcha lock: the token of the challenge that lifts it.
   */
  public static final String CAPTCHA_TOKEN_HEADER = "X-ZSEC-Captcha-Token";

  /**
   * Sets the keys of the ROLLING rules apart from the URL throttles counted in the same cache.
   */
  private static final String ROLLING_KEY_PREFIX = "HTTP_API_RATE_LIMIT ";

  /**
   * The agent windows of the rate-limit rules, by rule (with its settings) and client IP. An entry
   * idle longer than its rule's retention is dropped; a window made afresh then behaves alike.
   */
  private static final Cache<String, AgentWindow> RATE_LIMIT_WINDOWS = CacheManager.createCacheWithCustomExpiry("HTTP_API_RATE_LIMIT_WINDOWS", 100_000,
      new AgentWindowExpiry());

  private final AgentBroker agentBroker;
  private final HttpAPIDefinition apiDefinition;
  private final HttpAPIAccessTracker httpAPIAccessTracker;
  private final SystemFirewallConfiguration systemFirewallConfig;
  /**
   * The Redis live window this request sits in, also handed to the transaction; at most one.
   */
  private ServerLiveWindow serverLiveWindow;

  public HttpAPIValidator(AgentBroker agentBroker, HttpAPIDefinition apiDefinition, HttpAPIAccessTracker httpAPIAccessTracker,
      SystemFirewallConfiguration systemFirewallConfig) {
    this.agentBroker = agentBroker;
    this.apiDefinition = apiDefinition;
    this.httpAPIAccessTracker = httpAPIAccessTracker;
    this.systemFirewallConfig = systemFirewallConfig;
  }

  public void validate() throws APIValidationException {
    validateFirewallRules();
    validateRateLimits();
  }

  private void validateFirewallRules() throws APIValidationException {
    HttpAPIRequestValidator requestValidator = newRequestRuleValidator();
    if (requestValidator == null) {
      return;
    }
    try {
      requestValidator.validateRequestBeforeAPILookup();
      requestValidator.validateRequestAfterAPILookup();
    } catch (APIValidationException e) {
      // A BLOCK rule refused the request: the access is counted as blocked when it completes.
      httpAPIAccessTracker.blocked();
      throw e;
    }
  }

  /**
   * Null when the HTTP-firewall module is off or no firewall rules are configured.
   */
  private HttpAPIRequestValidator newRequestRuleValidator() {
    if (!agentBroker.getAgentBootConfig().isHttpFWModuleEnabled()) {
      return null;
    }
    HttpFirewallConfiguration httpFirewallConfig = systemFirewallConfig.getHttpFirewallConfig();
    HttpRequestRules httpRequestRules = httpFirewallConfig == null ? null : httpFirewallConfig.getHttpRequestRules();
    if (httpRequestRules == null) {
      return null;
    }
    return new HttpAPIRequestValidator(agentBroker, apiDefinition, httpRequestRules, httpAPIAccessTracker);
  }

  /**
   * Counts the request in the window of every matching rate-limit rule, in configuration order,
   * and stops at the first window that refuses it. Live windows entered before are on the
   * transaction by then, so its completion releases them even for a refused request.
   */
  private void validateRateLimits() throws APIValidationException {
    HttpAPIFirewallConfiguration apiFirewallConfig = systemFirewallConfig.getAPIFirewallConfig();
    List<HttpRateLimitRule> rules = apiFirewallConfig == null ? null : apiFirewallConfig.getRateLimitRules();
    if (rules == null || rules.isEmpty()) {
      return;
    }
    WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
    String clientIP = apiDefinition.getRemoteAddr();
    long now = System.currentTimeMillis();
    List<Window> liveWindows = new ArrayList<>();
    int creditScore = 0;
    for (HttpRateLimitRule rule : rules) {
      if (!rule.matches(apiDefinition)) {
        continue;
      }
      boolean live = rule.getWindow() == HttpRateLimitRule.WINDOW.LIVE;
      if (live && transaction == null) {
        // Nothing would release the seat at the end of the request.
        LOGGER.log(Level.WARNING, "No API transaction: {0} is skipped", rule);
        continue;
      }
      String key = rule.getName() + ":" + clientIP;
      if (rule.getWindow() == HttpRateLimitRule.WINDOW.ROLLING) {
        validateRollingWindow(rule, key, now, transaction);
        creditScore += rule.getCreditScore();
        continue;
      }
      RateLimitWindowLock lock;
      if (rule.getScope() == HttpRateLimitRule.SCOPE.SERVER) {
        lock = enterServerLiveWindow(rule, key, now, transaction, apiFirewallConfig.getCacheConfigurations());
      } else {
        Window window = RATE_LIMIT_WINDOWS.get(rule + "|" + clientIP, ignored -> new AgentWindow(rule.newAgentWindow(key), rule.getIdleRetentionMillis())).window;
        lock = window.preRequest(rule.getCreditScore(), now);
        if (lock == null && live) {
          liveWindows.add(window);
          transaction.setRateLimitAgentLiveWindowList(liveWindows);
        }
      }
      if (lock != null) {
        lock.logError(now, rule + " for " + clientIP);
        refuse();
      }
      creditScore += rule.getCreditScore();
    }
    if (transaction != null && creditScore > 0) {
      transaction.setRateLimitCreditScore(creditScore);
    }
  }

  /**
   * Counts the request in the rolling window of the rule and the client. A lock whose period has
   * ended is lifted first. A client under a captcha lock that sends a challenge token is let
   * through when the token's challenge of the rule's profile was passed (which lifts the lock);
   * the request is then not counted. A window that refuses the request without a lock described
   * (the captcha challenge could not be issued) refuses it all the same, and its lock is lifted so
   * the next request is counted afresh.
   *
   * @throws APIValidationException RATE_LIMIT_EXCEEDED while the client is locked; a captcha lock
   *         sets its challenge token in the CAPTCHA_TOKEN_HEADER response header
   */
  private void validateRollingWindow(HttpRateLimitRule rule, String key, long now, WAFAPITransaction transaction) throws APIValidationException {
    CaptchaManager captchaManager = agentBroker.getCaptchaManager();
    ThrottlesRule throttlesRule = rule.getRollingThrottles(captchaManager != null);
    AgentThrottleWindowInfo info = AgentThrottleWindowInfo.getAgentThrottleWindowInfo(ROLLING_KEY_PREFIX + key, throttlesRule,
        agentBroker::getCaptchaManager);
    info.unLockIfExpired(now);
    AccessInfoLock held = info.getLock();
    String token = apiDefinition.getParameter(AppConstant.CAPTCHA_PASSTOKEN_PARAM_NAME);
    if (!WAFCommonUtil.isValid(token)) {
      token = apiDefinition.getHeader(AppConstant.CAPTCHA_PASSTOKEN_PARAM_NAME);
    }
    AccessInfoLock lock;
    if (challengeToken(held) != null && WAFCommonUtil.isValid(token)) {
      lock = info.verifyHip(token.trim());
      setCaptchaStatus(transaction, lock == null ? CaptchaConstants.CAPTCHA_STATUS.PASSED : CaptchaConstants.CAPTCHA_STATUS.FAILED);
      if (lock == null) {
        LOGGER.log(Level.INFO, "{0}: {1} passed the captcha challenge; the lock is lifted", new Object[] { rule, apiDefinition.getRemoteAddr() });
        return;
      }
    } else {
      lock = info.getAgentWindowLockInfo(now, rule.getCreditScore());
      if (lock == null && isWindowLocked(info)) {
        LOGGER.log(Level.SEVERE, "{0}: no captcha challenge could be issued to {1}; the request is refused without one",
            new Object[] { rule, apiDefinition.getRemoteAddr() });
        info.unLock();
        refuse();
      }
    }
    if (lock != null) {
      String challengeToken = challengeToken(lock);
      LOGGER.log(Level.WARNING, "{0} locks {1} for {2} ms more{3}", new Object[] { rule, apiDefinition.getRemoteAddr(),
          lock.getRemainingLockPeriodInMillis(now), challengeToken == null ? "" : ", or until a captcha challenge is passed" });
      if (challengeToken != null) {
        apiDefinition.getResponse().setHeader(CAPTCHA_TOKEN_HEADER, challengeToken);
        if (transaction != null && transaction.getCurrentCaptchaStatus() == null) {
          setCaptchaStatus(transaction, CaptchaConstants.CAPTCHA_STATUS.CHALLENGED);
        }
      }
      refuse();
    }
  }

  private void refuse() throws APIValidationException {
    APIValidationErrorCode errorCode = APIValidationErrorCode.RATE_LIMIT_EXCEEDED;
    httpAPIAccessTracker.blocked(errorCode.getAttackMeta());
    throw new APIValidationException(errorCode);
  }

  /**
   * @return the challenge token of a captcha lock, else null
   */
  private static String challengeToken(AccessInfoLock lock) {
    return lock instanceof RollingWindowAccessInfoLock ? ((RollingWindowAccessInfoLock) lock).getChallengeToken() : null;
  }

  private static boolean isWindowLocked(AgentThrottleWindowInfo info) {
    for (AgentThrottleWindowWrapper wrapper : info.getAgentThrottleWindowMap().values()) {
      if (wrapper.getAgentWindow().getLock() != null) {
        return true;
      }
    }
    return false;
  }

  private static void setCaptchaStatus(WAFAPITransaction transaction, CaptchaConstants.CAPTCHA_STATUS status) {
    if (transaction != null) {
      transaction.setCurrentCaptchaStatus(status);
    }
  }

  /**
   * Takes a seat in the Redis live window of a SERVER rule. The transaction holds one server
   * window, so a second matching SERVER rule is skipped. A missing pool or a failing Redis lets
   * the request through.
   *
   * @return the lock refusing the request, or null
   */
  private RateLimitWindowLock enterServerLiveWindow(HttpRateLimitRule rule, String key, long now, WAFAPITransaction transaction,
      Map<String, List<CacheConfiguration>> cacheConfigurations) {
    List<CacheConfiguration> pool = cacheConfigurations == null ? null : cacheConfigurations.get(rule.getCachePool());
    if (pool == null || pool.isEmpty()) {
      LOGGER.log(Level.SEVERE, "Cache pool {0} of {1} is not configured; the rule is skipped", new Object[] { rule.getCachePool(), rule });
      return null;
    }
    if (this.serverLiveWindow != null) {
      LOGGER.log(Level.WARNING, "The request already holds a server live window; {0} is skipped", rule);
      return null;
    }
    CacheConfiguration shard = pool.get(Math.floorMod(key.hashCode(), pool.size()));
    ServerLiveWindow window = new ServerLiveWindow(key, rule.getWindowConfig(), shard, rule.toString());
    RateLimitWindowLock lock;
    try {
      lock = window.preRequest(rule.getCreditScore(), now);
    } catch (RuntimeException e) {
      LOGGER.log(Level.INFO, "Redis exception while entering the live window. Ratelimit check has been skipped. RateLimitProtectionRule: {0}, {1}",
          new Object[] { rule, e.toString() });
      return null;
    }
    if (lock == null) {
      this.serverLiveWindow = window;
      transaction.setRateLimitServerLiveWindow(window);
    }
    return lock;
  }

  private static final class AgentWindow {
    private final Window window;
    private final long retentionNanos;

    AgentWindow(Window window, long retentionMillis) {
      this.window = window;
      this.retentionNanos = TimeUnit.MILLISECONDS.toNanos(retentionMillis);
    }
  }

  private static final class AgentWindowExpiry implements Expiry<String, AgentWindow> {
    @Override
    public long expireAfterCreate(String key, AgentWindow value, long currentTime) {
      return value.retentionNanos;
    }

    @Override
    public long expireAfterUpdate(String key, AgentWindow value, long currentTime, long currentDuration) {
      return value.retentionNanos;
    }

    @Override
    public long expireAfterRead(String key, AgentWindow value, long currentTime, long currentDuration) {
      return value.retentionNanos;
    }
  }
}
