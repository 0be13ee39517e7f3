/*
 * Error codes of the PII detection module.
 */
package com.zoho.security.pii;

import com.zoho.security.util.error.ErrorCode;

/**
 * The single constant is raised when a PII detector cannot be set up and carries HTTP status 500
 * with a readable message, while getLocalizedMessage returns the constant's name instead of that
 * message.
 */
public enum PIIErrorCode implements ErrorCode {
	PII_DETECTOR_INITIALIZATION_FAILED(500, "PII detector initialization failed");

	private final int statusCode;

	private final String message;

	PIIErrorCode(int statusCode, String message) {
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
