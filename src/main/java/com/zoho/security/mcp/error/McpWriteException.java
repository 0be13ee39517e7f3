/*
 * Wraps a serialization or write failure of a reply, always with a null id.
 */
package com.zoho.security.mcp.error;

/**
 * A failure serializing or writing the reply out.
 *
 */
public class McpWriteException extends McpException {

	private static final long serialVersionUID = 1L;

	public McpWriteException(McpTransportErrorCode errorCode, String message, Throwable cause) {
		super(null, errorCode, message, cause);
	}
}
