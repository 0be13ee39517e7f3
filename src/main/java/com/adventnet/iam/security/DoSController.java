/*
 * Denial-of-service control of screened requests: the live window throttles that count the
 * requests in progress. initLiveWindowThrottles collects the live throttles of a context's URL
 * rules; applying URL throttles (controlDoS, doLiveThrottle) is not written yet: a request to a URL
 * that declares throttles is rejected rather than let through.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class DoSController {

	private static final Logger LOGGER = Logger.getLogger(DoSController.class.getName());

	private static final Map<SecurityFilterProperties, List<ThrottlesRule>> LIVE_THROTTLES = new ConcurrentHashMap<>();

	private DoSController() {
	}

	/**
	 * Collects the live window throttles of the context. The security XML model does not hold
	 * URL throttles yet, so the list is empty.
	 */
	public static void initLiveWindowThrottles(SecurityFilterProperties sfp) {
		List<ThrottlesRule> live = new ArrayList<>();
		LIVE_THROTTLES.put(sfp, Collections.unmodifiableList(live));
		LOGGER.log(Level.FINE, "Live window throttles of context {0}: {1}", new Object[] { SecurityFilterProperties.getContextName(), live.size() });
	}

	static List<ThrottlesRule> getLiveWindowThrottles(SecurityFilterProperties sfp) {
		return LIVE_THROTTLES.getOrDefault(sfp, Collections.emptyList());
	}

	/**
	 * Applies the URL's throttles. A URL without {@code <throttles>} has nothing to apply; one
	 * with them is rejected until the throttles are applied here (they come with rate limiting),
	 * so it is never let through unthrottled.
	 */
	public static void controlDoS(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
		if (actionRule.hasThrottles()) {
			throw new IAMSecurityException(SecurityFilter.HTTP_PIPELINE_UNAVAILABLE);
		}
	}

	/**
	 * Counts the request in (enter) or out of the live windows of its context; with no live
	 * throttles there is nothing to count.
	 */
	public static void doLiveThrottle(HttpServletRequest request, boolean enter) {
		SecurityFilterProperties sfp = SecurityFilterProperties.getInstance(request);
		if (sfp != null && !getLiveWindowThrottles(sfp).isEmpty()) {
			throw new IAMSecurityException(SecurityFilter.HTTP_PIPELINE_UNAVAILABLE);
		}
	}
}
