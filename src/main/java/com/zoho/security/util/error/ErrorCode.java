/*
 * The contract of every error code: an HTTP-like status, a message and a localized message.
 * Implemented by the error-code enums of the agent, gRPC, MCP and multipart parts.
 */
package com.zoho.security.util.error;

public interface ErrorCode {

    int getStatusCode();

    String getMessage();

    String getLocalizedMessage();
}
