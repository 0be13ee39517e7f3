/*
 * Converts one declared URL rule into one or two contract operations keyed by path, method and
 * operation param/value, and builds MCP-exported rules as MCP tools. The constructor derives the
 * key eagerly. map() then opens a diagnostics scope on the parent's context, maps parameters,
 * headers, cookies, responses, files and the request body, and fills one HttpAPI builder. If the
 * parameter mapper or media-type resolution cannot represent a component, the whole operation
 * drops out with an UNREPRESENTABLE_SCHEMA report. Invalid names, relationships and MCP directives
 * are reported and then replaced or omitted instead. The parent supplies the schema, regex,
 * description and example registries, the filter properties and the parameter mapper shared by all
 * rules.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.CookieRequestHeaderRule;
import com.adventnet.iam.security.HeaderRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.ResponseStatusRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.zoho.security.api.route.PathParam;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.FileSchema;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.MultipartSchema;
import com.zoho.security.apisecurity.core.Part;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.http.HttpAPIPathSegment;
import com.zoho.security.apisecurity.http.HttpAPIResponse;
import com.zoho.security.apisecurity.http.config.APIRelationshipConfigSchema;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.apisecurity.http.relationship.APIRelationship;
import com.zoho.security.apisecurity.http.relationship.DependsOnRelationship;
import com.zoho.security.apisecurity.http.relationship.FallbackRelationship;
import com.zoho.security.apisecurity.http.relationship.OutputRelationship;
import com.zoho.security.apisecurity.http.relationship.RelatedRelationship;
import com.zoho.security.apisecurity.http.relationship.ValueFromRelationship;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpToolConfigSchema;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Maps a single {@link ActionRule} (one {@code <url>} declaration) into an
 * {@link HttpAPI} operation, or, when the operation is MCP-exported, an
 * {@link HttpAPIMcpTool} stored under the operation's own key.
 * <p>
 * One mapper instance handles exactly one {@link ActionRule}, so the resulting operation is keyed
 * on the exact path, the exact method and the exact {@code operationParam}/{@code operationValue}
 * pair.
 * <p>
 * Per rule this mapper builds one or more {@link HttpAPI} instances:
 * <ul>
 * <li>the API {@code key} is the path the URL declares: the regex substitution path when there is
 * one, otherwise the declared path, prefixed when a prefix is declared;</li>
 * <li>for a {@code people-optional-prefix-pathparam} URL, one more {@link HttpAPI} is built for
 * the path WITHOUT the leading path parameter, with a name derived so that it cannot collide with
 * the full one.</li>
 * </ul>
 *
 * @see ActionRule
 * @see HttpAPI
 * @see HttpAPIKey
 */
final class ActionRuleToHttpAPIMapper {

    /**
     * Owner of the registries, filter properties, parameter mapper and diagnostics context; every
     * report made here goes through its context().
     */
    private final SecurityFilterPropertiesToAPISecConfigMapper parent;
    /**
     * The rule being converted; this class only reads it, through its getters, on every mapping
     * step.
     */
    private final ActionRule actionRule;
    /**
     * Identity computed once in the constructor from the effective path, the upper-cased method
     * and the operation param/value; also the subject of every diagnostic this mapper reports.
     */
    private final HttpAPIKey key;

    /**
     * @param parent
     *        the converter that owns the schema registry and the diagnostics.
     * @param actionRule
     *        the {@code <url>} declaration to convert.
     * @throws APISecConfigInitializationException
     *         if the {@link ActionRule} carries no path to key the {@link HttpAPI} on.
     */
    ActionRuleToHttpAPIMapper(SecurityFilterPropertiesToAPISecConfigMapper parent, ActionRule actionRule)
            throws APISecConfigInitializationException {
        this.parent = parent;
        this.actionRule = actionRule;
        // Computed eagerly so that a rule without a path fails at construction, before map() opens
        // a context scope for it.
        this.key = mapKey(actionRule);
    }

    /**
     * @return the key under which the built {@link HttpAPI} is registered.
     */
    HttpAPIKey key() {
        return key;
    }

    /**
     * Maps the {@link ActionRule} into the {@link HttpAPI} keyed on it, or an empty {@link Optional}
     * if the operation cannot be represented in the contract.
     * <p>
     * For a {@code people-optional-prefix-pathparam} {@link ActionRule}, a further {@link HttpAPI}
     * keyed on its path WITHOUT the leading path parameter is also built and stored in the same
     * {@link Map}.
     *
     * @return the built {@link HttpAPI}s keyed on the exact path they were declared under, or an
     * empty {@link Optional} if the operation is not representable in the contract.
     * @throws APISecConfigInitializationException
     *         if an identifier derived from the {@link ActionRule} is invalid.
     */
    Optional<Map<HttpAPIKey, HttpAPI>> map() throws APISecConfigInitializationException {
        // Opens the diagnostics scope for this key; the finally block closes it even when mapping
        // throws, so enterAPI and exitAPI stay paired for the next rule.
        parent.context().enterAPI(key);
        try {
            return mapAPI();
        } finally {
            parent.context().exitAPI();
        }
    }

