/*
 * Error codes of the captcha module: configuration problems, and the reasons a challenge request
 * is refused (unknown profile, missing parameter, bad or expired token, challenge already answered).
 */
package com.zoho.security.captcha.error;

import com.zoho.security.util.error.ErrorCode;

public enum CaptchaErrorCode implements ErrorCode {
	INVALID_CAPTCHA_CONFIGURATION(500, "Captcha configuration is missing or invalid"),
	CAPTCHA_IMAGE_GENERATION_FAILED(500, "Captcha challenge image could not be drawn"),
	CAPTCHA_POOL_STORE_FAILED(500, "Captcha challenge pool could not be read or written"),
	INVALID_CHALLENGE_PROFILE(400, "Unknown captcha challenge profile"),
	MISSING_CAPTCHA_PARAMETER(400, "A captcha request parameter is missing or invalid"),
	INVALID_CAPTCHA_TOKEN(400, "Captcha challenge token is invalid"),
	CAPTCHA_CHALLENGE_EXPIRED(400, "Captcha challenge has expired or is unknown"),
	CAPTCHA_CHALLENGE_ALREADY_ANSWERED(400, "Captcha challenge has already been answered");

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
