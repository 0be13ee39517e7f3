/*
 * Raised when the captcha module cannot be set up or cannot serve a challenge.
 */
package com.zoho.security.captcha.error;

import com.zoho.security.util.error.GeneralException;

public class CaptchaException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public CaptchaException(CaptchaErrorCode errorCode) {
		super(errorCode);
	}
}
