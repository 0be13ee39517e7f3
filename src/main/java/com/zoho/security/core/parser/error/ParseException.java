/*
 * Raised when an input value (a remote IP, a request component...) cannot be parsed into the type
 * that a check needs.
 */
package com.zoho.security.core.parser.error;

import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

public class ParseException extends GeneralException {

    private static final long serialVersionUID = 1L;

    public ParseException(ErrorCode errorCode) {
        super(errorCode);
    }

    public ParseException(ErrorCode errorCode, String message) {
        super(errorCode, message, null);
    }

    public ParseException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
