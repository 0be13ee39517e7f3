/*
 * Chooses whether softenable diagnostics are errors (STRICT) or warnings (LENIENT), with LENIENT
 * as the default.
 */
package com.zoho.security.apisecurity.converter;

/**
 * Contract-to-runtime projection mode.
 */
public enum APISecurityConversionMode {

	STRICT, LENIENT;

	public static final APISecurityConversionMode DEFAULT = LENIENT;

	/**
	 * Matches strict or lenient in any case, so STRICT also works. Null or any other text gives
	 * DEFAULT.
	 */
	public static APISecurityConversionMode fromString(String value) {
		if ("strict".equalsIgnoreCase(value)) {
			return STRICT;
		}
		if ("lenient".equalsIgnoreCase(value)) {
			return LENIENT;
		}
		return DEFAULT;
	}
}
