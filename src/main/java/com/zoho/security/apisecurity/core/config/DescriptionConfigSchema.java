/*
 * Declares a configuration schema for a description entry with two string attributes, NAME and
 * VALUE. The schema is built with APIContractDataUtil::hoistLiteral as its constructor argument.
 * Both attributes are registered on the shared static CONFIG_SCHEMA, which must already be
 * initialised when they are defined.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * Schema for API Description configuration
 *
 */
final public class DescriptionConfigSchema {
    /**
     * Configuration Schema for description
     */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIContractDataUtil::hoistLiteral);

    /**
     * Name for API Feature Description
     */
    public static final ConfigAttributeSchema<String> NAME = CONFIG_SCHEMA.defineString("NAME");

    /**
     * Value for API Feature Description
     */
    public static final ConfigAttributeSchema<String> VALUE = CONFIG_SCHEMA.defineString("VALUE");

    /**
     * The private constructor stops instantiation, so the class only holds static schema
     * constants.
     */
    private DescriptionConfigSchema() {
    }
}
