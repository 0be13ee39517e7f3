/*
 * The HTTP methods the agent names, and which of them carry a request body (POST, PUT and PATCH),
 * so that a parameter without a declared location goes into the body or the query string.
 */
package com.zoho.security.util;

public enum HttpMethod {
	GET,
	HEAD,
	POST,
	PUT,
	PATCH,
	DELETE;

	/**
	 * @return true when the method, in any case, is POST, PUT or PATCH; false for null
	 */
	public static boolean isBodySupported(String method) {
		return POST.name().equalsIgnoreCase(method) || PUT.name().equalsIgnoreCase(method)
				|| PATCH.name().equalsIgnoreCase(method);
	}
}
