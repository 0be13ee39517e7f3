/*
 * Declares the schema for external docs with URL and DESCRIPTION string attributes on a plain
 * ConfigSchema. URL has no constraint. DESCRIPTION carries a nonNull constraint, so a config
 * without a description fails validation.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * Schema for external docs configuration
 *
 */
final public class ExternalDocsConfigSchema {

    /**
     * Configuration Schema for external docs
     */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /**
     * external docs url
     */
    public static final ConfigAttributeSchema<String> URL = CONFIG_SCHEMA.defineString("URL");
    
    /**
     * external docs description
     */
    public static final ConfigAttributeSchema<String> DESCRIPTION = CONFIG_SCHEMA.defineString("DESCRIPTION",null, ConfigAttributeConstraint.nonNull());

    /**
     * The private constructor stops instantiation, so the class only holds static schema
     * constants.
     */
    private ExternalDocsConfigSchema() {
    }
}
