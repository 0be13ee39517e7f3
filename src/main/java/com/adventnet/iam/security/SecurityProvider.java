/*
 * Hooks through which an application adapts the security filter. The security property
 * security.provider names a subclass (public no-argument constructor); without one this default is
 * used. By default a request is authorized once it passed validation and authentication, and no
 * carried HTTP request can be built from a gRPC field: the field fails with
 * HTTP_REQUEST_WRAPPER_NOT_PROVIDED, so such a call is never passed unchecked.
 */
package com.adventnet.iam.security;

public class SecurityProvider {

	/** Property naming the SecurityProvider subclass of the application. */
	public static final String PROPERTY = "security.provider";

	/**
	 * Builds the servlet view of an HTTP request carried in a gRPC field value.
	 *
	 * @throws IAMSecurityException HTTP_REQUEST_WRAPPER_NOT_PROVIDED unless a subclass builds one
	 */
	public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object grpcFieldValue) {
		throw new IAMSecurityException("HTTP_REQUEST_WRAPPER_NOT_PROVIDED");
	}

	/**
	 * Application authorization of a validated and authenticated request; throw an
	 * IAMSecurityException to reject it.
	 */
	public void authorize(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
	}
}