    /**
     * Each fallible mapping returns empty on failure and is checked before the builder is created;
     * the method returns at the first component that cannot be represented.
     */
    private Optional<Map<HttpAPIKey, HttpAPI>> mapAPI() throws APISecConfigInitializationException {
        // every component is mapped before the HttpAPI is built, so that one that cannot be
        // represented leaves the operation out of the contract
        Optional<Map<String, Schema>> describedParams = parent.parameterMapper()
                .mapParameters(actionRule.getParamRuleMap());
        if (describedParams.isEmpty()) {
            return unrepresentable();
        }
        // Both calls split the same described map; a param without a declared location lands in
        // the body or the query according to the method, so each param lands in at most one of the
        // two maps.
        Map<String, Schema> bodyParams = paramsAt(ParameterRule.Location.BODY, describedParams.get());
        Map<String, Schema> queryParams = paramsAt(ParameterRule.Location.QUERY, describedParams.get());

        // <paramorstream> is added in the body on a body-supporting method and in the query otherwise
        ParameterRule paramOrStreamRule = actionRule.getParamOrStreamRule();
        if (paramOrStreamRule != null) {
            // Rejected when its name clashes with a param, or when it is mandatory on a query
            // method; the clash test runs before the put below, so it sees only params.
            Optional<Schema> paramOrStreamParam = mapParamOrStreamParam(paramOrStreamRule, bodyParams, queryParams);
            if (paramOrStreamParam.isEmpty()) {
                return unrepresentable();
            }
            Map<String, Schema> paramsAtMethodLocation = locationByMethod() == ParameterRule.Location.BODY
                    ? bodyParams
                    : queryParams;
            // Writes into the fresh map returned by paramsAt, so the map produced by the parameter
            // mapper is left unchanged.
            paramsAtMethodLocation.put(paramOrStreamRule.getParamName(), paramOrStreamParam.get());
        }

        // All three are mapped before the combined check, so a failure in one does not skip
        // mapping the others.
        Optional<Map<String, Schema>> requestHeaders = mapRequestHeaders();
        Optional<Map<String, Schema>> cookies = mapCookies();
        Optional<Map<String, HttpAPIResponse>> responses = mapResponses();
        if (requestHeaders.isEmpty() || cookies.isEmpty() || responses.isEmpty()) {
            return unrepresentable();
        }
        // UploadFileRules become file parts in list order; only a file-name rule can make this
        // step fail.
        Optional<List<Part>> describedFiles = mapFiles(actionRule.getUploadFileRuleList());
        if (describedFiles.isEmpty()) {
            return unrepresentable(); // one of the files cannot be represented
        }
        List<Part> files = describedFiles.get();
        // Runs after the paramorstream is placed, so on a body method a paramorstream counts as a
        // body parameter here. It only reports and never stops the mapping.
        reportUnusedRequestContentType(!bodyParams.isEmpty(), !files.isEmpty());

        // An input-stream rule takes precedence as the raw body; without one, a paramorstream is
        // also described as a raw body alongside its parameter form.
        ParameterRule rawBodyRule = actionRule.getInputStreamRule() != null ? actionRule.getInputStreamRule()
                : paramOrStreamRule;
        // Stays null when there is no raw body, no body param and no file, and the operation then
        // gets no request body.
        Schema requestBody = null;
        if (rawBodyRule != null || !bodyParams.isEmpty() || !files.isEmpty()) {
            Optional<Schema> describedBody = mapRequestBody(rawBodyRule, bodyParams, files);
            if (describedBody.isEmpty()) {
                return unrepresentable();
            }
            requestBody = describedBody.get();
        }

        String module = actionRule.getModule();
        String subModule = actionRule.getSubModule();
        // Example: zs-module absent and zs-sub-module "billing" reports ORPHAN_SUB_MODULE and
        // exports neither value; a module without a sub-module passes unchanged.
        if (subModule != null && !subModule.isEmpty() && (module == null || module.isEmpty())) {
            // a sub-module declared without a module is reported and neither is kept
            parent.context().report(APISecurityConversionDiagnosticCode.ORPHAN_SUB_MODULE, key, "zs-sub-module",
                    "zs-sub-module '" + subModule + "' is declared without zs-module on URL '" + key.getPath()
                            + "'.");
            module = null;
            subModule = null;
        }
        // The last argument is isMCPTool(); the casts to HttpAPIMcpTool.Builder below are applied
        // only under that same condition.
        HttpAPI.Builder builder = HttpAPI.builder(
                parent.schemas(),
                parent.regexes(),
                parent.descriptions(),
                parent.examples(),
                actionRule.isMCPTool());

        builder.key(key);
        // Takes the validated api-name, or the generated name when none is declared or the
        // declared one is rejected.
        builder.name(mapName());
        builder.pathPattern(actionRule.isPatternURL());
        builder.summary(actionRule.getSummary());
        builder.operationType(actionRule.getOperationType());
        builder.description(actionRule.getDescription());
        builder.tags(APIContractDataUtil.splitEscapedCSV(actionRule.getTags()));
        builder.relationships(mapRelationships());
        // MCP-only settings: the validated directives (null when they are rejected), the
        // output-schema switch from the filter properties, and whether the leading path param is
        // optional.
        if (actionRule.isMCPTool()) {
            ((HttpAPIMcpTool.Builder) builder).mcpDirectives(mapMcpDirectives());
            ((HttpAPIMcpTool.Builder) builder).outputSchemaEnabled(parent.filterProperties().isMcpOutputSchemaEnabled());
            ((HttpAPIMcpTool.Builder) builder).leadingPathParamOptional(
                    actionRule.isPeopleOptionalPrefixPathParam());
        }

        builder.deprecated(actionRule.isDeprecated());
        builder.oasExport(actionRule.isOASExport());
        builder.module(module);
        builder.subModule(subModule);

        builder.internal(actionRule.isInternal());
        // External exactly when oauthExclusionReason finds no reason; scope-less, public,
        // internal, trusted and system-auth URLs are therefore marked non-external.
        builder.external(oauthExclusionReason(actionRule).isEmpty());
        builder.authenticationRuleName(parent.oauthAuthenticationRuleName(actionRule));
        builder.authorizationRuleName(parent.oauthAuthorizationRuleName(actionRule));

        builder.pathParams(mapPathParams());
        // Opted-in default params are appended to the query params only, after the URL's own
        // params, which win on a name clash.
        builder.queryParams(withOptedInDefaultParams(queryParams, bodyParams));
        builder.requestHeaders(requestHeaders.get());
        builder.cookies(cookies.get());
        builder.requestBody(requestBody);
        builder.responses(responses.get());

        builder.customAttributes(CustomAttributeUtil
                .mapAttributes(actionRule.getCustomAttributes(), "URL '" + key.getPath() + "'"));

        // The populated builder is handed on, and build may reuse it for a second operation.
        return Optional.of(build(builder));
    }

    /**
     * Builds the registered {@link HttpAPI} map from the already-populated {@code builder}: the
     * operation under {@link #key}, plus, for a {@code people-optional-prefix-pathparam} URL, the
     * operation keyed on the path without its leading path parameter.
     */
    private Map<HttpAPIKey, HttpAPI> build(HttpAPI.Builder builder) throws APISecConfigInitializationException {
        // Insertion order keeps the full-path operation first and the shortened one second.
        Map<HttpAPIKey, HttpAPI> apis = new LinkedHashMap<>();
        // Built before the builder is re-keyed below, so this operation keeps the full key, name
        // and path params.
        HttpAPI api = builder.build();
        apis.put(key, api);
        if (actionRule.isPeopleOptionalPrefixPathParam()) {
            // the URL is also reachable without its first path parameter; that operation gets its
            // own key, name and path params, reusing the rest of the builder
            HttpAPIPathSegment leading = key.getPathSegments().stream()
                    .filter(HttpAPIPathSegment::isParameter).findFirst()
                    .orElseThrow(() -> new APISecConfigInitializationException(APIContractErrorCode.INVALID_ARGUMENT,
                            "people-optional-prefix-pathparam on URL '" + key.getPath() + "', which has no path param"));
            // Removes the segment value plus one character for its preceding slash from the front
            // of the path. For a path that starts with a segment value 8 characters long, the
            // first 9 characters go and the rest of the path stays. The method and the operation
            // param/value are kept.
            HttpAPIKey keyWithoutLeadingParam = new HttpAPIKey(
                    key.getPath().substring(leading.getValue().length() + 1),
                    key.getMethod(), actionRule.getOperationParam(), actionRule.getOperationValue());
            // Copies the built operation's path params and removes the leading one, so the first
            // operation's map is not changed.
            Map<String, HttpAPIPathParam> pathParams = new LinkedHashMap<>(api.getPathParams());
            pathParams.remove(leading.getParamName());
            builder.key(keyWithoutLeadingParam);
            // Derived from the first operation's final name, so it follows whichever of the
            // declared or generated names mapName chose.
            builder.name(nameWithoutLeadingPathParam(api.getName(), keyWithoutLeadingParam, leading.getParamName()));
            builder.pathParams(pathParams);
            // This second entry comes from buildOperation on the MCP builder and from build on the
            // plain builder.
            apis.put(keyWithoutLeadingParam,
                    actionRule.isMCPTool() ? ((HttpAPIMcpTool.Builder) builder).buildOperation() : builder.build());
        }
        return apis;
    }


