/*
 * Error codes of the lib wrappers (Call, ResourceAccess): a wrapped call that could not be set up
 * for its runtime checks, or whose resource access could not be recorded.
 */
package com.zoho.security.lib.error;

import com.zoho.security.util.error.ErrorCode;

public enum CallErrorCode implements ErrorCode {
    CALL_INPUT_MISSING(500, "The input of the wrapped call is missing"),
    CALL_VALIDATOR_INITIALIZATION_FAILED(500, "The runtime validator of the wrapped call could not be created"),
    RESOURCE_ACCESS_TRACKING_FAILED(500, "The resource access could not be tracked");

    private final int statusCode;
    private final String message;

    CallErrorCode(int statusCode, String message) {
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
