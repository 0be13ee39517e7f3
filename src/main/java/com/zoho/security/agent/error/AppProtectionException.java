/*
 * Thrown by app protection (HSTS, matrix parameter and method checks) to block a request. It
 * carries the APIValidationErrorCode of the failed check, whose attack metadata the validator has
 * already recorded on the access tracker. It is a ValidationException but deliberately not an
 * APIValidationException, so the validator's catch does not record the same block twice.
 */
package com.zoho.security.agent.error;

import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.core.validator.error.ValidationException;

public class AppProtectionException extends ValidationException {

	private static final long serialVersionUID = 1L;

	public AppProtectionException(APIValidationErrorCode errorCode) {
		super(errorCode);
	}

	public AppProtectionException(APIValidationErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
