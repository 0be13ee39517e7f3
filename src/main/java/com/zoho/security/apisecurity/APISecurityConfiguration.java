/*
 * Holds one frozen API security configuration: global settings, named registries of regexes,
 * descriptions, examples, schemas, authentication providers and rules, authorization rules, and
 * the HTTP APIs themselves. The nested Builder gathers these either piece by piece or from a
 * ConfigData tree through builderFrom, which reads settings first and then each registry in an
 * order where later entries can refer to names defined earlier, with APIs last. The private
 * constructor copies every registry into an unmodifiable insertion-ordered map and derives three
 * views from the APIs: the MCP tool index, the module index and the selective-export flag. getData
 * writes the same state back out as a DataFormat tree.
 */
package com.zoho.security.apisecurity;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.agent.config.WAFConfigUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.apisecurity.auth.APIAuthenticationProvider;
import com.zoho.security.apisecurity.auth.APIAuthenticationRule;
import com.zoho.security.apisecurity.auth.APIAuthorizationRule;
import com.zoho.security.apisecurity.config.APISecurityConfigPropertySchema;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.Module;
import com.zoho.security.apisecurity.core.RegexConfiguration;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipConsumerIndex;
import com.zoho.security.apisecurity.mcp.DefaultMCPSecurityProvider;
import com.zoho.security.apisecurity.mcp.MCPSecurityProvider;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.function.CheckedBiFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Entire loaded API security configuration.
 *
 * API names (operation identifiers and MCP tool names) are unique across APIs; registry, schema,
 * provider, and rule names are keyed within their own registry. HTTP operations are indexed by
 * {@link HttpAPIKey} in {@link #apis}, and MCP tools are indexed by tool name in {@link #mcpTools}.
 *
 * Use {@link #builder()} to assemble a configuration, or {@link #APISecurityConfiguration(ConfigData)}
 * to load one from a configuration document.
 *
 */
public final class APISecurityConfiguration {

    /**
     * The Boolean settings here and below stay null when not configured, so each getter can apply
     * its own default while putConfigurations still leaves them out of the written data.
     */
    private final Boolean oasGeneratorEnabled;

    private final Boolean mcpEnabled;

    private final Boolean wellKnownCatalogEnabled;

    /**
     * Always positive when built through the Builder, whose setter turns zero or negative input
     * into 100 and whose field starts at 100.
     */
    private final int mcpToolsPageSize;

    private final Boolean oasReferenceValidationEnabled;

    /**
     * The Builder starts this at the schema default and its setter ignores null, so a built
     * configuration never holds null here.
     */
    private final OASExternalExposure oasExternalExposure;

    /**
     * The Builder starts this as a DefaultMCPSecurityProvider and ignores null in its setter, so
     * putConfigurations can call getClass on it.
     */
    private final MCPSecurityProvider mcpSecurityProvider;

    private final Map<String, RegexConfiguration> regexRegistry;

    private final Map<String, APIAuthenticationProvider> authenticationProviders;

    private final Map<String, APIAuthenticationRule> authenticationRules;

    private final Map<String, APIAuthorizationRule> authorizationRules;

    private final Map<String, Description> descriptions;

    private final Map<String, Example> examples;

    private final Map<String, Schema> schemas;

    /**
     * Every entry here passed Builder.api, so each key equals its API's own key and each API name
     * appears once across the map.
     */
    private final Map<HttpAPIKey, HttpAPI> apis;

    /**
     * Not taken from the Builder; derived from apis, keyed by tool name, in API order.
     */
    private final Map<String, HttpAPIMcpTool> mcpTools;

    /**
     * True as soon as one API returns Boolean.TRUE from isOASExport; a null or false result from
     * every API leaves it false.
     */
    private final boolean oasSelective;

    /**
     * Built from apis by indexModules; empty when no API names a module.
     */
    private final Map<String, Module> modules;

    private APISecurityConfiguration(Builder b) {
        this.oasGeneratorEnabled = b.oasGeneratorEnabled;
        this.mcpEnabled = b.mcpEnabled;
        this.wellKnownCatalogEnabled = b.wellKnownCatalogEnabled;
        this.mcpToolsPageSize = b.mcpToolsPageSize;
        this.oasReferenceValidationEnabled = b.oasReferenceValidationEnabled;
        this.oasExternalExposure = b.oasExternalExposure;
        this.mcpSecurityProvider = b.mcpSecurityProvider;
        // Each registry is copied here, so later changes to the Builder's maps, or a second build
        // call, do not reach this instance.
        this.regexRegistry = immutable(b.regexRegistry);
        this.authenticationProviders = immutable(b.authenticationProviders);
        this.authenticationRules = immutable(b.authenticationRules);
        this.authorizationRules = immutable(b.authorizationRules);
        this.descriptions = immutable(b.descriptions);
        this.examples = immutable(b.examples);
        this.schemas = immutable(b.schemas);
        this.apis = immutable(b.apis);
        // Keeps only APIs that are also HttpAPIMcpTool instances, in API order. The
        // HashMap::putAll combiner is only used when a stream runs in parallel, and this stream is
        // sequential. Two tools with one name would leave only the later one, but Builder.api
        // already rejects duplicate names.
        this.mcpTools = immutable(
                apis.values().stream()
                        .filter(api -> api instanceof HttpAPIMcpTool)
                        .map(api -> (HttpAPIMcpTool) api)
                        .collect(LinkedHashMap::new,
                                (index, tool) -> index.put(tool.getName(), tool),
                                HashMap::putAll));
        // Uses the frozen copy of apis, so the module index always agrees with getApis.
        this.modules = indexModules(apis);
        // Selective mode is computed once at construction.
        this.oasSelective = apis.values().stream().anyMatch(api -> Boolean.TRUE.equals(api.isOASExport()));
    }

    // Groups sub-modules per module in a single pass, keeping insertion order, and freezes the
    // finished index to match the rest of the configuration.
    private static Map<String, Module> indexModules(Map<HttpAPIKey, HttpAPI> apis) {
        Map<String, Module.Builder> builders = new LinkedHashMap<>();
        for (HttpAPI api : apis.values()) {
            String module = api.getModule();
            // An API without a module contributes nothing to the index.
            if (module == null || module.isEmpty()) {
                continue;
            }
            // computeIfAbsent makes one Module builder per module name the first time it is seen;
            // each API then adds its sub-module. Two APIs in module "billing" with sub-modules
            // "invoice" and "refund" feed one builder with both.
            builders.computeIfAbsent(module, id -> Module.builder().id(id)).subModule(api.getSubModule());
        }

        // No API named a module, so the shared empty map is returned without building anything.
        if (builders.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Module> result = new LinkedHashMap<>();
        for (Map.Entry<String, Module.Builder> entry : builders.entrySet()) {
            result.put(entry.getKey(), entry.getValue().build());
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Any failure while reading the document surfaces from builderFrom as an
     * APISecConfigInitializationException, so a half-loaded configuration is never created.
     */
    public APISecurityConfiguration(ConfigData configData) throws APISecConfigInitializationException {
        this(Builder.builderFrom(configData));
    }

    /**
     * Null and empty inputs both become the shared empty map; anything else is copied into a new
     * LinkedHashMap, keeping the caller's iteration order, and wrapped read-only.
     */
    private static <K, V> Map<K, V> immutable(Map<K, V> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Defaults to {@code true} when not configured. */
    public boolean isOASGeneratorEnabled() {
        return oasGeneratorEnabled != null ? oasGeneratorEnabled : true;
    }

    /** Defaults to {@code true} when not configured. */
    public boolean isMcpEnabled() {
        return mcpEnabled != null ? mcpEnabled : true;
    }

    /** Defaults to {@code false} when not configured. */
    public boolean isWellKnownCatalogEnabled() {
        return wellKnownCatalogEnabled != null ? wellKnownCatalogEnabled : false;
    }

    /**
     * Always at least 1 when built through the Builder; 100 unless a positive value was set.
     */
    public int getMcpToolsPageSize() {
        return mcpToolsPageSize;
    }

    /**
     * Defaults to {@code true} when not configured.
     */
    public boolean isOASReferenceValidationEnabled() {
        return oasReferenceValidationEnabled != null ? oasReferenceValidationEnabled : true;
    }

    /**
     * Never null when built through the Builder; defaults to the schema's
     * DEFAULT_OAS_EXTERNAL_EXPOSURE.
     */
    public OASExternalExposure getOASExternalExposure() {
        return oasExternalExposure;
    }

    public MCPSecurityProvider getMcpSecurityProvider() {
        return mcpSecurityProvider;
    }

    public Map<String, RegexConfiguration> getRegexRegistry() {
        return regexRegistry;
    }

    public Map<String, APIAuthenticationProvider> getAuthenticationProviders() {
        return authenticationProviders;
    }

    public Map<String, APIAuthenticationRule> getAuthenticationRules() {
        return authenticationRules;
    }

    public Map<String, APIAuthorizationRule> getAuthorizationRules() {
        return authorizationRules;
    }

    public Map<String, Description> getDescriptions() {
        return descriptions;
    }

    public Map<String, Example> getExamples() {
        return examples;
    }

    public Map<String, Schema> getSchemas() {
        return schemas;
    }

    public Map<HttpAPIKey, HttpAPI> getApis() {
        return apis;
    }

    public Map<String, HttpAPIMcpTool> getMcpTools() {
        return mcpTools;
    }

    /**
     * Whether any API marks itself for OpenAPI export. Computed once at construction.
     */
    public boolean isOASSelective() {
        return oasSelective;
    }

    /**
     * Builds an MCP tool definition from all configured tools, without consumer information.
     */
    public ObjectNode getMcpToolDefinition() {
        return getMcpToolDefinition(null);
    }

    /**
     * Builds an MCP tool definition from all configured tools. The {@code consumerIndex}, when
     * present, attaches consumers to each tool entry.
     */
    public ObjectNode getMcpToolDefinition(APIRelationshipConsumerIndex consumerIndex) {
        // Produces an object shaped as kind "mcp-tool-definition", version 1 and a tools array
        // holding one entry per tool, in API order; with no tools the array is empty.
        Collection<HttpAPIMcpTool> tools = getMcpTools().values();
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("kind", "mcp-tool-definition");
        root.put("version", 1);
        ArrayNode toolsArr = root.putArray("tools");

        for (HttpAPIMcpTool tool : tools) {
            // attachConsumers receives the same node that is then added to the array, so whatever
            // it adds to the entry appears in the output.
            ObjectNode entry = tool.getJsonMeta();
            if (consumerIndex != null) {
                consumerIndex.attachConsumers(entry, tool);
            }
            toolsArr.add(entry);
        }

        return root;
    }

    /**
     * All modules declared across the configuration's APIs, indexed by module name and frozen
     * after load.
     */
    public Map<String, Module> getModules() {
        return modules;
    }

    /**
     * A null name returns null without a lookup; an unknown name also returns null.
     */
    public HttpAPIMcpTool getMcpTool(String name) {
        return name == null ? null : mcpTools.get(name);
    }

    /**
     * Resolution runs against the frozen schema registry, so only schemas loaded into this
     * configuration can satisfy an alias.
     */
    public Schema resolveSchema(Schema schema) {
        return ConfigurationResolver.resolveSchema(schemas, schema);
    }

    @Override
    public String toString() {
        // Reports counts only, keeping the string short regardless of registry size.
        return "APISecurityConfiguration[apis=" + apis.size() + ", schemas=" + schemas.size() + ", regexes=" + regexRegistry.size() + "]";
    }

    // ---- Data format ----

    public DataFormat<?> getData(FormatFactory formatter) {
        // Sections are written in the same order builderFrom reads them: settings, regexes,
        // descriptions, examples, schemas, authentication providers, authentication rules,
        // authorization rules, then APIs.
        DataFormat<?> root = formatter.newInstance("api-security");
        putConfigurations(root, formatter);
        putRegistry(root, APISecurityConfigurationSchema.REGEXES,
                APISecurityConfigurationSchema.REGEX, regexRegistry.values(), formatter);
        putRegistry(root, APISecurityConfigurationSchema.DESCRIPTIONS,
                APISecurityConfigurationSchema.DESCRIPTION, descriptions.values(), formatter);
        putRegistry(root, APISecurityConfigurationSchema.EXAMPLES,
                APISecurityConfigurationSchema.EXAMPLE, examples.values(), formatter);
        // Schemas go through writeNamedSchemas with the whole map rather than putRegistry, because
        // Schema.of is never given a name, so each schema's name exists only as its key in this
        // map.
        Schema.writeNamedSchemas(root,
                APISecurityConfigurationSchema.SCHEMAS.getAttributeName(),
                APISecurityConfigurationSchema.SCHEMA.getAttributeName(), schemas, formatter);
        putRegistry(root, APISecurityConfigurationSchema.AUTHENTICATION_PROVIDERS,
                APISecurityConfigurationSchema.AUTHENTICATION_PROVIDER,
                authenticationProviders.values(), formatter);
        putRegistry(root, APISecurityConfigurationSchema.AUTHENTICATION_RULES,
                APISecurityConfigurationSchema.AUTHENTICATION_RULE, authenticationRules.values(), formatter);
        putRegistry(root, APISecurityConfigurationSchema.AUTHORIZATION_RULES,
                APISecurityConfigurationSchema.AUTHORIZATION_RULE, authorizationRules.values(), formatter);

        // Each API writes its own data; no separate key is written because Builder.api already
        // required the map key to equal the API's own key.
        List<DataFormat> entries = new ArrayList<>(apis.size());
        for (Map.Entry<HttpAPIKey, HttpAPI> entry : apis.entrySet()) {
            entries.add(entry.getValue().getData(formatter));
        }
        APIContractDataUtil.putWrapper(root,
                APISecurityConfigurationSchema.APIS.getAttributeName(),
                APISecurityConfigurationSchema.HTTP_API.getAttributeName(), entries, formatter);
        return root;
    }

    // Only configured or non-default settings are written.
    private void putConfigurations(DataFormat<?> root, FormatFactory formatter) {
        // Four is only a starting capacity; the list grows when all six settings are present.
        List<DataFormat> properties = new ArrayList<>(4);
        if (oasGeneratorEnabled != null) {
            properties.add(property(APISecurityConfigPropertySchema.OAS_GENERATOR_ENABLED.getAttributeName(), oasGeneratorEnabled.toString(), formatter));
        }
        if (mcpEnabled != null) {
            properties.add(property(APISecurityConfigPropertySchema.MCP_ENABLED.getAttributeName(), mcpEnabled.toString(), formatter));
        }
        if (wellKnownCatalogEnabled != null) {
            properties.add(property(APISecurityConfigPropertySchema.WELL_KNOWN_CATALOG_ENABLED.getAttributeName(), wellKnownCatalogEnabled.toString(), formatter));
        }
        if (oasReferenceValidationEnabled != null) {
            properties.add(property(APISecurityConfigPropertySchema.OAS_REFERENCE_VALIDATION_ENABLED.getAttributeName(), oasReferenceValidationEnabled.toString(), formatter));
        }
        // Written only when it differs from the default, so a document that explicitly chose the
        // default value is written back without that property, and reading it again still yields
        // the same value.
        if (oasExternalExposure != APISecurityConfigPropertySchema.DEFAULT_OAS_EXTERNAL_EXPOSURE) {
            properties.add(property(APISecurityConfigPropertySchema.OAS_EXTERNAL_EXPOSE.getAttributeName(), oasExternalExposure.getValue(), formatter));
        }
        // Compares exact classes, so a subclass of DefaultMCPSecurityProvider is still written out
        // with its class name.
        if (mcpSecurityProvider.getClass() != DefaultMCPSecurityProvider.class) {
            properties.add(property(APISecurityConfigPropertySchema.MCP_PROVIDER_CLASS.getAttributeName(), mcpSecurityProvider.getClass().getName(), formatter));
        }
        // Each property becomes a PROPERTY entry under the CONFIGURATIONS wrapper; an empty list
        // is still handed to putWrapper.
        APIContractDataUtil.putWrapper(root,
                APISecurityConfigurationSchema.CONFIGURATIONS.getAttributeName(), "PROPERTY", properties, formatter);
    }

    /**
     * Builds one PROPERTY node carrying NAME and VALUE as plain strings, the same shape for every
     * setting.
     */
    private static DataFormat<?> property(String name, String value, FormatFactory formatter) {
        DataFormat<?> data = formatter.newInstance("PROPERTY");
        data.put("NAME", name);
        data.put("VALUE", value);
        return data;
    }

    /**
     * Turns each registry value into its own data in map order and nests the list under the
     * wrapper attribute, each item under the entry attribute name.
     */
    private static void putRegistry(DataFormat<?> root,
            ConfigAttributeSchema<DataFormat<?>> wrapper,
            ConfigAttributeSchema<Collection<DataFormat<?>>> entry,
            Collection<? extends DataFormattable> values, FormatFactory formatter) {
        List<DataFormat> entries = new ArrayList<>(values.size());
        for (DataFormattable value : values) {
            entries.add(value.getData(formatter));
        }
        APIContractDataUtil.putWrapper(root, wrapper.getAttributeName(), entry.getAttributeName(), entries, formatter);
    }

    // ---- Builder ----

    public static final class Builder {

        /**
         * Left null unless set, so the built configuration can tell unset from an explicit false.
         */
        private Boolean oasGeneratorEnabled;
        private Boolean mcpEnabled;
        private Boolean wellKnownCatalogEnabled;

        /**
         * Reads the document into a fresh Builder. Regexes, descriptions and examples are read
         * before schemas, and authentication and authorization rules before APIs, because
         * defineSchema and defineAPI check references against the names already defined.
         */
        static Builder builderFrom(ConfigData configData) throws APISecConfigInitializationException {
        	try {
            Builder builder = new Builder();

	            	 // The CONFIGURATIONS block is fetched again for each setting; each value read
	            	 // here goes through the matching setter, so null exposure or provider values
	            	 // leave the defaults in place.
	            	 builder.oasGeneratorEnabled(configData.get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                        .get(APISecurityConfigPropertySchema.OAS_GENERATOR_ENABLED));
	                 builder.mcpEnabled(configData.get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                        .get(APISecurityConfigPropertySchema.MCP_ENABLED));
	                 builder.wellKnownCatalogEnabled(configData.get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                        .get(APISecurityConfigPropertySchema.WELL_KNOWN_CATALOG_ENABLED));
	                 builder.oasReferenceValidationEnabled(configData.get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                        .get(APISecurityConfigPropertySchema.OAS_REFERENCE_VALIDATION_ENABLED));
	                    builder.oasExternalExposure(configData.get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                            .get(APISecurityConfigPropertySchema.OAS_EXTERNAL_EXPOSE));
	                    // An unloadable class name fails the whole load through
	                    // loadMcpSecurityProvider rather than falling back to the default.
	                    builder.mcpSecurityProvider(loadMcpSecurityProvider(configData
	                            .get(APISecurityConfigurationSchema.CONFIGURATIONS, data -> data)
	                            .get(APISecurityConfigPropertySchema.MCP_PROVIDER_CLASS)));
	
	                    // Each define method both builds the entry and records it in the Builder,
	                    // so an entry is visible to later sections as soon as it is read.
	                    configData.get(APISecurityConfigurationSchema.REGEXES, data -> data)
	                            .get(APISecurityConfigurationSchema.REGEX, builder::defineRegex);
	
	                    configData.get(APISecurityConfigurationSchema.DESCRIPTIONS, data -> data)
	                            .get(APISecurityConfigurationSchema.DESCRIPTION, builder::defineDescription);
	
	                    configData.get(APISecurityConfigurationSchema.EXAMPLES, data -> data)
	                            .get(APISecurityConfigurationSchema.EXAMPLE, builder::defineExample);
	
	                    // Schemas receive the whole block rather than one entry at a time, so
	                    // defineSchemas can record every name before building any schema and check
	                    // aliases afterwards.
	                    configData.get(APISecurityConfigurationSchema.SCHEMAS, builder::defineSchemas);
	
	                    // Providers are built directly from name and data and added through
	                    // authenticationProviders; no other section checks provider names.
	                    builder.authenticationProviders(configData.get(APISecurityConfigurationSchema.AUTHENTICATION_PROVIDERS, data -> data)
	                            .get(APISecurityConfigurationSchema.AUTHENTICATION_PROVIDER,
	                                    (CheckedBiFunction<String, ConfigData, APIAuthenticationProvider>) APIAuthenticationProvider::new));
	                    configData.get(APISecurityConfigurationSchema.AUTHENTICATION_RULES, data -> data)
	                            .get(APISecurityConfigurationSchema.AUTHENTICATION_RULE, builder::defineAuthenticationRule);
	                    configData.get(APISecurityConfigurationSchema.AUTHORIZATION_RULES, data -> data)
	                            .get(APISecurityConfigurationSchema.AUTHORIZATION_RULE, builder::defineAuthorizationRule);
	
	                    // APIs come last because defineAPI passes the schema, regex, description
	                    // and example registries and both rule name sets to HttpAPI's builder.
	                    configData.get(APISecurityConfigurationSchema.APIS, data -> data)
	                            .get(APISecurityConfigurationSchema.HTTP_API, builder::defineAPI);
	
	                    return builder;
	
	                    } catch (APISecConfigInitializationException e) {
	                            throw e;
	                    } catch (Exception e) {
	                        throw new APISecConfigInitializationException(
	                            APIContractErrorCode.INITIALIZATION_FAILED,
	                            "Configuration shape validation failed: " + e.getMessage(),
	                            e);
	                   }                 	
        }

        // A provider class that cannot be loaded fails the configuration load.
        private static MCPSecurityProvider loadMcpSecurityProvider(String className)
                throws APISecConfigInitializationException {
            // A WAFConfigurationException becomes INVALID_VALUE naming the class, keeping the
            // cause attached.
            try {
                return WAFConfigUtil.getClassInstance(className, MCPSecurityProvider.class);
            } catch (WAFConfigurationException unloadable) {
                throw new APISecConfigInitializationException(
                        APIContractErrorCode.INVALID_VALUE,
                        "MCP security provider class '" + className + "' could not be loaded",
                        unloadable);
            }
        }

        /**
         * A later regex with the same name replaces the earlier one in the registry; the returned
         * value lets ConfigData.get collect the results.
         */
        RegexConfiguration defineRegex(String name, ConfigData configData) throws Exception {
            RegexConfiguration regex = new RegexConfiguration(name, configData);
            regexRegistry.put(name, regex);
            return regex;
        }

        /**
         * Same registration rule as defineRegex: the name is the key, and a repeat replaces the
         * earlier entry.
         */
        Description defineDescription(String name, ConfigData configData) throws Exception {
            Description description = new Description(name, configData);
            descriptions.put(name, description);
            return description;
        }

        Example defineExample(String name, ConfigData configData) throws Exception {
            Example example = new Example(name, configData);
            examples.put(name, example);
            return example;
        }

        /**
         * Every name in the block is added to schemaNames before any schema is built, so schema
         * "Order" can refer to "Customer" even when "Customer" is declared after it.
         */
        Map<String, Schema> defineSchemas(ConfigData schemasData) throws Exception {
        	// Collects the raw data per schema name without building anything yet; null means the
        	// block has no schema entries.
        	Map<String, ConfigData> schemaData = schemasData.get(APISecurityConfigurationSchema.SCHEMA, (name, data) -> data);
            // No schema entries: nothing to define.
            if (schemaData == null) {
                return schemas;
            }
            schemaNames.addAll(schemaData.keySet());
            for (Map.Entry<String, ConfigData> entry : schemaData.entrySet()) {
                defineSchema(entry.getKey(), entry.getValue());
            }
            // Runs only after the loop, once every schema in the block exists, so forward aliases
            // can be followed.
            requireNoAliasCycle(schemas);
            return schemas;
        }

        Schema defineSchema(String name, ConfigData configData) throws Exception {
            // Passes schemaNames rather than the schemas keys, so names declared later in the
            // block already count as known.
            Schema schema = Schema.of(schemaNames(), descriptionNames(), exampleNames(), regexNames(), configData);
            schemas.put(name, schema);
            return schema;
        }

        // Aliases may point at schemas defined later in the block, so alias cycles are rejected
        // only once every schema is defined.
        private static void requireNoAliasCycle(Map<String, Schema> schemas)
                throws APISecConfigInitializationException {
            // Non-alias schemas and aliases whose chain ends in a declared shape pass; the first
            // alias whose chain returns to itself fails the load.
            for (Map.Entry<String, Schema> entry : schemas.entrySet()) {
                if (!entry.getValue().isRef()) {
                    continue;
                }
                ConfigurationResolver.Reference reference = ConfigurationResolver.reference(schemas, entry.getValue());
                if (reference.isResolved()) {
                    continue;
                }
                // The chain is joined with arrows; for a chain of A, B, A the message reads
                // "Schema 'A' aliases 'A' -> 'B' -> 'A'" followed by the explanation.
                throw new APISecConfigInitializationException(
                        APIContractErrorCode.INVALID_VALUE,
                        "Schema '" + entry.getKey() + "' aliases '" + String.join("' -> '", reference.getChain())
                                + "', which returns to a schema already in that chain,"
                                + " so no entry in it declares a shape to resolve to");
            }
        }

        /**
         * Registered by name so defineAPI can check an API's rule references against
         * authenticationRules' key set.
         */
        APIAuthenticationRule defineAuthenticationRule(String name, ConfigData configData) throws Exception {
            APIAuthenticationRule rule = new APIAuthenticationRule(name, configData);
            authenticationRules.put(name, rule);
            return rule;
        }

        /**
         * Registered by name so defineAPI can check an API's rule references against
         * authorizationRules' key set.
         */
        APIAuthorizationRule defineAuthorizationRule(String name, ConfigData configData) throws Exception {
            APIAuthorizationRule rule = new APIAuthorizationRule(name, configData);
            authorizationRules.put(name, rule);
            return rule;
        }

        HttpAPI defineAPI(HttpAPIKey key, ConfigData configData) throws Exception {
            // The registries handed over are the ones as they stand when this API is read, which
            // is why builderFrom reads APIs after every other section.
            HttpAPI.Builder builder = HttpAPI.builder(schemas, regexRegistry, descriptions, examples, configData.get(HttpAPIConfigSchema.MCP_TOOL));
            // The rule and example name sets are read-only views, so HttpAPI's builder cannot add
            // names to the Builder's registries.
            builder.from(exampleNames(), Collections.unmodifiableSet(authenticationRules.keySet()),
                    Collections.unmodifiableSet(authorizationRules.keySet()), key, configData);
            HttpAPI api = builder.build();
            // Goes through api, so a mismatched key or a repeated API name fails the load here.
            api(key, api);
            return api;
        }

        /**
         * Reads schemaNames, not the schemas keys, so it includes names recorded ahead of their
         * schema being built.
         */
        private Set<String> schemaNames() {
            return Collections.unmodifiableSet(schemaNames);
        }

        private Set<String> descriptionNames() {
            return Collections.unmodifiableSet(descriptions.keySet());
        }

        private Set<String> exampleNames() {
            return Collections.unmodifiableSet(examples.keySet());
        }

        private Set<String> regexNames() {
            return Collections.unmodifiableSet(regexRegistry.keySet());
        }

        // Defaults
        private int mcpToolsPageSize = 100;
        private Boolean oasReferenceValidationEnabled;
        /**
         * Starting values that the null-ignoring setters below keep when no value is given.
         */
        private OASExternalExposure oasExternalExposure = APISecurityConfigPropertySchema.DEFAULT_OAS_EXTERNAL_EXPOSURE;
        private MCPSecurityProvider mcpSecurityProvider = new DefaultMCPSecurityProvider();
        /**
         * Insertion-ordered maps keep entries in definition order, which the built configuration
         * and getData preserve.
         */
        private final Map<String, RegexConfiguration> regexRegistry = new LinkedHashMap<>();
        private final Map<String, APIAuthenticationProvider> authenticationProviders = new LinkedHashMap<>();
        private final Map<String, APIAuthenticationRule> authenticationRules = new LinkedHashMap<>();
        private final Map<String, APIAuthorizationRule> authorizationRules = new LinkedHashMap<>();
        private final Map<String, Description> descriptions = new LinkedHashMap<>();
        private final Map<String, Example> examples = new LinkedHashMap<>();
        private final Map<String, Schema> schemas = new LinkedHashMap<>();
        private final Map<HttpAPIKey, HttpAPI> apis = new LinkedHashMap<>();

        /**
         * Filled by defineSchemas, schemas and schema ahead of or alongside the schemas map, so
         * name checks can see forward declarations.
         */
        private final Set<String> schemaNames = new LinkedHashSet<>();
        /**
         * Holds every API name accepted by api, enforcing that operation IDs and MCP tool names
         * are unique across all APIs.
         */
        private final Set<String> apiNames = new HashSet<>();

        // Settings
        public Builder oasGeneratorEnabled(Boolean value) { this.oasGeneratorEnabled = value; return this; }
        public Builder mcpEnabled(Boolean value) { this.mcpEnabled = value; return this; }
        public Builder wellKnownCatalogEnabled(Boolean value) { this.wellKnownCatalogEnabled = value; return this; }
        /**
         * Zero or negative becomes 100: 0 and -5 both give 100, while 25 stays 25.
         */
        public Builder mcpToolsPageSize(int value) { this.mcpToolsPageSize = value > 0 ? value : 100; return this; }
        public Builder oasReferenceValidationEnabled(Boolean value) { this.oasReferenceValidationEnabled = value; return this; }
        /**
         * Null is ignored, keeping the earlier value or the schema default.
         */
        public Builder oasExternalExposure(OASExternalExposure value) { if (value != null) { this.oasExternalExposure = value; } return this; }

        // Configuration surface
        public Builder mcpSecurityProvider(MCPSecurityProvider value) { if (value != null) { this.mcpSecurityProvider = value; } return this; }
        /**
         * Merges into the registry: null is a no-op and keys already present are overwritten by
         * the new values.
         */
        public Builder regexes(Map<String, RegexConfiguration> values) { return put(regexRegistry, values); }
        public Builder authenticationProviders(Map<String, APIAuthenticationProvider> values) { return put(authenticationProviders, values); }
        public Builder authenticationRules(Map<String, APIAuthenticationRule> values) { return put(authenticationRules, values); }
        public Builder authorizationRules(Map<String, APIAuthorizationRule> values) { return put(authorizationRules, values); }
        public Builder descriptions(Map<String, Description> values) { return put(descriptions, values); }
        public Builder examples(Map<String, Example> values) { return put(examples, values); }
        /**
         * Records the names as well, so schemas added this way count as known to later Schema.of
         * calls.
         */
        public Builder schemas(Map<String, Schema> values) {
            if (values != null) {
                schemaNames.addAll(values.keySet());
            }
            return put(schemas, values);
        }

        /**
         * Records the name first, like defineSchemas, and replaces any schema already held under
         * it.
         */
        public Builder schema(String name, Schema value) {
            schemaNames.add(name);
            schemas.put(name, value);
            return this;
        }
        public Builder example(String name, Example value) { examples.put(name, value); return this; }
        /**
         * Rejects an API whose own key differs from the key it is filed under, so map keys and API
         * keys always agree.
         */
        public Builder api(HttpAPIKey key, HttpAPI value) throws APISecConfigInitializationException {
            if (!key.equals(value.getKey())) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "API filed under " + key + " carries a different routing identity, " + value.getKey());
            }
            // Set.add returns false for a name already seen, so a second API named "listOrders"
            // fails even under a different key.
            if (!apiNames.add(value.getName())) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Duplicate API name '" + value.getName() + "'; operation IDs and MCP tool names must be unique");
            }
            apis.put(key, value);
            return this;
        }
        /**
         * Entries go through api one at a time; if one fails, those before it stay added to the
         * Builder.
         */
        public Builder apis(Map<HttpAPIKey, HttpAPI> values) throws APISecConfigInitializationException {
            if (values != null) {
                for (Map.Entry<HttpAPIKey, HttpAPI> entry : values.entrySet()) {
                    api(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        /**
         * Shared merge used by the registry setters: null leaves the target unchanged, and
         * existing keys are overwritten.
         */
        private <K, V> Builder put(Map<K, V> target, Map<K, V> values) {
            if (values != null) {
                target.putAll(values);
            }
            return this;
        }

        /**
         * Lets callers check for a key before calling api, which would otherwise overwrite the
         * entry held under that key.
         */
        public boolean hasApi(HttpAPIKey key) {
            return apis.containsKey(key);
        }

        /**
         * Each call takes a fresh snapshot, so a Builder can be changed and built again without
         * affecting earlier results.
         */
        public APISecurityConfiguration build() throws APISecConfigInitializationException {
            return new APISecurityConfiguration(this);
        }
    }

    /**
     * Each constant carries the lowercase string used for it in configuration data and written
     * back by putConfigurations.
     */
    public enum OASExternalExposure {
        OAUTH_ONLY("oauth_only"), ALL("all");

        private final String value;

        OASExternalExposure(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches case-insensitively, so "OAUTH_ONLY" and "oauth_only" both give OAUTH_ONLY; a
         * null or unknown value gives an empty Optional.
         */
        public static Optional<OASExternalExposure> fromValue(String value) {
            for (OASExternalExposure exposure : values()) {
                if (exposure.value.equalsIgnoreCase(value)) {
                    return Optional.of(exposure);
                }
            }
            return Optional.empty();
        }
    }
}
