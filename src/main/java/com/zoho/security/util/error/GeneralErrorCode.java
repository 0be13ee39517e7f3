/*
 * Error codes that belong to no single part of the agent.
 */
package com.zoho.security.util.error;

public enum GeneralErrorCode implements ErrorCode {
    /**
     * Status 500 and a fixed message, which GeneralException.getMessage returns when the exception
     * carries no message of its own.
     */
    IOEXCEPTION(500, "I/O operation failed");

    private final int statusCode;

    private final String message;

    GeneralErrorCode(int statusCode, String message) {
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
     * Returns the constant's name, so IOEXCEPTION gives "IOEXCEPTION", not the message text.
     */
    @Override
    public String getLocalizedMessage() {
        return name();
    }
}
