/*
 * The authentication provider of the IAM (accounts) service: OAuth 2.0 access tokens and sign-in
 * sessions issued by the server named in the com.adventnet.iam.internal.server property. Security
 * XML authentication policies name it by its class name, and the API catalog converter records that
 * name as the provider of the OAuth rules it derives from oauthscope declarations.
 */
package com.zoho.security.internal.auth;

import com.zoho.security.api.auth.AuthenticationProvider;

/**
 * The IAM authentication provider; policies refer to it as
 * {@code com.zoho.security.internal.auth.IAMAuthenticationProvider}.
 */
public class IAMAuthenticationProvider implements AuthenticationProvider {

	public IAMAuthenticationProvider() {
	}
}
