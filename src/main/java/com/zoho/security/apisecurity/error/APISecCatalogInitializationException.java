/*
 * Carries a catalog initialization failure, optionally with a cause and a list of conversion
 * diagnostics; the three short constructors all delegate to the four-argument one, which
 * normalizes the list once so every path yields a non-null, read-only diagnostics list.
 */
package com.zoho.security.apisecurity.error;

import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static API-spec conversion/catalog initialization failure.
 */
public final class APISecCatalogInitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final List<APISecurityConversionDiagnostic> diagnostics;

    public APISecCatalogInitializationException(String message) {
        this(message, null, Collections.emptyList());
    }

    public APISecCatalogInitializationException(String message, Throwable cause) {
        this(message, cause, Collections.emptyList());
    }

    public APISecCatalogInitializationException(String message, List<APISecurityConversionDiagnostic> diagnostics) {
        this(message, null, diagnostics);
    }

    public APISecCatalogInitializationException(
            String message,
            Throwable cause,
            List<APISecurityConversionDiagnostic> diagnostics) {
        super(message, cause);
        // Null or empty input collapses to the shared empty list; otherwise the copy means a
        // caller that adds a third entry to its two-item list still sees two here.
        this.diagnostics = (diagnostics == null || diagnostics.isEmpty())
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(diagnostics));
    }

    public List<APISecurityConversionDiagnostic> getDiagnostics() {
        return diagnostics;
    }
}
