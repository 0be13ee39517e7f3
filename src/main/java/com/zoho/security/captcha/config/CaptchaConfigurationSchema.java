/*
 * Schema of the captcha module's configuration node (CAPTCHA_CONFIGURATION): its CONFIGURATION list
 * of NAME/VALUE properties, keyed by NAME so that a remote property replaces the build property of
 * the same name when remote configuration is laid over the build configuration.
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

	static List<String> propertyName(DataFormat<?> data) throws ConfigValidationException {
		String name = PROPERTY_NAME.getValidValueFrom(data);
		if (name == null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, PROPERTY_NAME.getAttributeName(), null, "Captcha configuration property without NAME");
		}
		return Collections.singletonList(name);
	}
}
