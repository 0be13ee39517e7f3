/*
 * Models one HTTP endpoint's contract as an immutable value, built in two stages. A Builder bound
 * to the schema, regex, description and example registries collects fields, either through its
 * setters or in one pass through from(), which parses an http-api ConfigData node and checks each
 * cross-reference against the declared names. build() hands the builder to the constructor, which
 * rejects a null key or an unusable api-name, copies every collection into an unmodifiable
 * snapshot, and checks that catch-all path parameters agree with the key's path segments. getData
 * walks the finished instance the other way and writes it back out as an http-api section through
 * a FormatFactory.
 */
package com.zoho.security.apisecurity.http;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.ExternalDocs;
import com.zoho.security.apisecurity.core.RegexConfiguration;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.apisecurity.http.relationship.APIRelationship;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runtime representation of an HTTP API endpoint. Holds the request contract
 * (path and query parameters, headers, cookies, request body), the declared
 * responses keyed by status selector, and references to descriptions resolved
 * against the configuration registries.
 *
 * <p>An API is identified by its {@link HttpAPIKey}, which spans the request
 * path, method, and optional action routing parameter.
 *
 * <p>Instances are constructed through {@link Builder} — obtained from
 * {@link #builder(Map, Map, Map)}, or from a specialized variant such as
 * {@link com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool} — backed by
 * the configuration registries supplied at loading time. Before calling
 * {@code build()}, call {@link Builder#from(Set, Set, Set, HttpAPIKey, com.zoho.security.config.ConfigData)}
 * to populate builder fields from a parsed {@link ConfigData} tree.
 *
 * <p>Instances are immutable after construction; all collection fields are stored as unmodifiable views.
 */
public class HttpAPI {
    /**
     * The constructor refuses a null key, so getKey never returns null and error messages can
     * always read the key's path.
     */
    private final HttpAPIKey key;
    private final String name;
    /**
     * Stored exactly as given. Nothing here checks it against whether the key's path really
     * contains placeholder segments.
     */
    private final boolean pathPattern;
    private final String summary;
    private final String operationType;
    private final String description;
    /**
     * from() only stores a name that is declared in the descriptions registry. A direct
     * descriptionRef() call on the builder is not checked.
     */
    private final String descriptionRef;
    private final List<String> tags;
    private final boolean deprecated;
    /**
     * Boxed so that three states survive. Null means there is no per-API override, and getData
     * then leaves out the oas attribute; true and false are written as given.
     */
    private final Boolean oasExport;
    private final ExternalDocs externalDocs;
    private final List<APIRelationship> relationships;
    private final String module;
    private final String subModule;
    /**
     * internal and external are independent flags, and nothing here stops both, or neither, from
     * being set.
     */
    private final boolean internal;
    private final boolean external;
    /**
     * Both rule names are checked against the declared rule sets only inside from(). The plain
     * setters store any string, including null.
     */
    private final String authenticationRuleName;
    private final String authorizationRuleName;
    /**
     * Keyed by placeholder name, in builder insertion order. By construction, every entry flagged
     * catch-all is referenced as {name+} in the key's path, and every {name+} segment with a
     * declared entry has that entry flagged.
     */
    private final Map<String, HttpAPIPathParam> pathParams;
    private final Map<String, Schema> queryParams;
    private final Map<String, Schema> requestHeaders;
    private final Map<String, Schema> cookies;
    private final Schema requestBody;
    /**
     * Keyed by status selector, such as 200 or default. Insertion order is kept, and it is the
     * order in which getData writes the response children.
     */
    private final Map<String, HttpAPIResponse> responses;
    /**
     * Held as a TreeMap copy, so both iteration and serialized output are sorted by attribute
     * name, whatever order the attributes were added in.
     */
    private final Map<String, String> customAttributes;

    /**
     * Protected constructor; instances are produced by {@link Builder#build()}.
     * Snapshots all collection fields as unmodifiable views so the returned instance
     * remains immutable even if the backing builder state changes afterwards.
     */
    protected HttpAPI(Builder b) throws APISecConfigInitializationException {


        // This check must come first. The api-name failure message below reads b.key.getPath(),
        // which would throw NullPointerException on a null key instead of raising the intended
        // configuration error.
        if (b.key == null) {
            throw new APISecConfigInitializationException(
                    APIContractErrorCode.INVALID_VALUE,
                    "HttpAPI routing identity must not be null");
        }
        this.key = b.key;
        try {
            // Stores the value returned by validate, not b.name itself. A
            // ConfigValidationException is rewrapped as INVALID_VALUE with the path prepended,
            // e.g. "HttpAPI on '/users' has an unusable api-name: " followed by the original
            // message, and the original is kept as the cause.
            this.name = HttpAPIConfigSchema.API_NAME.validate(b.name);
        } catch (ConfigValidationException e) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "HttpAPI on '" + b.key.getPath()
                            + "' has an unusable api-name: " + e.getMessage(), e);
        }
        this.pathPattern = b.pathPattern;
        this.summary = b.summary;
        this.operationType = b.operationType;
        this.description = b.description;
        this.descriptionRef = b.descriptionRef;
        // The list is copied into a fresh ArrayList before wrapping, so later tags() calls on the
        // same builder, which clear and refill its list, cannot change this instance.
        this.tags = b.tags.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(b.tags));
        this.deprecated = b.deprecated;
        this.oasExport = b.oasExport;
        this.externalDocs = b.externalDocs;
        this.relationships = immutableList(b.relationships);
        this.module = b.module;
        this.subModule = b.subModule;
        this.internal = b.internal;
        this.external = b.external;
        this.authenticationRuleName = b.authenticationRuleName;
        this.authorizationRuleName = b.authorizationRuleName;
        // The map is snapshotted first and then checked, and the check returns that same snapshot.
        // A catch-all mismatch therefore throws out of the constructor, and no instance is
        // returned to the caller.
        this.pathParams = validateCatchAllMatchesPath(b.key, immutableMap(b.pathParams));
        this.queryParams = immutableMap(b.queryParams);
        this.requestHeaders = immutableMap(b.requestHeaders);
        this.cookies = immutableMap(b.cookies);
        this.requestBody = b.requestBody;
        this.responses = immutableMap(b.responses);
        // The builder already keeps a TreeMap, but copying into a new TreeMap detaches this
        // instance from that builder. An empty map collapses to the shared immutable empty map.
        this.customAttributes = b.customAttributes.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new TreeMap<>(b.customAttributes));
    }

    /**
     * Null and empty both collapse to the shared empty map, so the getters never return null.
     * Anything else becomes a LinkedHashMap copy in the source's iteration order, which is later
     * the order getData writes children in.
     */
    private static <V> Map<String, V> immutableMap(Map<String, V> values) {
        return (values == null || values.isEmpty()) ? Collections.<String, V>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * The same rule applies to lists: null or empty gives the shared empty list, and anything else
     * gives an unmodifiable ArrayList copy in the original order.
     */
    private static <V> List<V> immutableList(List<V> values) {
        return (values == null || values.isEmpty()) ? Collections.<V>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Checks the declared path parameters against the path's {@code {name+}} segments:
     * a path parameter flagged {@code catch-all="true"} is only admissible when the path
     * references it as {@code {p+}}, and a declared path parameter that the path references
     * as {@code {p+}} must be flagged {@code catch-all="true"}. Checked here, where both
     * the key and the parameters are in view.
     *
     * @throws APISecConfigInitializationException on any catch-all mismatch between a
     *         declared path parameter and the path
     */
    private static Map<String, HttpAPIPathParam> validateCatchAllMatchesPath(HttpAPIKey key,
            Map<String, HttpAPIPathParam> pathParams) throws APISecConfigInitializationException {
        // With no declared parameters there is nothing to compare. A path such as /files/{rest+}
        // therefore passes even though no parameter describes rest.
        if (pathParams.isEmpty()) {
            return pathParams;
        }
        // Collects the parameter names of the key's catch-all segments. A LinkedHashSet keeps them
        // in path order, so the second check reports the first offending segment as it appears in
        // the path.
        Set<String> catchAllSegments = new LinkedHashSet<>();
        for (HttpAPIPathSegment segment : key.getPathSegments()) {
            if (segment.isCatchAll()) {
                catchAllSegments.add(segment.getParamName());
            }
        }
        // First direction, declared parameter to path. A parameter id flagged catch-all on the
        // path /items/{id} throws, because that segment is not {id+}. Parameters without the flag
        // are not checked here.
        for (Map.Entry<String, HttpAPIPathParam> entry : pathParams.entrySet()) {
            if (entry.getValue().isCatchAll() && !catchAllSegments.contains(entry.getKey())) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Path parameter '" + entry.getKey() + "' declares catch-all=\"true\""
                                + " but path '" + key.getPath() + "' does not reference it as"
                                + " '{" + entry.getKey() + "+}'");
            }
        }
        // Second direction, path to declared parameter. On /files/{rest+}, a declared rest without
        // catch-all throws, while a catch-all segment with no declared parameter at all is allowed
        // because declared is null.
        for (String name : catchAllSegments) {
            HttpAPIPathParam declared = pathParams.get(name);
            if (declared != null && !declared.isCatchAll()) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Path '" + key.getPath() + "' references '{" + name + "+}' but path"
                                + " parameter '" + name + "' does not declare"
                                + " catch-all=\"true\"");
            }
        }
        // Returns its input unchanged so the constructor can validate and assign in a single
        // expression.
        return pathParams;
    }

    /**
     * Creates a generic HTTP API builder.
     *
     * @param schemas named schema registry
     * @param regexRegistry named regex registry
     * @param descriptions named description registry
     * @return a new builder bound to the supplied registries
     */
    public static Builder builder(Map<String, Schema> schemas,
                                    Map<String, RegexConfiguration> regexRegistry,
                                    Map<String, Description> descriptions) {
        // Delegates with an empty example registry and always produces the generic Builder, never
        // the MCP variant.
        return builder(schemas, regexRegistry, descriptions, Collections.emptyMap());
    }

    /**
     * Creates the {@link Builder} appropriate to the APIs this registry holds —
     * the {@link com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool} builder when
     * {@code mcpTool} is on, otherwise the generic {@link Builder}.
     *
     * @param schemas named schema registry
     * @param regexRegistry named regex registry
     * @param descriptions named description registry
     * @param mcpTool whether MCP tool registration is enabled, in which case the MCP
     *     builder is used
     * @return a new builder bound to the supplied registries
     */
    public static Builder builder(Map<String, Schema> schemas,
                                    Map<String, RegexConfiguration> regexRegistry,
                                    Map<String, Description> descriptions,
                                    boolean mcpTool) {
        // Same as the five-argument form, but with an empty example registry.
        return builder(schemas, regexRegistry, descriptions, Collections.emptyMap(), mcpTool);
    }

    /**
     * Creates the {@link Builder} appropriate to the APIs this registry holds, with a
     * named {@linkplain Example example} registry, choosing the MCP variant when
     * {@code mcpTool} is on. See {@link #builder(Map, Map, Map, boolean)}.
     */
    public static Builder builder(Map<String, Schema> schemas,
                                    Map<String, RegexConfiguration> regexRegistry,
                                    Map<String, Description> descriptions,
                                    Map<String, Example> examples,
                                    boolean mcpTool) {
        // This is the only place the MCP choice is made. The result is still typed Builder, and
        // isMCPTool later tests only the runtime class of the built instance, not any stored flag.
        return mcpTool ? HttpAPIMcpTool.builder(schemas, regexRegistry, descriptions, examples)
                : builder(schemas, regexRegistry, descriptions, examples);
    }

    /**
     * As {@link #builder(Map, Map, Map)} with a named {@linkplain Example} registry.
     */
    public static Builder builder(Map<String, Schema> schemas,
                                    Map<String, RegexConfiguration> regexRegistry,
                                    Map<String, Description> descriptions,
                                    Map<String, Example> examples) {
        // The final factory that every generic overload reaches. The Builder constructor replaces
        // any null registry with an empty map.
        return new Builder(schemas, regexRegistry, descriptions, examples);
    }

    /**
     * Returns the descriptions registry key, or {@code null} if no description was configured via pointer.
     *
     * @return description reference, or null
     */
    public String getDescriptionRef() {
        return descriptionRef;
    }

    /**
     * Returns the stable routing identity of this API.
     *
     * @return routing key (path, method, and optional action parameter)
     */
    public HttpAPIKey getKey() {
        return key;
    }

    /**
     * Returns the validated name of this API.
     *
     * @return API name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns whether the {@code pathPattern} flag is set, indicating the
     * path contains dynamic placeholders.
     *
     * @return {@code true} if path contains dynamic segments
     */
    public boolean isPathPattern() {
        return pathPattern;
    }

    /**
     * Returns the operation summary (short title), or {@code null} if not set.
     *
     * @return operation summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Returns the operation type label, or {@code null} if not set.
     *
     * @return operation type label
     */
    public String getOperationType() {
        return operationType;
    }

    /**
     * Returns the operation description, or {@code null} if not set.
     *
     * @return operation description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the list of operation tags used for grouping/categorization in documentation.
     *
     * @return operation tags
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Returns whether this operation is marked as deprecated.
     *
     * @return {@code true} if deprecated
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Returns the per-API OAS export override, or {@code null} when none is set.
     *
     * @return OAS export override, or null
     */
    public Boolean isOASExport() {
        return oasExport;
    }

    /** Returns the OpenAPI external documentation, or {@code null} if not set. */
    public ExternalDocs getExternalDocs() {
        return externalDocs;
    }

    /** Returns the operation's relationships (empty when none). */
    public List<APIRelationship> getRelationships() {
        return relationships;
    }

    /**
     * Returns whether this API is registered as an MCP tool — true only for an
     * {@link com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool} instance.
     */
    public boolean isMCPTool() {
        // No flag is stored. The answer follows from the object's class alone, so an API counts as
        // an MCP tool only when it is an HttpAPIMcpTool or a subclass of it.
        return this instanceof HttpAPIMcpTool;
    }

    /** Returns the domain module owning this API, or {@code null} if not set. */
    public String getModule() {
        return module;
    }

    /** Returns the domain sub-module owning this API, or {@code null} if not set. */
    public String getSubModule() {
        return subModule;
    }

    /**
     * Returns whether this API is marked internal.
     *
     * @return {@code true} when internal
     */
    public boolean isInternal() {
        return internal;
    }

    /** Returns whether this API is marked external. */
    public boolean isExternal() {
        return external;
    }

    /**
     * Returns the name of the {@code <authentication-rule>} authenticating this API,
     * or {@code null} when the API refers to none.
     */
    public String getAuthenticationRuleName() {
        return authenticationRuleName;
    }

    /**
     * Returns the name of the {@code <authorization-rule>} controlling access to this
     * API, or {@code null} when the API refers to none.
     */
    public String getAuthorizationRuleName() {
        return authorizationRuleName;
    }

    /**
     * Returns the path parameters keyed by their placeholder name.
     *
     * @return path parameters
     */
    public Map<String, HttpAPIPathParam> getPathParams() {
        return pathParams;
    }

    /**
     * Returns the query parameter schemas keyed by parameter name.
     *
     * @return query parameter schemas
     */
    public Map<String, Schema> getQueryParams() {
        return queryParams;
    }

    /**
     * Returns the request header schemas keyed by header name.
     *
     * @return request header schemas
     */
    public Map<String, Schema> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Returns the cookie schemas keyed by cookie name.
     *
     * @return cookie schemas
     */
    public Map<String, Schema> getCookies() {
        return cookies;
    }

    /**
     * Returns the request body schema, or {@code null} if not declared.
     *
     * @return request body schema
     */
    public Schema getRequestBody() {
        return requestBody;
    }

    /**
     * Returns the declared response variants keyed by status selector.
     *
     * @return response variants keyed by status selector
     */
    public Map<String, HttpAPIResponse> getResponses() {
        return responses;
    }

    /** Returns this operation's free-form custom attributes (name → value), sorted by name, or empty. */
    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /** Returns the value of custom attribute {@code name}, or {@code null} if absent. */
    public String getCustomAttribute(String name) {
        // Looks up the name in the sorted snapshot. With no attributes, the shared empty map
        // returns null for any name.
        return customAttributes.get(name);
    }

    /**
     * Returns a string representation used for diagnostics (currently {@code "api[" + name + "]"}).
     *
     * @return diagnostic label
     */
    @Override
    public String toString() {
        // Uses only the api-name, so two APIs with the same name on different paths or methods
        // print identically.
        return "api[" + name + "]";
    }

    /**
     * Serializes this HTTP API into an {@code <http-api>} section.
     * The {@link HttpAPIKey} routing identity is emitted as {@code path} /
     * {@code method} / {@code action-param-name} / {@code action-param-value}
     * attributes.
     *
     * @param formatter formatter producing the section's data instance
     * @return populated {@code http-api} data instance
     */
    public DataFormat<?> getData(FormatFactory formatter) {

        // The section is named after the HTTP_API entry of the top-level configuration schema.
        // Every put below adds an attribute or a child to this one instance.
        DataFormat<?> data = formatter.newInstance(APISecurityConfigurationSchema.HTTP_API.getAttributeName());

        //Key (lift from HttpAPIKey)
        data.put(HttpAPIConfigSchema.PATH.getAttributeName(), key.getPath());
        data.put(HttpAPIConfigSchema.METHOD.getAttributeName(), key.getMethod());
        // The action parameter name and value are put unconditionally, even for a key without an
        // action parameter. How a null value is rendered is left to the DataFormat.
        data.put(HttpAPIConfigSchema.ACTION_PARAM_NAME.getAttributeName(), key.getDeclaredActionParamName());
        data.put(HttpAPIConfigSchema.ACTION_PARAM_VALUE.getAttributeName(), key.getDeclaredActionParamValue());

        //Metadata
        data.put(HttpAPIConfigSchema.API_NAME.getAttributeName(), name);
        data.put(HttpAPIConfigSchema.SUMMARY.getAttributeName(), summary);
        // Tags are joined by APIContractDataUtil.joinEscapedCSV into a single attribute value, and
        // left out entirely when the list is empty.
        if (!tags.isEmpty()) {
            data.put(HttpAPIConfigSchema.TAGS.getAttributeName(), APIContractDataUtil.joinEscapedCSV(tags));
        }
        // deprecated, path-pattern, mcp-tool and internal are written only when true, so in the
        // output a false flag and an absent flag look the same.
        if (deprecated) {
            data.put(HttpAPIConfigSchema.DEPRECATED.getAttributeName(), true);
        }
        if (pathPattern) {
            data.put(HttpAPIConfigSchema.PATH_PATTERN.getAttributeName(), true);
        }
        // mcp-tool is emitted for an MCP tool (an HttpAPIMcpTool instance).
        if (isMCPTool()) {
            data.put(HttpAPIConfigSchema.MCP_TOOL.getAttributeName(), true);
        }
        // Unlike the boolean flags, oas is written whenever an override exists, false included, so
        // the three-state field survives a round trip.
        if (oasExport != null) {
            data.put(HttpAPIConfigSchema.OAS.getAttributeName(), oasExport);
        }
        // module and sub-module are put unconditionally, null included, the same way name and
        // summary are handled above.
        data.put(HttpAPIConfigSchema.MODULE.getAttributeName(), module);
        data.put(HttpAPIConfigSchema.SUB_MODULE.getAttributeName(), subModule);
        // internal is emitted only when true; there is no `external` emission.
        if (internal) {
            data.put(HttpAPIConfigSchema.INTERNAL.getAttributeName(), true);
        }
        // Authentication / authorization rule names. Always emitted (null when absent, like `name`).
        data.put(HttpAPIConfigSchema.AUTHENTICATION_RULE.getAttributeName(), authenticationRuleName);
        data.put(HttpAPIConfigSchema.AUTHORIZATION_RULE.getAttributeName(), authorizationRuleName);

        //Description + external-docs
        APIContractDataUtil.putDescription(data, description, formatter);
        // The inline description goes through putDescription with the formatter, while the
        // registry reference is a plain attribute put even when null. Both can be present at once.
        data.put(HttpAPIConfigSchema.DESCRIPTION_REF.getAttributeName(), descriptionRef);
        if (externalDocs != null) {
            data.putChildViaFormat(HttpAPIConfigSchema.EXTERNAL_DOCS.getAttributeName(), externalDocs.getData(formatter));
        }

        //Path params
        HttpAPIPathParam.writeNamed(data, HttpAPIConfigSchema.PATH_PARAMS.getAttributeName(),
                HttpAPIConfigSchema.PATH_PARAM.getAttributeName(), pathParams, formatter);

        //Parameters
        Schema.writeNamedSchemas(data, HttpAPIConfigSchema.QUERY_PARAMS.getAttributeName(),
                HttpAPIConfigSchema.QUERY_PARAM.getAttributeName(), queryParams, formatter);
        Schema.writeNamedSchemas(data, HttpAPIConfigSchema.REQUEST_HEADERS.getAttributeName(),
                HttpAPIConfigSchema.REQUEST_HEADER.getAttributeName(), requestHeaders, formatter);
        Schema.writeNamedSchemas(data, HttpAPIConfigSchema.COOKIES.getAttributeName(),
                HttpAPIConfigSchema.COOKIE.getAttributeName(), cookies, formatter);

        // Payloads
        if (requestBody != null) {
            // The body's own getData receives the request-body element name, so the child it
            // builds carries that label. The whole element is skipped when no body was declared.
            data.putChildViaFormat(HttpAPIConfigSchema.REQUEST_BODY.getAttributeName(), requestBody.getData(HttpAPIConfigSchema.REQUEST_BODY.getAttributeName(), formatter));
        }

        //Responses map<status-selector, Schema>.
        List<DataFormat> entries = new ArrayList<>(responses.size());
        // Each response renders itself with its status selector passed as the first argument.
        // Entries follow the insertion order of the responses map, which is the order they reached
        // the builder.
        for (Map.Entry<String, HttpAPIResponse> e : responses.entrySet()) {
            entries.add(e.getValue().getData(e.getKey(), formatter));
        }
        // putWrapper is given the wrapper element name, the per-entry element name and the list of
        // rendered responses, which is empty when none were declared.
        APIContractDataUtil.putWrapper(data, HttpAPIConfigSchema.RESPONSES.getAttributeName(),
                HttpAPIConfigSchema.RESPONSE.getAttributeName(), entries, formatter);

        // Custom attributes — free-form <custom-attribute name=".." value="..">.
        CustomAttributeUtil.write(data, customAttributes);

        // Nothing is cached, so every call builds fresh output from the immutable fields.
        return data;
    }


    /**
     * Mutable builder pre-bound to the configuration registries used to resolve
     * schemas, regex patterns, descriptions, and examples.
     */
    public static class Builder {

        /**
         * The four registries are stored by reference, not copied. Entries the caller adds to
         * these maps before from() runs are therefore visible to its reference checks.
         */
        private final Map<String, Schema> registrySchemas;
        private final Map<String, RegexConfiguration> registryRegexes;
        private final Map<String, Description> registryDescriptions;
        private final Map<String, Example> registryExamples;

        protected Builder(Map<String, Schema> schemas,
                          Map<String, RegexConfiguration> registryRegexes,
                          Map<String, Description> descriptions) {
            this(schemas, registryRegexes, descriptions, Collections.emptyMap());
        }

        protected Builder(Map<String, Schema> schemas,
                          Map<String, RegexConfiguration> registryRegexes,
                          Map<String, Description> descriptions,
                          Map<String, Example> examples) {
            // Each null registry becomes an immutable empty map, so from() and resolver() can use
            // the registry fields without null checks.
            this.registrySchemas = schemas == null ? Collections.emptyMap() : schemas;
            this.registryRegexes = registryRegexes == null ? Collections.emptyMap() : registryRegexes;
            this.registryDescriptions = descriptions == null ? Collections.emptyMap() : descriptions;
            this.registryExamples = examples == null ? Collections.emptyMap() : examples;
        }

        /**
         * Populates this builder from a parsed data node representing an {@code http-api} element.
         *
         * @param exampleIds declared example names (for example resolution on schema fields)
         * @param authenticationRuleIds declared {@code <authentication-rule>} names —
         *     {@code authenticationRuleName} must name one of these
         * @param authorizationRuleIds declared {@code <authorization-rule>} names —
         *     {@code authorizationRuleName} must name one of these
         * @param key routing identity of this API
         * @param apiData data node for this {@code http-api} entry
         * @return this builder, for chaining
         * @throws Exception if any child element cannot be parsed or constructed
         */
        public Builder from(Set<String> exampleIds,
                            Set<String> authenticationRuleIds,
                            Set<String> authorizationRuleIds,
                            HttpAPIKey key,
                            ConfigData apiData) throws Exception {

            // Declared registry names, used to resolve references below.
            final Set<String> schemaIds = Collections.unmodifiableSet(registrySchemas.keySet());
            // These are read-only views over the live registry key sets, not copies. All schemas,
            // parameters and responses parsed below share them.
            final Set<String> descriptionIds = Collections.unmodifiableSet(registryDescriptions.keySet());
            final Set<String> regexIds = Collections.unmodifiableSet(registryRegexes.keySet());

            // The key is set before anything else but is not validated here; a null key only
            // surfaces when build() runs.
            key(key);
            name(apiData.get(HttpAPIConfigSchema.API_NAME));
            summary(apiData.get(HttpAPIConfigSchema.SUMMARY));
            description(apiData.get(HttpAPIConfigSchema.DESCRIPTION));
            // description-ref must name a declared description.
            descriptionRef(requireDescription(descriptionIds, apiData.get(HttpAPIConfigSchema.DESCRIPTION_REF)));
            tags(apiData.get(HttpAPIConfigSchema.TAGS));
            deprecated(apiData.get(HttpAPIConfigSchema.DEPRECATED));
            pathPattern(apiData.get(HttpAPIConfigSchema.PATH_PATTERN));
            oasExport(apiData.get(HttpAPIConfigSchema.OAS));
            module(apiData.get(HttpAPIConfigSchema.MODULE));
            subModule(apiData.get(HttpAPIConfigSchema.SUB_MODULE));
            internal(apiData.get(HttpAPIConfigSchema.INTERNAL));
            externalDocs(apiData.get(HttpAPIConfigSchema.EXTERNAL_DOCS, ExternalDocs::new, null));

            // Authentication / authorization rules — each must name a declared
            // <authentication-rule> / <authorization-rule>.
            final String authenticationRuleName = apiData.get(HttpAPIConfigSchema.AUTHENTICATION_RULE);
            // The check runs before the name is stored. If it fails, the builder keeps its earlier
            // authentication rule name, although fields set earlier in from() have already been
            // overwritten. Authorization follows the same pattern.
            APIContractReferenceUtil.requireDeclared(authenticationRuleIds, authenticationRuleName,
                    APISecurityConfigurationSchema.AUTHENTICATION_RULES.getAttributeName());
            authenticationRuleName(authenticationRuleName);
            final String authorizationRuleName = apiData.get(HttpAPIConfigSchema.AUTHORIZATION_RULE);
            APIContractReferenceUtil.requireDeclared(authorizationRuleIds, authorizationRuleName,
                    APISecurityConfigurationSchema.AUTHORIZATION_RULES.getAttributeName());
            authorizationRuleName(authorizationRuleName);

            // Every Schema.of call below receives the same four name sets (schemas, descriptions,
            // examples and regexes), so references in the body, parameters, headers and cookies
            // are checked against one consistent set of declarations.
            requestBody(apiData.get(HttpAPIConfigSchema.REQUEST_BODY,
                    (b) -> Schema.of(schemaIds, descriptionIds, exampleIds, regexIds, b), null));

            // The parsed path-param children pass through Schema.requireDistinctNames, with the
            // element name supplied for its messages. pathParams then replaces the builder's map,
            // unlike the query, header and cookie setters below, which merge.
            pathParams(Schema.requireDistinctNames(
                    apiData.get(HttpAPIConfigSchema.PATH_PARAMS, b -> b)
                            .get(HttpAPIConfigSchema.PATH_PARAM,
                                    (_i, b) -> HttpAPIPathParam.of(schemaIds, descriptionIds, exampleIds, regexIds, b)),
                    HttpAPIConfigSchema.PATH_PARAM.getAttributeName()));

            // queryParams merges, so calling from() on a builder that already holds query
            // parameters keeps them unless a parsed name overwrites one.
            queryParams(Schema.requireDistinctNames(
                    apiData.get(HttpAPIConfigSchema.QUERY_PARAMS, b -> b)
                            .get(HttpAPIConfigSchema.QUERY_PARAM,
                                    (_i, b) -> Schema.of(schemaIds, descriptionIds, exampleIds, regexIds, b)),
                    HttpAPIConfigSchema.QUERY_PARAM.getAttributeName()));

            requestHeaders(Schema.requireDistinctNames(
                    apiData.get(HttpAPIConfigSchema.REQUEST_HEADERS, b -> b)
                            .get(HttpAPIConfigSchema.REQUEST_HEADER,
                                    (_i, b) -> Schema.of(schemaIds, descriptionIds, exampleIds, regexIds, b)),
                    HttpAPIConfigSchema.REQUEST_HEADER.getAttributeName()));

            cookies(Schema.requireDistinctNames(
                    apiData.get(HttpAPIConfigSchema.COOKIES, b -> b)
                            .get(HttpAPIConfigSchema.COOKIE,
                                    (_i, b) -> Schema.of(schemaIds, descriptionIds, exampleIds, regexIds, b)),
                    HttpAPIConfigSchema.COOKIE.getAttributeName()));

            // Responses do not go through requireDistinctNames. Each child's key is passed into
            // the HttpAPIResponse constructor as its status selector, and the results are merged
            // into the builder's map.
            responses(apiData.get(HttpAPIConfigSchema.RESPONSES, res -> res)
                    .get(HttpAPIConfigSchema.RESPONSE, (statusSelector, data) -> new HttpAPIResponse(schemaIds, descriptionIds, exampleIds, regexIds, statusSelector, data)));

            // Free-form <custom-attribute name=".." value=".."> extension.
            customAttributes(CustomAttributeUtil.read(apiData));
            // Returning the builder lets callers chain build() directly, and that is when the key,
            // api-name and catch-all checks actually run.
            return this;
        }

        /**
         * Resolves a {@code descriptions.*} reference on the {@code http-api} {@code description-ref}
         * attribute. An undeclared value fails at load.
         */
        private static String requireDescription(Set<String> declared, String value)
                throws APISecConfigInitializationException {
            // Returns the value unchanged after the check so it can be passed straight to
            // descriptionRef.
            APIContractReferenceUtil.requireDeclared(declared, value,
                    APISecurityConfigurationSchema.DESCRIPTIONS.getAttributeName());
            return value;
        }

        /**
         * LinkedHashMaps keep insertion order. The constructor's copies carry that order into the
         * getters and the serialized output.
         */
        private final Map<String, HttpAPIPathParam> pathParams = new LinkedHashMap<>();
        private final Map<String, Schema> queryParams = new LinkedHashMap<>();
        private final Map<String, Schema> requestHeaders = new LinkedHashMap<>();
        private final Map<String, Schema> cookies = new LinkedHashMap<>();
        private final Map<String, HttpAPIResponse> responses = new LinkedHashMap<>();

        /** Free-form custom attributes ({@code <custom-attribute name=".." value="..">}); name → value, stored sorted/deterministic. */
        private final Map<String, String> customAttributes = new TreeMap<>();

        /**
         * Plain mutable fields with no validation at set time. Each setter overwrites the previous
         * value, and the null-key and api-name checks wait until build().
         */
        private HttpAPIKey key;
        private String name;
        private boolean pathPattern;
        private String summary;
        private String operationType;
        private String description;
        private String descriptionRef;
        /**
         * tags and relationships are final lists that their setters clear and refill, so the
         * builder never holds a caller's list directly.
         */
        private final List<String> tags = new ArrayList<>();
        private boolean deprecated;
        private Boolean oasExport;
        private ExternalDocs externalDocs;
        private final List<APIRelationship> relationships = new ArrayList<>();
        private String module;
        private String subModule;
        private boolean internal;
        private boolean external;
        private String authenticationRuleName;
        private String authorizationRuleName;
        private Schema requestBody;

        /**
         * Sets the composite path/method routing identity.
         *
         * @param val routing key
         * @return this builder
         */
        public Builder key(HttpAPIKey val) {
            this.key = val;
            return this;
        }

        /** Sets the API name. */
        public Builder name(String val) {
            this.name = val;
            return this;
        }

        /** Sets whether the endpoint path contains dynamic placeholders. */
        public Builder pathPattern(boolean val) {
            this.pathPattern = val;
            return this;
        }

        /** Sets the human-readable summary. */
        public Builder summary(String val) {
            this.summary = val;
            return this;
        }

        /** Sets the operation type label. */
        public Builder operationType(String val) {
            this.operationType = val;
            return this;
        }

        /** Sets the detailed operation description. */
        public Builder description(String val) {
            this.description = val;
            return this;
        }

        /** Sets the descriptions-registry reference carried by {@code description-ref}. */
        public Builder descriptionRef(String val) {
            this.descriptionRef = val;
            return this;
        }

        /** Sets the list of operation tags (clears the previous list). */
        public Builder tags(Collection<String> values) {
            // Passing null clears the tags instead of throwing. The caller's elements are copied
            // in, so later changes to that collection do not reach the builder.
            this.tags.clear();
            if (values != null) this.tags.addAll(values);
            return this;
        }

        /** Marks this API as deprecated. */
        public Builder deprecated(boolean val) {
            this.deprecated = val;
            return this;
        }

        /**
         * Sets a per-API OAS export override (null = no override).
         *
         * @param val oas-export override, or null
         * @return this builder
         */
        public Builder oasExport(Boolean val) {
            this.oasExport = val;
            return this;
        }

        /** Marks this API internal. */
        public Builder internal(boolean val) {
            this.internal = val;
            return this;
        }

        /** Marks this API external. */
        public Builder external(boolean val) {
            this.external = val;
            return this;
        }

        /** Sets the OpenAPI external documentation. */
        public Builder externalDocs(ExternalDocs val) {
            this.externalDocs = val;
            return this;
        }

        /**
         * Sets the relationships of this API. Replaces any prior list.
         *
         * @param val relationships list, or null to clear
         * @return this builder
         */
        public Builder relationships(List<APIRelationship> val) {
            // Follows the same clear-then-copy rule as tags: null empties the list, and the
            // caller's list is not retained.
            this.relationships.clear();
            if (val != null) this.relationships.addAll(val);
            return this;
        }

        /** Sets the domain module owning this API. */
        public Builder module(String val) {
            this.module = val;
            return this;
        }

        /** Sets the domain sub-module owning this API. */
        public Builder subModule(String val) {
            this.subModule = val;
            return this;
        }

        /**
         * Sets the name of the {@code <authentication-rule>} authenticating this API (null = none).
         */
        public Builder authenticationRuleName(String val) {
            this.authenticationRuleName = val;
            return this;
        }

        /**
         * Sets the name of the {@code <authorization-rule>} controlling access to this API (null = none).
         */
        public Builder authorizationRuleName(String val) {
            this.authorizationRuleName = val;
            return this;
        }

        /**
         * Adds a single named path parameter.
         *
         * @param name name
         * @param value value
         * @return this builder
         */
        public Builder pathParam(String name, HttpAPIPathParam value) {
            // A put overwrites any earlier parameter of the same name. No catch-all check happens
            // until build().
            this.pathParams.put(name, value);
            return this;
        }

        /**
         * Adds a single named query parameter.
         *
         * @param name name
         * @param value value
         * @return this builder
         */
        public Builder queryParam(String name, Schema value) {
            this.queryParams.put(name, value);
            return this;
        }

        /**
         * Adds a single named request header.
         *
         * @param name name
         * @param value value
         * @return this builder
         */
        public Builder requestHeader(String name, Schema value) {
            this.requestHeaders.put(name, value);
            return this;
        }

        /**
         * Adds a single named cookie.
         *
         * @param name name
         * @param value value
         * @return this builder
         */
        public Builder cookie(String name, Schema value) {
            this.cookies.put(name, value);
            return this;
        }

        /** Replaces the path parameter map. */
        public Builder pathParams(Map<String, HttpAPIPathParam> values) {
            // Only path parameters are replaced wholesale, so passing null clears them all instead
            // of being ignored.
            this.pathParams.clear();
            return putAll(this.pathParams, values);
        }

        /** Merges additional query parameters into the builder. */
        public Builder queryParams(Map<String, Schema> values) {
            return putAll(this.queryParams, values);
        }

        /** Merges additional request headers into the builder. */
        public Builder requestHeaders(Map<String, Schema> values) {
            return putAll(this.requestHeaders, values);
        }

        /** Merges additional cookies into the builder. */
        public Builder cookies(Map<String, Schema> values) {
            return putAll(this.cookies, values);
        }

        /**
         * Merges {@code values} into {@code target}, skipping a {@code null} input.
         */
        private <V> Builder putAll(Map<String, V> target, Map<String, V> values) {
            // A null map is a no-op. On duplicate names the incoming value wins, because
            // Map.putAll overwrites existing keys.
            if (values != null) target.putAll(values);
            return this;
        }

        /** Sets the request body schema. */
        public Builder requestBody(Schema val) {
            this.requestBody = val;
            return this;
        }

        /**
         * Adds a single response variant keyed by status selector.
         *
         * @param statusSelector status selector (e.g. {@code default}, {@code 200})
         * @param value backing variant
         * @return this builder
         */
        public Builder response(String statusSelector, HttpAPIResponse value) {
            this.responses.put(statusSelector, value);
            return this;
        }

        /** Merges additional response variants keyed by status selector. */
        public Builder responses(Map<String, HttpAPIResponse> values) {
            // Merges instead of replacing, so selectors already added with response() survive
            // unless the same selector appears in values.
            if (values != null) this.responses.putAll(values);
            return this;
        }

        /** Adds a single free-form custom attribute by name. */
        public Builder customAttribute(String name, String value) {
            // The map is a TreeMap with natural ordering, so a null name throws
            // NullPointerException here.
            this.customAttributes.put(name, value);
            return this;
        }

        /** Merges additional free-form custom attributes. */
        public Builder customAttributes(Map<String, String> values) {
            if (values != null) this.customAttributes.putAll(values);
            return this;
        }

        /** Creates a schema resolver over this builder's registries. */
        protected ConfigurationResolver resolver() {
            // A new resolver is created on each call over the builder's registry maps as stored,
            // including any empty maps substituted for null registries.
            return new ConfigurationResolver(registrySchemas, registryRegexes, registryDescriptions, registryExamples);
        }

        /**
         * Constructs the {@link HttpAPI} instance from the accumulated state.
         *
         * @return a configured {@link HttpAPI}
         * @throws APISecConfigInitializationException if the routing identity is null, the api-name
         *         is unusable, or a path parameter's catch-all flag does not match the path
         */
        public HttpAPI build() throws APISecConfigInitializationException {
            // Each call constructs a new instance from the builder's current state. Because the
            // constructor copies every collection, the builder can be changed and built again
            // without affecting earlier results.
            return new HttpAPI(this);
        }

    }

}
