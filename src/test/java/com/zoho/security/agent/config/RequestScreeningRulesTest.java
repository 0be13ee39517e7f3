/*
 * The checks a screened request goes through, on a configuration loaded like the agent loads it
 * (SystemFirewallConfigurationDAO, then WAFMasterSystemFirewallConfiguration): the app protection
 * checks of the first-commit AppProtectionValidator (each check's allow and refuse branch), the
 * remote-IP protection policy (blocking, and only recording in learning mode) and the HTTP-firewall
 * rule conditions compiled from the HTTP firewall policies, response components included.
 */
package com.zoho.security.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.error.ProtectionPolicyException;
import com.zoho.security.agent.http.HttpAccessTracker;
import com.zoho.security.agent.http.HttpRequestRules;
import com.zoho.security.agent.protection.policy.ProtectionRuleEngineManager;
import com.zoho.security.agent.protection.policy.WAFPortalAppProtectionPolicyValidator;
import com.zoho.security.agent.protection.policy.WAFRemoteIPProtectionPolicyValidator;
import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.api.http.AppProtectionValidator;
import com.zoho.security.api.http.WAFStatus;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.rule.WAFProtectionPolicy;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.rule.Rule;
import com.zoho.security.rule.RuleResult;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.JSONDataFormat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Each test builds its configuration from JSON text and drives validators or compiled rules with
 * proxy stubs in place of real requests and responses.
 */
class RequestScreeningRulesTest {

	/**
	 * The single country location `us` is what the geo-fence rules name; a name not defined here,
	 * such as `gone`, is the undefined case.
	 */
	private static final String PORTAL = "{'CONFIGURATION': [], 'HTTP_API_FIREWALL_CONFIGURATION': {"
			+ " 'LOCATION': [{'NAME': 'us', 'TYPE': 'country', 'COUNTRY_CODE': 'us'}]}}";

	/**
	 * `ProtectionRuleEngineManager.init` runs before the DAO parses the app data, as in every test
	 * here. The given node becomes the app's API-firewall configuration, and `false` as the DAO's
	 * last argument makes a malformed node throw instead of being skipped. A null remote DAO
	 * yields the build configuration on its own.
	 */
	private static SystemFirewallConfiguration configuration(String apiFirewall) throws Exception {
		ProtectionRuleEngineManager.init(null);
		String app = "{'APP_AUTO_ID': 1, 'CONFIGURATION': [], 'HTTP_API_FIREWALL_CONFIGURATION': " + apiFirewall + "}";
		SystemFirewallConfiguration build = new SystemFirewallConfigurationDAO(null, new JSONDataFormat(new JSONObject(PORTAL)),
				new JSONDataFormat(new JSONObject(app)), false).getSystemConfiguration(null);
		return new WAFMasterSystemFirewallConfiguration(null, null, build).getMasterSystemFirewallConfig(() -> null);
	}

