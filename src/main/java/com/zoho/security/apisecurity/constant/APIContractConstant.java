/*
 * Holds shared names, vendor extension keys and lexical patterns for the API contract model and
 * its OpenAPI projection. Three of the patterns are also wrapped as
 * ConfigAttributeConstraint.StringPattern values, so validators can reuse them directly.
 */
package com.zoho.security.apisecurity.constant;

import com.zoho.security.config.ConfigAttributeConstraint;

/**
 * Constants used internally by the API contract model and OpenAPI projection.
 */
public final class APIContractConstant {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private APIContractConstant() {
	}

	/** Key prefix for API security resource identifiers. */
	public static final String API_SECURITY = "api-security";

	/** Key segment used by the property map form. */
	public static final String PROPERTY = "PROPERTY";

	/** Field name used to identify a property within a compound key. */
	public static final String PROPERTY_NAME = "NAME";

	/** Property value field name. */
	public static final String PROPERTY_VALUE = "VALUE";

	/** Generic value field name. */
	public static final String KEY_VALUE = "VALUE";

	/** Generic description field name. */
	public static final String KEY_DESCRIPTION = "DESCRIPTION";

	/** Component-name lexical pattern. */
	public static final String COMPONENT_NAME_PATTERN = "[a-zA-Z0-9.\\-_]+";

	/**
	 * Built once from COMPONENT_NAME_PATTERN. As a whole string, the pattern accepts a name such
	 * as user.v2-beta_1 but rejects one with a slash or a space, and it rejects the empty string
	 * because of the plus.
	 */
	public static final ConfigAttributeConstraint.StringPattern COMPONENT_NAME = ConfigAttributeConstraint.StringPattern
			.matching(COMPONENT_NAME_PATTERN);

	/** ECMA-262 dialect identifier for schema pattern extensions. */
	public static final String PATTERN_DIALECT_ECMA_262 = "ecma-262";

	/** Java regular expression dialect identifier. */
	public static final String PATTERN_DIALECT_JAVA = "java";

	/** Vendor extension carrying the dialect for a schema pattern. */
	public static final String PATTERN_DIALECT_EXTENSION = "x-patternDialect";

	/** Vendor extension carrying the dialect for a property name pattern. */
	public static final String NAME_PATTERN_DIALECT_EXTENSION = "x-namePatternDialect";

	/** Binary OpenAPI format. */
	public static final String FORMAT_BINARY = "binary";

	/** Integer or decimal literal pattern. */
	public static final String NUMERIC_LITERAL_PATTERN = "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)";

	/**
	 * As a whole string, the pattern accepts +12, 3., .5 and -0.25. It rejects a lone dot,
	 * exponent forms such as 1e3, and the empty string.
	 */
	public static final ConfigAttributeConstraint.StringPattern NUMERIC_LITERAL = ConfigAttributeConstraint.StringPattern
			.matching(NUMERIC_LITERAL_PATTERN);

	/** Prefix for custom attribute names. */
	public static final String CUSTOM_ATTRIBUTE_PREFIX = "c-";

	/** Prefix for custom attribute keys in the APISecurity configuration. */
	public static final String CUSTOM_ATTRIBUTE_KEY_PREFIX = "C_";

	/** Custom attribute name pattern - lowercase with hyphens. */
	public static final String CUSTOM_ATTRIBUTE_NAME_PATTERN = "[a-z0-9]+(-[a-z0-9]+)*";

	/**
	 * As a whole string, the pattern accepts rate-limit and v2. It rejects uppercase letters, a
	 * leading or trailing hyphen, and doubled hyphens such as a--b.
	 */
	public static final ConfigAttributeConstraint.StringPattern CUSTOM_ATTRIBUTE_NAME = ConfigAttributeConstraint.StringPattern
			.matching(CUSTOM_ATTRIBUTE_NAME_PATTERN);

}
