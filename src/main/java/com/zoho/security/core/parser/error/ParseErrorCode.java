/*
 * Error codes of failures to parse an input value.
 */
package com.zoho.security.core.parser.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * Each constant carries an HTTP status code and a message, both exposed through the ErrorCode
 * interface.
 */
public enum ParseErrorCode implements ErrorCode {
    /**
     * Status 400 is the HTTP Bad Request code, which puts the failure on the input.
     */
    REMOTE_IP_PARSING_FAILED(400, "Remote IP address could not be parsed");

    private final int statusCode;

    private final String message;

    ParseErrorCode(int statusCode, String message) {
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

    /**
     * Returns the constant's name, such as REMOTE_IP_PARSING_FAILED, not the message text.
     */
    @Override
    public String getLocalizedMessage() {
        return name();
    }
}
