/*
 * All declarations of one URL: the URL key it is registered under (a literal path, a regex, or a
 * path with {param} segments), its url-type, and one ActionRule per method and operation value
 * declared for it. URLRuleStore files a URLRule under its key; ActionRules are looked up by the
 * request's method and operation-param value.
 */
package com.adventnet.iam.security;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class URLRule {

	private final String url;
	private final URLType urlType;
	private final boolean urlInRegex;
	private final boolean peopleOptionalPrefixPathParam;
	private final Map<String, ActionRule> actionRules = new LinkedHashMap<>();

	URLRule(String url, URLType urlType, boolean urlInRegex, boolean peopleOptionalPrefixPathParam) {
		this.url = url;
		this.urlType = urlType;
		this.urlInRegex = urlInRegex;
		this.peopleOptionalPrefixPathParam = peopleOptionalPrefixPathParam;
	}

	private static String actionKey(String method, String operationValue) {
		return (method == null ? "GET" : method.trim().toUpperCase(Locale.ROOT)) + " " + (operationValue == null ? "" : operationValue.trim());
	}

	void addActionRule(ActionRule actionRule) {
		actionRules.put(actionKey(actionRule.getMethod(), actionRule.getOperationValue()), actionRule);
	}

	/**
	 * @param method the HTTP method, in any case
	 * @param operationValue the operation-param value, or {@code null} or "" for none
	 * @return the declaration for that method and value, or {@code null}
	 */
	public ActionRule getActionRule(String method, String operationValue) {
		return actionRules.get(actionKey(method, operationValue));
	}

	/** @return every declaration of this URL, in declaration order */
	public Collection<ActionRule> getAllActionRule() {
		return Collections.unmodifiableCollection(actionRules.values());
	}

	/** @return the key the URL is registered under */
	public String getUrl() {
		return url;
	}

	public boolean isURLPathParam() {
		return urlType == URLType.PATH_PARAM;
	}

	public boolean isURLInRegex() {
		return urlInRegex;
	}

	public boolean isPeopleOptionalPrefixPathParam() {
		return peopleOptionalPrefixPathParam;
	}

	/** The parameter that carries the client's RSA-wrapped payload key. */
	static final String PAYLOAD_ENCRYPTION_KEY_PARAM = "Waf-Encryption-Key";

	/**
	 * With request payload encryption on, the values of the parameters the URL names in
	 * request-partial-payload-encryption arrive encrypted (AES-GCM, Base64) under the key the client
	 * sends RSA-wrapped in the parameter Waf-Encryption-Key; they are decrypted in the wrapper, so
	 * the checks and the application see the plain values. Without encryption, or when the URL
	 * names no such parameter, the request is returned as it is. The decrypted values are checked
	 * against their parameter rules here (validateParamsAndBody leaves them out).
	 *
	 * @throws IAMSecurityException INVALID_PAYLOAD_ENCRYPTION_KEY when the key is missing or does
	 *                              not decrypt a value, or the key's own code (expired, not configured)
	 */
	static SecurityRequestWrapper validatePartialEncryptionEnabledRequestBody(SecurityRequestWrapper request, ActionRule actionRule, SecurityFilterProperties sfp) {
		java.util.List<String> encryptedParams = actionRule.getPartialPayloadEncryptionParams();
		if (!SecurityUtil.isRequestPayloadEncryptionEnabled(sfp) || encryptedParams.isEmpty()) {
			return request;
		}
		String encryptedKey = request.getParameterForValidation(PAYLOAD_ENCRYPTION_KEY_PARAM);
		if (!SecurityUtil.isValid(encryptedKey)) {
			throw new IAMSecurityException("INVALID_PAYLOAD_ENCRYPTION_KEY");
		}
		Map<String, java.util.List<String>> params = request.getParametersForValidation();
		try {
			byte[] key = SecurityUtil.getPayloadEncryptionKey(request, encryptedKey);
			for (String name : encryptedParams) {
				java.util.List<String> values = params.get(name);
				if (values != null) {
					java.util.List<String> plain = new java.util.ArrayList<>();
					for (String value : values) {
						plain.add(EncryptUtil.decrypt(value, key));
					}
					request.setDecryptedParameter(name, plain);
					ParameterRule rule = findParamRule(actionRule.getParamRuleMap(), name);
					for (String value : plain) {
						rule.validateParamValue(request, name, value, null);
					}
				}
			}
		} catch (IAMSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new IAMSecurityException("INVALID_PAYLOAD_ENCRYPTION_KEY");
		}
		return request;
	}

	/**
	 * Validates the parameters of the request (query, form and multipart fields) against the
	 * action rule: every value against its parameter rule, each rule's minimum occurrences, and no
	 * parameter the rule does not declare. The declared request headers and cookies are checked the
	 * same way (others are let through), and so is the raw body of a non-multipart request against
	 * the {@code <inputstream>} rule.
	 *
	 * @throws IAMSecurityException naming the broken constraint and the parameter
	 */
	static void validateParamsAndBody(SecurityRequestWrapper request, ActionRule actionRule, SecurityFilterProperties sfp) {
		Map<String, java.util.List<String>> params = request.getParametersForValidation();
		Map<String, ParameterRule> rules = actionRule.getParamRuleMap();
		for (ParameterRule rule : rules.values()) {
			if (rule.isParamNameInRegex()) {
				continue;
			}
			java.util.List<String> values = params.get(rule.getParamName());
			int count = values == null ? 0 : values.size();
			if (count < rule.getMinOccurrences()) {
				throw new IAMSecurityException("LESS_THAN_MIN_OCCURANCE", request.getLoggableRequestURI(), request.getRemoteAddr(),
						request.getLoggableHeader("Referer"), Collections.singletonList(rule.getParamName()));
			}
		}
		// Values of encrypted parameters are checked once decrypted (validatePartialEncryptionEnabledRequestBody),
		// and the key that comes with them is no parameter of the URL.
		java.util.List<String> encrypted = SecurityUtil.isRequestPayloadEncryptionEnabled(sfp) ? actionRule.getPartialPayloadEncryptionParams()
				: Collections.<String>emptyList();
		for (Map.Entry<String, java.util.List<String>> param : params.entrySet()) {
			if (!encrypted.isEmpty() && PAYLOAD_ENCRYPTION_KEY_PARAM.equals(param.getKey())) {
				continue;
			}
			ParameterRule rule = findParamRule(rules, param.getKey());
			if (rule == null) {
				throw new IAMSecurityException("EXTRA_PARAM_FOUND", request.getLoggableRequestURI(), request.getRemoteAddr(),
						request.getLoggableHeader("Referer"), Collections.singletonList(param.getKey()));
			}
			if (encrypted.contains(param.getKey())) {
				continue;
			}
			for (String value : param.getValue()) {
				rule.validateParamValue(request, param.getKey(), value, null);
			}
		}
		validateHeaders(request, actionRule);
		validateCookies(request, actionRule.getCookieRule());
		ParameterRule inputStream = actionRule.getInputStreamRule();
		if (inputStream != null && !request.isMultipartRequest()) {
			String body;
			try {
				body = request.getBodyForValidation();
			} catch (java.io.IOException e) {
				throw new IAMSecurityException(e.getMessage());
			}
			validateValues(request, inputStream, "inputstream", body.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(body));
		}
	}

	/** Each declared header: its minimum occurrences and its value through HeaderRule.validate. */
	private static void validateHeaders(SecurityRequestWrapper request, ActionRule actionRule) {
		Map<String, HeaderRule> strict = actionRule.getRequestHeadersMapWithStrictNameForAnalysis();
		for (HeaderRule rule : strict.values()) {
			String value = request.getHeader(rule.getHeaderName());
			if (value == null) {
				validateValues(request, rule.getHeaderRule(), rule.getHeaderName(), Collections.<String>emptyList());
			} else {
				rule.validate(request, value);
			}
		}
		Map<String, HeaderRule> regex = actionRule.getRequestHeadersMapWithRegexNameForAnalysis();
		java.util.Enumeration<String> names = regex.isEmpty() ? null : request.getHeaderNames();
		for (String name : names == null ? Collections.<String>emptyList() : Collections.list(names)) {
			if (strict.keySet().stream().anyMatch(name::equalsIgnoreCase)) {
				continue;
			}
			for (HeaderRule rule : regex.values()) {
				// header names are case-insensitive
				if (java.util.regex.Pattern.compile(rule.getHeaderName(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
					rule.validate(request, request.getHeader(name));
					break;
				}
			}
		}
	}

	/** Each declared cookie: its minimum occurrences and every value sent under its name. */
	private static void validateCookies(SecurityRequestWrapper request, CookieRequestHeaderRule cookieRule) {
		if (cookieRule == null) {
			return;
		}
		Map<String, java.util.List<String>> cookies = new LinkedHashMap<>();
		javax.servlet.http.Cookie[] sent = request.getCookies();
		for (javax.servlet.http.Cookie cookie : sent == null ? new javax.servlet.http.Cookie[0] : sent) {
			cookies.computeIfAbsent(cookie.getName(), name -> new java.util.ArrayList<>()).add(cookie.getValue());
		}
		for (ParameterRule rule : cookieRule.getCookieMapWithStrictNameForAnalysis().values()) {
			validateValues(request, rule, rule.getParamName(), cookies.getOrDefault(rule.getParamName(), Collections.<String>emptyList()));
		}
		for (Map.Entry<String, java.util.List<String>> cookie : cookies.entrySet()) {
			if (!cookieRule.getCookieMapWithStrictNameForAnalysis().containsKey(cookie.getKey())) {
				ParameterRule rule = findParamRule(cookieRule.getCookieMapWithRegexNameForAnalysis(), cookie.getKey());
				if (rule != null) {
					validateValues(request, rule, cookie.getKey(), cookie.getValue());
				}
			}
		}
	}

	/** The rule's minimum occurrences, then each value. */
	private static void validateValues(SecurityRequestWrapper request, ParameterRule rule, String name, java.util.List<String> values) {
		if (values.size() < rule.getMinOccurrences()) {
			throw new IAMSecurityException("LESS_THAN_MIN_OCCURANCE", request.getLoggableRequestURI(), request.getRemoteAddr(),
					request.getLoggableHeader("Referer"), Collections.singletonList(name));
		}
		for (String value : values) {
			rule.validateParamValue(request, name, value, null);
		}
	}

	private static ParameterRule findParamRule(Map<String, ParameterRule> rules, String name) {
		ParameterRule rule = rules.get(name);
		if (rule != null && !rule.isParamNameInRegex()) {
			return rule;
		}
		for (ParameterRule candidate : rules.values()) {
			if (candidate.isParamNameInRegex() && java.util.regex.Pattern.matches(candidate.getParamName(), name)) {
				return candidate;
			}
		}
		return null;
	}
}
