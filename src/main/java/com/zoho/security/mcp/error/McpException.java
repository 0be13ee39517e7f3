/*
 * Base of every MCP failure. It adds an optional JSON-RPC request id to the general exception, so
 * the handler that catches it knows which request to answer.
 */
package com.zoho.security.mcp.error;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.util.error.ErrorCode;
import com.zoho.security.util.error.GeneralException;

/**
 * The MCP module's common exception base: any MCP failure, carrying the originating
 * JSON-RPC {@code id} when there is one.
 *
 */
public class McpException extends GeneralException {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON-RPC request id this failure answers, null when there is none.
	 */
	private final JsonNode id;

	public McpException(ErrorCode errorCode) {
		// With only a code, the id and cause are null and the message comes from the code.
		this(null, errorCode, errorCode.getMessage(), null);
	}

	/**
	 * A failure raised while an id is in hand.
	 *
	 * @param id the JSON-RPC request id this failure answers, null when there is none.
	 */
	public McpException(JsonNode id, ErrorCode errorCode, String message) {
		this(id, errorCode, message, null);
	}

	public McpException(JsonNode id, ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
		// The id is stored as given. A null id means no JSON-RPC reply can be tied to a request.
		this.id = id;
	}

	/**
	 * The request id this failure answers, null when there is none.
	 */
	public final JsonNode getId() {

		return id;
	}
}
