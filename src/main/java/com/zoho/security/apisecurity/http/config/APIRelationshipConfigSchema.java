/*
 * Declares the attribute layouts for how one API relates to others: values taken from another API,
 * outputs it exposes, dependencies, related targets and fallbacks. Each nested holder builds its
 * own ConfigSchema and registers its attributes on it as its static fields initialize. The five
 * schemas therefore stay independent, and a key such as "description" can appear in several of
 * them without clashing. Callers validate config against each SCHEMA and read typed values through
 * the attribute constants.
 */
package com.zoho.security.apisecurity.http.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

/**
 * <p> Config schema definitions for API Relationships. </p>
 **/
public final class APIRelationshipConfigSchema {
    private APIRelationshipConfigSchema() {
        // no instance
    }

    public static final class ValueFrom {
        /**
         * SCHEMA must stay above the attribute fields. Static fields initialize in textual order
         * and every define call below runs on this instance, so moving it down would leave it null
         * while the class initializes.
         */
        public static final ConfigSchema SCHEMA = new ConfigSchema();

        public static final ConfigAttributeSchema<String> SOURCE = SCHEMA.defineString("source-api");
        public static final ConfigAttributeSchema<String> NAME = SCHEMA.defineString("name");
        /**
         * SOURCE and NAME pass only a key. This attribute and the next one instead pass a null
         * default together with a nonNull() constraint.
         */
        public static final ConfigAttributeSchema<String> SOURCE_OUTPUT = SCHEMA.defineString("source-api-output", null, ConfigAttributeConstraint.nonNull());
        public static final ConfigAttributeSchema<String> SOURCE_DESCRIPTION = SCHEMA.defineString("source-description", null, ConfigAttributeConstraint.nonNull());

        private ValueFrom() {
            // no instance
        }
    }

    public static final class Output {
        /**
         * Output follows the same pattern as ValueFrom, as do DependsOn, Related and Fallback.
         * Each owns a fresh schema, so attributes defined here are never registered on the other
         * holders.
         */
        public static final ConfigSchema SCHEMA = new ConfigSchema();

        public static final ConfigAttributeSchema<String> NAME = SCHEMA.defineString("name");
        public static final ConfigAttributeSchema<String> JSON_PATH = SCHEMA.defineString("json-path");
        public static final ConfigAttributeSchema<String> DESCRIPTION = SCHEMA.defineString("description", null, ConfigAttributeConstraint.nonNull());

        private Output() {
            // no instance
        }
    }

    public static final class DependsOn {
        public static final ConfigSchema SCHEMA = new ConfigSchema();

        public static final ConfigAttributeSchema<String> TARGET = SCHEMA.defineString("target");
        public static final ConfigAttributeSchema<String> SUCCESS_CRITERIA = SCHEMA.defineString("success-criteria", null, ConfigAttributeConstraint.nonNull());
        public static final ConfigAttributeSchema<String> DESCRIPTION = SCHEMA.defineString("description", null, ConfigAttributeConstraint.nonNull());

        private DependsOn() {
            // no instance
        }
    }

    public static final class Related {
        public static final ConfigSchema SCHEMA = new ConfigSchema();

        public static final ConfigAttributeSchema<String> TARGET = SCHEMA.defineString("target");
        public static final ConfigAttributeSchema<String> PARAMETER = SCHEMA.defineString("parameter", null, ConfigAttributeConstraint.nonNull());
        public static final ConfigAttributeSchema<String> DESCRIPTION = SCHEMA.defineString("description", null, ConfigAttributeConstraint.nonNull());

        private Related() {
            // no instance
        }
    }

    public static final class Fallback {
        public static final ConfigSchema SCHEMA = new ConfigSchema();

        public static final ConfigAttributeSchema<String> TARGET = SCHEMA.defineString("target");
        public static final ConfigAttributeSchema<String> DESCRIPTION = SCHEMA.defineString("description", null, ConfigAttributeConstraint.nonNull());

        private Fallback() {
            // no instance
        }
    }
}
