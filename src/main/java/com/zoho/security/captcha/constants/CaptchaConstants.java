/*
 * Constants of the captcha module.
 */
package com.zoho.security.captcha.constants;

public final class CaptchaConstants {

	private CaptchaConstants() {
	}

	/**
	 * Outcome of the captcha step for the current request.
	 */
	public enum CAPTCHA_STATUS {
		CHALLENGED, PASSED, FAILED
	}
}
