/*
 * Schema of the captcha module's configuration node (CAPTCHA_CONFIGURATION): its CONFIGURATION list
 * of NAME/VALUE properties (see CaptchaConfigPropertySchema) and its CHALLENGE_PROFILE list (NAME,
 * TEXT_LENGTH, EXPIRY_SECONDS), both keyed by NAME so that a remote entry replaces the build entry
 * of the same name when remote configuration is laid over the build configuration.
 */
package com.zoho.security.captcha.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CaptchaConfigurationSchema {

	private CaptchaConfigurationSchema() {
	}

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	public static final ConfigSchema PROPERTY_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> PROPERTY_NAME = PROPERTY_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<String> PROPERTY_VALUE = PROPERTY_SCHEMA.defineString("VALUE", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CONFIGURATION = CONFIG_SCHEMA.defineConfigCollection("CONFIGURATION",
			PROPERTY_SCHEMA, CaptchaConfigurationSchema::propertyName, Collections.emptyList());

	public static final ConfigSchema PROFILE_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> PROFILE_NAME = PROFILE_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	/** Characters in the challenge text. */
	public static final ConfigAttributeSchema<Integer> PROFILE_TEXT_LENGTH = PROFILE_SCHEMA.defineInt("TEXT_LENGTH", 6, ConfigAttributeConstraint.Range.between(4, 10));

	/** Seconds a challenge may be answered (and a passed one redeemed) after it was issued. */
	public static final ConfigAttributeSchema<Integer> PROFILE_EXPIRY_SECONDS = PROFILE_SCHEMA.defineInt("EXPIRY_SECONDS", 300, ConfigAttributeConstraint.Range.between(5, 86400));

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CHALLENGE_PROFILE = CONFIG_SCHEMA.defineConfigCollection("CHALLENGE_PROFILE",
			PROFILE_SCHEMA, CaptchaConfigurationSchema::profileName, Collections.emptyList());

	static List<String> propertyName(DataFormat<?> data) throws ConfigValidationException {
		return Collections.singletonList(requiredName(PROPERTY_NAME, data, "Captcha configuration property without NAME"));
	}

	static List<String> profileName(DataFormat<?> data) throws ConfigValidationException {
		return Collections.singletonList(requiredName(PROFILE_NAME, data, "Captcha challenge profile without NAME"));
	}

	private static String requiredName(ConfigAttributeSchema<String> attribute, DataFormat<?> data, String message) throws ConfigValidationException {
		String name = attribute.getValidValueFrom(data);
		if (name == null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, attribute.getAttributeName(), null, message);
		}
		return name;
	}
}
