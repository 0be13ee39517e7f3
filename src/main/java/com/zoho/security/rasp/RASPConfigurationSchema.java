/*
 * Schema of the RASP module's configuration node (RASP_CONFIGURATION): its CONFIGURATION list of
 * NAME/VALUE properties (rasp.enable, attack.stack.trace.*, attack.taint.tracker.*), and one list
 * of policies per runtime check (SSRF_POLICY, SQL_INJECTION_POLICY, FILE_PATH_TRAVERSAL_POLICY,
 * CODE_INJECTION_POLICY, IDOR_POLICY). Every policy has a NAME and an ACTION (BLOCK, EVENT or
 * ALLOW; EVENT when absent); SSRF policies add URL_RULES (NAME/REGEX), USE_BUILT_IN_DETECTIONS
 * (default true), TOKEN_EXPOSURE_PROTECTION (default false) and TOKEN_EXCLUDE_DOMAINS
 * (TOKEN_TYPE/DOMAINS); path traversal policies add ALLOWED_PATHS; IDOR policies add
 * ALLOWED_DATASPACES. An absent policy list turns that check off. Entries are
 * keyed by NAME, so when remote configuration is laid over the build configuration a remote
 * property replaces the build property of the same name and other build properties stay.
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class RASPConfigurationSchema {

	private RASPConfigurationSchema() {
	}

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	public static final ConfigSchema PROPERTY_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> PROPERTY_NAME = PROPERTY_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<String> PROPERTY_VALUE = PROPERTY_SCHEMA.defineString("VALUE", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CONFIGURATION = CONFIG_SCHEMA.defineConfigCollection("CONFIGURATION",
			PROPERTY_SCHEMA, RASPConfigurationSchema::propertyName, Collections.emptyList());

	public static final ConfigSchema POLICY_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> POLICY_NAME = POLICY_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Action.ACTION_TYPE> POLICY_ACTION = POLICY_SCHEMA.defineEnum("ACTION", Action.ACTION_TYPE.class, Action.ACTION_TYPE.EVENT);

	public static final ConfigSchema RULE_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> RULE_NAME = RULE_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Pattern> RULE_REGEX = RULE_SCHEMA.definePattern("REGEX");

	public static final ConfigSchema TOKEN_EXCLUDE_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> TOKEN_TYPE = TOKEN_EXCLUDE_SCHEMA.defineString("TOKEN_TYPE", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Collection<String>> EXCLUDE_DOMAINS = TOKEN_EXCLUDE_SCHEMA.defineStringCollection("DOMAINS", Collections.emptyList());

	public static final ConfigSchema SSRF_POLICY_SCHEMA = new ConfigSchema(POLICY_SCHEMA);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> URL_RULES = SSRF_POLICY_SCHEMA.defineConfigCollection("URL_RULES", RULE_SCHEMA,
			RASPConfigurationSchema::ruleName, Collections.emptyList());

	public static final ConfigAttributeSchema<Boolean> USE_BUILT_IN_DETECTIONS = SSRF_POLICY_SCHEMA.defineBoolean("USE_BUILT_IN_DETECTIONS", Boolean.TRUE);

	public static final ConfigAttributeSchema<Boolean> TOKEN_EXPOSURE_PROTECTION = SSRF_POLICY_SCHEMA.defineBoolean("TOKEN_EXPOSURE_PROTECTION", Boolean.FALSE);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> TOKEN_EXCLUDE_DOMAINS = SSRF_POLICY_SCHEMA.defineConfigCollection("TOKEN_EXCLUDE_DOMAINS",
			TOKEN_EXCLUDE_SCHEMA, data -> Collections.singletonList(TOKEN_TYPE.getValidValueFrom(data)), Collections.emptyList());

	public static final ConfigSchema PATH_TRAVERSAL_POLICY_SCHEMA = new ConfigSchema(POLICY_SCHEMA);

	public static final ConfigAttributeSchema<Collection<String>> ALLOWED_PATHS = PATH_TRAVERSAL_POLICY_SCHEMA.defineStringCollection("ALLOWED_PATHS", Collections.emptyList());

	public static final ConfigSchema IDOR_POLICY_SCHEMA = new ConfigSchema(POLICY_SCHEMA);

	public static final ConfigAttributeSchema<Collection<String>> ALLOWED_DATASPACES = IDOR_POLICY_SCHEMA.defineStringCollection("ALLOWED_DATASPACES", Collections.emptyList());

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> SSRF_POLICY = CONFIG_SCHEMA.defineConfigCollection("SSRF_POLICY",
			SSRF_POLICY_SCHEMA, RASPConfigurationSchema::policyName, null);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> SQL_INJECTION_POLICY = CONFIG_SCHEMA.defineConfigCollection("SQL_INJECTION_POLICY",
			POLICY_SCHEMA, RASPConfigurationSchema::policyName, null);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> FILE_PATH_TRAVERSAL_POLICY = CONFIG_SCHEMA.defineConfigCollection("FILE_PATH_TRAVERSAL_POLICY",
			PATH_TRAVERSAL_POLICY_SCHEMA, RASPConfigurationSchema::policyName, null);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CODE_INJECTION_POLICY = CONFIG_SCHEMA.defineConfigCollection("CODE_INJECTION_POLICY",
			POLICY_SCHEMA, RASPConfigurationSchema::policyName, null);

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> IDOR_POLICY = CONFIG_SCHEMA.defineConfigCollection("IDOR_POLICY",
			IDOR_POLICY_SCHEMA, RASPConfigurationSchema::policyName, null);

	/**
	 * Policies are keyed by NAME, so a remote policy replaces the build policy of the same name.
	 */
	static List<String> policyName(DataFormat<?> data) throws ConfigValidationException {
		return Collections.singletonList(required(POLICY_NAME, data, "RASP policy without NAME"));
	}

	/**
	 * A rule needs both its NAME and its REGEX.
	 */
	static List<String> ruleName(DataFormat<?> data) throws ConfigValidationException {
		required(RULE_REGEX, data, "RASP rule without REGEX");
		return Collections.singletonList(required(RULE_NAME, data, "RASP rule without NAME"));
	}

	private static <T> T required(ConfigAttributeSchema<T> attribute, DataFormat<?> data, String message) throws ConfigValidationException {
		T value = attribute.getValidValueFrom(data);
		if (value == null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, attribute.getAttributeName(), null, message);
		}
		return value;
	}

	/**
	 * Every property must have a NAME, since the NAME is what a remote property replaces.
	 */
	static List<String> propertyName(DataFormat<?> data) throws ConfigValidationException {
		String name = PROPERTY_NAME.getValidValueFrom(data);
		if (name == null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, PROPERTY_NAME.getAttributeName(), null, "RASP configuration property without NAME");
		}
		return Collections.singletonList(name);
	}
}