    /**
     * Derives the name of the operation keyed on a {@code people-optional-prefix-pathparam} path
     * without its leading path parameter.
     * <p>
     * A generated name is re-generated from {@code keyWithoutLeadingParam}. A declared
     * {@code api-name} is suffixed with {@code Without<Param>} (the leading path parameter's name,
     * capitalized) so that both operations keep distinct names; a suffixed name that
     * {@link HttpAPIConfigSchema#API_NAME} rejects is reported and the generated name used instead.
     */
    private String nameWithoutLeadingPathParam(String name, HttpAPIKey keyWithoutLeadingParam, String leadingParam)
            throws APISecConfigInitializationException {
        // Always computed, because it is the result for a generated name and also the fallback for
        // a rejected suffix.
        String generated = generateName(keyWithoutLeadingParam.getMethod(), keyWithoutLeadingParam.getPath(),
                keyWithoutLeadingParam.getDeclaredActionParamValue());
        // A name that differs from the declared api-name was generated by mapName, either because
        // none was declared or because it was rejected. It is therefore generated again for the
        // shorter path.
        if (!name.equals(actionRule.getAPIName())) {
            return generated; // derived from the path, and the path changes
        }

        // Example: api-name "listUsers" with leading param "portalId" gives
        // "listUsersWithoutPortalId", which is then validated as an api-name.
        StringBuilder suffixed = new StringBuilder(name).append("Without");
        appendCapitalized(suffixed, leadingParam);
        try {
            return HttpAPIConfigSchema.API_NAME.validate(suffixed.toString());
        } catch (ConfigValidationException e) {
            // The rejected suffixed name is reported against the shortened key, not the full one.
            parent.context().report(APISecurityConversionDiagnosticCode.INVALID_SEMANTIC_VALUE, keyWithoutLeadingParam,
                    "api-name", "api-name '" + suffixed + "' of URL '" + keyWithoutLeadingParam.getPath() +
                            "', the path without its leading path param (people-optional-prefix-pathparam), is rejected: "
                            + e.getMessage());
            return generated;
        }
    }

    /**
     * Builds the canonical, de-duplicated values of the {@link APIRelationship} the declarations
     * of the {@link ActionRule} describe.
     * <p>
     * A declaration of a kind this revision does not model is left out. A declaration that is not
     * valid is reported as {@link APISecurityConversionDiagnosticCode#INVALID_RELATION} and left out,
     * rather than refusing the whole operation over it.
     *
     * @return the canonical {@link APIRelationship}s, in first-occurrence order and without
     * duplicates.
     * @throws APISecConfigInitializationException
     *         if reporting an invalid declaration fails.
     */
    private List<APIRelationship> mapRelationships() throws APISecConfigInitializationException {
        // The LinkedHashSet drops declarations that build to equal relationships and keeps
        // first-occurrence order.
        Set<APIRelationship> relations = new LinkedHashSet<>();
        for (DataFormat<?> declared : actionRule.getAPIRelationshipConfigs()) {
            String kind = declared.getString("kind");
            // Type.of gives null for a kind that no Type matches, and such declarations are
            // skipped without a report.
            APIRelationship.Type type = APIRelationship.Type.of(kind);
            if (type == null) {
                continue; // matches no kind this revision models
            }
            try {
                // ConfigData.from validates the declaration against its kind's schema; on failure
                // only this declaration is lost.
                relations.add(build(type, declared));
            } catch (ConfigValidationException invalid) {
                parent.context().report(APISecurityConversionDiagnosticCode.INVALID_RELATION, key, "api",
                        "A <" + kind + "> declaration on URL '" + key.getPath() + "' is invalid and is not surfaced: "
                                + invalid.getMessage());
            }
        }
        // An empty result is the shared empty list; otherwise the result is a new ArrayList copy
        // of the set.
        return relations.isEmpty() ? Collections.emptyList() : new ArrayList<>(relations);
    }

    private static APIRelationship build(APIRelationship.Type type, DataFormat<?> declared)
            throws ConfigValidationException {
        // Each kind is validated against its own schema; FALLBACK also receives the declaration's
        // raw status-code string.
        switch (type) {
            case VALUE_FROM:
                return new ValueFromRelationship(ConfigData.from(declared, APIRelationshipConfigSchema.ValueFrom.SCHEMA));
            case OUTPUT:
                return new OutputRelationship(ConfigData.from(declared, APIRelationshipConfigSchema.Output.SCHEMA));
            case FALLBACK:
                return new FallbackRelationship(ConfigData.from(declared, APIRelationshipConfigSchema.Fallback.SCHEMA),
                        declared.getString("status-code"));
            case DEPENDS_ON:
                return new DependsOnRelationship(ConfigData.from(declared, APIRelationshipConfigSchema.DependsOn.SCHEMA));
            // Any type not listed above is built as a RelatedRelationship.
            default:
                return new RelatedRelationship(ConfigData.from(declared, APIRelationshipConfigSchema.Related.SCHEMA));
        }
    }

    /**
     * Builds the {@link HttpAPIMcpToolConfigSchema} directives of the MCP tool the {@link ActionRule}
     * declares. An absent or empty directive is left out, so the schema defaults apply.
     *
     * @return the directives to attach to the built tool, or {@code null} if they are invalid.
     * @throws APISecConfigInitializationException
     *         if reporting invalid directives fails.
     */
    private ConfigData mapMcpDirectives() throws APISecConfigInitializationException {
        // a declared value that the MCP validation rejects is not taken to the contract:
        // the tool is built without directives and the invalid declaration is reported instead
        DataFormat<?> directives = FormatFactory.MAP.newInstance();
        putDeclared(directives, HttpAPIMcpToolConfigSchema.MCP_HIDDEN_PARAMS, actionRule.getMCPHiddenParams());
        putDeclared(directives, HttpAPIMcpToolConfigSchema.MCP_DESCRIPTION,
                StringUtil.emptyToNull(actionRule.getMCPDescription()));
        putDeclared(directives, HttpAPIMcpToolConfigSchema.MCP_CONFIRMATION_REQUIRED, actionRule.getMCPConfirmationRequired());
        putDeclared(directives, HttpAPIMcpToolConfigSchema.MCP_DEFER_LOADING, actionRule.getMCPDeferLoading());

        // All four directives are validated together, so one rejected value drops the others too
        // and the builder receives null.
        try {
            return ConfigData.from(directives, HttpAPIMcpToolConfigSchema.CONFIG_SCHEMA);
        } catch (ConfigValidationException invalid) {
            parent.context().report(APISecurityConversionDiagnosticCode.INVALID_SEMANTIC_VALUE, key, "api",
                    "An MCP directive on URL '" + key.getPath() + "' is invalid; the tool is built without directives: "
                            + invalid.getMessage());
            return null;
        }
    }

    /**
     * Returns why an {@link ActionRule} is not treated as an external OAuth operation, or empty if
     * it is.
     *
     * @param actionRule the {@link ActionRule} to check.
     * @return the reason, or empty if the URL is external.
     */
    static Optional<String> oauthExclusionReason(ActionRule actionRule) {
        // The checks run in this order and the first match gives the reason; a URL that is both
        // internal and trusted yields "is internal=\"true\"".
        if (SecurityFilterPropertiesToAPISecConfigMapper.declaresNoOAuthScopes(actionRule)) {
            return Optional.of("declares no oauthscope");
        }
        if (actionRule.isPublicURL()) {
            return Optional.of("is public, so its oauthscope is never checked");
        }
        if (actionRule.isInternal()) {
            return Optional.of("is internal=\"true\"");
        }
        if (actionRule.isTrusted()) {
            return Optional.of("is trusted=\"true\"");
        }
        if (actionRule.isInternalOrTrusted()) {
            return Optional.of("is internalortrusted=\"true\"");
        }
        // System authentication excludes the URL only when it is required and not optional; when
        // isSystemAuthOptional() is true, both flags are ignored.
        if ((actionRule.isISCSystemAuthRequired() || actionRule.isDCSystemAuthRequired())
                && !actionRule.isSystemAuthOptional()) {
            return Optional.of("requires system authentication");
        }
        return Optional.empty();
    }

