/*
 * Lists the conversion failure kinds as configuration error codes.
 */
package com.zoho.security.apisecurity.converter;

import com.zoho.security.agent.config.error.ConfigurationErrorCode;

/**
 * Error codes for API security conversion.
 */
public enum APISecurityConversionErrorCode implements ConfigurationErrorCode {

	CONVERSION_FAILED,
	INVALID_SOURCE,
	PROJECTION_FAILED,
	SERIALIZATION_FAILED,
	INVALID_ARGUMENT,
	INVALID_VALUE;

	/**
	 * Every constant shares this status code.
	 */
	private static final int STATUS_CODE = 400;

	@Override
	public int getStatusCode() {
		return STATUS_CODE;
	}

	@Override
	public String getMessage() {
		// The message is the constant name, for example INVALID_SOURCE, and is the same when
		// localized.
		return name();
	}

	@Override
	public String getLocalizedMessage() {
		return name();
	}
}
