/*
 * Rate limits source IPs on failures seen before validation completes, by hooks the filter calls in
 * order within one REQUEST dispatch. stashActionRule or markInvalidURI records what URL matching
 * found; without either, the hooks look the URL rule up themselves, as a host that calls only the
 * public hooks needs. checkBreadthLock, checkDepthLock and checkConcurrencyCap reject locked or
 * saturated sources by throwing, and recordExit counts the outcome and releases any concurrency
 * slot. Each hook returns at once when the feature is off or the dispatch isn't REQUEST. The hooks
 * share state only through request attributes: stashed rule, resolved client IP, held slot and
 * rejecting hook. Counters live in static caches keyed by client IP, URL key or both.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.SlotWindowRateLimitWindowLock;
import com.zoho.security.agent.ratelimiter.agent.AgentSlotWindow;
import com.zoho.security.agent.ratelimiter.agent.AgentSlotWindowCache;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.eventfw.pojos.log.ZSEC_EXCEPTION_ANOMALY;
import com.zoho.security.internal.error.ZSecErrorCodeToAttack;
import com.zoho.security.util.ClientIPResolver;
import com.zoho.security.util.constant.AppConstant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rate limits source IPs on the rejections they cause before request
 * validation completes. Two outcome counters run in parallel, configured
 * through {@link PreValidationRateLimitConfig}.
 *
 * <p>
 * <b>Breadth</b> counts failures per source IP across every URL: distinct URL
 * keys carrying a code that counts, inside one slot window, lock the source IP.
 *
 * <p>
 * <b>Depth</b> counts failures per source IP and URL rule, inside one slot
 * window; requests with no URL rule count toward a shared unconfigured depth
 * counter per source IP.
 *
 * <p>
 * A {@code <url-block>} may override the depth counters for one URL through
 * {@code <pre-validation-rate-limit>}; everything it omits keeps the operator
 * defaults. The breadth counter is per source IP and has no per-URL override.
 * The same element may also declare a concurrency cap per source IP and URL.
 */
public final class PreValidationRateLimiter {

	/**
	 * Upper bound for each of the three window caches, passed to each on construction.
	 */
	private static final long WINDOW_CACHE_MAX_SIZE = 100_000L;

	/**
	 * Counts distinct keys per source IP; recordRejection passes the rule key, so repeated
	 * failures on one URL add a single key to the breadth count.
	 */
	private static final AgentSlotWindowCache BREADTH_WINDOWS = new AgentSlotWindowCache("PreValidationBreadthWindow", WINDOW_CACHE_MAX_SIZE, AgentSlotWindow.CountMode.DISTINCT_KEYS);

	/**
	 * Counts every recorded failure, keyed by client IP plus URL key.
	 */
	private static final AgentSlotWindowCache DEPTH_WINDOWS = new AgentSlotWindowCache("PreValidationDepthWindow", WINDOW_CACHE_MAX_SIZE, AgentSlotWindow.CountMode.ACCESSES);

	/* Depth counter for requests that resolve no URL rule; it uses the property
	 * defaults and is shared by all such requests of one source IP. */
	private static final AgentSlotWindowCache UNCONFIGURED_WINDOWS = new AgentSlotWindowCache("PreValidationUnconfiguredDepthWindow", WINDOW_CACHE_MAX_SIZE, AgentSlotWindow.CountMode.ACCESSES);

	/** The URL rule resolved once per request, stashed for the exit-phase. */
	static final String RESOLVED_ACTION_RULE_ATTRIBUTE = "ZSEC_PRE_VALIDATION_ACTION_RULE";

	/** Set by {@link #markInvalidURI} when the URI failed validation. */
	private static final String INVALID_URI_ATTRIBUTE = "ZSEC_PRE_VALIDATION_INVALID_URI";

	/** Concurrency cap stash set by {@link #checkConcurrencyCap}; removed on exit. */
	private static final String CONCURRENCY_SLOT_ATTRIBUTE = "ZSEC_PRE_VALIDATION_CONCURRENCY_SLOT";

	/** Resolved client IP, memoized once per request. */
	private static final String CLIENT_IP_ATTRIBUTE = "ZSEC_PRE_VALIDATION_CLIENT_IP";

