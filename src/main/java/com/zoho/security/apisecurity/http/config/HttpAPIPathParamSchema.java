/*
 * Adds path-segment options to the shared parameter schema instead of building a new schema.
 */
package com.zoho.security.apisecurity.http.config;

import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * <p> Config schema definitions for API. </p>
 **/
public final class HttpAPIPathParamSchema {
    /**
     * This is an alias, not a copy: the attributes below are registered on
     * SchemaConfigSchema.CONFIG_SCHEMA itself.
     */
    public static final ConfigSchema CONFIG_SCHEMA = SchemaConfigSchema.CONFIG_SCHEMA;

    public static final ConfigAttributeSchema<Boolean> CATCH_ALL = CONFIG_SCHEMA.defineBoolean("CATCH_ALL", false);
    /**
     * Explicit values for MAX_SEGMENTS are constrained by Range.atLeast(2).
     */
    public static final ConfigAttributeSchema<Integer> MAX_SEGMENTS = CONFIG_SCHEMA.defineInt("MAX_SEGMENTS", -1, ConfigAttributeConstraint.Range.atLeast(2));

    private HttpAPIPathParamSchema() {
        // no instance
    }
}
