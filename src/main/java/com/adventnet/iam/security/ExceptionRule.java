/*
 * How the filter answers one error code: the HTTP status code sent for it. Codes of requests
 * over a rate limit or from a locked source answer 429, a failed authentication 401, a server
 * fault (INVALID_CONFIGURATION, codes ending in NOT_CONFIGURED or NOT_PROVIDED) 500, and every
 * other rejection 400.
 */
package com.adventnet.iam.security;

import java.util.Set;

public class ExceptionRule {

	private static final Set<String> TOO_MANY_REQUESTS_CODES = Set.of("REMOTE_IP_LOCKED", "HIP_REQUIRED",
			"URL_THROTTLES_LIMIT_EXCEEDED", "URL_FIXED_THROTTLES_LIMIT_EXCEEDED", "URL_SLIDING_THROTTLES_LIMIT_EXCEEDED",
			"URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", "URL_LIVE_THROTTLES_LIMIT_EXCEEDED");

	private final String errorCode;
	private final int statusCode;

	ExceptionRule(String errorCode, int statusCode) {
		this.errorCode = errorCode;
		this.statusCode = statusCode;
	}

	/** @return the rule the filter applies to the code when the configuration declares none */
	static ExceptionRule defaultRule(String errorCode) {
		int status;
		if (TOO_MANY_REQUESTS_CODES.contains(errorCode)) {
			status = 429;
		} else if ("AUTHENTICATION_FAILED".equals(errorCode)) {
			status = 401;
		} else if ("INVALID_CONFIGURATION".equals(errorCode) || errorCode.endsWith("NOT_CONFIGURED") || errorCode.endsWith("NOT_PROVIDED")) {
			status = 500;
		} else {
			status = 400;
		}
		return new ExceptionRule(errorCode, status);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
