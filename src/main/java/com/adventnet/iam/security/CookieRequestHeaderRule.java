/*
 * The rules for the cookies a URL accepts, read from the <cookie> elements under a <url>'s
 * <headers>. Cookies named exactly and cookies matched by a name regex (name-regex="true") are
 * kept apart, each in declaration order.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;

import com.zoho.security.config.error.ConfigValidationException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CookieRequestHeaderRule {

	private final Map<String, ParameterRule> strictNameCookies = new LinkedHashMap<>();
	private final Map<String, ParameterRule> regexNameCookies = new LinkedHashMap<>();

	/**
	 * @throws ConfigValidationException when a cookie has no name
	 */
	CookieRequestHeaderRule(List<Element> cookies, SecurityFilterProperties sfp) throws ConfigValidationException {
		for (Element cookie : cookies) {
			ParameterRule rule = new ParameterRule(cookie, sfp);
			if (rule.getParamName() == null) {
				throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "A <cookie> needs a name");
			}
			(rule.isParamNameInRegex() ? regexNameCookies : strictNameCookies).put(rule.getParamName(), rule);
		}
	}

	/** @return the rules of the cookies named exactly, by name */
	public Map<String, ParameterRule> getCookieMapWithStrictNameForAnalysis() {
		return Collections.unmodifiableMap(strictNameCookies);
	}

	/** @return the rules of the cookies matched by a name regex, by that regex */
	public Map<String, ParameterRule> getCookieMapWithRegexNameForAnalysis() {
		return Collections.unmodifiableMap(regexNameCookies);
	}
}
