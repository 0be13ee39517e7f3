/*
 * The view of a screened request that logs may show, kept as the current log request of the
 * security transaction: it hides the values of the Authorization and Cookie headers, also when
 * read through getHeaders or as cookies.
 */
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityLogRequestWrapper extends HttpServletRequestWrapper {

	static final String MASK = "*****";

	public SecurityLogRequestWrapper(SecurityRequestWrapper request) {
		super(request);
	}

	@Override
	public String getHeader(String name) {
		String value = super.getHeader(name);
		if (value != null && isMasked(name)) {
			return MASK;
		}
		return value;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		Enumeration<String> values = super.getHeaders(name);
		if (values != null && values.hasMoreElements() && isMasked(name)) {
			return Collections.enumeration(Collections.singletonList(MASK));
		}
		return values;
	}

	/** Copies of the request's cookies with their values masked; the request's own stay as they are. */
	@Override
	public Cookie[] getCookies() {
		Cookie[] cookies = super.getCookies();
		if (cookies == null) {
			return null;
		}
		Cookie[] masked = new Cookie[cookies.length];
		for (int i = 0; i < cookies.length; i++) {
			masked[i] = (Cookie) cookies[i].clone();
			masked[i].setValue(MASK);
		}
		return masked;
	}

	private static boolean isMasked(String name) {
		return "authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name);
	}
}
