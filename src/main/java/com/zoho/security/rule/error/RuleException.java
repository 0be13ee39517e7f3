/*
 * Raised when a rule or one of its conditions cannot be built, e.g. an operator the condition type
 * does not support or a regex that does not compile. The message names the offending value.
 */
package com.zoho.security.rule.error;

import com.zoho.security.util.error.GeneralException;

public class RuleException extends GeneralException {

  private static final long serialVersionUID = 1L;

  public RuleException(RuleErrorCode errorCode, String message) {
    super(errorCode, message, null);
  }
}
