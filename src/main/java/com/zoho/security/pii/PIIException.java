/*
 * Raised when the PII detection module cannot be set up.
 */
package com.zoho.security.pii;

import com.zoho.security.util.error.GeneralException;

public class PIIException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public PIIException(PIIErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
