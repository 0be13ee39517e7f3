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

	/** Records the time the MIME type detection of an uploaded file took. */
	public static void pushMimeDetection(String uri, String fileName, String contentType, ExecutionTimer timer) {
		LOGGER.log(Level.FINE, "mime detection of {0} ({1}) in {2} took {3} ms", new Object[] { fileName, contentType, uri, timer.getElapsedMillis() });
	}

	private static void push(String step, String uri, ExecutionTimer timer) {
		LOGGER.log(Level.FINE, "{0} of {1} took {2} ms", new Object[] { step, uri, timer.getElapsedMillis() });
	}
}
