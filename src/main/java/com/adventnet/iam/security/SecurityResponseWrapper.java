/*
 * The response side of a screened request. The request wrapper keeps it under the attribute named
 * by this class.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityResponseWrapper extends HttpServletResponseWrapper {

	public SecurityResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Sets the response headers the URL's rules declare. The response header rules are part of the
	 * HTTP pipeline that is not written yet, so there is nothing to set.
	 */
	public void setDynamicHeaders(SecurityRequestWrapper request, Object responseHeaderRules, SecurityFilterProperties sfp, boolean afterResponse) {
	}
}
