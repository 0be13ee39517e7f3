/*
 * The application's default authentication of requests whose URL names no authentication policy.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface Authenticator {

	/** @return true when the request is authenticated */
	boolean authenticate(SecurityRequestWrapper request, SecurityResponseWrapper response) throws IOException, ServletException;

	/** Releases the credentials bound to the request during authentication. */
	void cleanupIAMCredentials(HttpServletRequest request);
}
