/*
 * Declares, once at class load, the attribute schemas used to read gRPC rule configuration: field
 * rules, map key and value types, templates, API entries, API groups, and request and response
 * metadata. Each ConfigSchema collects the attributes defined on it, and the resulting
 * ConfigAttributeSchema constants are read by other classes in this package; for example,
 * GrpcSecurityConfiguration calls API_GROUP_SERVICE_NAME.getValidValueFrom on each API group.
 * Static initializers run top to bottom, so any list that a later constant derives from must stay
 * declared above that constant.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeConstraint.AllowedValues;
import com.zoho.security.config.ConfigAttributeConstraint.NonEmptyString;
import com.zoho.security.config.ConfigAttributeConstraint.Range;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.core.type.def.TypeDefinition.TYPE;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public final class GrpcRuleSchemas
{
	/**
	 * These are the field types a gRPC field rule may declare. FIELD_TYPE restricts its type
	 * attribute to this set, and the map value types below are derived from it, so adding a type
	 * here widens both.
	 */
	public static final List<TYPE> GRPC_TYPE = List.of(
		TYPE.STRING, TYPE.BOOLEAN, TYPE.ENUM, TYPE.GRPC, TYPE.LONG, TYPE.INT,
		TYPE.FLOAT, TYPE.DOUBLE, TYPE.BYTES, TYPE.HTTP_REQUEST, TYPE.MAP
	);

	/**
	 * Attributes of a single field rule are defined on this schema: a required non-empty name, a
	 * type limited to GRPC_TYPE, and the optional settings that follow.
	 */
	private static final ConfigSchema FIELD_SCHEMA = new ConfigSchema();
	static final ConfigAttributeSchema<String> FIELD_NAME = FIELD_SCHEMA.defineString(
		"name", NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<TYPE> FIELD_TYPE = FIELD_SCHEMA.defineEnum(
		"type", TYPE.class, AllowedValues.of(new HashSet<>(GRPC_TYPE))
	);
	static final ConfigAttributeSchema<Boolean>	FIELD_NAME_REGEX = FIELD_SCHEMA.defineBoolean(
		"name-regex", false
	);
	static final ConfigAttributeSchema<String> FIELD_REGEX = FIELD_SCHEMA.defineString(
		"regex", null, ConfigAttributeConstraint.noConstraint()
	);
	static final ConfigAttributeSchema<Integer>	FIELD_MAX_LEN = FIELD_SCHEMA.defineInt(
		"max-len", 100, Range.atLeast(1)
	);
	static final ConfigAttributeSchema<Integer>	FIELD_MIN_OCCURRENCES = FIELD_SCHEMA.defineInt(
		"min-occurrences", -1, Range.atLeast(1)
	);
	static final ConfigAttributeSchema<String> FIELD_TEMPLATE = FIELD_SCHEMA.defineString(
		"template", null, NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<Long> FIELD_MAX_SIZE = FIELD_SCHEMA.defineLong(
		"max-size", -1L, Range.atLeast(1L)
	);
	static final ConfigAttributeSchema<String> FIELD_RANGE= FIELD_SCHEMA.defineString(
		"range", null, NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<Collection<String>> FIELD_ALLOWED_ENUM_VALUES = FIELD_SCHEMA.defineStringCollection(
		"allowed-enum-values", (Collection<String>) null, ConfigAttributeConstraint.noConstraint()
	);

	/**
	 * Map keys are limited to these four scalar types, and MAP_KEY_FIELD_TYPE turns the list into
	 * the allowed set for key-type.
	 */
	private static final List<TYPE> ALLOWED_MAP_KEY_VALUE = List.of(
		TYPE.STRING, TYPE.LONG, TYPE.INT, TYPE.BOOLEAN
	);
	static final ConfigAttributeSchema<TYPE> MAP_KEY_FIELD_TYPE = new ConfigSchema().defineEnum(
		"key-type", TYPE.class, AllowedValues.of(new HashSet<>(ALLOWED_MAP_KEY_VALUE))
	);
	/**
	 * This keeps every field type except MAP, so a map value cannot itself be declared as a map:
	 * of the eleven entries in GRPC_TYPE, ten remain. It depends on GRPC_TYPE being initialized
	 * first, which its position above guarantees.
	 */
	private static final List<TYPE> ALLOWED_MAP_VALUE_VALUE = GRPC_TYPE.stream()
		.filter(type -> type != TYPE.MAP)
		.collect(Collectors.toList());
	static final ConfigAttributeSchema<TYPE> MAP_VALUE_FIELD_TYPE = new ConfigSchema().defineEnum(
		"value-type", TYPE.class, AllowedValues.of(new HashSet<>(ALLOWED_MAP_VALUE_VALUE))
	);

	public static final ConfigSchema TEMPLATE_SCHEMA = new ConfigSchema();
	public static final ConfigAttributeSchema<String> TEMPLATE_NAME = TEMPLATE_SCHEMA.defineString(
		"name", NonEmptyString.nonEmpty()
	);

	private static final ConfigSchema API_SCHEMA = new ConfigSchema();
	static final ConfigAttributeSchema<String> API_SERVICE_NAME = API_SCHEMA.defineString(
		"service-name", NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<String> API_METHOD = API_SCHEMA.defineString(
		"method", NonEmptyString.nonEmpty()
	);
	/**
	 * stream-limit is declared with 1 and a lower bound of 1, so a configured limit of zero or
	 * less is outside the range.
	 */
	static final ConfigAttributeSchema<Integer> API_STREAM_LIMIT = API_SCHEMA.defineInt(
		"stream-limit", 1, Range.atLeast(1)
	);
	/**
	 * Unlike FIELD_TEMPLATE, the API's template attribute carries no constraint.
	 */
	static final ConfigAttributeSchema<String> API_TEMPLATE = API_SCHEMA.defineString(
		"template", null, ConfigAttributeConstraint.noConstraint()
	);

	private static final ConfigSchema API_GROUP_SCHEMA = new ConfigSchema();
	static final ConfigAttributeSchema<String> API_GROUP_SERVICE_NAME = API_GROUP_SCHEMA.defineString(
		"service-name", NonEmptyString.nonEmpty()
	);

	private static final ConfigSchema REQUEST_METADATA_SCHEMA = new ConfigSchema();
	static final ConfigAttributeSchema<String> REQUEST_METADATA_NAME = REQUEST_METADATA_SCHEMA.defineString(
		"name", NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<Boolean> REQUEST_METADATA_SECRET = REQUEST_METADATA_SCHEMA.defineBoolean(
		"secret", false
	);

	/**
	 * Response metadata mirrors the request metadata schema attribute for attribute, but it is
	 * kept as a separate schema.
	 */
	private static final ConfigSchema RESPONSE_METADATA_SCHEMA = new ConfigSchema();
	static final ConfigAttributeSchema<String> RESPONSE_METADATA_NAME = RESPONSE_METADATA_SCHEMA.defineString(
		"name", NonEmptyString.nonEmpty()
	);
	static final ConfigAttributeSchema<Boolean> RESPONSE_METADATA_SECRET = RESPONSE_METADATA_SCHEMA.defineBoolean(
		"secret", false
	);
}
