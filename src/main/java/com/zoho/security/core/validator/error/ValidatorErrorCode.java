/*
 * Error codes of input validation failures.
 */
package com.zoho.security.core.validator.error;

import com.zoho.security.util.error.ErrorCode;

public enum ValidatorErrorCode implements ErrorCode {
    /**
     * The only constant; it pairs status 400 with a fixed English message.
     */
    ERROR_INVALID_INPUT(400, "Input failed validation");

    private final int statusCode;

    private final String message;

    ValidatorErrorCode(int statusCode, String message) {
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
        // Returns the constant's name, such as "ERROR_INVALID_INPUT", rather than the message
        // text.
        return name();
    }
}
