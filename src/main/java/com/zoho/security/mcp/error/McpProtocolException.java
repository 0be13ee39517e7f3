/*
 * A protocol error bound to a request id, convertible into the JSON-RPC error object a reply
 * carries. Factory methods pair each failure with its code and prefix the given name into the
 * message.
 */
package com.zoho.security.mcp.error;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.mcp.spec.JsonRpcError;

/**
 * A protocol-level JSON-RPC error such as method-not-found, reported in a JSON-RPC error
 * reply to its request id.
 *
 */
public class McpProtocolException extends McpException {

	private static final long serialVersionUID = 1L;

	public McpProtocolException(JsonNode id, McpProtocolErrorCode errorCode, String message) {
		super(id, errorCode, message);
	}

	public JsonRpcError getJsonRpcError() {

		// The cast always holds because the only constructor accepts an McpProtocolErrorCode. The
		// error pairs that code's JSON-RPC number with this exception's message.
		return new JsonRpcError(((McpProtocolErrorCode) getErrorCode()).getJsonRpcCode(), getMessage());
	}

	public static McpProtocolException unknownTool(JsonNode id, String name) {

		// For example, unknownTool(id, "search") maps to INVALID_PARAMS, so the reply carries code
		// -32602. A null name is concatenated as "null".
		return new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS, "Unknown tool: " + name);
	}

	public static McpProtocolException toolNotAllowed(JsonNode id, String name) {

		return new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS, "Tool not allowed: " + name);
	}

	public static McpProtocolException unknownMethod(JsonNode id, String method) {

		// This is the only factory that maps to METHOD_NOT_FOUND, which gives -32601.
		return new McpProtocolException(id, McpProtocolErrorCode.METHOD_NOT_FOUND, "Method not found: " + method);
	}

	public static McpProtocolException invalidCursor(JsonNode id, String cursor) {

		return new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS, "Invalid cursor: " + cursor);
	}

	public static McpProtocolException missingParam(JsonNode id, String name) {

		return new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS, "Missing required parameter: " + name);
	}

	public static McpProtocolException unknownResource(JsonNode id, String uri) {

		// An unknown resource uses code -32002, not -32602, which keeps it apart from bad
		// parameters.
		return new McpProtocolException(id, McpProtocolErrorCode.RESOURCE_NOT_FOUND, "Resource not found: " + uri);
	}

	public static McpProtocolException unknownPrompt(JsonNode id, String name) {

		return new McpProtocolException(id, McpProtocolErrorCode.INVALID_PARAMS, "Unknown prompt: " + name);
	}
}