	/**
	 * Identifies the guard that rejected the request: {@link #checkBreadthLock}
	 * stashes {@code HOOK_1} and every other guard {@code HOOK_2} on rejection.
	 */
	private static final String REJECTING_HOOK_ATTRIBUTE = "ZSEC_PRE_VALIDATION_REJECTING_HOOK";

	/** Depth-counter key suffix for a request that resolved no URL rule. */
	private static final String NO_URL_RULE_KEY = "no-url-rule";

	/**
	 * Prefixed to concurrency keys so they never equal a depth key built from the same client IP
	 * and URL key.
	 */
	private static final String CONCURRENCY_CAP_KEY_MARKER = "pre-validation-cap" + PreValidationRateLimitRule.KEY_SEPARATOR;

	private static final String BREADTH_COUNTER = "breadth";

	private static final String DEPTH_COUNTER = "depth";

	private static final String UNCONFIGURED_DEPTH_COUNTER = "unconfigured-depth";

	/**
	 * Stands in for the url name in a lock message when no URL rule resolved.
	 */
	private static final String NO_URL = "none";

	/**
	 * The code a {@code ValidationException} counts under, since it carries no error
	 * code of its own.
	 */
	static final String WAF_NG_BLOCK_CODE = "WAF_NG_BLOCK";

	private static final String RETRY_AFTER_HEADER = "Retry-After";

	private static final long MILLIS_PER_SECOND = 1_000L;

