/*
 * Raised when an HTTP API request fails app protection or the HTTP firewall; it carries the
 * APIValidationErrorCode and, for a firewall rule block, the ValidationException holding the rule
 * result as its cause.
 */
package com.zoho.security.api.error;

import com.zoho.security.core.validator.error.ValidationException;

public class APIValidationException extends ValidationException {

  private static final long serialVersionUID = 1L;

  public APIValidationException(APIValidationErrorCode errorCode) {
    super(errorCode);
  }

  public APIValidationException(APIValidationErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }
}
