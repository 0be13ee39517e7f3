/*
 * Why a call from the agent to its control server failed. WAF_AGENT_NOT_FOUND is the server's
 * answer for an agent it does not know (the heartbeat then starts over with a registration), and
 * its message is exactly that name.
 */
package com.zoho.security.agent.call.error;

import com.zoho.security.util.error.ErrorCode;

public enum WAFAgentServerCallErrorCode implements ErrorCode {
	WAF_AGENT_NOT_FOUND(404),
	BODY_PARAM_INIT_FAILED(500),
	AUTHENTICATION_FAILED(500),
	CONNECTION_FAILED(503),
	SERVER_ERROR(502),
	INVALID_RESPONSE(502);

	private final int statusCode;

	WAFAgentServerCallErrorCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return name();
	}

	@Override
	public String getLocalizedMessage() {
		return name();
	}
}
