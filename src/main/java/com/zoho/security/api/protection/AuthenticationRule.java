/*
 * The protocol-neutral part of an authentication policy: which provider authenticates a request,
 * whether authentication is required, optional or not needed (public), and the kind of credential
 * the provider checks. The security XML form of a policy (com.adventnet.iam.security
 * .AuthenticationRule) fills these values through the setters when it parses an
 * authentication-policy element; readers such as the API catalog converter only use the getters.
 */
package com.zoho.security.api.protection;

/**
 * Base of an authentication policy: provider name, {@link AUTH_MODE} and {@link AUTH_TYPE}.
 */
public class AuthenticationRule {

	/**
	 * How a request to a URL under this policy must be authenticated.
	 */
	public enum AUTH_MODE {
		/** No authentication is checked. */
		PUBLIC,
		/** A credential is checked when the request carries one; anonymous requests pass. */
		OPTIONAL,
		/** The request must carry a valid credential. */
		REQUIRED
	}

	/**
	 * The kind of credential the provider checks.
	 */
	public enum AUTH_TYPE {
		/** An OAuth 2.0 access token. */
		OAUTH2,
		/** A user sign-in session. */
		SESSION
	}

	private String authenticationProviderName;

	private AUTH_MODE authMode;

	private AUTH_TYPE authType;

	/**
	 * @return the fully qualified class name the provider was registered under, or {@code null}
	 */
	public String getAuthenticationProvider() {
		return authenticationProviderName;
	}

	public void setAuthenticationProviderName(String authenticationProviderName) {
		this.authenticationProviderName = authenticationProviderName;
	}

	/**
	 * @return the mode, or {@code null} when the policy declares none
	 */
	public AUTH_MODE getAuthMode() {
		return authMode;
	}

	public void setAuthMode(AUTH_MODE authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the credential type, or {@code null} when the policy declares none
	 */
	public AUTH_TYPE getAuthType() {
		return authType;
	}

	public void setAuthType(AUTH_TYPE authType) {
		this.authType = authType;
	}
}
