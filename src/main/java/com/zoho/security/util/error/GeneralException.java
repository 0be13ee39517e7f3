/*
 * The checked exception the agent's own exceptions build on: it carries an ErrorCode, an optional
 * message and an optional cause. getMessage gives the message, or else the code's message.
 */
package com.zoho.security.util.error;

public class GeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    protected ErrorCode errorCode;

    protected String errorMessage;

    protected Throwable cause;

    public GeneralException(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public GeneralException(ErrorCode errorCode, Throwable cause) {
        this(errorCode, null, cause);
    }

    public GeneralException(ErrorCode errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }
        return errorCode != null ? errorCode.getMessage() : null;
    }
}
