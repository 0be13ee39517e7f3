/*
 * Raised when a rule or a rule engine cannot be set up or run, as opposed to an input failing a
 * rule (a ValidationException).
 */
package com.zoho.security.core.rule;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class RuleException extends GeneralException {

    private static final long serialVersionUID = 1L;

    public RuleException(ErrorCode errorCode, String message) {
        super(errorCode, message, null);
    }

    public RuleException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
