/*
 * Lists the reasons a tools/call's arguments are rejected, all as HTTP 400 Bad Request.
 */
package com.zoho.security.mcp.error;

import com.zoho.security.util.error.ErrorCode;

/**
 * The {@code tools/call} argument-rejection codes. Each renders at HTTP&nbsp;400 with the
 * same general message; distinct codes keep the causes separable.
 *
 */
public enum McpToolCallErrorCode implements ErrorCode {

	ARGUMENTS_NOT_AN_OBJECT,
	UNKNOWN_ARGUMENT,
	MISSING_REQUIRED_ARGUMENT,
	NON_SCALAR_PATH_VALUE,
	UNSAFE_PATH_VALUE,
	UNSERIALIZABLE_ARGUMENT,
	INVALID_SPLIT_ITEM,
	UNDELIVERABLE_CALL;

	/**
	 * Every constant shares this message, so the reply text does not reveal which check failed.
	 */
	private static final String GENERAL_MESSAGE = "Bad Request";
	private static final int STATUS_CODE = 400;

	@Override
	public int getStatusCode() {

		return STATUS_CODE;
	}

	@Override
	public String getMessage() {

		return GENERAL_MESSAGE;
	}

	@Override
	public String getLocalizedMessage() {

		// Only the constant's name tells the causes apart.
		return name();
	}
}
