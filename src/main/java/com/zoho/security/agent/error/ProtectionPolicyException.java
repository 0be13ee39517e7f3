/*
 * Thrown when a portal or app protection policy blocks a request, e.g. a remote IP rule matching a
 * TOR exit node. The nested code names the reason; its name doubles as the event name reported for
 * the block. PROTECTION_POLICY_VALIDATION_FAILED wraps an error met while evaluating a policy.
 */
package com.zoho.security.agent.error;

import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.util.error.ErrorCode;

public class ProtectionPolicyException extends ValidationException {

	private static final long serialVersionUID = 1L;

	public ProtectionPolicyException(ProtectonPolicyErrorCode errorCode) {
		super(errorCode);
	}

	public ProtectionPolicyException(ProtectonPolicyErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public enum ProtectonPolicyErrorCode implements ErrorCode {
		NOT_AN_ALLOWED_IP(403),
		TOR_ACCESS(403),
		MALICIOUS_ACCESS(403),
		PROXY_ACCESS(403),
		BOT_ACCESS(403),
		ANONYMOUS_ACCESS(403),
		BLACKLISTED_IP(403),
		PROTECTION_POLICY_VALIDATION_FAILED(500);

		private final int statusCode;

		ProtectonPolicyErrorCode(int statusCode) {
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
}
