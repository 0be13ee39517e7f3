/*
 * Makes request values safe to put in logs and security exceptions: control characters (which
 * could forge log lines) become '?', long values are cut to MAX_LOGGABLE_LENGTH characters, and
 * the request URI is logged without its query string, which may carry secrets.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public final class MaskUtil {

	/** The longest value logged; the rest is replaced by "...". */
	static final int MAX_LOGGABLE_LENGTH = 256;

	private MaskUtil() {
	}

	/**
	 * @return the header's value made loggable, or null when the request has no such header
	 */
	public static String getLoggableHeader(HttpServletRequest request, String headerName) {
		return loggable(request.getHeader(headerName));
	}

	/**
	 * @return the request URI (path only, no query string) made loggable
	 */
	public static String getLoggableRequestURI(HttpServletRequest request) {
		return loggable(request.getRequestURI());
	}

	static String loggable(String value) {
		if (value == null) {
			return null;
		}
		boolean cut = value.length() > MAX_LOGGABLE_LENGTH;
		StringBuilder sb = new StringBuilder(Math.min(value.length(), MAX_LOGGABLE_LENGTH) + 3);
		for (int i = 0; i < value.length() && i < MAX_LOGGABLE_LENGTH; i++) {
			char c = value.charAt(i);
			sb.append(Character.isISOControl(c) ? '?' : c);
		}
		return cut ? sb.append("...").toString() : sb.toString();
	}
}
