/*
 * Declares the schema for an example with a NAME and a VALUE. Like the description schema, it is
 * built with APIContractDataUtil::hoistLiteral. NAME passes null as its second argument and
 * carries a non-empty-string constraint, so a missing or empty name fails validation. VALUE is an
 * unconstrained string.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * Schema for API Feature Example configuration
 *
 */
final public class ExampleConfigSchema {

    /**
     * Configuration Schema for Example
     */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema(APIContractDataUtil::hoistLiteral);

    /**
     * Name of the example to representing it uniquely 
     */
    public static final ConfigAttributeSchema<String> NAME = CONFIG_SCHEMA.defineString("NAME", null, ConfigAttributeConstraint.NonEmptyString.nonEmpty());

    /**
     * Value for the example
     */
    public static final ConfigAttributeSchema<String> VALUE = CONFIG_SCHEMA.defineString("VALUE");

    /**
     * The private constructor stops instantiation, so the class only holds static schema
     * constants.
     */
    private ExampleConfigSchema() {
    }
}
