/*
 * A transport failure with no request id. The shorter constructors fill in the code's own message
 * and a null cause.
 */
package com.zoho.security.mcp.error;

/**
 * A transport-level failure raised with no JSON-RPC id in scope, so there is no reply to
 * fold it into.
 *
 */
public class McpTransportException extends McpException {

	private static final long serialVersionUID = 1L;

	public McpTransportException(McpTransportErrorCode errorCode) {
		this(errorCode, errorCode.getMessage());
	}

	public McpTransportException(McpTransportErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	public McpTransportException(McpTransportErrorCode errorCode, String message, Throwable cause) {
		// The id is always null, so these failures are answered at the HTTP level.
		super(null, errorCode, message, cause);
	}
}
