/*
 * Evaluates an authentication policy on a request. The provider the policy names is taken from the
 * shared provider registry (a policy whose provider is not registered is refused with
 * AUTHENTICATION_PROVIDER_NOT_CONFIGURED) and authenticates the request. A public policy always
 * matches; an optional policy lets the provider bind a credential when one is valid and matches
 * either way; any other policy matches only when the provider accepts the request.
 */
package com.zoho.security.api.protection;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.WAFAuthenticateAPI;
import com.zoho.security.api.auth.AuthenticationProvider;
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

	/**
	 * Authenticates the request through the policy's provider and records whether the policy
	 * matched in {@link #getResult()}.
	 *
	 * @throws IAMSecurityException AUTHENTICATION_PROVIDER_NOT_CONFIGURED when the policy's provider
	 *         is not registered
	 */
	public void validate() throws ValidationException, ParseException, RuleException {
		AuthenticationRule.AUTH_MODE mode = rule.getAuthMode();
		if (mode == AuthenticationRule.AUTH_MODE.PUBLIC) {
			result.matched = true;
			return;
		}
		AuthenticationProvider provider = SecurityUtil.getAuthenticationProviderFromRegistry(rule.getAuthenticationProvider());
		boolean authenticated = provider.authenticate(input);
		result.matched = authenticated || mode == AuthenticationRule.AUTH_MODE.OPTIONAL;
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
