/*
 * The two severities a conversion diagnostic can carry. Only ERROR counts for hasErrors.
 */
package com.zoho.security.apisecurity.converter;

/**
 * Severity assigned to a catalog conversion diagnostic.
 */

public enum APISecurityConversionDiagnosticSeverity {

	WARNING, ERROR;

}
