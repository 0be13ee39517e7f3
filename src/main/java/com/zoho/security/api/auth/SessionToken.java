/*
 * A token that identifies a browser session. A request authenticated with one is a web HTTP API
 * request (HttpAPIDefinition.isWebHttpAPI).
 */
package com.zoho.security.api.auth;

public class SessionToken implements Token {

	private final String value;

	public SessionToken(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
