/*
 * Raised when the captcha module cannot be set up, or when a challenge cannot be issued, shown or
 * answered (the error code says why).
 */
package com.zoho.security.captcha.error;

import com.zoho.security.util.error.GeneralException;

public class CaptchaException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public CaptchaException(CaptchaErrorCode errorCode) {
		super(errorCode);
	}

	public CaptchaException(CaptchaErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public CaptchaException(CaptchaErrorCode errorCode, String errorMessage) {
		super(errorCode, errorMessage, null);
	}
}
