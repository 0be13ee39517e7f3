/*
 * Defines the top-level API security configuration. A root schema holds plural containers
 * (REGEXES, DESCRIPTIONS, EXAMPLES, SCHEMAS, authentication providers and rules, authorization
 * rules, APIS), and each container holds a collection of singular entries keyed by a name or, for
 * HTTP_API, by an HttpAPIKey. The root schema carries normalize. It first copies the PROPERTY
 * name/value pairs under CONFIGURATIONS into map entries, and then, for XML input only, copies
 * nested DESCRIPTION text onto the parent elements as an attribute.
 */
package com.zoho.security.apisecurity.config;

import com.zoho.security.apisecurity.auth.config.APIAuthenticationProviderSchema;
import com.zoho.security.apisecurity.auth.config.APIAuthenticationRuleSchema;
import com.zoho.security.apisecurity.auth.config.APIAuthorizationRuleSchema;
import com.zoho.security.apisecurity.core.config.DescriptionConfigSchema;
import com.zoho.security.apisecurity.core.config.ExampleConfigSchema;
import com.zoho.security.apisecurity.core.config.RegexConfigurationSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.XMLDataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class APISecurityConfigurationSchema {
    
    private APISecurityConfigurationSchema() {
    }
    
    /**
     * Only the root schema is built with the normalize hook; the container schemas below are
     * created without one.
     */
    public static final ConfigSchema CONFIG_SCHEMA = 
                                    new ConfigSchema(APISecurityConfigurationSchema::normalize);
    
    // Plural attribute schemas
    public static final ConfigSchema REGEXES_SCHEMA = new ConfigSchema();
    public static final ConfigSchema DESCRIPTIONS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema EXAMPLES_SCHEMA = new ConfigSchema();
    public static final ConfigSchema SCHEMAS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema AUTHENTICATION_PROVIDERS_SCHEMA = new ConfigSchema();
    public static final ConfigSchema AUTHENTICATION_RULES_SCHEMA = new ConfigSchema();
    public static final ConfigSchema AUTHORIZATION_RULES_SCHEMA = new ConfigSchema();
    /**
     * These container schemas must be initialized before the attributes below register into them,
     * because static fields run in textual order and an earlier reference would see null.
     */
    public static final ConfigSchema APIS_SCHEMA = new ConfigSchema();

    
    /*
     * Plural attribute
     */
    public static final ConfigAttributeSchema<DataFormat<?>> CONFIGURATIONS =
                                        CONFIG_SCHEMA.defineConfig("CONFIGURATIONS", APISecurityConfigPropertySchema.CONFIG_SCHEMA, 
                                                                                                    FormatFactory.MAP.newInstance());
    /**
     * Each plural attribute registers on CONFIG_SCHEMA, with its own
     * FormatFactory.MAP.newInstance() call as its default.
     */
    public static final ConfigAttributeSchema<DataFormat<?>> REGEXES = 
                                        CONFIG_SCHEMA.defineConfig("REGEXES", REGEXES_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> DESCRIPTIONS = 
                                        CONFIG_SCHEMA.defineConfig("DESCRIPTIONS", DESCRIPTIONS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> EXAMPLES = 
                                        CONFIG_SCHEMA.defineConfig("EXAMPLES", EXAMPLES_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> SCHEMAS =
                                        CONFIG_SCHEMA.defineConfig("SCHEMAS", SCHEMAS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> AUTHENTICATION_PROVIDERS =
                                        CONFIG_SCHEMA.defineConfig("AUTHENTICATION_PROVIDERS",
                                            AUTHENTICATION_PROVIDERS_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> AUTHENTICATION_RULES =
                                        CONFIG_SCHEMA.defineConfig("AUTHENTICATION_RULES",
                                            AUTHENTICATION_RULES_SCHEMA, FormatFactory.MAP.newInstance());
    public static final ConfigAttributeSchema<DataFormat<?>> AUTHORIZATION_RULES =
                                        CONFIG_SCHEMA.defineConfig("AUTHORIZATION_RULES",
                                            AUTHORIZATION_RULES_SCHEMA, FormatFactory.MAP.newInstance());
    /**
     * APIS is the only plural attribute defined without a default value argument.
     */
    public static final ConfigAttributeSchema<DataFormat<?>> APIS =
                                        CONFIG_SCHEMA.defineConfig("APIS", APIS_SCHEMA);
    
    /*
     * Singular attribute
     */
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> REGEX = 
                                        REGEXES_SCHEMA.defineConfigCollection("REGEX", RegexConfigurationSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::regexName, Collections.emptyList());
    
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> DESCRIPTION = 
                                        DESCRIPTIONS_SCHEMA.defineConfigCollection("DESCRIPTION", DescriptionConfigSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::descriptionName, Collections.emptyList());
    
    /**
     * The EXAMPLE key function comes from SchemaConfigSchema rather than from this class.
     */
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> EXAMPLE = 
                                        EXAMPLES_SCHEMA.defineConfigCollection("EXAMPLE", ExampleConfigSchema.CONFIG_SCHEMA,
                                            SchemaConfigSchema::exampleKey, Collections.emptyList());
    
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> SCHEMA = 
                                        SCHEMAS_SCHEMA.defineConfigCollection("SCHEMA", SchemaConfigSchema.CONFIG_SCHEMA,
                                            SchemaConfigSchema::schemaName, Collections.emptyList());
    
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> AUTHENTICATION_PROVIDER =
                                        AUTHENTICATION_PROVIDERS_SCHEMA.defineConfigCollection("AUTHENTICATION_PROVIDER",
                                            APIAuthenticationProviderSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::providerName,
                                            Collections.emptyList());
    
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> AUTHENTICATION_RULE =
                                        AUTHENTICATION_RULES_SCHEMA.defineConfigCollection("AUTHENTICATION_RULE",
                                            APIAuthenticationRuleSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::authenticationRuleName,
                                            Collections.emptyList());
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> AUTHORIZATION_RULE =
                                        AUTHORIZATION_RULES_SCHEMA.defineConfigCollection("AUTHORIZATION_RULE",
                                            APIAuthorizationRuleSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::authorizationRuleName,
                                            Collections.emptyList());
    /**
     * HTTP_API entries are keyed by an HttpAPIKey rather than a name string; see httpAPIKey.
     */
    public static final ConfigAttributeSchema<Collection<DataFormat<?>>> HTTP_API =
                                        APIS_SCHEMA.defineConfigCollection("HTTP_API", HttpAPIConfigSchema.CONFIG_SCHEMA, APISecurityConfigurationSchema::httpAPIKey, Collections.emptyList());

    /**
     * Mutates the given instance in place and returns it. Flattening runs before the XML check, so
     * map-based input is flattened too, while description hoisting needs the DOM and applies only
     * to XMLDataFormat.
     */
    private static DataFormat<?> normalize(DataFormat<?> data) {
        flattenConfigurations(data);
        if(!(data instanceof XMLDataFormat)) {
            return data;
        }
        XMLDataFormat xml = (XMLDataFormat) data;
        Element doc = xml.getOriginal();
        // Both the DESCRIPTION tag and the DESCRIPTIONS registry name pass through
        // normalizeWriteKey, the same mapping hoistDescriptionOntoParent uses for the attribute
        // name. getElementsByTagName returns DESCRIPTION elements at any depth, in document order.
        hoistDescriptionOntoParent(doc.getElementsByTagName(xml.normalizeWriteKey("DESCRIPTION")), xml.normalizeWriteKey(DESCRIPTIONS.getAttributeName()), xml);
        return data;
    }

    /**
     * Copies the {@code <PROPERTY NAME=".." VALUE=".."/>} children of
     * {@code <CONFIGURATIONS>} into entries (name to value) on the configurations
     * map. The raw PROPERTY children are left in place.
     */
    private static void flattenConfigurations(DataFormat<?> data) {
        // A null data or a missing CONFIGURATIONS child ends the method without any change.
        DataFormat<?> configurations = data == null ? null
                : data.getFirstChildAsFormat(CONFIGURATIONS.getAttributeName());
        if (configurations == null) {
            return;
        }
        // Example: <PROPERTY NAME="apisecurity.mcp.enable" VALUE="false"/> puts the key
        // apisecurity.mcp.enable with value "false", the key that MCP_ENABLED reads, since
        // APISecurityConfigPropertySchema is the schema of CONFIGURATIONS.
        for (DataFormat<?> property : configurations.getAllChildAsFormat("PROPERTY")) {
            String name = property.getString("NAME");
            // A PROPERTY without a NAME is skipped. A null VALUE is still put, and repeated NAMEs
            // are put in document order, so the last one is written last.
            if (name != null) {
                configurations.put(name, property.getString("VALUE"));
            }
        }
    }

    /*
     * Copies the text of each nested DESCRIPTION element onto its parent as an attribute,
     * skipping entries of the DESCRIPTIONS registry and parents that already carry one.
     */
    private static void hoistDescriptionOntoParent(NodeList nodes, String registryElementName, XMLDataFormat xml) {
        // Computed once and used both as the attribute name that is checked and as the one set on
        // the parent.
        String descriptionName = xml.normalizeWriteKey("DESCRIPTION");
        // The NodeList is live, but setting attributes adds or removes no elements, so index-based
        // iteration stays stable.
        for(int index = 0; index < nodes.getLength(); index = index + 1) {
            Element element = (Element) nodes.item(index);
            Node parent = element.getParentNode();
            // A DESCRIPTION directly under the DESCRIPTIONS element is a registry entry, not a
            // nested description, so it is left as it is.
            boolean registryEntry = (parent instanceof Element) && registryElementName.equals(parent.getNodeName());
            // hasAttribute keeps an attribute that is already set, and when a parent has several
            // DESCRIPTION children the first one in document order wins. For example,
            // <API><DESCRIPTION>a</DESCRIPTION><DESCRIPTION>b</DESCRIPTION></API> ends with
            // DESCRIPTION="a". The child elements stay in place.
            if(!registryEntry && parent instanceof Element && !((Element) parent).hasAttribute(descriptionName)) {
                ((Element) parent).setAttribute(descriptionName, element.getTextContent());
            }
        }
    }
    
    /**
     * The name-based key functions each return one validated NAME per entry, so an entry without a
     * valid NAME throws ConfigValidationException instead of being keyed.
     */
    static List<String> regexName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(RegexConfigurationSchema.NAME.getValidValueFrom(data));
    }
    
    static List<String> descriptionName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(DescriptionConfigSchema.NAME.getValidValueFrom(data));
    }
    
    /**
     * Keys AUTHENTICATION_PROVIDER entries by the NAME defined in APIAuthenticationProviderSchema.
     */
    static List<String> providerName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(APIAuthenticationProviderSchema.NAME.getValidValueFrom(data));
    }
    
    static List<String> authenticationRuleName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(APIAuthenticationRuleSchema.NAME.getValidValueFrom(data));
    }
    
    static List<String> authorizationRuleName(DataFormat<?> data) throws ConfigValidationException {
        return Collections.singletonList(APIAuthorizationRuleSchema.NAME.getValidValueFrom(data));
    }

    /**
     * Builds a composite key from PATH, METHOD, ACTION_PARAM_NAME and ACTION_PARAM_VALUE, so two
     * entries with the same path and method but different action parameter values get distinct
     * keys. It is declared to throw Exception, which is broader than the name functions.
     */
    static List<HttpAPIKey> httpAPIKey(DataFormat<?> data) throws Exception {
        return Collections.singletonList(new HttpAPIKey(HttpAPIConfigSchema.PATH.getValidValueFrom(data),
                HttpAPIConfigSchema.METHOD.getValidValueFrom(data),
                HttpAPIConfigSchema.ACTION_PARAM_NAME.getValidValueFrom(data),
                HttpAPIConfigSchema.ACTION_PARAM_VALUE.getValidValueFrom(data)));
    }
}