	/**
	 * Codes issued by rate limiting itself, so a rejection carrying one is not
	 * counted again.
	 */
	private static final Set<String> RATE_LIMIT_ISSUED_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"URL_FIXED_THROTTLES_LIMIT_EXCEEDED",
		"URL_SLIDING_THROTTLES_LIMIT_EXCEEDED",
		"URL_ROLLING_THROTTLES_LIMIT_EXCEEDED",
		"URL_LIVE_THROTTLES_LIMIT_EXCEEDED",
		"URL_THROTTLES_LIMIT_EXCEEDED",
		"HIP_REQUIRED",
		"REMOTE_IP_LOCKED")));

	/**
	 * The guard that rejected a request: {@code HOOK_1} for
	 * {@link #checkBreadthLock}, {@code HOOK_2} for {@link #checkDepthLock} and
	 * {@link #checkConcurrencyCap}.
	 */
	enum RejectingHook{
		HOOK_1,
		HOOK_2
	}

	/**
	 * Never instantiated; every member is static.
	 */
	private PreValidationRateLimiter() {
	}

	/**
	 * The first hook: rejects a client IP the breadth counter has locked.
	 *
	 * @param req the inbound request
	 * @param res the response the rejection decorates
	 * @param props the filter properties
	 * @param currentTime the current time in millis
	 */
	public static void checkBreadthLock(final HttpServletRequest req, final HttpServletResponse res, final SecurityFilterProperties props, final long currentTime){
		// Returns when the feature is off or this is a forward, include, error or async dispatch,
		// so each client request is checked once.
		if(!isStageApplicable(req, props)){
			return;
		}

		final String clientIP = resolveClientIP(req, props);
		// isExempt runs only when a lock exists, which spares the URI lookup on unlocked requests;
		// an exempt source that is locked still passes.
		final Optional<SlotWindowRateLimitWindowLock> breadthLock = BREADTH_WINDOWS.check(clientIP, currentTime);
		if(breadthLock.isPresent() && !isExempt(req, props, clientIP)){
			// lockRejection sets Retry-After and the rejecting hook before the exception is
			// thrown.
			throw lockRejection(req, res, breadthLock.get(), currentTime, RejectingHook.HOOK_1);
		}
	}

	/**
	 * The second hook: rejects a client IP the depth counter of the request's URL
	 * rule, or the unconfigured depth counter when there is none, has locked.
	 *
	 * @param req the inbound request
	 * @param res the response the rejection decorates
	 * @param props the filter properties
	 * @param currentTime the current time in millis
	 */
	public static void checkDepthLock(final HttpServletRequest req, final HttpServletResponse res, final SecurityFilterProperties props, final long currentTime){
		if(!isStageApplicable(req, props)){
			return;
		}

		// The rule stashed by URL matching, else looked up as recordExit does; without a rule the
		// shared unconfigured counter is checked instead.
		final Optional<PreValidationRateLimitRule> rule = resolveRule(req, props);
		final String clientIP = resolveClientIP(req, props);

		final Optional<SlotWindowRateLimitWindowLock> depthLock = rule.isPresent() ? DEPTH_WINDOWS.check(depthKey(clientIP, rule.get().getKey()), currentTime)
																					: UNCONFIGURED_WINDOWS.check(unconfiguredKey(clientIP), currentTime);

		if(depthLock.isPresent() && !isExempt(req, props, clientIP)){
			throw lockRejection(req, res, depthLock.get(), currentTime, RejectingHook.HOOK_2);
		}
	}

	/**
	 * The concurrency hook: holds a concurrency slot for the source IP and URL until
	 * {@link #recordExit} and rejects once {@code concurrency} requests are in
	 * flight. Its rejection code is not counted as a breadth or depth failure.
	 *
	 * @param req the inbound request
	 * @param props the filter properties
	 * @param currentTime the current time in millis
	 */
	public static void checkConcurrencyCap(final HttpServletRequest req, final SecurityFilterProperties props, final long currentTime) {
		if(!isStageApplicable(req, props)){
			return;
		}

		final Optional<PreValidationRateLimitRule> rule = resolveRule(req, props);
		// Only a rule that declares concurrency is capped; there is no cap for requests without a
		// rule.
		final Optional<ThrottlesRule> cap = rule.flatMap(PreValidationRateLimitRule::getConcurrencyThrottlesRule);
		if(!cap.isPresent()){
			return;
		}

		final String clientIP = resolveClientIP(req, props);
		final AgentThrottleWindowInfo slots = AgentThrottleWindowInfo.getAgentThrottleWindowInfo(concurrencyCapKey(clientIP, rule.get().getKey()), cap.get());

		// A present result means the cap is exceeded, and the slot attribute is then never set, so
		// recordExit calls accessExit for this request only when entry succeeded.
		if(slots.enterLiveWindow(currentTime).isPresent()){
			if(isExempt(req, props, clientIP)){
				return;
			}

			// This code is in RATE_LIMIT_ISSUED_CODES, so countedRejectionCode will not count this
			// rejection as a failure.
			throw rejection(req, "URL_LIVE_THROTTLES_LIMIT_EXCEEDED", RejectingHook.HOOK_2);
		}

		/* the slot is held until recordExit releases it */
		req.setAttribute(CONCURRENCY_SLOT_ATTRIBUTE, slots);
	}

	/**
	 * Removes the attribute before accessExit, so a second call in the same request finds nothing
	 * and cannot release the slot twice.
	 */
	private static void releaseConcurrencySlot(final HttpServletRequest req) {
		final AgentThrottleWindowInfo slots = (AgentThrottleWindowInfo) req.getAttribute(CONCURRENCY_SLOT_ATTRIBUTE);
		if(slots == null){
			return;
		}

		req.removeAttribute(CONCURRENCY_SLOT_ATTRIBUTE);
		slots.accessExit();
	}

	/**
	 * Stashes the matched rule for the later guards and the exit-phase.
	 *
	 * @param req the inbound request
	 * @param actionRule the matched rule
	 */
	static void stashActionRule(final HttpServletRequest req, final ActionRule actionRule){
		// resolveRule prefers this stashed rule, so the exit phase skips a second URL lookup.
		req.setAttribute(RESOLVED_ACTION_RULE_ATTRIBUTE, actionRule);
	}

	/**
	 * Marks the request's URI as failed validation, so the exit-phase does not look
	 * up a URL rule for it.
	 *
	 * @param req the inbound request
	 */
	static void markInvalidURI(final HttpServletRequest req){
		// Once set, resolveRule returns empty without a lookup, and the failure counts only toward
		// the unconfigured depth counter.
		req.setAttribute(INVALID_URI_ATTRIBUTE, Boolean.TRUE);
	}

	/**
	 * The exit-phase: counts this request's rejection code toward the source IP's
	 * breadth window and the resolved rule's depth window, then releases the
	 * concurrency slot the request held if {@link #checkConcurrencyCap} reserved one.
	 *
	 * @param req the inbound request
	 * @param props the filter properties
	 * @param currentTime the current time in millis
	 */
	public static void recordExit(final HttpServletRequest req, final SecurityFilterProperties props, final long currentTime){
		// Uses the same applicability test as the guards, so it acts on exactly the dispatches
		// where a slot could have been taken.
		if(!isStageApplicable(req, props)){
			return;
		}

		// The finally block releases the slot even when counting throws, for example when the rule
		// lookup fails.
		try{
			recordRejection(req, props, currentTime);
		}
		finally{
			releaseConcurrencySlot(req);
		}
	}

	/*
	 * Counts a rejection toward the breadth and depth windows of the resolved rule,
	 * or toward the unconfigured depth window when no rule resolves.
	 */
	private static void recordRejection(final HttpServletRequest req, final SecurityFilterProperties props, final long currentTime){
		final Optional<String> countedCode = countedRejectionCode(req);
		if(!countedCode.isPresent()){
			return;
		}
		final String errorCode = countedCode.get();

		final String clientIP = resolveClientIP(req, props);
		// Exemption is checked only after a counted code is found, so successful requests skip the
		// URI lookup.
		if(isExempt(req, props, clientIP)){
			return;
		}

		final Optional<PreValidationRateLimitRule> resolved = resolveRule(req, props);
		final PreValidationRateLimitConfig rateLimiting = props.getPreValidationRateLimitConfig();

		// A request with no rule counts only toward the unconfigured depth counter; the breadth
		// counter is never touched.
		if(!resolved.isPresent()){
			UNCONFIGURED_WINDOWS.record(unconfiguredKey(clientIP), rateLimiting.getDepthWindowConfig(), currentTime, errorCode)
									.ifPresent(depthLock -> logLockCreation(UNCONFIGURED_DEPTH_COUNTER, null, clientIP, depthLock, req, props));

			return;
		}

		final PreValidationRateLimitRule rule = resolved.get();

		// The rule key is the distinct key, so failures on /a, /a and /b from one IP count as two
		// toward breadth.
		BREADTH_WINDOWS.record(clientIP, rateLimiting.getBreadthWindowConfig(), currentTime, rule.getKey(), errorCode)
					   .ifPresent(breadthLock -> logLockCreation(BREADTH_COUNTER, rule.getLoggedName(), clientIP, breadthLock, req, props));

		// Depth uses the rule's merged config, so a URL threshold of 60 with default slot D and
		// lock L locks this IP for this URL alone.
		DEPTH_WINDOWS.record(depthKey(clientIP, rule.getKey()), rule.depthWindowConfig(rateLimiting.getDepthWindowConfig()), currentTime, errorCode)
					 .ifPresent(depthLock -> logLockCreation(DEPTH_COUNTER, rule.getLoggedName(), clientIP, depthLock, req, props));
	}

	/* reports a newly created lock as a REMOTE_IP_LOCKED anomaly */
	private static void logLockCreation(final String counter, final String urlName, final String clientIP,
									 final SlotWindowRateLimitWindowLock depthLock, final HttpServletRequest req, final SecurityFilterProperties props){

		// The status code comes from the exception rule configured for REMOTE_IP_LOCKED.
		ZSEC_EXCEPTION_ANOMALY.pushAnomalousException("REMOTE_IP_LOCKED",
													  lockCause(counter, urlName, depthLock),
													  clientIP,
													  props.getExceptionRule("REMOTE_IP_LOCKED").getStatusCode(),
													  MaskUtil.getLoggableHeader(req, "user-agent"),
													  null);
	}

	private static String lockCause(final String counter, final String urlName, final SlotWindowRateLimitWindowLock depthLock){
		// Gives, for example, "pre-validation depth lock created: url=a /x, count=…, threshold=…,
		// slot=…ms, lockPeriod=…ms, codes=…", with url=none when no rule resolved.
		return "pre-validation " + counter + " lock created: url=" + (urlName == null ? NO_URL : urlName) + ", count=" + depthLock.getViolatedAccessCount() + ", threshold=" + depthLock.getViolatedThrottleThreshold() + ", slot=" + depthLock.getViolatedThrottleDuration() + "ms, lockPeriod=" + depthLock.getLockPeriodInMillis() + "ms, codes=" + depthLock.getContributors();
	}

	/**
	 * The code this request counts under, or empty when it carries no code that
	 * counts.
	 *
	 * <p>
	 * A {@code ValidationException}, carrying no error code, counts under
	 * {@link #WAF_NG_BLOCK_CODE}.
	 */
	static Optional<String> countedRejectionCode(final HttpServletRequest req){
		// A ValidationException attribute takes precedence, so an IAMSecurityException set
		// alongside it is not counted.
		if(req.getAttribute(ValidationException.class.getName()) != null){
			return Optional.of(WAF_NG_BLOCK_CODE);
		}

		final IAMSecurityException securityException = (IAMSecurityException) req.getAttribute(IAMSecurityException.class.getName());
		if(securityException == null){
			return Optional.empty();
		}

		final String errorCode = securityException.getErrorCode();
		// Codes with no attack mapping are not counted, and neither are the limiter's own codes,
		// so a lock rejection never counts toward a further lock.
		if(errorCode == null || ZSecErrorCodeToAttack.getAttack(errorCode) == null || RATE_LIMIT_ISSUED_CODES.contains(errorCode)){
			return Optional.empty();
		}

		return Optional.of(errorCode);
	}

	static String resolveClientIP(final HttpServletRequest req, final SecurityFilterProperties props){
		// Memoized in an attribute so every hook of one request keys its counters by the same IP
		// and X-Forwarded-For is parsed only once.
		ClientIPResolver.Resolution resolution = (ClientIPResolver.Resolution) req.getAttribute(CLIENT_IP_ATTRIBUTE);
		if(resolution == null){
			final String socketIP = SecurityRequestWrapper.getRemoteAddr(req);
			final List<String> proxyIPList = props.getSecurityProvider().getProxyIPList();
			resolution = ClientIPResolver.resolve(socketIP, proxyIPList, req.getHeader("X-Forwarded-For"));
			req.setAttribute(CLIENT_IP_ATTRIBUTE, resolution);
		}

		return resolution.getClientIP();
	}

	private static Optional<PreValidationRateLimitRule> resolveRule(final HttpServletRequest req, final SecurityFilterProperties props){
		final Optional<PreValidationRateLimitRule> stashed = stashedRule(req);
		if(stashed.isPresent()){
			return stashed;
		}

		// The marker is consulted only when no rule was stashed; a stashed rule wins even if the
		// URI was also marked invalid.
		if(req.getAttribute(INVALID_URI_ATTRIBUTE) != null){
			/* the URI failed validation, so no URL rule is looked up for it */
			return Optional.empty();
		}

		final Optional<String> safeURI = lookupURI(req, props);
		if(!safeURI.isPresent()){
			/* no request path to look up */
			return Optional.empty();
		}

		// A matched action rule without a pre-validation element yields empty, the same as no
		// match.
		return props.findActionRuleByQueryString(req, safeURI.get(), req.getQueryString()).flatMap(ActionRule::getPreValidationRateLimitRule);
	}

	private static Optional<String> lookupURI(final HttpServletRequest req, final SecurityFilterProperties props){
		return Optional.ofNullable(SecurityUtil.getRequestPath(req)).map(uri -> SecurityUtil.ignoreURIPrefixAndTrailingSlash(uri, props));
	}

	/**
	 * @return which guard rejected {@code req}, or empty for a non-{@code REQUEST}
	 *         dispatch or when no guard rejected it
	 */
	static Optional<RejectingHook> rejectingHook(final HttpServletRequest req){
		// A later dispatch reports no hook even when the original dispatch was rejected;
		// isRedispatchOfARejection covers that case.
		if(!DispatcherType.REQUEST.equals(req.getDispatcherType())){
			return Optional.empty();
		}
		return Optional.ofNullable((RejectingHook) req.getAttribute(REJECTING_HOOK_ATTRIBUTE));
	}

	/**
	 * @return whether {@code req} is a non-{@code REQUEST} dispatch of a request a
	 *         rate-limit guard already rejected
	 */
	static boolean isRedispatchOfARejection(final HttpServletRequest req){
		// The hook attribute survives into forward and error dispatches of the same request, which
		// lets those dispatches recognise the earlier rejection.
		return !DispatcherType.REQUEST.equals(req.getDispatcherType()) && req.getAttribute(REJECTING_HOOK_ATTRIBUTE) != null;
	}

	/**
	 * @return the matched rule stashed by {@link #stashActionRule}, empty when none
	 *         was stashed
	 */
	static Optional<ActionRule> resolvedActionRule(final HttpServletRequest req){
		return Optional.ofNullable((ActionRule) req.getAttribute(RESOLVED_ACTION_RULE_ATTRIBUTE));
	}

	private static Optional<PreValidationRateLimitRule> stashedRule(final HttpServletRequest req){
		return resolvedActionRule(req).flatMap(ActionRule::getPreValidationRateLimitRule);
	}

	/**
	 * For client IP "ip" and URL key "k" this gives "ip k"; unconfiguredKey gives "ip no-url-rule"
	 * and concurrencyCapKey "pre-validation-cap ip k".
	 */
	private static String depthKey(final String clientIP, final String urlKey){
		return clientIP + PreValidationRateLimitRule.KEY_SEPARATOR + urlKey;
	}

	private static String unconfiguredKey(final String clientIP){
		return clientIP + PreValidationRateLimitRule.KEY_SEPARATOR + NO_URL_RULE_KEY;
	}

	static String concurrencyCapKey(final String clientIP, final String urlKey){
		return CONCURRENCY_CAP_KEY_MARKER + depthKey(clientIP, urlKey);
	}

	private static IAMSecurityException lockRejection(final HttpServletRequest req, final HttpServletResponse res, final SlotWindowRateLimitWindowLock lock, final long currentTime, final RejectingHook hook){
		// The header is set on the response before the exception is built, so it is already
		// present on the rejection.
		res.setHeader(RETRY_AFTER_HEADER, Long.toString(retryAfterSeconds(lock, currentTime)));

		return rejection(req, "REMOTE_IP_LOCKED", hook);
	}

	private static IAMSecurityException rejection(final HttpServletRequest req, final String errorCode, final RejectingHook hook){
		// Recording the hook lets rejectingHook and isRedispatchOfARejection recognise this
		// rejection later.
		req.setAttribute(REJECTING_HOOK_ATTRIBUTE, hook);
		return new IAMSecurityException(errorCode,
										MaskUtil.getLoggableRequestURI(req),
										req.getRemoteAddr(),
										MaskUtil.getLoggableHeader(req, "referer"));
	}

	private static long retryAfterSeconds(final SlotWindowRateLimitWindowLock lock, final long currentTime) {
		final long remainingInMillis = lock.getRemainingLockPeriodInMillis(currentTime);
		// Retry-After is never below one second, even when the lock has already run out or the
		// remaining time is negative.
		if(remainingInMillis <= MILLIS_PER_SECOND) {
			return 1L;
		}

		// Rounds up to whole seconds: 1500 ms gives 2 and 2000 ms gives 2, while 1000 ms is caught
		// above and gives 1.
		return (remainingInMillis + MILLIS_PER_SECOND - 1L) / MILLIS_PER_SECOND;
	}

	private static boolean isExempt(final HttpServletRequest req, final SecurityFilterProperties props, final String clientIP){
		// Short-circuits, so the URI lookup runs only when the source itself is not exempt.
		return isExemptSource(clientIP, props) || isExemptURL(req, props);
	}

	private static boolean isExemptSource(final String clientIP, final SecurityFilterProperties props){
		/* private ranges are exempt only when configured so; trusted IPs always are */
		return props.getPreValidationRateLimitConfig().isPrivateRangeExempt() && com.zoho.security.util.IPUtil.isPrivateIP(clientIP) || SecurityFilterProperties.isTrustedIP(clientIP);
	}

	private static boolean isExemptURL(final HttpServletRequest req, final SecurityFilterProperties props){
		// Agent-scoped URLs, WAF URLs and the monitoring status path are exempt after prefix and
		// trailing-slash normalisation; no request path means not exempt.
		return lookupURI(req, props).filter(uri -> AppConstant.AGENT_SCOPED_URLS.isAgentUrl(uri)
												   || ZSecConstants.WAF_URLS.contains(uri)
												   || "/_app/monitoring/status".equals(uri)).isPresent();
	}

	private static boolean isStageApplicable(final HttpServletRequest req, final SecurityFilterProperties props){
		return props.getPreValidationRateLimitConfig().isEnabled() && DispatcherType.REQUEST.equals(req.getDispatcherType());
	}

}
