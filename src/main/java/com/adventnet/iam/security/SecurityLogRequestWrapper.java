/*
 * The view of a screened request that logs may show, kept as the current log request of the
 * security transaction: it hides the values of the Authorization and Cookie headers.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityLogRequestWrapper extends HttpServletRequestWrapper {

	static final String MASK = "*****";

	public SecurityLogRequestWrapper(SecurityRequestWrapper request) {
		super(request);
	}

	@Override
	public String getHeader(String name) {
		String value = super.getHeader(name);
		if (value != null && ("authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name))) {
			return MASK;
		}
		return value;
	}
}
