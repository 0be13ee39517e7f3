/*
 * Error codes of a configuration schema that is declared wrongly, for example a numeric range
 * whose minimum is greater than its maximum. These are programming errors found while a schema is
 * built, not errors in configuration data.
 */
package com.zoho.security.config.error;

import com.zoho.security.util.error.ErrorCode;

public enum ConfigSchemaErrorCode implements ErrorCode {
	
	INVALID_RANGE_CONFIG_VALIDATOR(500, "Invalid range constraint in configuration schema");
	
	private final int statusCode;
	
	private final String message;
	
	ConfigSchemaErrorCode(int statusCode, String message) {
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
