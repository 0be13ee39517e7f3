/*
 * Describes one NAME/VALUE pair in an authentication provider's CONFIGURATION list; NAME is also
 * the key that configurationName extracts for that list.
 */
package com.zoho.security.apisecurity.auth.config;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

public final class AuthProviderConfigurationSchema {

    private AuthProviderConfigurationSchema() {
    }
    
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();
    
    public static final ConfigAttributeSchema<String> NAME = 
                                        CONFIG_SCHEMA.defineString("NAME");
    
    public static final ConfigAttributeSchema<String> VALUE = 
                                        CONFIG_SCHEMA.defineString("VALUE");
    
}
