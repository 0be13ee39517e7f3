/*
 * Passes a request only when its method is one the rule allows.
 */
package com.zoho.security.api.protection;

import com.zoho.security.api.type.HttpAPIDefinition;

import java.util.Locale;

public class HttpMethodProtectionValidator extends APIProtectionValidator {

	private final HttpMethodProtectionRule methodRule;

	public HttpMethodProtectionValidator(HttpMethodProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
		// The rule is kept under its own type so that checkProtection can reach getAllowedMethods
		// without a cast.
		this.methodRule = rule;
	}

	@Override
	public boolean checkProtection() {
		String method = apiDefinition.getMethod();
		// The rule stores upper-case names, so "get" passes when GET is allowed; a request without
		// a method always fails.
		return method != null && methodRule.getAllowedMethods().contains(method.toUpperCase(Locale.ROOT));
	}
}
