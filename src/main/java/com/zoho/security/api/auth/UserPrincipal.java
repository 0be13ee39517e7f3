/*
 * An authenticated user with the roles it holds; role checks on an HTTP API request
 * (isUserAuthorized) match against this list exactly.
 */
package com.zoho.security.api.auth;

import java.util.Collections;
import java.util.List;

public class UserPrincipal implements WAFPrincipal {

	private final String name;
	private final List<String> roles;

	public UserPrincipal(String name, List<String> roles) {
		this.name = name;
		this.roles = roles == null ? Collections.<String>emptyList() : Collections.unmodifiableList(roles);
	}

	@Override
	public String getName() {
		return name;
	}

	public List<String> getRoles() {
		return roles;
	}
}
