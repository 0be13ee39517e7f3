/*
 * Performance log of the screening steps: the time URL validation and authentication took for a
 * URI, written to java.util.logging at FINE.
 */
package com.zoho.security.eventfw.pojos.log;

import com.zoho.security.eventfw.ExecutionTimer;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ZSEC_PERFORMANCE_ANOMALY {

	private static final Logger LOGGER = Logger.getLogger(ZSEC_PERFORMANCE_ANOMALY.class.getName());

	private ZSEC_PERFORMANCE_ANOMALY() {
	}

	public static void pushUrlValidation(String uri, ExecutionTimer timer) {
		push("url validation", uri, timer);
	}

	public static void pushAuthentication(String uri, ExecutionTimer timer) {
		push("authentication", uri, timer);
	}

	private static void push(String step, String uri, ExecutionTimer timer) {
		LOGGER.log(Level.FINE, "{0} of {1} took {2} ms", new Object[] { step, uri, timer.getElapsedMillis() });
	}
}
