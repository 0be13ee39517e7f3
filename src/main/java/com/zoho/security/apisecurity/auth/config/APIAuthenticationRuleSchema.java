/*
 * Describes one authentication rule: its NAME, the PROVIDER it refers to, a MODE from
 * APIAuthenticationRule.Mode that defaults to REQUIRED, and a TYPE. CONFIG_SCHEMA comes first
 * because the attributes register on it during static initialization.
 */
package com.zoho.security.apisecurity.auth.config;

import com.zoho.security.apisecurity.auth.APIAuthenticationRule;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

public final class APIAuthenticationRuleSchema {

    private APIAuthenticationRuleSchema() {
    }
    
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();
    
    public static final ConfigAttributeSchema<String> NAME = 
                                        CONFIG_SCHEMA.defineString("NAME");

    public static final ConfigAttributeSchema<String> PROVIDER =
                                        CONFIG_SCHEMA.defineString("PROVIDER");
    
    public static final ConfigAttributeSchema<APIAuthenticationRule.Mode> MODE =
                                        CONFIG_SCHEMA.defineEnum("MODE", 
                                            APIAuthenticationRule.Mode.class, APIAuthenticationRule.Mode.REQUIRED);
    
    /**
     * TYPE has no default and carries the nonNull constraint, so a rule without TYPE is rejected
     * by that constraint.
     */
    public static final ConfigAttributeSchema<String> TYPE =
                                        CONFIG_SCHEMA.defineString("TYPE",
                                            null, ConfigAttributeConstraint.nonNull());
}
