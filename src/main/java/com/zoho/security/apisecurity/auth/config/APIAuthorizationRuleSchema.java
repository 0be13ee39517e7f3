/*
 * Describes one authorization rule: NAME, PROVIDER, a PERMISSIONS string collection that defaults
 * to an empty list, and PRINCIPAL and OPERATION. PRINCIPAL and OPERATION both have a null default
 * together with the nonNull constraint, so they must be supplied.
 */
package com.zoho.security.apisecurity.auth.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

import java.util.Collection;
import java.util.Collections;

public final class APIAuthorizationRuleSchema {
    
    private APIAuthorizationRuleSchema() {
    }
    
    /**
     * Declared before the attributes, which register on it as the static fields initialize in
     * order.
     */
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();
    
    public static final ConfigAttributeSchema<String> NAME = 
                                        CONFIG_SCHEMA.defineString("NAME");

    public static final ConfigAttributeSchema<String> PROVIDER = 
                                        CONFIG_SCHEMA.defineString("PROVIDER");
    
    public static final ConfigAttributeSchema<Collection<String>> PERMISSIONS =
                                        CONFIG_SCHEMA.defineStringCollection("PERMISSIONS", Collections.emptyList());
    
    public static final ConfigAttributeSchema<String> PRINCIPAL = 
                                        CONFIG_SCHEMA.defineString("PRINCIPAL", null, ConfigAttributeConstraint.nonNull());
    
    public static final ConfigAttributeSchema<String> OPERATION = 
                                        CONFIG_SCHEMA.defineString("OPERATION", null, ConfigAttributeConstraint.nonNull());
}
