/*
 * Exercises PreValidationRateLimiter's static hooks with explicit timestamps built from T0, so no
 * real clock is involved. Properties set the breadth threshold to 2 and the depth threshold to 5.
 * URL rules parsed from inline XML let /login have 2 failures, a 30 s lock and 1 request in
 * flight, and give /a, /b and /c a threshold of 50. Requests are proxies with a remote address
 * and, when failing, an IAMSecurityException stored under that class's name, which recordExit
 * reads. Each test uses its own source address, so one test's counts stay apart from another's.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pre-validation hooks as the filter calls them on one request: recordExit counts the
 * rejection the request ended with, and the guards then refuse a source that failed too often.
 */
class PreValidationRateLimiterTest {

	/** aligned to the one-minute slot */
	private static final long T0 = 1_800_000_000_000L;

	/**
	 * Shared by all tests and filled once by configure.
	 */
	private static SecurityFilterProperties sfp;

	@BeforeAll
	static void configure() throws Exception {
		sfp = new SecurityFilterProperties();
		sfp.addProperty("pre.validation.rate.limit.enabled", "true");
		sfp.addProperty("pre.validation.rate.limit.breadth.threshold", "2");
		sfp.addProperty("pre.validation.rate.limit.depth.threshold", "5");
		String xml = "<urls>"
				+ "<url path=\"/login\" method=\"post\"><pre-validation-rate-limit threshold=\"2\" lock-period=\"30s\" concurrency=\"1\"/></url>"
				+ "<url path=\"/a\"><pre-validation-rate-limit threshold=\"50\"/></url>"
				+ "<url path=\"/b\"><pre-validation-rate-limit threshold=\"50\"/></url>"
				+ "<url path=\"/c\"><pre-validation-rate-limit threshold=\"50\"/></url>"
				+ "</urls>";
		// Parses the XML and passes its root element as the only URL rule set; the third argument
		// is null.
		RuleSetParser.initURLRuleSet(sfp, List.of(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()), null);
	}

