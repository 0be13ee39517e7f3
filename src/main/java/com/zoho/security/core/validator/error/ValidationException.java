/*
 * Raised when an input (an HTTP request, a gRPC message...) fails validation. It carries an error
 * code and either a debug message, the underlying cause, or the result of the rule that rejected
 * the input. The rule result is kept as an Object here: the rule-result type lives with the rule
 * engine.
 */
package com.zoho.security.core.validator.error;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class ValidationException extends GeneralException {

    private static final long serialVersionUID = 1L;

    private final transient Object ruleResult;

    public ValidationException(ErrorCode errorCode) {
        super(errorCode);
        this.ruleResult = null;
    }

    public ValidationException(ErrorCode errorCode, String debugMessage) {
        super(errorCode, debugMessage, null);
        this.ruleResult = null;
    }

    public ValidationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
        this.ruleResult = null;
    }

    /**
     * For a rejection by a rule: the rule's result says which rule and which conditions matched.
     */
    public ValidationException(ValidatorErrorCode errorCode, Object ruleResult) {
        super(errorCode);
        this.ruleResult = ruleResult;
    }

    /**
     * The result of the rule that rejected the input, or null when no rule was involved.
     */
    public Object getRuleResult() {
        return ruleResult;
    }
}
