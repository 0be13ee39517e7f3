/*
 * Constants of the captcha module: the outcome of a challenge (CAPTCHA_STATUS), the reasons a user
 * may report a challenge for, and the request parameter names of the agent's captcha URLs.
 */
package com.zoho.security.captcha.constants;

import com.zoho.security.util.constant.AppConstant;

public final class CaptchaConstants {

	private CaptchaConstants() {
	}

	/**
	 * Outcome of the captcha step for the current request.
	 */
	public enum CAPTCHA_STATUS {
		CHALLENGED, PASSED, FAILED
	}

	/**
	 * Why a user reported a challenge; a reported challenge is expired at once.
	 */
	public enum REPORT_REASON {
		UNREADABLE, BROKEN_IMAGE, OTHER
	}

	/** The challenge token (all three captcha URLs). */
	public static final String TOKEN_PARAM_NAME = AppConstant.CAPTCHA_PASSTOKEN_PARAM_NAME;

	/** The text the user read from the image (/zwaf/captcha/challenge). */
	public static final String ANSWER_PARAM_NAME = AppConstant.CAPTCHA_TEXT_PARAM_NAME;

	/** The challenge profile a new challenge is made for (/zwaf/captcha/createChallenge). */
	public static final String PROFILE_PARAM_NAME = "captcha_profile";

	/** A REPORT_REASON name (/zwaf/captcha/reportChallenge); UNREADABLE when absent. */
	public static final String REPORT_REASON_PARAM_NAME = "captcha_report_reason";

	/** The profile used when a challenge is requested without one and the configuration defines none of that name. */
	public static final String DEFAULT_PROFILE_NAME = "default";
}
