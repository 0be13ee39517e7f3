/*
 * Error codes of a configuration value that fails validation: a value of the wrong shape or type,
 * a value outside its allowed set, range or size, a null value, and a missing value.
 */
package com.zoho.security.config.error;

import com.zoho.security.util.error.ErrorCode;

public enum ConfigValidationErrorCode implements ErrorCode {
	
	INVALID_CONFIG_VALUE(400, "Invalid configuration value"),
	INVALID_STRING_CONFIG_VALUE(400, "Invalid string configuration value"),
	INVALID_COLLECTION_CONFIG_VALUE(400, "Invalid collection configuration value"),
	INVALID_NUMERIC_CONFIG_VALUE(400, "Invalid numeric configuration value"),
	NULL_CONFIG_VALUE(400, "Configuration value must not be null"),
	CONFIG_VALUE_MISSING(400, "Configuration value is missing");
	
	private final int statusCode;
	
	private final String message;
	
	ConfigValidationErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}
	
	@Override
	public int getStatusCode() {
		return statusCode;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
	@Override
	public String getLocalizedMessage() {
		return name();
	}
}
