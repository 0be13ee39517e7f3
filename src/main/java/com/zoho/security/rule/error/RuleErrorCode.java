/*
 * Error codes of rules and conditions that cannot be built from their configuration.
 */
package com.zoho.security.rule.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * Gives the two error codes a RuleException can carry when a condition cannot be built:
 * INVALID_STRING_CONDITION and INVALID_OPERATOR, both with status 400; getMessage returns the
 * readable text and getLocalizedMessage the constant's name instead.
 */
public enum RuleErrorCode implements ErrorCode {
  INVALID_STRING_CONDITION(400, "Invalid string condition"),
  INVALID_OPERATOR(400, "Invalid operator");

  private final int statusCode;

  private final String message;

  RuleErrorCode(int statusCode, String message) {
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
