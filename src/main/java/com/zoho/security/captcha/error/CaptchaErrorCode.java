/*
 * Error codes of the captcha module.
 */
package com.zoho.security.captcha.error;

import com.zoho.security.util.error.ErrorCode;

public enum CaptchaErrorCode implements ErrorCode {
	INVALID_CAPTCHA_CONFIGURATION(500, "Captcha configuration is missing"),
	CAPTCHA_CHALLENGES_NOT_AVAILABLE(501, "Captcha challenges are not available in this agent build");

	private final int statusCode;

	private final String message;

	CaptchaErrorCode(int statusCode, String message) {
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
