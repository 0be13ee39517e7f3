/*
 * Declares the schema for a named regex entry. VALUE is parsed as a java.util.regex.Pattern
 * through definePattern, and DESCRIPTION must be non-null. TIMEOUT and ITERATION are integers that
 * must each be at least 1. For example, a TIMEOUT of 0 or an ITERATION of -5 is rejected, while 1
 * is accepted. NAME is an unconstrained string. Every attribute is registered on the single static
 * CONFIG_SCHEMA, which is initialised first.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

import java.util.regex.Pattern;

/**
 * Schema for regex usage pattern validation
 *
 */
final public class RegexConfigurationSchema {
    /**
     * Configuration Schema for regex pattern validation
     */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /**
     * Name of the regex pattern
     */
    public static final ConfigAttributeSchema<String> NAME = CONFIG_SCHEMA.defineString("NAME");

    /**
     * Regex pattern
     */
    public static final ConfigAttributeSchema<Pattern> VALUE = CONFIG_SCHEMA.definePattern("VALUE");

    /**
     * Description for regex
     */
    public static final ConfigAttributeSchema<String> DESCRIPTION = CONFIG_SCHEMA.defineString("DESCRIPTION", null, ConfigAttributeConstraint.nonNull());

    /**
     * Pattern matching timeout
     */
    public static final ConfigAttributeSchema<Integer> TIMEOUT = CONFIG_SCHEMA.defineInt("TIMEOUT", null, ConfigAttributeConstraint.Range.atLeast(1));

    /**
     * Pattern matching iterations count
     */
    public static final ConfigAttributeSchema<Integer> ITERATION = CONFIG_SCHEMA.defineInt("ITERATION", null, ConfigAttributeConstraint.Range.atLeast(1));

    /**
     * The private constructor stops instantiation, so the class only holds schema constants.
     */
    private RegexConfigurationSchema() {

    }
}
