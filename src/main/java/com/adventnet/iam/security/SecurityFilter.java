/*
 * Steps of the security filter shared with the gRPC screening of carried HTTP requests: running
 * one cleanup step so that its failure is kept for later instead of stopping the others, and
 * rethrowing the kept failure once all steps ran; the CSRF check of web API URLs; deleting the
 * upload temp files of a screened request.
 */
package com.adventnet.iam.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class SecurityFilter {

	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());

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

	/** Security property: name of the cookie holding the CSRF token the CSRF parameter must repeat. */
	static final String CSRF_COOKIE_NAME = "csrf.cookie.name";

	/**
	 * Checks the CSRF token of a CSRF-protected URL (attribute csrf): the parameter of security
	 * property csrf.param.name must carry the value of the cookie of csrf.cookie.name.
	 *
	 * @throws IAMSecurityException CSRF_CONFIGURATION_MISSING when either name is not set,
	 *             INVALID_CSRF_TOKEN when the token is missing or differs
	 */
	public static void validateCSRFTokenForWebApiURL(SecurityRequestWrapper request, SecurityResponseWrapper response, ActionRule actionRule) {
		if (!actionRule.isCSRFProtected()) {
			return;
		}
		SecurityFilterProperties sfp = SecurityFilterProperties.getInstance(request);
		String paramName = sfp.getCSRFParamName();
		String cookieName = sfp.getSecurityProperties().getProperty(CSRF_COOKIE_NAME);
		if (!SecurityUtil.isValid(paramName) || !SecurityUtil.isValid(cookieName)) {
			throw new IAMSecurityException("CSRF_CONFIGURATION_MISSING");
		}
		String token = request.getParameterForValidation(paramName);
		String expected = null;
		javax.servlet.http.Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (javax.servlet.http.Cookie cookie : cookies) {
				if (cookieName.equals(cookie.getName())) {
					expected = cookie.getValue();
				}
			}
		}
		if (token == null || expected == null || expected.isEmpty()
				|| !java.security.MessageDigest.isEqual(token.getBytes(java.nio.charset.StandardCharsets.UTF_8), expected.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
			throw new IAMSecurityException("INVALID_CSRF_TOKEN", request.getLoggableRequestURI(), request.getRemoteAddr(), request.getLoggableHeader("Referer"));
		}
	}

	/** Deletes the upload temp files the screening of the request left. */
	public static void cleanupResources(HttpServletRequest request) {
		if (request instanceof SecurityRequestWrapper) {
			((SecurityRequestWrapper) request).cleanupTrackedResources();
		}
		Object items = request.getAttribute("MULTIPART_FORM_REQUEST");
		if (items instanceof java.util.List) {
			for (Object item : (java.util.List<?>) items) {
				java.io.File file = item instanceof UploadedFileItem ? ((UploadedFileItem) item).getUploadedFileForValidation() : null;
				if (file != null && file.exists() && !file.delete()) {
					LOGGER.log(Level.WARNING, "Unable to delete the upload temp file {0}", file);
				}
			}
		}
	}

	/**
	 * Releases request state of the providers the properties configure; only SecurityUtil's
	 * thread state exists today, which its own cleanup step clears.
	 */
	public static void cleanupConfiguredProviders(Throwable[] holder, SecurityFilterProperties sfp) {
	}
}
