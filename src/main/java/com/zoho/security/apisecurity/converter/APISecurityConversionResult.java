/*
 * Bundles the configuration produced by a conversion with a read-only copy of its diagnostics and
 * a completeness flag. The configuration must not be null. The flag is taken as given, so callers
 * decide what complete means, for example no error diagnostics.
 */
package com.zoho.security.apisecurity.converter;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration produced by a conversion, with its diagnostics and whether it is complete.
 */
public final class APISecurityConversionResult {

	private final APISecurityConfiguration configuration;
	private final List<APISecurityConversionDiagnostic> diagnostics;
	private final boolean complete;

	public APISecurityConversionResult(APISecurityConfiguration configuration,
			List<APISecurityConversionDiagnostic> diagnostics, boolean complete) throws APISecConfigInitializationException {
		// A null configuration is rejected with INVALID_ARGUMENT before any field is set.
		if (configuration == null) {
			throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_ARGUMENT,
					"Configuration must not be null");
		}
		this.configuration = configuration;
		// Copies the list, so later changes by the caller are not seen. A null or empty list
		// becomes the shared empty list.
		this.diagnostics = diagnostics != null && !diagnostics.isEmpty()
				? Collections.unmodifiableList(new ArrayList<>(diagnostics))
				: Collections.emptyList();
		// Not checked against the diagnostics, so a result can be marked complete while it still
		// holds warnings.
		this.complete = complete;
	}

	public APISecurityConfiguration getConfiguration() {
		return configuration;
	}

	public List<APISecurityConversionDiagnostic> getDiagnostics() {
		return diagnostics;
	}

	public boolean isComplete() {
		return complete;
	}
}
