/*
 * Raised when a part of an HTTP API request the checks need (such as the remote IP) cannot be
 * parsed.
 */
package com.zoho.security.api.error;

import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.util.error.ErrorCode;

public class APIParseException extends ParseException {

  private static final long serialVersionUID = 1L;

  public APIParseException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }
}