	/**
	 * failureCode, when given, is stored as an IAMSecurityException under the attribute named
	 * after that class, which marks how the request ended. The proxy keeps attributes in a map, so
	 * later hooks can stash values on the request.
	 */
	private static HttpServletRequest request(String ip, String method, String uri, String failureCode) {
		Map<String, Object> attributes = new HashMap<>();
		if (failureCode != null) {
			attributes.put(IAMSecurityException.class.getName(), new IAMSecurityException(failureCode));
		}
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getAttribute": return attributes.get(args[0]);
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					case "removeAttribute": attributes.remove(args[0]); return null;
					case "getRemoteAddr": return ip;
					case "getMethod": return method;
					case "getRequestURI": return uri;
					case "getContextPath": return "";
					case "getDispatcherType": return DispatcherType.REQUEST;
					default: return null;
					}
				});
	}

	/**
	 * Collects setHeader calls, so a test can read Retry-After; every method returns null.
	 */
	private static HttpServletResponse response(Map<String, String> headers) {
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, m, args) -> {
					if ("setHeader".equals(m.getName())) {
						headers.put((String) args[0], (String) args[1]);
					}
					return null;
				});
	}

	@Test
	void depthLocksTheSourceOnTheFailingURLOnly() {
		String ip = "203.0.113.10";
		// a server fault is not the client's failure and does not count
		PreValidationRateLimiter.recordExit(request(ip, "POST", "/login", "INVALID_CONFIGURATION"), sfp, T0);
		// Three failures at T0 + 1 s exceed the /login threshold of 2.
		for (int i = 0; i < 3; i++) {
			PreValidationRateLimiter.recordExit(request(ip, "POST", "/login", "AUTHENTICATION_FAILED"), sfp, T0 + 1_000);
		}
		Map<String, String> headers = new HashMap<>();
		HttpServletRequest next = request(ip, "POST", "/login", null);
		// Only one URL has failed, which is within the breadth threshold of 2, so this guard
		// passes and the depth guard refuses the request.
		PreValidationRateLimiter.checkBreadthLock(next, response(headers), sfp, T0 + 2_000);
		// Stashing the /login rule on the request lets checkDepthLock use it without looking it
		// up.
		PreValidationRateLimiter.stashActionRule(next, sfp.findActionRuleByQueryString(next, "/login", null).get());
		IAMSecurityException locked = assertThrows(IAMSecurityException.class,
				() -> PreValidationRateLimiter.checkDepthLock(next, response(headers), sfp, T0 + 2_000));
		assertEquals("REMOTE_IP_LOCKED", locked.getErrorCode());
		// the url's lock period of 30 s, taken at T0 + 1 s
		assertEquals("29", headers.get("Retry-After"));
		// HOOK_2 is the depth guard, the one that refused this request.
		assertEquals(PreValidationRateLimiter.RejectingHook.HOOK_2, PreValidationRateLimiter.rejectingHook(next).get());

		HttpServletRequest otherSource = request("203.0.113.11", "POST", "/login", null);
		PreValidationRateLimiter.stashActionRule(otherSource, sfp.findActionRuleByQueryString(otherSource, "/login", null).get());
		// The lock is per source, so another address on the same URL passes.
		assertDoesNotThrow(() -> PreValidationRateLimiter.checkDepthLock(otherSource, response(headers), sfp, T0 + 2_000));
		// after the lock period the source passes again
		assertDoesNotThrow(() -> PreValidationRateLimiter.checkDepthLock(next, response(headers), sfp, T0 + 32_000));
	}

	@Test
	void theGuardsLookUpTheURLRuleWhenNoneWasStashed() {
		// a host that calls only the public hooks, as the gRPC example's does
		String ip = "203.0.113.40";
		// The same three failures, but no rule is stashed before checkDepthLock, so the guard
		// finds the /login rule from the request.
		for (int i = 0; i < 3; i++) {
			PreValidationRateLimiter.recordExit(request(ip, "POST", "/login", "AUTHENTICATION_FAILED"), sfp, T0 + 1_000);
		}
		IAMSecurityException locked = assertThrows(IAMSecurityException.class,
				() -> PreValidationRateLimiter.checkDepthLock(request(ip, "POST", "/login", null), response(new HashMap<>()), sfp, T0 + 2_000));
		assertEquals("REMOTE_IP_LOCKED", locked.getErrorCode());

		HttpServletRequest first = request("203.0.113.41", "POST", "/login", null);
		// The first request takes the only seat (concurrency 1), so a second from the same address
		// is refused; recordExit then gives the seat back.
		PreValidationRateLimiter.checkConcurrencyCap(first, sfp, T0);
		IAMSecurityException refused = assertThrows(IAMSecurityException.class,
				() -> PreValidationRateLimiter.checkConcurrencyCap(request("203.0.113.41", "POST", "/login", null), sfp, T0));
		assertEquals("URL_LIVE_THROTTLES_LIMIT_EXCEEDED", refused.getErrorCode());
		PreValidationRateLimiter.recordExit(first, sfp, T0);
	}

	@Test
	void breadthLocksASourceFailingOnTooManyURLs() {
		String ip = "203.0.113.20";
		// Distinct failing URLs are counted: after /a, /a and /b there are two, which is within
		// the threshold of 2.
		PreValidationRateLimiter.recordExit(request(ip, "GET", "/a", "PATTERN_NOT_MATCHED"), sfp, T0);
		// the same url again adds no distinct key
		PreValidationRateLimiter.recordExit(request(ip, "GET", "/a", "PATTERN_NOT_MATCHED"), sfp, T0);
		PreValidationRateLimiter.recordExit(request(ip, "GET", "/b", "PATTERN_NOT_MATCHED"), sfp, T0);
		HttpServletRequest probe = request(ip, "GET", "/anything", null);
		assertDoesNotThrow(() -> PreValidationRateLimiter.checkBreadthLock(probe, response(new HashMap<>()), sfp, T0 + 1_000));

		// /c makes three distinct URLs, over the breadth threshold, so even a request to a URL
		// that never failed is refused.
		PreValidationRateLimiter.recordExit(request(ip, "GET", "/c", "PATTERN_NOT_MATCHED"), sfp, T0 + 1_000);
		assertThrows(IAMSecurityException.class, () -> PreValidationRateLimiter.checkBreadthLock(probe, response(new HashMap<>()), sfp, T0 + 2_000));
		// HOOK_1 is the breadth guard.
		assertEquals(PreValidationRateLimiter.RejectingHook.HOOK_1, PreValidationRateLimiter.rejectingHook(probe).get());
	}

	@Test
	void concurrencyCapRefusesASecondRequestInFlightUntilTheFirstExits() {
		String ip = "203.0.113.30";
		// Looked up once and stashed on each request below.
		ActionRule login = sfp.findActionRuleByQueryString(request(ip, "POST", "/login", null), "/login", null).get();
		HttpServletRequest first = request(ip, "POST", "/login", null);
		PreValidationRateLimiter.stashActionRule(first, login);
		PreValidationRateLimiter.checkConcurrencyCap(first, sfp, T0);

		HttpServletRequest second = request(ip, "POST", "/login", null);
		PreValidationRateLimiter.stashActionRule(second, login);
		IAMSecurityException refused = assertThrows(IAMSecurityException.class, () -> PreValidationRateLimiter.checkConcurrencyCap(second, sfp, T0));
		assertEquals("URL_LIVE_THROTTLES_LIMIT_EXCEEDED", refused.getErrorCode());

		// the limiter's own refusal is not counted as a failure, and the exit frees the slot
		second.setAttribute(IAMSecurityException.class.getName(), refused);
		// Both exits run, so the seat the first request held is released.
		PreValidationRateLimiter.recordExit(second, sfp, T0);
		PreValidationRateLimiter.recordExit(first, sfp, T0);
		HttpServletRequest third = request(ip, "POST", "/login", null);
		PreValidationRateLimiter.stashActionRule(third, login);
		assertDoesNotThrow(() -> PreValidationRateLimiter.checkConcurrencyCap(third, sfp, T0));
		// Passing the depth guard shows that the URL_LIVE_THROTTLES_LIMIT_EXCEEDED refusal added
		// no failure count.
		assertDoesNotThrow(() -> PreValidationRateLimiter.checkDepthLock(third, response(new HashMap<>()), sfp, T0));
	}
}