    /**
     * Stores a declared directive under its schema name, if it is declared at all -- an absent one
     * is left to the schema default.
     */
    private static void putDeclared(DataFormat<?> data, ConfigAttributeSchema<?> attribute, String value) {
        // A null value and one that emptyToNull turns into null are both left out of the map.
        if (StringUtil.emptyToNull(value) != null) {
            data.put(attribute.getAttributeName(), value);
        }
    }

    /**
     * Reports that this operation has a component with no representation in the contract, so it
     * is not exported.
     *
     * @return an empty {@link Optional}, for the caller to return.
     */
    private Optional<Map<HttpAPIKey, HttpAPI>> unrepresentable() throws APISecConfigInitializationException {
        // Every failing branch of mapAPI returns through here, so each dropped operation gets
        // exactly one such report from this mapper.
        parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "api",
                "API " + key + " is not exported because one of its components cannot be represented in the contract");
        return Optional.empty();
    }


    /**
     * Derives the {@link HttpAPIKey} of the {@link ActionRule}: its
     * {@link #resolveEffectivePath(ActionRule) effective path}, its HTTP method and its
     * {@code operationParam}/{@code operationValue} discriminator, which together are the operation
     * identity.
     *
     * @throws APISecConfigInitializationException if the {@link ActionRule} has no path.
     */
    static HttpAPIKey mapKey(ActionRule actionRule) throws APISecConfigInitializationException {
        String path = resolveEffectivePath(actionRule);
        // A null or empty effective path is rejected before any key is built.
        if (path == null || path.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_ARGUMENT,"ActionRule has no path");
        }
        // The method defaults to GET and is upper-cased, so "post" and "POST" give the same key.
        return new HttpAPIKey(path, resolveMethod(actionRule.getMethod()),
                actionRule.getOperationParam(), actionRule.getOperationValue());
    }

    /**
     * The path the URL is keyed on: the regex substitution path when it is valid, otherwise the
     * declared path, prepended with the prefix when one is declared.
     *
     * @param actionRule
     *        the {@link ActionRule} that declares the URL.
     * @return the path the {@link ActionRule} resolves under.
     */
    static String resolveEffectivePath(ActionRule actionRule) {
        String regexSubstitutedPath = actionRule.getRegexSubstitutedPath();
        // A regex-substituted path that SecurityUtil.isValid accepts wins outright, and no prefix
        // is applied to it.
        if (SecurityUtil.isValid(regexSubstitutedPath)) {
            return regexSubstitutedPath;
        }
        String prefix = actionRule.getPrefix();
        String path = actionRule.getPath();
        // Example: prefix "/api" and path "/users" give "/api/users"; without a valid prefix the
        // path is returned as declared.
        return SecurityUtil.isValid(prefix) ? prefix + path : path;
    }

    /**
     * The declared method in upper case, or {@code GET} when the URL declares none.
     */
    static String resolveMethod(String method) {
        // Example: "post" gives "POST"; null or "" gives "GET".
        return (method == null || method.isEmpty()) ? "GET" : StringUtil.toUpperCase(method);
    }

    /**
     * Maps the {@code api-name} of the URL, or generates one from the {@link HttpAPIKey} when
     * the URL declares none.
     * <p>
     * A declared {@code api-name} must satisfy {@link HttpAPIConfigSchema#API_NAME}; one that is
     * invalid is reported and the name generated from the method and path is used instead.
     *
     * @return the validated {@code api-name} of the {@link ActionRule}, or the generated name when
     * it declares none or declares an invalid one.
     * @throws APISecConfigInitializationException
     *         if reporting an invalid name fails.
     */
    String mapName() throws APISecConfigInitializationException {
        String apiName = actionRule.getAPIName();
        // Computed even when a valid api-name is declared; it is the result when none is declared
        // and the fallback when the declared one is rejected.
        String generated = generateName(key.getMethod(), key.getPath(), key.getDeclaredActionParamValue());
        if (apiName == null || apiName.isEmpty()) {
            return generated;
        }

        try {
            // The value returned by API_NAME.validate becomes the name.
            return HttpAPIConfigSchema.API_NAME.validate(apiName);
        } catch (ConfigValidationException e) {
            parent.context().report(APISecurityConversionDiagnosticCode.INVALID_SEMANTIC_VALUE, key, "api-name",
                    "api-name '" + apiName + "' on URL '" + key.getPath()
                            + "' is rejected: " + e.getMessage()
                            + " It becomes the OpenAPI operationId and the MCP tool name.");
            return generated;
        }
    }

    /**
     * Generates the operation name of an unnamed operation from its method, path and action param
     * value.
     * <p>
     * The method is lower-cased; each path segment is stripped of every non-alphanumeric character
     * and capitalized, a segment left empty contributing nothing. A non-empty action param value is
     * appended the same way, so that alternatives of the same method and path get distinct names.
     *
     * @return the generated name.
     */
    static String generateName(String method, String path, String actionParamValue) {
        // Example: method "GET", path "/users/{user_id}" and action value "add-one" give "get" +
        // "Users" + "Userid" + "Addone" = "getUsersUseridAddone".
        StringBuilder sb = new StringBuilder(StringUtil.toLowerCase(method));
        for (String segment : path.split("/")) {
            // Splitting a path that starts with "/" yields an empty first segment, and doubled
            // slashes yield more empty segments; all of them are skipped here.
            if (segment.isEmpty()) {
                continue;
            }

            appendCapitalized(sb, segment.replaceAll("[^a-zA-Z0-9]", ""));
        }
        // The action value is what separates two operations on the same method and path that
        // differ only in operation value.
        if (actionParamValue != null && !actionParamValue.isEmpty()) {
            appendCapitalized(sb, actionParamValue.replaceAll("[^a-zA-Z0-9]", ""));
        }
        return sb.toString();
    }

    /**
     * Only the first character is upper-cased and the rest is kept, so "userId" appends "UserId";
     * an empty string appends nothing.
     */
    private static void appendCapitalized(StringBuilder sb, String clean) {
        if (clean.isEmpty()) {
            return;
        }

        sb.append(Character.toUpperCase(clean.charAt(0)));
        if (clean.length() > 1) {
            sb.append(clean.substring(1));
        }
    }

    /**
     * Maps the path parameters of the URL.
     *
     * @return the {@link HttpAPIPathParam}s keyed by name, empty if the URL has no path parameters.
     */
    Map<String, HttpAPIPathParam> mapPathParams() throws APISecConfigInitializationException {
        Map<String, PathParam> pathParams = actionRule.getPathParams();
        // Null and empty both yield an empty map, so the builder always receives a map.
        if (pathParams == null || pathParams.isEmpty()) {
            return Collections.emptyMap();
        }

        // Keeps the declared order, under the same names the rule's map uses as keys.
        Map<String, HttpAPIPathParam> result = new LinkedHashMap<>();
        for (Map.Entry<String, PathParam> entry : pathParams.entrySet()) {
            result.put(entry.getKey(), mapPathParam(entry.getValue()));
        }
        return result;
    }

    /**
     * Maps a path parameter into a mandatory string {@link Schema}: its {@code regex} becomes its
     * pattern, otherwise its enum values its enumeration. A catch-all parameter carries its maximum
     * segment count.
     */
    private HttpAPIPathParam mapPathParam(PathParam pathParam) throws APISecConfigInitializationException {
        Schema.Builder pathParamBuilder = Schema.builder();
        // Path params are always built as mandatory strings, regardless of what data type the rule
        // declares.
        pathParamBuilder.mandatory(true);
        pathParamBuilder.type(SchemaType.STRING);

        String descriptionRef = pathParam.getDescriptionRef();
        // An inline description wins over the text behind a non-component description-ref; a
        // component ref is also exported as a reference on the next line.
        pathParamBuilder.description(pathParam.getDescription() != null ?
                pathParam.getDescription() : inlinedDescriptionText(descriptionRef));
        pathParamBuilder.descriptionRef(exportableDescriptionRef(descriptionRef));
        pathParamBuilder.example(pathParam.getExample());
        // A regex takes precedence: when one is present the enum values are not set, and the
        // pattern is marked with the "java" dialect.
        if (pathParam.getRegex() != null) {
            pathParamBuilder.pattern(pathParam.getRegex());
            pathParamBuilder.patternDialect("java");
        } else {
            pathParamBuilder.enumValues(pathParam.getEnumValues());
        }

        HttpAPIPathParam.Builder httpPathParamBuilder = HttpAPIPathParam.builder();
        httpPathParamBuilder.schema(pathParamBuilder.build());
        httpPathParamBuilder.catchAll(pathParam.isCatchAll());
        // A non-catch-all param gets -1 as its maximum segment count; a catch-all one carries its
        // declared maximum.
        httpPathParamBuilder.maxSegments(pathParam.isCatchAll() ? pathParam.getMaxSegment() : -1);
        return httpPathParamBuilder.build();
    }

    /**
     * Selects the described parameters at a given location: the location their rule declares,
     * or {@link #locationByMethod()} when it declares none.
     */
    private Map<String, Schema> paramsAt(ParameterRule.Location location, Map<String, Schema> describedParams) {
        // Computed once per call rather than once per parameter.
        ParameterRule.Location locationByMethod = locationByMethod();
        Map<String, Schema> paramsAtLocation = new LinkedHashMap<>();
        for (Map.Entry<String, Schema> describedParam : describedParams.entrySet()) {
            // A declared location wins; otherwise the method decides. Example: a param with no
            // location lands under BODY on POST and under QUERY on GET.
            if (actionRule.getParamRuleMap().get(describedParam.getKey())
                    .getLocation().orElse(locationByMethod) == location) {
                paramsAtLocation.put(describedParam.getKey(), describedParam.getValue());
            }
        }
        return paramsAtLocation;
    }

    /**
     * The location a parameter rule takes when it declares none: the body on a body-supporting
     * method, the query elsewhere.
     */
    private ParameterRule.Location locationByMethod() {
        // Depends only on the key's upper-cased method, so every call on this mapper gives the
        // same answer.
        return HttpMethod.isBodySupported(key.getMethod())
                ? ParameterRule.Location.BODY
                : ParameterRule.Location.QUERY;
    }

    /**
     * Describes a {@code <paramorstream>} as a parameter.
     * <p>
     * It is not representable when it shares its name with a {@code <param>}, or when it is
     * mandatory on a method whose parameters go in the query, since it may then come either as
     * the query parameter or as a request body.
     *
     * @param bodyParams the body parameters of the URL
     * @param queryParams the query parameters of the URL
     * @return the {@link Schema} of the mapped parameter, or an empty {@link Optional} if it cannot
     *         be represented
     */
    private Optional<Schema> mapParamOrStreamParam(ParameterRule paramOrStreamRule, Map<String, Schema> bodyParams, Map<String, Schema> queryParams) throws APISecConfigInitializationException {
        String name = paramOrStreamRule.getParamName();
        // Compared against both maps, because the contract keeps one parameter per name regardless
        // of location.
        if (bodyParams.containsKey(name) || queryParams.containsKey(name)) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "paramorstream",
                    "<paramorstream name=\"" + name + "\"> on URL '" + key.getPath()
                            + "' shares its name with a <param>, and the contract describes one parameter per name");
            return Optional.empty();
        }
        // Only a mandatory one is rejected here; an optional one on a query method is added as an
        // optional query param and is also described as a raw body.
        if (locationByMethod() == ParameterRule.Location.QUERY && ParameterRuleToSchemaMapper.isEffectivelyMandatory(paramOrStreamRule)) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "paramorstream",
                    "Mandatory <paramorstream name=\"" + name + "\"> on " + key.getMethod() + " '" + key.getPath()
                            + "' requires the query parameter or a request body, and the contract cannot require one of the two");
            return Optional.empty();
        }
        // Mapped by the same parameter mapper as the params, so its schema is built the same way
        // as a param's.
        return parent.parameterMapper().mapParameter(paramOrStreamRule);
    }

    /**
     * Adds to the query parameters the default params the URL opts into (see
     * {@link #getDefaultParams()}), as references to their {@code default-param.<name>} schemas.
     * <p>
     * A name declared by no {@code <defaultparams>} entry is reported and skipped. A name the URL
     * already declares as a query or body parameter, or one with no registered schema, is not
     * added. The CSRF parameter is not added to an MCP tool.
     */
    private Map<String, Schema> withOptedInDefaultParams(Map<String, Schema> queryParams, Map<String, Schema> bodyParams) throws APISecConfigInitializationException {
        List<String> defaultParams =  getDefaultParams();
        if (defaultParams.isEmpty()) {
            // Returns the caller's own map when nothing is opted into; otherwise a copy is
            // extended below.
            return queryParams;
        }

        String csrfParamName = parent.filterProperties().getCSRFParamName();
        Map<String, Schema> described = new LinkedHashMap<>(queryParams);
        for (String defaultParamName : defaultParams) {
            // An MCP tool skips the CSRF param before the declaration check, so that param is
            // neither added nor reported for such a tool.
            if (actionRule.isMCPTool() && defaultParamName.equals(csrfParamName)) {
                continue;
            }
            // Example: allowed-default-params naming "x" when no <defaultparams> entry declares
            // "x" reports UNRESOLVED_REFERENCE and moves on to the next name.
            if (!parent.declaredDefaultParamNames().contains(defaultParamName)) {
                parent.context().report(APISecurityConversionDiagnosticCode.UNRESOLVED_REFERENCE, key, "default-param",
                        "allowed-default-params entry '" + defaultParamName + "' on URL '" + key.getPath()
                                + "' names no param declared under <defaultparams>");
                continue;
            }
            String registryName = "default-param." + defaultParamName;
            // a same-name parameter wins
            if (!described.containsKey(defaultParamName) && !bodyParams.containsKey(defaultParamName)
                    && parent.schemas().containsKey(registryName)) {
                described.put(defaultParamName, new Schema.Builder().ref(registryName).build());
            }
        }
        return described;
    }

    /**
     * The default parameter names the URL opts into: its {@code allowed-default-params} list, with
     * the configured CSRF parameter added when the URL is CSRF-protected and the list does not
     * already name it.
     */
    private List<String> getDefaultParams() {
        List<String> selected = actionRule.getAllowedDefaultParamList();
        // A null list counts as empty.
        if (selected == null) {
            selected = Collections.emptyList();
        }

        String csrfParamName = parent.filterProperties().getCSRFParamName();
        // Example: list ["a"] on a CSRF-protected URL whose CSRF param is "c" gives ["a", "c"]; if
        // the list already names "c", it is returned unchanged.
        if (actionRule.isCSRFProtected() && SecurityUtil.isValid(csrfParamName) && !selected.contains(csrfParamName)) {
            // Copied before adding, so the rule's own list is not modified here.
            List<String> described = new ArrayList<>(selected);
            described.add(csrfParamName);
            return described;
        }
        return selected;
    }

    /**
     * Maps the request header declarations, the strict names and the regex names, each under the
     * name its {@link ParameterRule} carries.
     *
     * @return the request-headers map, keyed by name, or an empty {@link Optional} if a declaration
     * cannot be represented.
     */
    Optional<Map<String, Schema>> mapRequestHeaders() throws APISecConfigInitializationException {
        // Header maps are re-keyed by each ParameterRule's own name before mapping.
        return mapNamedRules(headerRules(actionRule.getRequestHeadersMapWithStrictNameForAnalysis()),
                headerRules(actionRule.getRequestHeadersMapWithRegexNameForAnalysis()));
    }

    /**
     * Maps the cookie declarations, the strict names and the regex names.
     *
     * @return the cookies map, keyed by name, empty when the URL declares no cookie rule, or an
     * empty {@link Optional} if a declaration cannot be represented.
     */
    Optional<Map<String, Schema>> mapCookies() throws APISecConfigInitializationException {
        CookieRequestHeaderRule cookieRule = actionRule.getCookieRule();
        // A URL without a cookie rule simply has no cookies; that is representable, unlike a
        // failed mapping.
        if (cookieRule == null) {
            return Optional.of(Collections.emptyMap());
        }
        return mapNamedRules(cookieRule.getCookieMapWithStrictNameForAnalysis(),
                cookieRule.getCookieMapWithRegexNameForAnalysis());
    }

    /**
     * Maps a set of named declarations into one name -> {@link Schema} map, carrying the strict
     * names and then the regex ones.
     *
     * @param strict the name-to-declaration map of the declarations with a strict name
     * @param regex the name-to-declaration map of those with a regex name
     *
     * @return the name to {@link Schema} map, or an empty {@link Optional} if a declaration cannot
     * be represented.
     */
    private Optional<Map<String, Schema>> mapNamedRules(Map<String, ParameterRule> strict, Map<String, ParameterRule> regex) throws APISecConfigInitializationException {
        // Both groups are mapped before the check, so a failure in the strict group does not skip
        // mapping the regex group.
        Optional<Map<String, Schema>> strictSchemas =  parent.parameterMapper().mapParameters(strict);
        Optional<Map<String, Schema>> regexSchemas = parent.parameterMapper().mapParameters(regex);
        if (strictSchemas.isEmpty() || regexSchemas.isEmpty()) {
            return Optional.empty();
        }

        Map<String, Schema> result = new LinkedHashMap<>();
        // Regex-named entries go in after the strict ones; one whose name repeats a strict name
        // replaces that value, which keeps its strict position.
        result.putAll(strictSchemas.get());
        result.putAll(regexSchemas.get());
        return Optional.of(result);
    }

    /**
     * Flattens the {@link HeaderRule}s of a header map into a name-to-{@link ParameterRule} map;
     * the name a {@link HeaderRule} is mapped under is the one its {@link ParameterRule} carries.
     */
    private static Map<String, ParameterRule> headerRules(Map<String, HeaderRule> headers) {
        if (headers == null || headers.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ParameterRule> result = new LinkedHashMap<>();
        // Entries whose HeaderRule carries no ParameterRule are dropped; when two rules share a
        // name, the later one is kept.
        for (HeaderRule header : headers.values()) {
            ParameterRule rule = header.getHeaderRule();
            if (rule != null) {
                result.put(rule.getParamName(), rule);
            }
        }
        return result;
    }

    /**
     * Maps the request body. A raw body is described under the media type its data type implies.
     * Body parameters and files are described under the form media type (see
     * {@link #resolveFormMediaType(boolean)}): {@code multipart/form-data} when there are files,
     * otherwise the declared {@code request-content-type} or {@code application/x-www-form-urlencoded}.
     * The body is mandatory when the raw body, a body parameter or a file is.
     *
     * @return the request-body {@link Schema}, or an empty {@link Optional} if the body shape cannot
     * be represented.
     */
    Optional<Schema> mapRequestBody(ParameterRule rawBodyRule, Map<String, Schema> bodyParams, List<Part> files) throws APISecConfigInitializationException {
        Schema.Builder wrapperBuilder = new Schema.Builder();
        // Starts false and becomes true if the raw body or any form part is mandatory.
        boolean required = false;
        MediaType rawMediaType = null;
        if (rawBodyRule != null) {
            Optional<Schema> payload = parent.parameterMapper().mapBody(rawBodyRule);
            if (payload.isEmpty()) {
                return Optional.empty();
            }

            // The request body never has an explicit content type here, so its media type always
            // comes from its data type.
            Optional<MediaType> resolvedRawMediaType = resolveBodyMediaType(null, rawBodyRule);
            if (resolvedRawMediaType.isEmpty()) {
                return Optional.empty();
            }
            rawMediaType = resolvedRawMediaType.get();
            // The raw payload is registered under its own media type first; a form payload, if
            // any, is added below as a second media type.
            wrapperBuilder.mediaType(rawMediaType, payload.get());
            // A blank raw-body description is not carried over.
            if (StringUtil.emptyToNull(rawBodyRule.getDescription()) != null) {
                wrapperBuilder.description(rawBodyRule.getDescription());
            }
            required = ParameterRuleToSchemaMapper.isEffectivelyMandatory(rawBodyRule);
        }

        if (!bodyParams.isEmpty() || !files.isEmpty()) {
            Optional<MediaType> resolvedFormMediaType = resolveFormMediaType(!files.isEmpty());
            if (resolvedFormMediaType.isEmpty()) {
                return Optional.empty(); // already reported
            }

            MediaType formMediaType = resolvedFormMediaType.get();
            // Example: a raw JSON body together with body params whose request-content-type
            // resolves to JSON would need two JSON bodies, so the operation is dropped.
            if (formMediaType == rawMediaType) {
                // the contract describes one body per media type
                parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "request-content-type",
                        "Request content type '" + actionRule.getRequestContentType() + "' on URL '" + key.getPath()
                                + "' is also the media type of its raw body, and the contract describes one body per media type");
                return Optional.empty();
            }

            // Files force multipart, which carries params and files as named parts; otherwise the
            // params become properties of an object schema.
            Schema payload = formMediaType == MediaType.MULTIPART_FORM_DATA ?
                    buildMultipartSchema(bodyParams, files, fileNames(actionRule.getUploadFileRuleList())) : buildFormSchema(bodyParams);
            wrapperBuilder.mediaType(formMediaType, payload);
            // Mandatory body params or files make the body mandatory even when the raw body is
            // optional.
            required = required || hasMandatory(bodyParams) || hasMandatoryFile(files);
        }

        wrapperBuilder.mandatory(required);

        return Optional.of(wrapperBuilder.build());
    }

    /**
     * Reports a {@code request-content-type} that describes nothing: when the URL has neither body
     * parameters nor files, or when it has files, which make the body multipart, and the declared
     * type is another one.
     *
     * @param hasBodyParams the URL describes parameters in the body
     * @param hasFiles the URL declares files
     */
    private void reportUnusedRequestContentType(boolean hasBodyParams, boolean hasFiles) throws APISecConfigInitializationException {
        String requestContentType = actionRule.getRequestContentType();
        if (requestContentType == null) {
            return;
        } else if (!hasBodyParams && !hasFiles) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNUSED_DECLARATION, key, "request-content-type",
                    "Request content type '" + requestContentType + "' on URL '" + key.getPath() + "' describes nothing: "
                            + "it names the media type of body parameters, the URL describes none in the body, "
                            + "and a raw body's media type follows its data type");
        } else if (hasFiles && MediaType.fromMimeValue(requestContentType) != MediaType.MULTIPART_FORM_DATA) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNUSED_DECLARATION, key, "request-content-type",
                    "Request content type '" + requestContentType + "' on URL '" + key.getPath() + "' is ignored: a < file> makes the body multipart/form-data");
        }
    }

    /**
     * Resolves the media type the body parameters and files are described under.
     * <p>
     * With files the body is {@code multipart/form-data}. Otherwise a declared
     * {@code request-content-type} is used when the contract models it; one that is not a form
     * media type is kept only when {@code dynamic-parse-request-body} is on, and is otherwise
     * reported and replaced by {@code application/x-www-form-urlencoded}, the default without a
     * declaration.
     *
     * @param hasFiles the URL declares files
     * @return the media type, or an empty {@link Optional} if the declared one is not modeled.
     * @throws APISecConfigInitializationException
     *         if reporting fails.
     */
    private Optional<MediaType> resolveFormMediaType(boolean hasFiles) throws APISecConfigInitializationException {
        String requestContentType = actionRule.getRequestContentType();
        // With files, any declared content type is ignored here and multipart is used.
        if (!hasFiles && requestContentType != null) {
            MediaType declared = MediaType.fromMimeValue(requestContentType);
            // An unmodeled declared type drops the operation rather than falling back to a
            // default.
            if (declared == null) {
                parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "request-content-type",
                        "Request content type '" + requestContentType + "' is not one the contract models");
                return Optional.empty();
            } else if (declared != MediaType.FORM_URLENCODED && declared != MediaType.MULTIPART_FORM_DATA) {
                // A non-form type such as JSON is kept only when dynamicParseRequestBody() is
                // true; otherwise a report is made and form-urlencoded is used, without dropping
                // the operation.
                if(actionRule.dynamicParseRequestBody()) {
                    return Optional.of(declared);
                }

                parent.context().report(APISecurityConversionDiagnosticCode.INVALID_SEMANTIC_VALUE, key, "request-content-type",
                        "Request content type '" + requestContentType + "' on URL '" + key.getPath()
                                + "' is not a form media type, and the runtime reads <param> values from such a body only when dynamic-parse-request-body is true");
                return Optional.of(MediaType.FORM_URLENCODED);
            }

            return Optional.of(declared);
        }

        // Without a declaration, files give multipart/form-data and plain params give
        // application/x-www-form-urlencoded.
        return Optional.of(hasFiles ? MediaType.MULTIPART_FORM_DATA : MediaType.FORM_URLENCODED);
    }

    /**
     * Resolves the media type a body is declared under: the explicit content type when given,
     * otherwise the one inferred from the body's data type.
     *
     * @param explicitContentType
     *        the content type declared alongside the body, or {@code null}.
     * @return the media type, or an empty {@link Optional} if the explicit one is not modeled.
     */
    private Optional<MediaType> resolveBodyMediaType(String explicitContentType, ParameterRule body) throws APISecConfigInitializationException {
        // Response bodies pass their declared body content type here; the request body always
        // passes null.
        if (explicitContentType != null) {
            MediaType declared = MediaType.fromMimeValue(explicitContentType);
            if (declared == null) {
                parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, key, "content-type",
                        "Content type '" + explicitContentType + "' is not one the contract models");
                return Optional.empty();
            }

            return Optional.of(declared);
        }

        // Without an explicit type the media type is inferred, so this branch never returns empty.
        return Optional.of(inferredBodyMediaType(bodyDataTypeOf(body)));
    }

    /**
     * The data type of a body: its own, or for a composed body the first JSON data type among its
     * composition schemas, falling back to the first composition schema's.
     */
    private static String bodyDataTypeOf(ParameterRule body) {
        // Without composition schemas, the body's own data type is used, which may be null.
        if (!body.hasCompositionSchemas()) {
            return body.getDataType();
        }

        for (ParameterRule compositionSchema : body.getCompositionSchemas()) {
            // Example: compositions typed "string" then "JSONObject" give "JSONObject"; with
            // "string" and "int", the first one, "string", is used.
            if (compositionSchema.getDataType() != null && compositionSchema.getDataType().startsWith("JSON")) {
                return compositionSchema.getDataType();
            }
        }

        return body.getCompositionSchemas().get(0).getDataType();
    }

    /**
     * The media type of a body with no declared content type, from its data type: JSON for a JSON
     * data type, {@code application/octet-stream} for {@code binary}, {@code text/plain} otherwise.
     */
    private static MediaType inferredBodyMediaType(String dataType) {
        // Example: "JSONArray" gives JSON, "binary" gives octet-stream, and null or "string" gives
        // text/plain; the JSON test is a case-sensitive prefix match.
        if (dataType != null && dataType.startsWith("JSON")) {
            return MediaType.JSON;
        } else if ("binary".equals(dataType)) {
            return MediaType.OCTET_STREAM;
        }

        return MediaType.TEXT_PLAIN;
    }

    /**
     * Maps the {@link UploadFileRule}s of the URL into file {@link Part}s.
     *
     * @return the file parts, empty if the URL declares none, or an empty {@link Optional} if a
     * file name rule cannot be represented.
     */
    private Optional<List<Part>> mapFiles(Collection<UploadFileRule> files) throws APISecConfigInitializationException {
        // With no files declared, the result is an empty, representable list.
        if (files == null || files.isEmpty()) {
            return Optional.of(Collections.emptyList());
        }

        List<Part> result = new ArrayList<>();
        for (UploadFileRule file : files) {
            Schema filenameSchema = null;
            ParameterRule fileNameRule = file.getFileNameRule();
            if (fileNameRule != null) {
                // A file-name rule is mapped as a parameter; if it cannot be represented, the
                // whole file list is dropped, and with it the operation.
                Optional<Schema> describedFilename = parent.parameterMapper().map(fileNameRule);
                if (describedFilename.isEmpty()) {
                    return Optional.empty();
                }
                filenameSchema = describedFilename.get();
            }

            FileSchema.FileBuilder fileSchemaBuilder = FileSchema.fileBuilder();
            fileSchemaBuilder.mandatory(file.isMandatory());
            fileSchemaBuilder.description(file.getDescription());
            fileSchemaBuilder.examples(file.getExamples());
            // Example: 100 KB gives 102400 bytes; zero or a negative size gives -1.
            fileSchemaBuilder.maxSizeBytes(file.getMaxSizeInKB() > 0L ? file.getMaxSizeInKB() * 1024L : -1L);
            fileSchemaBuilder.allowedContentTypes(file.getAllowedContentTypesName());
            fileSchemaBuilder.allowedExtensions(file.getAllowedExtensions());
            fileSchemaBuilder.disallowedExtensions(file.getDisAllowedExtensions());
            fileSchemaBuilder.allowEmpty(file.isAllowedEmptyFile());
            fileSchemaBuilder.filenameSchema(filenameSchema);
            fileSchemaBuilder.fileScanPolicyName(file.getFileScanPolicyName());
            // Parts keep the rule's file order, which fileNames later matches by index.
            result.add(Part.of(fileSchemaBuilder.build()));
        }

        return Optional.of(result);
    }

    /**
     * The name each file is mapped under: the {@code field-name} at the same index as its file
     * in the URL's file list.
     */
    private static List<String> fileNames(Collection<UploadFileRule> files) {
        // Iterates the same collection as mapFiles, so name i belongs to part i.
        if (files == null || files.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> names = new ArrayList<>(files.size());
        for (UploadFileRule file : files) {
            // A null field name is kept as null in the list; buildMultipartSchema then leaves that
            // file out.
            names.add(file.getFieldName());
        }
        return names;
    }

    /**
     * Builds an {@code application/x-www-form-urlencoded} payload: one object property per body parameter.
     */
    private static Schema buildFormSchema(Map<String, Schema> bodyParams) {
        Schema.Builder schema = new Schema.Builder();
        schema.type(SchemaType.OBJECT);
        // Property order follows the order of the body-params map.
        for (Map.Entry<String, Schema> entry : bodyParams.entrySet()) {
            schema.property(entry.getKey(), entry.getValue());
        }

        return schema.build();
    }

    /**
     * Builds a {@code multipart/form-data} payload: one part per body parameter, then one per file
     * under its field name; a file without a field name is left out.
     */
    private static Schema buildMultipartSchema(Map<String, Schema> bodyParams, List<Part> files, List<String> fileNames) throws APISecConfigInitializationException {
        MultipartSchema.MultipartBuilder builder = MultipartSchema.multipartBuilder();
        // Parameter parts are added before file parts.
        for (Map.Entry<String, Schema> entry : bodyParams.entrySet()) {
            builder.part(entry.getKey(), Part.of(entry.getValue()));
        }

        for (int index = 0; index < files.size(); index++) {
            // A missing index or an empty field name leaves the file out of the multipart schema;
            // the file still counts in hasMandatoryFile, which sees every part.
            String name = index < fileNames.size() ? fileNames.get(index) : null;
            if (name != null && !name.isEmpty()) {
                builder.part(name, files.get(index));
            }
        }

        return builder.build();
    }

    private static boolean hasMandatory(Map<String, Schema> schemas) {
        // Returns true at the first mandatory schema; an empty map gives false.
        for (Schema schema : schemas.values()) {
            if (schema.isMandatory()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMandatoryFile(List<Part> parts) {
        for (Part part : parts) {
            // Reads the mandatory flag of each part's content, which mapFiles set from the file
            // rule.
            if (part.getContent().isMandatory()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the response statuses, keyed by status: their description, description reference,
     * headers and body content.
     *
     * @return the responses map, keyed by status, empty when the URL declares no response rule, or
     * an empty {@link Optional} if a status cannot be represented.
     */
    Optional<Map<String, HttpAPIResponse>> mapResponses() throws APISecConfigInitializationException {
        // With no response rule, the result is an empty, representable map.
        if (actionRule.getResponseRule() == null) {
            return Optional.of(Collections.emptyMap());
        }

        Map<String, HttpAPIResponse> result = new LinkedHashMap<>();
        for (ResponseStatusRule response : actionRule.getResponseRule().getResponseStatuses()) {
            // Status headers go through the same parameter mapper; an unrepresentable one drops
            // all responses, and with them the operation.
            Optional<Map<String, Schema>> headers = parent.parameterMapper().mapParameters(response.getHeaders());
            if (headers.isEmpty()) {
                return Optional.empty();
            }

            ParameterRule body = response.getBody();
            Schema content = null;
            if (body != null) {
                // The media type is resolved before the payload, so an unmodeled content type is
                // reported and returns before the body is mapped.
                Optional<MediaType> mediaType = resolveBodyMediaType(response.getBodyContentType(), body);
                if (mediaType.isEmpty()) {
                    return Optional.empty();
                }

                Optional<Schema> payload = parent.parameterMapper().mapBody(body);
                if (payload.isEmpty()) {
                    return Optional.empty();
                }
                Schema.Builder contentBuilder = new Schema.Builder();
                contentBuilder.mediaType(mediaType.get(), payload.get());
                content = contentBuilder.build();
            }

            HttpAPIResponse.Builder responseBuilder = HttpAPIResponse.builder();
            // Set first, so that applyDescriptionRef can set it again when the reference inlines a
            // text.
            responseBuilder.description(response.getDescription());
            applyDescriptionRef(responseBuilder, response.getDescriptionRef());
            responseBuilder.headers(headers.get());
            responseBuilder.content(content);
            // Keyed by the status value; a later status with the same value replaces an earlier
            // one.
            result.put(response.getValue(), responseBuilder.build());
        }

        return Optional.of(result);
    }

    /**
     * Exports a status's {@code description-ref} as a {@link Description} reference, or -- when it
     * names no component of the contract -- as the described text.
     *
     * @param responseBuilder the response under construction.
     * @param descriptionRef the {@code description-ref} declared on the status, or {@code null}.
     */
    private void applyDescriptionRef(HttpAPIResponse.Builder responseBuilder, String descriptionRef) {
        String exportable = exportableDescriptionRef(descriptionRef);
        // A component name is exported only as a reference; otherwise the registered text, if any,
        // is inlined.
        if (exportable != null) {
           responseBuilder.descriptionRef(exportable);
        } else {
            String inlined = inlinedDescriptionText(descriptionRef);
            if (inlined != null) {
                responseBuilder.description(inlined);
            }
        }
    }

    /**
     * The {@code description-ref} that is exported as-is: one that is a component name.
     *
     * @param descriptionRef the {@code description-ref} declared on a parameter schema or a
     * response status, or {@code null}.
     * @return the component name to export, or {@code null} when the reference does not name one.
     */
    private String exportableDescriptionRef(String descriptionRef) {
        return APIContractReferenceUtil.isComponentName(descriptionRef) ? descriptionRef : null;
    }

    /**
     * The text a non-component {@code description-ref} points to: the value of the
     * {@link Description} registered under it.
     *
     * @param descriptionRef the {@code description-ref} declared on a parameter schema or a
     * response status, or {@code null}.
     * @return the text the reference points to, or {@code null} when it is absent, a component
     * name, or registered nowhere.
     */
    private String inlinedDescriptionText(String descriptionRef) {
        // Null and component-name references inline nothing; component names are exported as
        // references instead.
        if (descriptionRef == null || APIContractReferenceUtil.isComponentName(descriptionRef)) {
            return null;
        }
        Description declared = parent.filterProperties().getDescriptionsRegistry().get(descriptionRef);
        // A reference under which no Description is registered yields null, so the caller leaves
        // any declared description in place.
        return declared == null ? null : declared.getValue();
    }
}
