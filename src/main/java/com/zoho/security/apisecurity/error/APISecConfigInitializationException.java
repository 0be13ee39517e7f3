/*
 * Reports an API-security configuration failure as a WAFConfigurationException tagged with an
 * APIContractErrorCode, keeping a free-text detail and any conversion diagnostics. Three
 * constructors funnel into the four-argument one; the two-argument constructor sets its fields
 * directly and passes only the code upward.
 */
package com.zoho.security.apisecurity.error;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration failure for API-security initialization.
 */
public final class APISecConfigInitializationException extends WAFConfigurationException {
    private static final long serialVersionUID = 1L;

    private final String detail;
    private final List<APISecurityConversionDiagnostic> diagnostics;

    public APISecConfigInitializationException(APIContractErrorCode code, String message) {
        super(code);
        this.detail = message;
        // Without a diagnostics argument the list is the immutable empty list, never null.
        this.diagnostics = Collections.emptyList();
    }

    public APISecConfigInitializationException(APIContractErrorCode code, String message, Throwable cause) {
        this(code, message, cause, Collections.emptyList());
    }

    public APISecConfigInitializationException(
            APIContractErrorCode code,
            String message,
            List<APISecurityConversionDiagnostic> diagnostics) {
        this(code, message, null, diagnostics);
    }

    public APISecConfigInitializationException(
            APIContractErrorCode code,
            String message,
            Throwable cause,
            List<APISecurityConversionDiagnostic> diagnostics) {
        super(code, cause);
        this.detail = message;
        // The input is copied before wrapping, so later changes to the caller's list do not show
        // here.
        this.diagnostics = (diagnostics == null || diagnostics.isEmpty())
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(diagnostics));
    }

    @Override
    public String getMessage() {
        // Returns the constructor's message rather than one built from the code, so it is null
        // whenever null was passed.
        return detail;
    }

    public List<APISecurityConversionDiagnostic> getDiagnostics() {
        return diagnostics;
    }
}
