/*
 * Anomaly log of security exceptions raised outside a rejected request's own report, such as a
 * source IP being locked by the pre-validation rate limiter: the error code, its cause, the
 * remote IP, the status code answered, the user agent and an optional request id, written to
 * java.util.logging at WARNING.
 */
package com.zoho.security.eventfw.pojos.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ZSEC_EXCEPTION_ANOMALY {

	private static final Logger LOGGER = Logger.getLogger(ZSEC_EXCEPTION_ANOMALY.class.getName());

	private ZSEC_EXCEPTION_ANOMALY() {
	}

	/**
	 * @param requestId the request the anomaly belongs to, or null when there is none
	 */
	public static void pushAnomalousException(String errorCode, String cause, String remoteIP, int statusCode, String userAgent, String requestId) {
		LOGGER.log(Level.WARNING, "Security anomaly {0} from {1} (status {2}, user-agent {3}, request {4}): {5}",
				new Object[] { errorCode, remoteIP, statusCode, userAgent, requestId, cause });
	}
}
