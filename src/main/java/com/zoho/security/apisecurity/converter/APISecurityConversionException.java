/*
 * Signals a failed conversion and carries a detail message and a read-only snapshot of the
 * diagnostics gathered so far. The shorter constructors all delegate to the four-argument one,
 * with a null cause or an empty diagnostic list.
 */
package com.zoho.security.apisecurity.converter;

import com.zoho.security.agent.config.error.WAFConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception for conversion failures, carrying the collected diagnostics.
 */
public final class APISecurityConversionException extends WAFConfigurationException {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept here because the superclass receives only the code and the cause. getMessage returns
	 * this value.
	 */
	private final String detail;

	private final List<APISecurityConversionDiagnostic> diagnostics;

	public APISecurityConversionException(APISecurityConversionErrorCode code, String message) {
		this(code, message, null, Collections.emptyList());
	}

	public APISecurityConversionException(APISecurityConversionErrorCode code, String message, Throwable cause) {
		this(code, message, cause, Collections.emptyList());
	}

	public APISecurityConversionException(APISecurityConversionErrorCode code, String message,
			List<APISecurityConversionDiagnostic> diagnostics) {
		this(code, message, null, diagnostics);
	}

	public APISecurityConversionException(APISecurityConversionErrorCode code, String message, Throwable cause,
			List<APISecurityConversionDiagnostic> diagnostics) {
		super(code, cause);
		this.detail = message;
		// Copies the caller's list, so later changes to it are not seen. A null or empty list
		// becomes the shared empty list.
		this.diagnostics = diagnostics != null && !diagnostics.isEmpty()
				? Collections.unmodifiableList(new ArrayList<>(diagnostics))
				: Collections.emptyList();
	}

	@Override
	public String getMessage() {
		return detail;
	}

	public List<APISecurityConversionDiagnostic> getDiagnostics() {
		return diagnostics;
	}
}
