/*
 * Passes a request only when its scheme is https, in any case.
 */
package com.zoho.security.api.protection;

import com.zoho.security.api.type.HttpAPIDefinition;

public class HSTSAPIProtectionValidator extends APIProtectionValidator {

	public HSTSAPIProtectionValidator(HSTSAPIProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
	}

	@Override
	public boolean checkProtection() {
		return "https".equalsIgnoreCase(apiDefinition.getScheme());
	}
}
