/*
 * Lists the apisecurity.* properties read from the top-level CONFIGURATIONS block, along with
 * their fallback values. The four boolean switches are defined with a null default rather than
 * their DEFAULT_ constant, which keeps an unset property apart from an explicit true or false. The
 * OAS exposure enum and the MCP provider class name carry their defaults inside the schema itself.
 */
package com.zoho.security.apisecurity.config;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.mcp.DefaultMCPSecurityProvider;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;

public final class APISecurityConfigPropertySchema {
    
    private APISecurityConfigPropertySchema() {
    }
    
    public static final boolean DEFAULT_OAS_GENERATOR_ENABLED = true;
    public static final boolean DEFAULT_MCP_ENABLED = true;
    public static final boolean DEFAULT_WELL_KNOWN_CATALOG_ENABLED = false;
    public static final boolean DEFAULT_OAS_REFERENCE_VALIDATION_ENABLED = true;

    public static final APISecurityConfiguration.OASExternalExposure DEFAULT_OAS_EXTERNAL_EXPOSURE = 
                                                    APISecurityConfiguration.OASExternalExposure.OAUTH_ONLY;

    /**
     * Fully qualified name of DefaultMCPSecurityProvider, obtained from Class.getName().
     */
    public static final String DEFAULT_MCP_PROVIDER = DefaultMCPSecurityProvider.class.getName();


    public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

    /**
     * The cast selects the defineBoolean overload that takes a Boolean default, and leaves that
     * default null.
     */
    public static final ConfigAttributeSchema<Boolean> OAS_GENERATOR_ENABLED = 
                                        CONFIG_SCHEMA.defineBoolean("apisecurity.oas.generator.enable", (Boolean) null);
    
    public static final ConfigAttributeSchema<Boolean> MCP_ENABLED = 
                                        CONFIG_SCHEMA.defineBoolean("apisecurity.mcp.enable", (Boolean) null);
    
    public static final ConfigAttributeSchema<Boolean> WELL_KNOWN_CATALOG_ENABLED = 
                                        CONFIG_SCHEMA.defineBoolean("apisecurity.wellknown.catalog.enable", (Boolean) null);
    
    public static final ConfigAttributeSchema<Boolean> OAS_REFERENCE_VALIDATION_ENABLED =
                                        CONFIG_SCHEMA.defineBoolean("apisecurity.oas.reference.validation.enable", (Boolean) null);
    
    public static final ConfigAttributeSchema<APISecurityConfiguration.OASExternalExposure> OAS_EXTERNAL_EXPOSE = 
                                        CONFIG_SCHEMA.defineEnum("apisecurity.oas.external.expose", APISecurityConfiguration.OASExternalExposure.class, DEFAULT_OAS_EXTERNAL_EXPOSURE);

    public static final ConfigAttributeSchema<String> MCP_PROVIDER_CLASS = 
                                        CONFIG_SCHEMA.defineString("apisecurity.mcp.provider.class", DEFAULT_MCP_PROVIDER);



}
