/*
 * Error codes of conditions that fail while being evaluated against an input.
 */
package com.zoho.security.rule.condition.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * Holds the single error code, COMPARE_FAILED, that ConditionEvaluationException carries when a
 * condition cannot be compared against an input; it reports status 500, a readable message from
 * getMessage, and its constant name from getLocalizedMessage.
 */
public enum ConditionEvaluationErrorCode implements ErrorCode {
  COMPARE_FAILED(500, "Condition comparison failed");

  private final int statusCode;

  private final String message;

  ConditionEvaluationErrorCode(int statusCode, String message) {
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
