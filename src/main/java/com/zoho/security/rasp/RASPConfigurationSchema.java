/*
 * Schema of the RASP module's configuration node (RASP_CONFIGURATION): its CONFIGURATION list of
 * NAME/VALUE properties (rasp.enable, attack.stack.trace.*, attack.taint.tracker.*). Entries are
 * keyed by NAME, so when remote configuration is laid over the build configuration a remote
 * property replaces the build property of the same name and other build properties stay.
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class RASPConfigurationSchema {

	private RASPConfigurationSchema() {
	}

	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	public static final ConfigSchema PROPERTY_SCHEMA = new ConfigSchema();

	public static final ConfigAttributeSchema<String> PROPERTY_NAME = PROPERTY_SCHEMA.defineString("NAME", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<String> PROPERTY_VALUE = PROPERTY_SCHEMA.defineString("VALUE", ConfigAttributeConstraint.NonEmptyString.nonEmpty());

	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CONFIGURATION = CONFIG_SCHEMA.defineConfigCollection("CONFIGURATION",
			PROPERTY_SCHEMA, RASPConfigurationSchema::propertyName, Collections.emptyList());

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
