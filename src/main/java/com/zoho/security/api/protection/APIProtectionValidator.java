/*
 * Base of the checks that enforce one application protection rule on one HTTP API request; each
 * subclass is built with the rule it enforces. checkProtection returns false when the request
 * breaks the rule, and the caller then blocks it.
 */
package com.zoho.security.api.protection;

import com.zoho.security.api.error.APIParseException;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.rule.RuleException;

public abstract class APIProtectionValidator {

	protected final HttpAPIDefinition apiDefinition;

	protected APIProtectionValidator(APIProtectionRule rule, HttpAPIDefinition apiDefinition) {
		this.apiDefinition = apiDefinition;
	}

	/**
	 * @return true when the request may go on
	 */
	public abstract boolean checkProtection() throws APIValidationException, APIParseException, RuleException;
}
