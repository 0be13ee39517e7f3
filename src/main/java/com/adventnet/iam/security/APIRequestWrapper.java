/*
 * An HTTP request carried inside another protocol's message (for example a gRPC field of type
 * http-request), presented as a servlet request so that it can go through the HTTP screening
 * pipeline. The application's SecurityProvider builds it from the carried value.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIRequestWrapper extends HttpServletRequestWrapper {

	public APIRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
