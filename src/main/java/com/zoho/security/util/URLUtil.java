/*
 * URL helpers: whether text is an absolute http or https URL with a host, and the percent-encoded
 * form of a URL, in which every character a URI does not allow (spaces, non-ASCII, quotes...) is
 * written as UTF-8 %XX escapes while reserved characters and existing escapes stay as they are.
 */
package com.zoho.security.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public final class URLUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Characters a URI may carry as they are: unreserved, reserved (RFC 3986) and '%'.
	 */
	private static final String URI_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			+ "-._~" + ":/?#[]@" + "!$&'()*+,;=" + "%";

	private URLUtil() {
	}

	/**
	 * @return true for an absolute http or https URL (any case) with a host, such as
	 *         "https://example.com/a?b=1"; false for null, relative or unparseable text
	 */
	public static boolean isValid(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Percent-encodes only the characters that may not appear in a URI, so an already valid URL
	 * comes back unchanged; "http://a.com/x y?q=é" gives "http://a.com/x%20y?q=%C3%A9". A '%'
	 * is kept as it is, being taken to start an existing escape. Null gives null.
	 */
	public static String getEncodedUrl(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(url.length());
		int i = 0;
		while (i < url.length()) {
			int codePoint = url.codePointAt(i);
			int charCount = Character.charCount(codePoint);
			if (codePoint < 128 && URI_CHARACTERS.indexOf(codePoint) >= 0) {
				encoded.append((char) codePoint);
			} else {
				for (byte b : url.substring(i, i + charCount).getBytes(StandardCharsets.UTF_8)) {
					encoded.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
				}
			}
			i += charCount;
		}
		return encoded.toString();
	}
}
