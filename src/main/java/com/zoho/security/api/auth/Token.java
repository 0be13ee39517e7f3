/*
 * The credential a request was authenticated with (a session cookie, an OAuth token...), as
 * resolved by an authentication provider and set on the HTTP API definition.
 */
package com.zoho.security.api.auth;

public interface Token {

	/**
	 * The credential value as presented by the client.
	 */
	String getValue();
}
