/*
 * Steps of the security filter shared with the gRPC screening of carried HTTP requests: running
 * one cleanup step so that its failure is kept for later instead of stopping the others, and
 * rethrowing the kept failure once all steps ran. The CSRF check of web API URLs belongs to the
 * HTTP screening pipeline, which is not written yet; until it is, the check rejects the request.
 */
package com.adventnet.iam.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class SecurityFilter {

	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());

	/** Error code of a request that needs the HTTP screening pipeline, which is not available. */
	public static final String HTTP_PIPELINE_UNAVAILABLE = "HTTP_REQUEST_VALIDATION_NOT_AVAILABLE";

	private SecurityFilter() {
	}

	/** A cleanup step. */
	@FunctionalInterface
	public interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs the step; a failure is logged and kept in {@code holder[0]} unless an earlier one is
	 * already there.
	 */
	public static void safeRun(String label, Throwable[] holder, Step step) {
		try {
			step.run();
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Cleanup step failed: " + label, e);
			if (holder[0] == null) {
				holder[0] = e;
			}
		}
	}

	/** Rethrows a failure kept by safeRun, a checked one wrapped in a RuntimeException. */
	public static void rethrowDeferredFailures(Throwable failure) {
		if (failure == null) {
			return;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		throw new IllegalStateException(failure);
	}

	/** Rejects the request: the CSRF check is part of the HTTP screening pipeline. */
	public static void validateCSRFTokenForWebApiURL(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
		throw new IAMSecurityException(HTTP_PIPELINE_UNAVAILABLE);
	}

	/**
	 * Releases what screening the request left behind. Without the HTTP pipeline no upload files
	 * are created, so there is nothing to release.
	 */
	public static void cleanupResources(HttpServletRequest request) {
	}

	/**
	 * Releases request state of the providers the properties configure; only SecurityUtil's
	 * thread state exists today, which its own cleanup step clears.
	 */
	public static void cleanupConfiguredProviders(Throwable[] holder, SecurityFilterProperties sfp) {
	}
}
