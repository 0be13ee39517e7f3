/*
 * Collects conversion diagnostics while tracking the API being converted, so a report made without
 * an explicit key still points at that API. The mode fixed at construction decides whether
 * softenable codes become warnings or errors, and hasErrors scans the collected list for any
 * error.
 */
package com.zoho.security.apisecurity.converter;

import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPIKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mutable diagnostic sink that also tracks the API currently being converted.
 */
public final class APISecurityConversionContext {

	private final APISecurityConversionMode mode;
	private final List<APISecurityConversionDiagnostic> diagnostics = new ArrayList<>();
	private HttpAPIKey currentApi;

	public APISecurityConversionContext(APISecurityConversionMode mode) {
		// A null mode falls back to LENIENT.
		this.mode = mode != null ? mode : APISecurityConversionMode.DEFAULT;
	}

	public APISecurityConversionMode getMode() {
		return mode;
	}

	/**
	 * Callers pair this with exitAPI, so reports made after leaving an API are not attached to it.
	 */
	public void enterAPI(HttpAPIKey key) {
		this.currentApi = key;
	}

	public void exitAPI() {
		this.currentApi = null;
	}

	/**
	 * Advisory codes always give WARNING. Otherwise UNREPRESENTABLE_SCHEMA, which is softenable,
	 * gives WARNING in LENIENT and ERROR in STRICT, while DUPLICATE_KEY gives ERROR in both. The
	 * code must not be null because it is dereferenced here.
	 */
	public APISecurityConversionDiagnosticSeverity getSeverity(APISecurityConversionDiagnosticCode code) {
		if (code.isAdvisory()) {
			return APISecurityConversionDiagnosticSeverity.WARNING;
		}
		return mode == APISecurityConversionMode.LENIENT && code.isSoftenable()
				? APISecurityConversionDiagnosticSeverity.WARNING
				: APISecurityConversionDiagnosticSeverity.ERROR;
	}

	public void report(APISecurityConversionDiagnosticCode code, HttpAPIKey apiKey,
			String configType, String message)
			throws APISecConfigInitializationException {
		// An explicit key wins over currentApi. A null or empty message is replaced by a default,
		// so the diagnostic constructor's message check always passes.
		diagnostics.add(new APISecurityConversionDiagnostic(getSeverity(code), code,
				apiKey != null ? apiKey : currentApi, configType, message != null && !message.isEmpty()
						? message
						: "Catalog mapping failed"));
	}

	/**
	 * Returns a read-only view of the live list, so it reflects diagnostics reported later.
	 */
	public List<APISecurityConversionDiagnostic> getDiagnostics() {
		return Collections.unmodifiableList(diagnostics);
	}

	public boolean hasErrors() {
		for (APISecurityConversionDiagnostic diagnostic : diagnostics) {
			if (diagnostic.getSeverity() == APISecurityConversionDiagnosticSeverity.ERROR) {
				return true;
			}
		}
		return false;
	}
}
