/*
 * Describes one authentication provider entry: a NAME, a TYPE that must be present, and a
 * CONFIGURATIONS block whose CONFIGURATION entries follow AuthProviderConfigurationSchema and are
 * keyed through configurationName. CONFIGURATIONS_SCHEMA is declared before CONFIGURATIONS and
 * CONFIGURATION because static fields initialize in textual order, and both register on it.
 */
package com.zoho.security.apisecurity.auth.config;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class APIAuthenticationProviderSchema {
    
    private APIAuthenticationProviderSchema() {
    }
    
    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();
    
    public static final ConfigSchema CONFIGURATIONS_SCHEMA = new ConfigSchema();
    
    public static final ConfigAttributeSchema<String> NAME = 
                                        CONFIG_SCHEMA.defineString("NAME");
    
    /**
     * TYPE has a null default plus the nonNull constraint, so a provider has to supply it.
     */
    public static final ConfigAttributeSchema<String> TYPE = 
                                        CONFIG_SCHEMA.defineString("TYPE", null, ConfigAttributeConstraint.nonNull());
    
    public static final ConfigAttributeSchema<DataFormat<?>> CONFIGURATIONS = 
                                        CONFIG_SCHEMA.defineConfig("CONFIGURATIONS", CONFIGURATIONS_SCHEMA, FormatFactory.MAP.newInstance());
    
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> CONFIGURATION = 
                                        CONFIGURATIONS_SCHEMA.defineConfigCollection("CONFIGURATION", AuthProviderConfigurationSchema.CONFIG_SCHEMA, APIAuthenticationProviderSchema::configurationName, Collections.emptyList());
    
    /**
     * Gives each CONFIGURATION entry exactly one key, its validated NAME; an entry whose NAME
     * fails validation throws ConfigValidationException instead of getting a key.
     */
    static List<String> configurationName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(AuthProviderConfigurationSchema.NAME.getValidValueFrom(data));
    }
}
