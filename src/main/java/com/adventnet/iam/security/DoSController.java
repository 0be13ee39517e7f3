/*
 * Denial-of-service control of screened requests: the <throttles> a URL rule declares, counted per
 * client (its IP) and URL rule. controlDoS counts the request against the fixed, sliding and rolling
 * throttles of its URL, in this server's memory (APPSERVER scope) or in the shared Redis cache of
 * the agent's RATE_LIMIT pool (DBCACHE scope, fixed windows; counted on this server when no pool is
 * configured or Redis fails), and refuses it with URL_<WINDOW>_THROTTLES_LIMIT_EXCEEDED while the
 * client is locked. A rolling lock lifted by a HIP code or a captcha challenge lets the request
 * through once the code or challenge token it carries (captcha_text or captcha_token, as parameter
 * or header) verifies. doLiveThrottle seats the request in the live windows of its URL (requests in
 * flight at once), refusing it when every seat is taken, and frees those seats when it ends.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.ratelimiter.RateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.util.constant.AppConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class DoSController {

	private static final Logger LOGGER = Logger.getLogger(DoSController.class.getName());

	/**
	 * The request attribute listing the live windows the request entered, which its exit frees.
	 */
	static final String LIVE_WINDOWS_ENTERED = DoSController.class.getName() + ".LIVE_WINDOWS_ENTERED";

	private static final Map<SecurityFilterProperties, List<ThrottlesRule>> LIVE_THROTTLES = new ConcurrentHashMap<>();

	/** dbcache throttles already reported as counted on this server for want of a Redis pool */
	private static final Set<ThrottlesRule> NO_POOL_WARNED = ConcurrentHashMap.newKeySet();

	private DoSController() {
	}

	/**
	 * Collects the live window throttles of the context's URL rules.
	 */
	public static void initLiveWindowThrottles(SecurityFilterProperties sfp) {
		List<ThrottlesRule> live = new ArrayList<>();
		for (URLRule urlRule : sfp.getAllURLRule()) {
			for (ActionRule actionRule : urlRule.getAllActionRule()) {
				live.addAll(throttlesOf(actionRule, true));
			}
		}
		LIVE_THROTTLES.put(sfp, Collections.unmodifiableList(live));
		LOGGER.log(Level.FINE, "Live window throttles of context {0}: {1}", new Object[] { SecurityFilterProperties.getContextName(), live.size() });
	}

	static List<ThrottlesRule> getLiveWindowThrottles(SecurityFilterProperties sfp) {
		return LIVE_THROTTLES.getOrDefault(sfp, Collections.emptyList());
	}

	/**
	 * Counts the request against the URL's fixed, sliding and rolling throttles and refuses it
	 * while the client is locked by one of them. The infos counted are recorded on the current
	 * ZSecTransaction.
	 *
	 * @throws IAMSecurityException URL_FIXED/SLIDING/ROLLING_THROTTLES_LIMIT_EXCEEDED
	 */
	public static void controlDoS(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
		List<ThrottlesRule> throttlesRules = throttlesOf(actionRule, false);
		if (throttlesRules.isEmpty()) {
			return;
		}
		SecurityFilterProperties sfp = SecurityFilterProperties.getInstance(request);
		String key = throttlesKey(request, actionRule, sfp);
		long now = System.currentTimeMillis();
		int creditScore = actionRule.getThrottleCreditScore();
		List<AgentThrottleWindowInfo> agentInfos = new ArrayList<>();
		List<AccessInfo> dbCacheInfos = new ArrayList<>();
		ZSecTransaction transaction = ZSecTransaction.current();
		if (transaction != null) {
			transaction.setUrlAgentThrottleWindowInfoList(agentInfos);
			transaction.setUrlAccessInfoList(dbCacheInfos);
		}
		for (ThrottlesRule throttlesRule : throttlesRules) {
			CacheConfiguration cacheConfiguration = throttlesRule.getScope() == ThrottlesRule.Scopes.DBCACHE ? cacheConfiguration(sfp, throttlesRule, key) : null;
			AccessInfoLock lock;
			if (cacheConfiguration != null) {
				DbCacheFixedAccessInfo info = DbCacheFixedAccessInfo.ACCESSINFO_CACHE.get(key + AgentThrottleWindowInfo.DELIMITER + throttlesRule.getKey(),
						k -> new DbCacheFixedAccessInfo(key, throttlesRule, cacheConfiguration));
				dbCacheInfos.add(info);
				lock = info.tryLock(now, creditScore);
			} else {
				AgentThrottleWindowInfo info = AgentThrottleWindowInfo.getAgentThrottleWindowInfo(key, throttlesRule, captchaManager(sfp));
				agentInfos.add(info);
				lock = agentWindowLock(info, request, now, creditScore);
			}
			if (lock != null) {
				LOGGER.log(Level.WARNING, "{0} throttle {1} locks {2} for {3} ms more", new Object[] { throttlesRule.getKey(), lock.violatedThrottleRule,
						key, lock.getRemainingLockPeriodInMillis(now) });
				throw new IAMSecurityException("URL_" + throttlesRule.getWindow() + "_THROTTLES_LIMIT_EXCEEDED", request.getLoggableRequestURI(),
						request.getRemoteAddr(), request.getLoggableHeader("Referer"));
			}
		}
	}

	/**
	 * Counts the access in the agent windows. A lock whose period has ended is lifted first; a
	 * rolling lock lifted by HIP or captcha challenge is lifted by the token the request carries.
	 *
	 * @return the lock the client is under, or null
	 */
	private static AccessInfoLock agentWindowLock(AgentThrottleWindowInfo info, SecurityRequestWrapper request, long now, int creditScore) {
		info.unLockIfExpired(now);
		AccessInfoLock lock = info.getAgentWindowLockInfo(now, creditScore);
		if (lock != null && lock.violatedThrottleRule.getLockType() != ThrottleRule.LockType.TIME) {
			String param = lock.violatedThrottleRule.getLockType() == ThrottleRule.LockType.HIP ? AppConstant.CAPTCHA_TEXT_PARAM_NAME
					: AppConstant.CAPTCHA_PASSTOKEN_PARAM_NAME;
			String token = Optional.ofNullable(request.getParameter(param)).orElse(request.getHeader(param));
			if (SecurityUtil.isValid(token)) {
				return info.verifyHip(token);
			}
		}
		return lock;
	}

	/**
	 * @return a RATE_LIMIT pool server of the agent's configuration, chosen by the key so that all
	 *         app servers count a client in the same one; null when none is configured
	 */
	private static CacheConfiguration cacheConfiguration(SecurityFilterProperties sfp, ThrottlesRule throttlesRule, String key) {
		List<CacheConfiguration> servers = sfp == null ? null : sfp.getCacheConfigurationList(DbCacheTimerMetrics.PoolName.RATE_LIMIT.name());
		if (servers == null || servers.isEmpty()) {
			if (NO_POOL_WARNED.add(throttlesRule)) {
				LOGGER.log(Level.WARNING, "No {0} cache pool is configured: the dbcache throttles {1} are counted on this server alone",
						new Object[] { DbCacheTimerMetrics.PoolName.RATE_LIMIT, throttlesRule });
			}
			return null;
		}
		return servers.get(Math.floorMod(key.hashCode(), servers.size()));
	}

	private static Supplier<CaptchaManager> captchaManager(SecurityFilterProperties sfp) {
		return () -> {
			AgentBroker broker = sfp == null ? null : sfp.getAgentBroker();
			return broker == null ? null : broker.getCaptchaManager();
		};
	}

	/**
	 * Counts the request in (enter) or out of the live windows of its URL. Entering takes a seat in
	 * each; a request that finds the seats of one taken is refused, and the seats it took are freed
	 * by its exit, which frees exactly the seats recorded on the request.
	 *
	 * @throws IAMSecurityException URL_LIVE_THROTTLES_LIMIT_EXCEEDED
	 */
	public static void doLiveThrottle(HttpServletRequest request, boolean enter) {
		if (!enter) {
			Object entered = request.getAttribute(LIVE_WINDOWS_ENTERED);
			if (entered instanceof List) {
				request.removeAttribute(LIVE_WINDOWS_ENTERED);
				for (Object info : (List<?>) entered) {
					((AgentThrottleWindowInfo) info).accessExit();
				}
			}
			return;
		}
		ActionRule actionRule = request instanceof SecurityRequestWrapper ? ((SecurityRequestWrapper) request).getURLActionRule() : null;
		SecurityFilterProperties sfp = SecurityFilterProperties.getInstance(request);
		if (actionRule == null || (sfp != null && getLiveWindowThrottles(sfp).isEmpty() && !actionRule.isDynamicThrottles())) {
			return;
		}
		List<ThrottlesRule> live = throttlesOf(actionRule, true);
		if (live.isEmpty()) {
			return;
		}
		String key = throttlesKey(request, actionRule, sfp);
		long now = System.currentTimeMillis();
		List<AgentThrottleWindowInfo> entered = new ArrayList<>();
		request.setAttribute(LIVE_WINDOWS_ENTERED, entered);
		ZSecTransaction transaction = ZSecTransaction.current();
		if (transaction != null) {
			transaction.setAgentLiveWindowInfoList(entered);
		}
		for (ThrottlesRule throttlesRule : live) {
			AgentThrottleWindowInfo info = AgentThrottleWindowInfo.getAgentThrottleWindowInfo(key, throttlesRule);
			Optional<RateLimitWindowLock> full = info.enterLiveWindow(now);
			if (full.isPresent()) {
				LOGGER.log(Level.WARNING, "Live throttle {0}: every seat of {1} is taken", new Object[] { throttlesRule, key });
				throw new IAMSecurityException("URL_LIVE_THROTTLES_LIMIT_EXCEEDED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
			}
			entered.add(info);
		}
	}

	/**
	 * The URL's throttles of the live window (live) or of the other windows. With
	 * dynamic-throttles="true", the throttles the application put on the current ZSecTransaction
	 * for a window take the place of the URL's throttles of that window.
	 */
	private static List<ThrottlesRule> throttlesOf(ActionRule actionRule, boolean live) {
		Map<ThrottlesRule.Windows, List<ThrottlesRule>> dynamic = null;
		if (actionRule.isDynamicThrottles()) {
			ZSecTransaction transaction = ZSecTransaction.current();
			dynamic = transaction == null ? null : transaction.getDynamicThrottlesRuleMap();
		}
		List<ThrottlesRule> rules = new ArrayList<>();
		for (ThrottlesRule rule : actionRule.getThrottlesRules()) {
			if ((rule.getWindow() == ThrottlesRule.Windows.LIVE) == live && (dynamic == null || !dynamic.containsKey(rule.getWindow()))) {
				rules.add(rule);
			}
		}
		if (dynamic != null) {
			dynamic.forEach((window, list) -> {
				if ((window == ThrottlesRule.Windows.LIVE) == live && list != null) {
					rules.addAll(list);
				}
			});
		}
		return rules;
	}

	/**
	 * The client and URL rule the counts belong to, for example "10.0.0.1 GET /login". The client
	 * is the one behind the context's trusted proxies (X-Forwarded-For), as for the pre-validation
	 * rate limits.
	 */
	static String throttlesKey(HttpServletRequest request, ActionRule actionRule, SecurityFilterProperties sfp) {
		String prefix = actionRule.getPrefix() == null ? "" : actionRule.getPrefix();
		String client = sfp == null ? request.getRemoteAddr() : PreValidationRateLimiter.resolveClientIP(request, sfp);
		return client + " " + String.valueOf(actionRule.getMethod()).toUpperCase(Locale.ROOT) + " " + prefix + actionRule.getPath()
				+ (actionRule.getOperationValue() == null ? "" : " " + actionRule.getOperationParam() + "=" + actionRule.getOperationValue());
	}
}
