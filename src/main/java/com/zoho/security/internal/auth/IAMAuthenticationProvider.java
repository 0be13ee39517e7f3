/*
 * The authentication provider of the IAM (accounts) service: OAuth 2.0 access tokens and sign-in
 * sessions issued by the server named in the com.adventnet.iam.internal.server property. Security
 * XML authentication policies name it by its class name, and the API catalog converter records that
 * name as the provider of the OAuth rules it derives from oauthscope declarations. The IAM client is
 * the Authenticator configured as the filter's authentication.provider, so this provider
 * authenticates through it.
 */
package com.zoho.security.internal.auth;

import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.WAFAuthenticateAPI;
import com.zoho.security.api.auth.AuthenticationProvider;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The IAM authentication provider; policies refer to it as
 * {@code com.zoho.security.internal.auth.IAMAuthenticationProvider}.
 */
public class IAMAuthenticationProvider implements AuthenticationProvider {

	public IAMAuthenticationProvider() {
	}

	/**
	 * @throws IAMSecurityException AUTHENTICATION_PROVIDER_NOT_CONFIGURED when the filter has no
	 *         Authenticator
	 * @throws IllegalStateException when the Authenticator fails with an I/O or servlet error, a
	 *         fault of the server rather than a failed sign-in
	 */
	@Override
	public boolean authenticate(WAFAuthenticateAPI input) {
		Authenticator authenticator = SecurityFilterProperties.getInstance(input.getRequest()).getAuthenticationProvider();
		if (authenticator == null) {
			throw new IAMSecurityException("AUTHENTICATION_PROVIDER_NOT_CONFIGURED");
		}
		try {
			return authenticator.authenticate(input.getRequest(), input.getResponse());
		} catch (IOException | ServletException e) {
			throw new IllegalStateException("The authenticator failed", e);
		}
	}
}