	/**
	 * A request whose members answer from the map (null, false or 0 when absent).
	 */
	private static <T> T stub(Class<T> type, Map<String, Object> values) {
		// The handler looks only at the method name, so arguments are ignored and overloads share
		// one value. For a primitive return type a missing value becomes `false`, `0L` or int `0`,
		// because a null return there would fail when unboxed.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object value = values.get(method.getName());
			if (value == null && method.getReturnType().isPrimitive()) {
				return method.getReturnType() == boolean.class ? false : method.getReturnType() == long.class ? 0L : 0;
			}
			return value;
		}));
	}

	/**
	 * Overrides are read as alternating method name and value, so they must come in pairs; a later
	 * pair replaces the default of the same name. `Map.of` is immutable, hence the copy into a
	 * `HashMap`.
	 */
	private static HttpAPIDefinition request(Object... overrides) {
		Map<String, Object> values = new HashMap<>(Map.of("getPath", "/items", "getURI", "/items", "getMethod", "GET",
				"getScheme", "https", "getRemoteAddr", "193.0.0.1"));
		for (int i = 0; i < overrides.length; i += 2) {
			values.put((String) overrides[i], overrides[i + 1]);
		}
		return stub(HttpAPIDefinition.class, values);
	}

	@Test
	void appProtectionChecksAllowAndRefuse() throws Exception {
		// The geo fence uses `BLOCK` with the listed location, so addresses inside `us` are
		// refused and others pass.
		AppProtectionValidator validator = new AppProtectionValidator(configuration("{'APP_PROTECTION': {"
				+ " 'HSTS_PROTECTION_RULE': {}, 'MATRIX_PARAM_PROTECTION_RULE': {}, 'METHOD_PROTECTION_RULE': {'ALLOWED_METHODS': ['GET', 'POST']},"
				+ " 'GEO_FENCE_PROTECTION_RULE': {'ACTION': 'BLOCK', 'LOCATIONS': ['us']}}}"), new HttpAccessTracker());

		// The defaults pass every check: https scheme, no `;` in the URI, an allowed method, and
		// an address outside `us`.
		validator.validate(request());
		validator.validate(request("getMethod", "POST"));
		// Each refusal changes one field from the passing default, so the code identifies which
		// check fired.
		assertRefused(validator, request("getScheme", "http"), APIValidationErrorCode.INSECURE_TRANSPORT);
		// The matrix parameter is detected in `getURI`, while `getPath` keeps its default.
		assertRefused(validator, request("getURI", "/items;jsessionid=1"), APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED);
		assertRefused(validator, request("getMethod", "PUT"), APIValidationErrorCode.INVALID_METHOD);
		// in the geo IP database shipped with the agent 193.0.0.1 (above) is NL, 8.8.8.8 US, and
		// 1.2.3.4 in no range, which the geo fence refuses as an anonymous address
		assertRefused(validator, request("getRemoteAddr", "8.8.8.8"), APIValidationErrorCode.NON_GEO_FENCE_ACCESS_NOT_ALLOWED);
		assertRefused(validator, request("getRemoteAddr", "1.2.3.4"), APIValidationErrorCode.ANONYMOUS_ACCESS_NOT_ALLOWED);

		// a location the portal does not define is skipped, and the next one still decides
		AppProtectionValidator unknownFirst = new AppProtectionValidator(configuration("{'APP_PROTECTION': {"
				+ " 'GEO_FENCE_PROTECTION_RULE': {'ACTION': 'BLOCK', 'LOCATIONS': ['gone', 'us']}}}"), new HttpAccessTracker());
		unknownFirst.validate(request());
		assertRefused(unknownFirst, request("getRemoteAddr", "8.8.8.8"), APIValidationErrorCode.NON_GEO_FENCE_ACCESS_NOT_ALLOWED);
	}

	/**
	 * `assertThrows` accepts `GeneralException` or any subclass; the error code then pins the
	 * exact check.
	 */
	private static void assertRefused(AppProtectionValidator validator, HttpAPIDefinition request, APIValidationErrorCode code) {
		GeneralException refusal = assertThrows(GeneralException.class, () -> validator.validate(request));
		assertEquals(code, refusal.getErrorCode());
	}

	@Test
	void remoteIPPolicyBlocksButOnlyRecordsInLearningMode() throws Exception {
		// `%s` is filled with the mode; the one rule blocks a single address range.
		String policy = "{'HTTP_PROTECTION_POLICY': [{'POLICY_AUTO_ID': 1, 'NAME': 'deny', 'TYPE': 'REMOTE_IP', 'MODE': '%s',"
				+ " 'RULES': [{'NAME': 'one', 'OPERATOR': 'IN', 'REFERENCE': '203.0.113.0/24', 'ACTION': 'BLOCK'}]}]}";
		// The tracker's status reflects the most recent `validate` call.
		HttpAccessTracker tracker = new HttpAccessTracker();
		WAFPortalAppProtectionPolicyValidator blocking = new WAFPortalAppProtectionPolicyValidator(configuration(String.format(policy, "block")), tracker);
		blocking.validate(request("getRemoteAddr", "198.51.100.1"));
		assertEquals(WAFStatus.allowed, tracker.getStatus());
		assertThrows(ProtectionPolicyException.class, () -> blocking.validate(request("getRemoteAddr", "203.0.113.9")));
		// The blocking call throws and still leaves the tracker set to blocked.
		assertEquals(WAFStatus.blocked, tracker.getStatus());

		// The handler stores each record's raw message, before any formatting, from the logger
		// named after the remote-IP validator class.
		List<String> logged = new ArrayList<>();
		Logger logger = Logger.getLogger(WAFRemoteIPProtectionPolicyValidator.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The local `logger` reference keeps this logger instance alive while the handler is
		// attached.
		logger.addHandler(handler);
		try {
			HttpAccessTracker learningTracker = new HttpAccessTracker();
			// A new tracker is used so the blocked status left from above cannot mask the
			// learning-mode result.
			new WAFPortalAppProtectionPolicyValidator(configuration(String.format(policy, "learning")), learningTracker)
					.validate(request("getRemoteAddr", "203.0.113.9"));
			assertEquals(WAFStatus.allowed, learningTracker.getStatus());
			assertTrue(logged.stream().anyMatch(message -> message.startsWith("Suspected request")), logged.toString());
		} finally {
			// The logger is shared across the JVM, so the handler is detached even when an
			// assertion fails.
			logger.removeHandler(handler);
		}
	}

	@Test
	void firewallRuleConditionsReadRequestAndResponseComponents() throws Exception {
		// The firewall configuration is built straight from two policies, without the DAO, and
		// compiled into request rules.
		HttpRequestRules rules = new HttpFirewallConfiguration(null, List.of(
				new WAFProtectionPolicy(new JSONDataFormat(new JSONObject("{'NAME': 'fw', 'POLICY_AUTO_ID': 3, 'RULE': ["
						+ " {'NAME': 'script', 'ACTION': 'BLOCK', 'CONDITION': [{'COMPONENT': 'PARAM', 'OPERATOR': 'CONTAINS', 'REFERENCE': '<script', 'IGNORE_CASE': true}]},"
						+ " {'NAME': 'admin-post', 'ACTION': 'EVENT', 'CONDITION': [{'COMPONENT': 'PATH', 'OPERATOR': 'STARTS_WITH', 'REFERENCE': '/admin'},"
						+ "   {'COMPONENT': 'METHOD', 'OPERATOR': 'IN', 'REFERENCE': ['POST', 'PUT']}, {'COMPONENT': 'HEADER', 'FIELD': 'x-test', 'OPERATOR': 'EQUAL_TO', 'REFERENCE': 'on'}]},"
						+ " {'NAME': 'leak', 'ACTION': 'BLOCK', 'CONDITION': [{'COMPONENT': 'RESPONSE_STATUS', 'OPERATOR': 'REGEX_MATCH', 'REFERENCE': '5[0-9]{2}'},"
						+ "   {'COMPONENT': 'RESPONSE_HEADER', 'FIELD': 'X-Debug', 'OPERATOR': 'EQUAL_TO', 'REFERENCE': 'on'}]},"
						+ " {'NAME': 'broken', 'ACTION': 'BLOCK', 'CONDITION': [{'COMPONENT': 'METHOD', 'FIELD': 'x', 'OPERATOR': 'EQUAL_TO', 'REFERENCE': 'GET'}]}]}"))),
				new WAFProtectionPolicy(new JSONDataFormat(new JSONObject("{'NAME': 'off', 'ENABLED': false, 'RULE': ["
						+ " {'NAME': 'any', 'ACTION': 'BLOCK', 'CONDITION': [{'COMPONENT': 'PATH', 'OPERATOR': 'STARTS_WITH', 'REFERENCE': '/'}]}]}"))))).getHttpRequestRules();

		// the rule of the disabled policy and the broken rule (METHOD has no named parts) are left out
		assertEquals(List.of("admin-post"), names(rules.getRequestHeadRules()));
		// As these assertions show, rules are sorted by what they read: parameter rules are body
		// rules, path, method and header rules are head rules, and response components form their
		// own list.
		assertEquals(List.of("script"), names(rules.getRequestBodyRules()));
		assertEquals(List.of("leak"), names(rules.getResponseRules()));

		Rule<HttpRequestDefinition> script = rules.getRequestBodyRules().get(0);
		// Only `<SCRIPT>`, a value of `c`, contains `<script` when case is ignored, so the
		// printable result names parameter `c`.
		RuleResult hit = script.evaluate(request("getParameterMap", Map.of("a", new String[] { "1" }, "c", new String[] { "ok", "<SCRIPT>" })));
		assertEquals("PARAM c: STRING CONTAINS \"<script\" with ignore_case", hit.getConditionResult().getMatchedConditionsAsPrintableFormat());
		// The hit carries the auto id 3 of the policy the rule came from.
		assertEquals(3, hit.getRule().getPolicyAutoId());
		// A miss returns null, not an empty result; `script` lacks the `<`.
		assertNull(script.evaluate(request("getParameterMap", Map.of("c", new String[] { "script" }))));

		// every condition must hold; header names ignore case
		Rule<HttpRequestDefinition> adminPost = rules.getRequestHeadRules().get(0);
		// The header key `X-Test` differs in case from the rule's `x-test` field, yet still
		// matches.
		Map<String, String[]> headers = Map.of("X-Test", new String[] { "on" });
		assertEquals(3, adminPost.evaluate(request("getPath", "/admin/users", "getMethod", "PUT", "getHeaderMap", headers)).getConditionResult().getMatchedConditions().size());
		// `GET` is not in `[POST, PUT]`, so one failing condition makes the whole rule miss.
		assertNull(adminPost.evaluate(request("getPath", "/admin/users", "getMethod", "GET", "getHeaderMap", headers)));

		// the response check reads what the application answered
		Rule<HttpRequestDefinition> leak = rules.getResponseRules().get(0);
		// The stub ignores arguments, so `getHeaderValue` returns `on` for any header name.
		String matched = leak.evaluate(request("getResponse", response(503, "on"))).getConditionResult().getMatchedConditionsAsPrintableFormat();
		// Only the start and end are pinned: the status condition comes first and the header
		// condition last, joined by `; `.
		assertTrue(matched.startsWith("RESPONSE_STATUS: STRING REGEX_MATCH \"5[0-9]{2}\"") && matched.endsWith("; RESPONSE_HEADER X-Debug: STRING EQUAL_TO \"on\""), matched);
		// 200 does not match `5[0-9]{2}`.
		assertNull(leak.evaluate(request("getResponse", response(200, "on"))));
		// With no header value the stub returns null, so the header condition fails even with
		// status 500.
		assertNull(leak.evaluate(request("getResponse", response(500, null))));
	}

	/**
	 * Only `getStatus` and, optionally, `getHeaderValue` are answered; every other method falls to
	 * the stub's defaults.
	 */
	private static HttpResponseDefinition response(int status, String debugHeader) {
		Map<String, Object> values = new HashMap<>();
		values.put("getStatus", status);
		if (debugHeader != null) {
			values.put("getHeaderValue", debugHeader);
		}
		return stub(HttpResponseDefinition.class, values);
	}

	/**
	 * Keeps the rule names in list order, so the assertions also check ordering.
	 */
	private static List<String> names(List<Rule<HttpRequestDefinition>> rules) {
		List<String> names = new ArrayList<>();
		rules.forEach(rule -> names.add(rule.getName()));
		return names;
	}
}
