/*
 * Raised when the agent's local stores (heartbeat, agent meta, package lists, remote configuration
 * cache) cannot be read or written. A WAFAgentException, so callers that only declare that type
 * still pass it on; the nested codes tell reads from writes.
 */
package com.zoho.security.agent.error;

import com.zoho.security.util.error.ErrorCode;

public class WAFAgentStoreException extends WAFAgentException {

	private static final long serialVersionUID = 1L;

	public WAFAgentStoreException(WAFAgentStoreErrorCode errorCode) {
		super(errorCode);
	}

	public WAFAgentStoreException(WAFAgentStoreErrorCode errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public enum WAFAgentStoreErrorCode implements ErrorCode {
		AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED,
		AGENT_REMOTE_CONFIG_CACHE_READ_FAILED;

		@Override
		public int getStatusCode() {
			return 500;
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
}
