/*
 * A failed call from the agent to its control server: the connection failed, the server answered
 * with an error status or an unreadable body, or the request could not be built. getMessage is the
 * code's message unless the server named its own error code, which is then the message.
 */
package com.zoho.security.agent.call.error;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.util.error.ErrorCode;

public class WAFAgentServerCallException extends WAFAgentException {

	private static final long serialVersionUID = 1L;

	public WAFAgentServerCallException(ErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentServerCallException(ErrorCode errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public WAFAgentServerCallException(ErrorCode errorCode, String message, Throwable throwable) {
		super(errorCode, message, throwable);
	}
}
