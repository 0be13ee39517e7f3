/*
 * Maps the error code of a rejected request to the kind of attack the rejection points at. Codes
 * of the server's own faults (missing configuration, providers, keys) map to no attack, so
 * callers such as the pre-validation rate limiter count only rejections a client caused.
 */
package com.zoho.security.internal.error;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ZSecErrorCodeToAttack {

	/** The kinds of attack a rejected request can point at. */
	public enum Attack {
		/** Requests for URLs or operations the application does not declare. */
		FORCED_BROWSING,
		/** Parameter, header or body values that break their declared rules. */
		INPUT_TAMPERING,
		/** Repeated failed authentication. */
		BRUTE_FORCE,
		/** Oversized requests, uploads or images. */
		RESOURCE_EXHAUSTION,
		/** Uploads of a kind the URL does not accept. */
		MALICIOUS_UPLOAD,
		/** Payloads encrypted with a wrong or expired key. */
		PAYLOAD_TAMPERING,
		/** Requests over a rate limit or from a locked source. */
		DENIAL_OF_SERVICE
	}

	private static final Map<String, Attack> ERROR_CODE_TO_ATTACK;

	static {
		Map<String, Attack> map = new HashMap<>();
		put(map, Attack.FORCED_BROWSING, "URL_LOOKUP_FAILED", "URL_RULE_NOT_CONFIGURED", "METHOD_NOT_ALLOWED", "INVALID_METHOD");
		put(map, Attack.INPUT_TAMPERING, "PATTERN_NOT_MATCHED", "INVALID_VALUE", "INVALID_DATA_TYPE", "MORE_THAN_MAX_LENGTH",
				"LESS_THAN_MIN_LENGTH", "OUT_OF_RANGE", "LESS_THAN_MIN_OCCURANCE", "MORE_THAN_MAX_OCCURANCE", "EXTRA_PARAM_FOUND",
				"UNKNOWN_PARAM", "JSON_PARSE_ERROR", "XSS_DETECTED", "INVALID_CSRF_TOKEN");
		put(map, Attack.BRUTE_FORCE, "AUTHENTICATION_FAILED");
		put(map, Attack.RESOURCE_EXHAUSTION, "REQUEST_SIZE_MORE_THAN_ALLOWED_SIZE", "FILE_SIZE_MORE_THAN_ALLOWED_SIZE",
				"URL_FILE_UPLOAD_MAX_SIZE_LIMIT_EXCEEDED", "IMAGE_DIMENSIONS_EXCEEDED", "SUBIMAGES_LIMIT_EXCEEDED");
		put(map, Attack.MALICIOUS_UPLOAD, "UNSUPPORTED_IMAGE_FORMAT", "EMPTY_FILE_NOT_ALLOWED", "FILE_EXTENSION_NOT_ALLOWED",
				"FILE_CONTENT_TYPE_NOT_ALLOWED");
		put(map, Attack.PAYLOAD_TAMPERING, "INVALID_PAYLOAD_ENCRYPTION_KEY", "PAYLOAD_ENCRYPTION_KEY_EXPIRED");
		put(map, Attack.DENIAL_OF_SERVICE, "URL_FIXED_THROTTLES_LIMIT_EXCEEDED", "URL_SLIDING_THROTTLES_LIMIT_EXCEEDED",
				"URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", "URL_LIVE_THROTTLES_LIMIT_EXCEEDED", "URL_THROTTLES_LIMIT_EXCEEDED",
				"HIP_REQUIRED", "REMOTE_IP_LOCKED");
		ERROR_CODE_TO_ATTACK = Collections.unmodifiableMap(map);
	}

	private ZSecErrorCodeToAttack() {
	}

	private static void put(Map<String, Attack> map, Attack attack, String... errorCodes) {
		for (String errorCode : errorCodes) {
			map.put(errorCode, attack);
		}
	}

	/**
	 * @return the attack the error code points at, or null for a code of a server fault or an
	 *         unknown code
	 */
	public static Attack getAttack(String errorCode) {
		return errorCode == null ? null : ERROR_CODE_TO_ATTACK.get(errorCode);
	}
}
