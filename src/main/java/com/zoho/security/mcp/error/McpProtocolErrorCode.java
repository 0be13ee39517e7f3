/*
 * Lists the protocol errors that are answered inside a JSON-RPC error reply instead of as an HTTP
 * failure.
 */
package com.zoho.security.mcp.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * The MCP-endpoint protocol errors that surface as JSON-RPC error replies rather than
 * HTTP failures (see {@link McpProtocolException}). Each carries its JSON-RPC code and
 * resolves to HTTP&nbsp;200.
 *
 */
public enum McpProtocolErrorCode implements ErrorCode {

	/**
	 * -32601 and -32602 are the standard JSON-RPC 2.0 codes. -32002 falls in the range set aside
	 * for server-defined errors.
	 */
	METHOD_NOT_FOUND(-32601, "Method not found"),
	INVALID_PARAMS(-32602, "Invalid params"),
	RESOURCE_NOT_FOUND(-32002, "Resource not found");

	/**
	 * The status is 200 because the failure travels inside the JSON-RPC body, not in the HTTP
	 * status.
	 */
	private static final int STATUS_CODE = 200;

	private final int jsonRpcCode;
	private final String message;

	McpProtocolErrorCode(int jsonRpcCode, String message) {

		this.jsonRpcCode = jsonRpcCode;
		this.message = message;
	}

	/**
	 * The JSON-RPC error code carried in the reply.
	 */
	public int getJsonRpcCode() {

		return jsonRpcCode;
	}

	@Override
	public int getStatusCode() {

		return STATUS_CODE;
	}

	@Override
	public String getMessage() {

		return message;
	}

	@Override
	public String getLocalizedMessage() {

		// The constant's name, for example "INVALID_PARAMS", identifies the cause.
		return name();
	}
}
