/*
 * Lists the conversion diagnostic codes and carries two flags per code. A softenable code drops to
 * a warning in lenient mode, and an advisory code is always a warning.
 */
package com.zoho.security.apisecurity.converter;

/**
 * Domain codes for catalog-configuration projection diagnostics.
 */
public enum APISecurityConversionDiagnosticCode {

	INVALID_SOURCE, DUPLICATE_API_RUNTIME_KEY, DUPLICATE_API_NAME, INVALID_SEMANTIC_VALUE, UNRESOLVED_REFERENCE,
	REF_WITH_INLINE_FIELDS, ALIAS_CYCLE, INVALID_COMPONENT_FORM, DUPLICATE_KEY, CONFLICTING_EXAMPLES,
	/**
	 * Softenable but not advisory, so its severity depends on the mode.
	 */
	UNREPRESENTABLE_SCHEMA(true, false),
	ORPHAN_SUB_MODULE, UNREACHABLE_SCHEMA(false, true), UNNAMEABLE_COMPONENT(false, true),
	UNUSED_DECLARATION(false, true), INVALID_RELATION(true, false);

	private final boolean softenable;
	private final boolean advisory;

	/**
	 * Codes declared without arguments are neither softenable nor advisory, so they are always
	 * errors.
	 */
	APISecurityConversionDiagnosticCode() {
		this(false, false);
	}

	APISecurityConversionDiagnosticCode(boolean softenable, boolean advisory) {
		this.softenable = softenable;
		this.advisory = advisory;
	}

	public boolean isSoftenable() {
		return softenable;
	}

	public boolean isAdvisory() {
		return advisory;
	}
}
