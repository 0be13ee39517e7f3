/*
 * Lists transport failures, each with the HTTP status and message sent back when no JSON-RPC reply
 * can be formed.
 */
package com.zoho.security.mcp.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * The codes for transport failures that have no JSON-RPC id to answer: malformed
 * framing/headers, or a request handler that fails unexpectedly. Each renders at the
 * HTTP status it carries.
 *
 */
public enum McpTransportErrorCode implements ErrorCode {

	/**
	 * The status values are 405, 415, 400 for bad framing, and 500 for handler or write failures.
	 */
	METHOD_NOT_ALLOWED(405, "POST a JSON-RPC 2.0 message to this endpoint"),
	UNSUPPORTED_MEDIA_TYPE(415, "Content-Type must be application/json"),
	JSON_NOT_ACCEPTED(400, "Accept must include application/json"),
	MISSING_ENVELOPE(400, "A JSON-RPC 2.0 request object is required"),
	INTERNAL_ERROR(500, "The MCP endpoint failed to handle this request"),
	RESPONSE_WRITE_FAILED(500, "The MCP reply could not be written");

	private final int statusCode;
	private final String message;

	McpTransportErrorCode(int statusCode, String message) {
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

		// The constant's name, for example "RESPONSE_WRITE_FAILED", identifies the failure.
		return name();
	}
}
