/*
 * A rejected tools/call. It is usually raised without an id and bound to its request later,
 * through withId.
 */
package com.zoho.security.mcp.error;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A rejected {@code tools/call}, optionally bound to the request's id via {@link #withId}.
 *
 */
public class McpToolCallException extends McpException {

	private static final long serialVersionUID = 1L;

	public McpToolCallException(McpToolCallErrorCode errorCode, String message) {
		// The id starts as null. Argument checks can therefore throw before the request id is
		// known.
		this(null, errorCode, message, null);
	}

	public McpToolCallException(McpToolCallErrorCode errorCode, String message, Throwable cause) {
		this(null, errorCode, message, cause);
	}

	public McpToolCallException(JsonNode id, McpToolCallErrorCode errorCode, String message, Throwable cause) {
		super(id, errorCode, message, cause);
	}

	/**
	 * The same rejection, with the same code and message, bound to the given request id and
	 * caused by this one.
	 */
	public McpToolCallException withId(JsonNode requestId) {

		// The cast always holds because every constructor takes an McpToolCallErrorCode. The
		// original exception is kept as the cause.
		return new McpToolCallException(requestId, (McpToolCallErrorCode) getErrorCode(), getMessage(), this);
	}
}
