/*
 * Evaluates an authentication policy on a request. Policy evaluation is part of the HTTP screening
 * pipeline, which is not written yet; until it is, validate rejects the request and the result
 * never matches.
 */
package com.zoho.security.api.protection;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.WAFAuthenticateAPI;
import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.validator.error.ValidationException;

public class AuthenticationValidator {

	private final AuthenticationRule rule;
	private final WAFAuthenticateAPI input;
	private final Result result = new Result();

	public AuthenticationValidator(AuthenticationRule rule, WAFAuthenticateAPI input) {
		this.rule = rule;
		this.input = input;
	}

	public void validate() throws ValidationException, ParseException, RuleException {
		throw new IAMSecurityException("HTTP_REQUEST_VALIDATION_NOT_AVAILABLE");
	}

	public Result getResult() {
		return result;
	}

	/** Whether the policy matched the request. */
	public static final class Result {
		private boolean matched;

		public boolean isMatched() {
			return matched;
		}
	}
}
