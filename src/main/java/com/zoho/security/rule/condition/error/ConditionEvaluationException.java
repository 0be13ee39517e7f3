/*
 * Raised when a condition cannot decide whether an input matches, e.g. a regex match that hits its
 * timeout or iteration limit. It keeps the condition that failed, whose toString describes it.
 */
package com.zoho.security.rule.condition.error;

import com.zoho.security.rule.condition.CompareCondition;
import com.zoho.security.util.error.GeneralException;

public class ConditionEvaluationException extends GeneralException {

  private static final long serialVersionUID = 1L;

  private final transient CompareCondition<?> condition;

  public ConditionEvaluationException(ConditionEvaluationErrorCode errorCode, String message, Throwable cause,
      CompareCondition<?> condition) {
    super(errorCode, message, cause);
    this.condition = condition;
  }

  public CompareCondition<?> getCondition() {
    return condition;
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();
    return condition == null ? message : message + " [condition: " + condition + "]";
  }
}
