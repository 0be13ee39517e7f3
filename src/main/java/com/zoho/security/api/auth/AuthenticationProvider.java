/*
 * Marks a class that authenticates requests for an authentication policy. A policy names its
 * provider by fully qualified class name; the class is loaded once with its public no-argument
 * constructor and kept in AuthenticationProviderRegistry under that name. The policy's validator
 * asks it to authenticate each request to a URL under the policy.
 */
package com.zoho.security.api.auth;

/**
 * An authentication provider that authentication policies refer to by class name.
 */
public interface AuthenticationProvider {

	/**
	 * Checks the credential the request carries and binds the authenticated user to the request.
	 *
	 * @return true when the request carries a credential this provider accepts
	 */
	boolean authenticate(com.adventnet.iam.security.WAFAuthenticateAPI input);

	/** @return true when the request was authenticated by IAM, so CSRF, DoS and authorization checks are IAM's */
	default boolean isAuthenticatedByIAM(com.adventnet.iam.security.WAFAuthenticateAPI input) {
		return false;
	}

	/** Releases what the provider bound to the current request. */
	default void cleanUp() {
	}
}
