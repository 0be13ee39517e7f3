/*
 * Turns a finished HTTP operation into an MCP tool and refuses it when a tool call could not reach
 * it. The private constructor lets the operation layer build first. It then derives the title,
 * annotations, hidden parameters and optional leading path param, refuses bodies that arguments
 * cannot fill, builds the input and output schemas, composes the description and last refuses
 * unbindable paths. Any failure throws APISecConfigInitializationException, so no partly built
 * tool is returned. Afterwards the tool is read-only: getMeta and getJsonMeta render it for
 * listing, and locate, getSplitDelimiter and the pinned operation-param getters tell a caller how
 * to turn arguments back into a request.
 */
package com.zoho.security.apisecurity.mcp.config;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.FileSchema;
import com.zoho.security.apisecurity.core.JsonSchema;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.MultipartSchema;
import com.zoho.security.apisecurity.core.Part;
import com.zoho.security.apisecurity.core.RegexConfiguration;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.http.HttpAPIPathSegment;
import com.zoho.security.apisecurity.http.relationship.APIRelationship;
import com.zoho.security.apisecurity.mcp.MCPToolRelationshipAdvisor;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.mcp.McpTool;
import com.zoho.security.mcp.McpToolAnnotations;
import com.zoho.security.mcp.config.McpToolConfigSchema;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A service operation surfaced to an MCP client as a tool.
 *
 * <p>An operation is a tool when its declaration carries {@code mcp-tool="true"}. The
 * MCP-specific directives (hidden parameters, description override, confirmation and deferred
 * loading) come from {@link HttpAPIMcpToolConfigSchema}; this class owns how the operation is
 * expressed as a tool and refuses operations that a tool call could not reach.</p>
 */
public final class HttpAPIMcpTool extends HttpAPI implements McpTool {

    /** The form-encoded request-body media type a tool call's arguments can be sent as. */
    public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";

    /** Human-readable title surfaced in the tool listing. */
    private final String title;

    /** Tool description, optionally followed by the confirmation sentence. */
    private final String description;

    /** Folds the tool's related-tool pointers into its description. */
    private final MCPToolRelationshipAdvisor advisor;

    /** The agent-callable argument surface — built once from path, query, and request body. */
    private final HttpAPIInputSchema inputSchema;

    /** URI parameters hidden from the tool-call correspondent. */
    private final Set<String> hiddenParameters;

    /** The response JSON schema of the operation. */
    private final JsonSchema outputSchema;

    /** Behavioral annotations advertised alongside the tool. */
    private final McpToolAnnotations annotations;

    /** Whether the client should defer loading this tool until it is discovered. */
    private final boolean deferLoading;

    /**
     * The URI position an MCP client may omit in a call, or {@code null} when none is optional.
     * Only the leading path param qualifies; {@link #leadingPathParamOf(HttpAPIKey)} enforces that
     * shape.
     */
    private final String optionalLeadingPathParam;

    /** MCP meta keys naming the local contract-graph neighborhood. */
    private static final String RELATED_TOOLS_META_KEY = "zohocorp.com/relatedTools";
    /**
     * Key for the operation's tags as a JSON string array; like the related-tools key, getMeta
     * writes it only when there is at least one entry.
     */
    private static final String TAGS_META_KEY = "zohocorp.com/tags";
    /**
     * Key for the deferred-loading marker, whose value is the object {"defer": true}; it is
     * written only when deferLoading is set.
     */
    private static final String LOADING_META_KEY = "zohocorp.com/loading";

    /** Sentence appended to the description of tools flagged {@code mcp-confirmation-required}. */
    private static final String CONFIRMATION_SENTENCE =
            "Confirm this action with the user before calling this tool.";

    /** ZSec extension key carrying the operation destination beside an MCP definition. */
    public static final String DEFINITION_EXTENSION_KEY = "x-zsec";

    /**
     * Builds a tool from a finished operation: the operation facts go to the operation layer, and
     * only the MCP directives plus the surfacing flags are read here.
     *
     * @param builder the tool builder holding the operation inputs
     * @throws APISecConfigInitializationException when the operation cannot be expressed or called as a tool
     */
    private HttpAPIMcpTool(Builder builder, ConfigurationResolver resolver) throws APISecConfigInitializationException {
        // The operation layer must be built first, because every later step reads getName, getKey,
        // getPathParams and the request body that the superclass sets up.
        super(builder);

        // A tool is addressed by its name on the wire, so its name must be a usable tool identifier.
        try {
            // Runs before any tool state is derived, so an unusable name fails before any other
            // work is done.
            McpToolConfigSchema.TOOL_NAME.validate(getName());
        } catch (ConfigValidationException e) {
            // The validator's message is appended to the refusal and its exception is kept as the
            // cause.
            throw new APISecConfigInitializationException(
                    APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                    "API '" + getName()
                            + "' is marked mcp-tool=\"true\" but its api-name is not a usable MCP tool name: "
                            + e.getMessage(),
                    e);
        }

        // Upper-cased once and shared by the title fallback and annotationsOf, which compares
        // against upper-case HttpMethod constant names; a key method of "get" therefore still
        // counts as GET.
        String resolvedMethod = StringUtil.toUpperCase(getKey().getMethod());
        // With no summary the title is method plus path, e.g. method "get" and path "/users" give
        // "GET /users".
        this.title = StringUtil.firstNonEmpty(
                getSummary(),
                () -> resolvedMethod + " " + getKey().getPath());
        this.annotations = annotationsOf(resolvedMethod, getOperationType(), builder.confirmationRequired);
        this.deferLoading = builder.deferLoading;
        this.advisor = new MCPToolRelationshipAdvisor(getName(), getRelationships());
        // Must be assigned before ensureBodyDeliverable, which reads it to decide whether an
        // optional multipart file field is hidden and so may be omitted.
        this.hiddenParameters =
                Collections.unmodifiableSet(hiddenParameters(builder.hiddenParamsCsv));
        // Computed before the input schema so the omittable name can be passed to
        // HttpAPIInputSchema.of; with the flag set, a path without the required shape aborts
        // construction here.
        this.optionalLeadingPathParam = builder.leadingPathParamOptional
                ? leadingPathParamOf(getKey()) : null;

        // Form-encoded request bodies are callable; any other body media type has no MCP
        // reconstruction and must be refused with the remediation named, not left for a silent drop.
        ensureBodyDeliverable(context());

        // The input schema receives the advisor, the hidden names and a one-element set holding
        // the omittable leading path param, or an empty set when there is none; its property names
        // later feed the description.
        this.inputSchema = HttpAPIInputSchema.of(this, resolver, advisor, hiddenParameters,
                (Set) getOptionalLeadingPathParam().map(Collections::singleton).orElse(Collections.emptySet()));
        this.outputSchema = HttpAPIOutputSchema.of(this, resolver);
        // The output schema is always built, but getOutputSchema returns it only when the builder
        // opted in; outputSchemaEnabled is false unless set.
        this.outputSchemaAdvertised = builder.outputSchemaEnabled;
        // Fallback order: explicit `mcp-description` override, then the contract description,
        // then the title. The resolved description is augmented with the tool's related-tool
        // pointers.
        String baseDescription = StringUtil.firstNonEmpty(
                StringUtil.firstNonEmpty(builder.mcpDescription,
                        () -> StringUtil.firstNonEmpty(getDescription(),
                                () -> resolver.resolveDescription(getDescriptionRef()))),
                title);
        // The advisor receives the input schema's property names, which is why the description can
        // only be composed after inputSchema is assigned.
        String described = advisor.describe(baseDescription, getInputSchema().getProperties().keySet());
        // Only tools flagged for confirmation get CONFIRMATION_SENTENCE appended; the same flag
        // also goes into the annotations.
        described = MCPUtil.appendSentence(described,
                builder.confirmationRequired ? CONFIRMATION_SENTENCE : null);
        this.description = described;
        // The operation-param and path checks run last; they read only the key and the declared
        // path params, and a refusal here still discards the whole tool.
        ensureCallable();
    }

    /** Whether the advertised tool should include {@link #outputSchema}. */
    private final boolean outputSchemaAdvertised;

    /**
     * The two overloads differ only in whether example definitions are passed on to the operation
     * builder.
     */
    public static Builder builder(Map<String, Schema> definitions,
                                   Map<String, RegexConfiguration> regexConfigurations,
                                   Map<String, Description> descriptions) {
        return new Builder(definitions, regexConfigurations, descriptions);
    }

    public static Builder builder(Map<String, Schema> definitions,
                                   Map<String, RegexConfiguration> regexConfigurations,
                                   Map<String, Description> descriptions,
                                   Map<String, Example> examples) {
        return new Builder(definitions, regexConfigurations, descriptions, examples);
    }

    @Override
    public String getToolTitle() {
        return title;
    }

    @Override
    public String getToolDescription() {
        return description;
    }

    @Override
    public HttpAPIInputSchema getInputSchema() {
        return inputSchema;
    }

    /** The URI position an MCP client may omit in a call, if the operation admits one. */
    public Optional<String> getOptionalLeadingPathParam() {
        // Empty unless the builder set leadingPathParamOptional and the path passed
        // leadingPathParamOf.
        return Optional.ofNullable(optionalLeadingPathParam);
    }

    /**
     * Names the URI position an omittable call may leave out — the declared, non-catch-all parameter
     * directly after the first segment, when more path follows it. Any other shape is refused.
     */
    private static String leadingPathParamOf(HttpAPIKey key) throws APISecConfigInitializationException {
        // For segments that are a literal, a non-catch-all parameter named orgId and another
        // literal, this returns orgId; two segments only, a literal second segment or a catch-all
        // second segment all throw INVALID_VALUE.
        List<HttpAPIPathSegment> segments = key.getPathSegments();
        if (segments.size() < 3 || !segments.get(1).isParameter() || segments.get(1).isCatchAll()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "API " + key + " may leave out only a leading path param that more of its path follows");
        }
        return segments.get(1).getParamName();
    }

    @Override
    public JsonSchema getOutputSchema() {
        // Returns null unless the builder opted in, even though outputSchema is always built.
        return outputSchemaAdvertised ? outputSchema : null;
    }

    @Override
    public Map<String, Object> getMeta() {
        // One entry per relationship, in getRelationships order, each being that relationship's
        // own meta node.
        ArrayNode relatedTools = JsonNodeFactory.instance.arrayNode();
        for (APIRelationship relationship : getRelationships()) {
            relatedTools.add(relationship.getMeta());
        }

        // Insertion order fixes the key order as related tools, then tags, then loading, and each
        // key is added only when it has content.
        Map<String, Object> meta = new LinkedHashMap<>();
        if (!relatedTools.isEmpty()) {
            meta.put(RELATED_TOOLS_META_KEY, relatedTools);
        }

        List<String> tags = getTags();
        if (!tags.isEmpty()) {
            ArrayNode tagArray = JsonNodeFactory.instance.arrayNode();
            for (String tag : tags) {
                tagArray.add(tag);
            }
            meta.put(TAGS_META_KEY, tagArray);
        }

        if (deferLoading) {
            meta.put(LOADING_META_KEY, JsonNodeFactory.instance.objectNode()
                    .put("defer", true));
        }
        // A tool with no relationships, no tags and no deferred loading gets the shared empty map
        // instead of an empty LinkedHashMap.
        return meta.isEmpty() ? Collections.emptyMap() : meta;
    }

    /**
     * The hidden URI parameters the configuration names, order preserved. Names of declared
     * {@code <pathparam>} parameters are skipped.
     */
    private Set<String> hiddenParameters(String hiddenParamsCsv) {
        // A LinkedHashSet keeps the first-seen CSV order and keeps a name that parseCsv returns
        // twice only once.
        Set<String> hidden = new LinkedHashSet<>();
        for (String name : MCPUtil.parseCsv(hiddenParamsCsv)) {
            // A declared path param named in the CSV is dropped from the hidden set without a
            // refusal.
            if (getPathParams().containsKey(name)) {
                continue;
            }
            hidden.add(name);
        }
        return hidden;
    }

    /** The default values of the hidden parameters, as the input schema holds them. */
    public Map<String, String> getHiddenParamDefaults() {
        // The input schema, built after the hidden set is known, is the only holder of these
        // defaults; this method just delegates.
        return inputSchema.getHiddenDefaults();
    }

    /** The consumer's delimiter for a grouped array field, or {@code null} when ungrouped. */
    public Character getSplitDelimiter(String argumentName) {
        return inputSchema.getSplitDelimiter(argumentName);
    }

    /** The relationship advisor built for this tool. */
    public MCPToolRelationshipAdvisor getRelationshipAdvisor() {
        return advisor;
    }

    @Override
    public McpToolAnnotations getAnnotations() {
        return annotations;
    }

    public boolean isDeferred() {
        return deferLoading;
    }

    /** Where an argument lands when the tool-call is converted back into an HTTP request. */
    public enum Location {
        PATH_PARAM,
        QUERY,
        BODY
    }

    /** Whether an argument lands in the path, the query string, or the body. */
    public Location locate(String argumentName) {
        // Path params are checked before query params, so a name declared in both resolves to
        // PATH_PARAM; any name in neither map is treated as a body field.
        if (getPathParams().containsKey(argumentName)) {
            return Location.PATH_PARAM;
        }
        if (getQueryParams().containsKey(argumentName)) {
            return Location.QUERY;
        }
        // Everything else is a body field.
        return Location.BODY;
    }

    /** The operation-param name the operation's key declares, or {@code null} when it declares none. */
    public String getPinnedActionParamName() {
        // Both pinned values come from the key; ensureCallable refuses a tool where exactly one of
        // them is null.
        return getKey().getDeclaredActionParamName();
    }

    /** The value pinned for {@link #getPinnedActionParamName()}, or {@code null} when none. */
    public String getPinnedActionParamValue() {
        return getKey().getDeclaredActionParamValue();
    }

    /**
     * Checks that the finished operation can be called as a tool: the operation-param name and
     * value come as a pair, and every path segment can be bound from the tool arguments.
     */
    private void ensureCallable() throws APISecConfigInitializationException {
        String context = context();

        String actionParamName = getPinnedActionParamName();
        // The inequality fires when exactly one of name and value is null; both null (nothing
        // pinned) and both set pass.
        if ((actionParamName == null) != (getPinnedActionParamValue() == null)) {
            throw refuse(context, "its operation-param name/value pair is incomplete");
        }
        // Only reached once the pair is consistent, so the collision check there sees either a
        // real name or null.
        ensurePathDeliverable(context, actionParamName);
    }

    /** The operation's quoted identity for refusal messages. */
    private String context() {
        // The method is shown as the key holds it, not upper-cased, e.g. "API 'listUsers' [get
        // /users]".
        return "API '" + getName() + "' [" + getKey().getMethod() + " " + getKey().getPath() + "]";
    }

    /**
     * A missing or media-type-less body passes. A {@code multipart/form-data} body passes when its
     * file fields can be omitted, and a form-urlencoded body passes; any other declared media type
     * is refused, since a tool call holds only named arguments.
     */
    private void ensureBodyDeliverable(String context) throws APISecConfigInitializationException {
        Schema body = getRequestBody();
        // No body, or a body with no media types, leaves nothing to rebuild from arguments and
        // passes.
        if (body == null || body.getMediaTypes().isEmpty()) {
            return;
        }
        for (Map.Entry<MediaType, Schema> entry : body.getMediaTypes().entrySet()) {
            // A multipart entry is checked field by field only when its schema is a
            // MultipartSchema; otherwise it falls through to the media-type check below.
            if (entry.getKey() == MediaType.MULTIPART_FORM_DATA
                    && entry.getValue() instanceof MultipartSchema) {
                ensureFilesOmittable(context, (MultipartSchema) entry.getValue());
                continue;
            }

            // Trimmed, lower-cased prefix match, so "Application/X-WWW-Form-Urlencoded;
            // charset=UTF-8" passes, while a null mime value fails the test and is refused.
            String mimeValue = entry.getKey().mimeValue();
            // Media-type parameters such as a charset may follow the form-urlencoded type.
            if (mimeValue != null
                    && StringUtil.toLowerCase(mimeValue.trim()).startsWith(FORM_URLENCODED)) {
                continue;
            }
            // The first entry that is not form-encoded aborts the loop, so later entries are not
            // examined.
            throw refuse(context,
                    "its request body declares the media type '" + mimeValue
                    + "', which is not form-encoded; such bodies cannot be reconstructed from tool arguments");
        }
    }

    private void ensureFilesOmittable(String context, MultipartSchema multipart) throws APISecConfigInitializationException {
        for (Map.Entry<String, Part> part : multipart.getParts().entrySet()) {
            Schema content = part.getValue().getContent();
            if (!(content instanceof FileSchema)) {
                continue;
            }
            // A file field is acceptable only when it is both optional and in the hidden set;
            // parts whose content is not a FileSchema are not checked at all.
            boolean suppliable = !content.isMandatory()
                    && hiddenParameters.contains(part.getKey());
            if (suppliable) {
                continue;
            }
            // A mandatory file can never be supplied and always blocks; an omittable one blocks only
            // while it is visible, since a hidden one is then assembled with no file at all.
            if (content.isMandatory()) {
                throw refuse(context, "its file field '" + part.getKey()
                        + "' is mandatory, and a tool call cannot upload a file; make the file optional"
                        + " and list it in mcp-hidden-params");
            }
            // Reached for an optional file field that is still visible, so the message names
            // hiding it as the remedy.
            throw refuse(context, "its file field '" + part.getKey()
                    + "' is not listed in mcp-hidden-params, and a tool call cannot upload a file;"
                    + " hide the field to expose the URL without it");
        }
    }

    /**
     * A tool call assembles a concrete URI, so the path must be bindable from the arguments:
     *
     * <ul>
     *   <li>without declared {@code <pathparam>} parameters the path must be neither a pattern nor
     *       contain parameter segments;</li>
     *   <li>every parameter segment names a declared {@code <pathparam>}, and every declared
     *       parameter appears in the path;</li>
     *   <li>a catch-all segment closes the path;</li>
     *   <li>literal segments carry no braces or pattern characters;</li>
     *   <li>the operation-param name is not itself a declared {@code <pathparam>}.</li>
     * </ul>
     */
    private void ensurePathDeliverable(String context, String actionParamName)
            throws APISecConfigInitializationException {
        Map<String, HttpAPIPathParam> declared = getPathParams();
        List<HttpAPIPathSegment> segments = getKey().getPathSegments();

        // With nothing declared, the path must be fully literal and not a pattern; the per-segment
        // brace and pattern-character checks below are not applied in this branch.
        if (declared.isEmpty()) {
            // Without declared parameters nothing in the path can be bound from the arguments.
            if (isPathPattern()) {
                throw refuse(context, "its path is a regex/wildcard pattern without declared"
                        + " <pathparam> parameters; a concrete request URI cannot be derived from tool arguments");
            }
            for (HttpAPIPathSegment segment : segments) {
                if (segment.isParameter()) {
                    throw refuse(context, "its path contains the parameter segment '"
                            + segment.getValue() + "' but the configuration declares no <pathparam> for it");
                }
            }
            return;
        }

        // An operation-param sharing a declared path param's name is refused before any segment is
        // examined.
        if (actionParamName != null && declared.containsKey(actionParamName)) {
            throw refuse(context, "its operation-param '" + actionParamName
                    + "' collides with a <pathparam> of the same name");
        }

        // Collects each referenced param name once; since every name added is already known to be
        // declared, equal sizes at the end mean every declared param appears in the path.
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < segments.size(); i++) {
            HttpAPIPathSegment segment = segments.get(i);
            String value = segment.getValue();
            if (segment.isParameter()) {
                if (!declared.containsKey(segment.getParamName())) {
                    throw refuse(context, "its path segment '" + value + "' references the undeclared"
                            + " <pathparam> '" + segment.getParamName() + "'");
                }
                // A catch-all is allowed only in last position, e.g. it passes as the third of
                // three segments and is refused as the second.
                if (segment.isCatchAll() && i != segments.size() - 1) {
                    throw refuse(context, "its catch-all path segment '" + value + "' must be the last segment");
                }
                seen.add(segment.getParamName());
                continue;
            }
            // A literal segment with a brace is not a whole <pathparam> reference and cannot be bound.
            if (value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
                throw refuse(context, "its path segment '" + value + "' contains '{' or '}'"
                        + " outside a <pathparam> reference");
            }
            // Pattern characters in a literal segment would keep the URI from being concrete.
            if (value.indexOf('*') >= 0 || value.indexOf('[') >= 0 || value.indexOf('(') >= 0) {
                throw refuse(context, "its path segment '" + value + "' mixes pattern characters"
                        + " with <pathparam> routing");
            }
        }
        if (seen.size() != declared.size()) {
            // Declared params missing from the path have no slot to bind into.
            Set<String> missing = new LinkedHashSet<>(declared.keySet());
            // The difference keeps the declared map's iteration order for the message, e.g.
            // declared [orgId, userId] with only orgId seen reports [userId].
            missing.removeAll(seen);
            throw refuse(context, "its declared <pathparam> parameters " + missing
                    + " do not appear in the path");
        }
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw refuse(...); every
     * refusal carries UNCALLABLE_MCP_TOOL and the same remediation suffix.
     */
    private static APISecConfigInitializationException refuse(String context, String reason) {
        return new APISecConfigInitializationException(APIContractErrorCode.UNCALLABLE_MCP_TOOL,
                context + " is marked mcp-tool=\"true\" but cannot be called as an MCP tool: " + reason
                + ". Correct the contract or remove mcp-tool=\"true\" from the <url> declaration.");
    }

    /**
     * Derives the behavioral annotations the server advertises for this tool. A recognized
     * {@code operation-type} (read, create, update, delete, write) decides them; without one, the
     * normalized HTTP method does: GET and HEAD are read-only, DELETE is destructive, and POST and
     * PATCH are not idempotent. A {@code write} type is not read-only but takes its destructive and
     * idempotent hints from the method. {@code openWorld} is always false, and callers supply
     * confirmation-required from the {@code mcp-confirmation-required} config attribute.
     */
    private static McpToolAnnotations annotationsOf(String method, String operationType,
            boolean confirmationRequired) {
        // A null or blank operation type normalises to "" and so counts as unrecognised, as does
        // any other value such as "archive".
        String declared = operationType == null ? "" : operationType.trim().toLowerCase(Locale.ROOT);
        boolean declaredKnown = "read".equals(declared) || "create".equals(declared) || "update".equals(declared)
                || "delete".equals(declared) || "write".equals(declared);
        // Without a recognised type the method decides, e.g. POST gives readOnly false,
        // destructive false and idempotent false, while GET gives readOnly true, destructive false
        // and idempotent true.
        boolean readOnly = declaredKnown ? "read".equals(declared)
                : HttpMethod.GET.name().equals(method) || HttpMethod.HEAD.name().equals(method);
        // For "write" the type branch is bypassed, so write with DELETE is destructive and
        // idempotent and write with POST is neither; "update" is non-destructive and idempotent
        // whatever the method.
        boolean destructive = declaredKnown && !"write".equals(declared) ? "delete".equals(declared)
                : HttpMethod.DELETE.name().equals(method);
        boolean idempotent = declaredKnown && !"write".equals(declared) ? !"create".equals(declared)
                : !HttpMethod.POST.name().equals(method) && !HttpMethod.PATCH.name().equals(method);
        boolean openWorldHint = false;
        return new McpToolAnnotations(readOnly, destructive, idempotent, openWorldHint, confirmationRequired);
    }

    /**
     * Diagnostic summary; enough to tell which tool is which when constructing and debugging a
     * catalog by hand.
     */
    @Override
    public String toString() {
        return "HttpAPIMcpTool[" + getName() + " -> " + getKey() + "]";
    }

    /**
     * Converts this tool to the local ZSec MCP metadata entry: the wire-visible fields
     * ({@code name}/{@code title}/{@code description}/{@code inputSchema}/{@code outputSchema}/
     * {@code annotations}) copied from {@link #toJson()}, extended with the ZSec-specific extension:
     * the operation destination (method/path), the pinned operation-param, deferred loading,
     * presentation metadata, a located parameters list, the relationships, and the definition size.
     */
    public ObjectNode getJsonMeta() {
        // The full definition is kept because the size reported at the end is taken from it, not
        // from the trimmed copy.
        ObjectNode full = toJson();

        ObjectNode out = JsonNodeFactory.instance.objectNode();
        MCPUtil.copyField(out, full, "name");
        MCPUtil.copyField(out, full, "title");
        MCPUtil.copyField(out, full, "description");
        MCPUtil.copyField(out, full, "inputSchema");
        MCPUtil.copyField(out, full, "outputSchema");
        MCPUtil.copyField(out, full, "annotations");

        // All local data goes under DEFINITION_EXTENSION_KEY, so the copied wire fields keep their
        // own names.
        ObjectNode extension = out.putObject(DEFINITION_EXTENSION_KEY);
        // Upper-cased with Locale.ROOT so a lower-case method is reported as e.g. POST regardless
        // of the default locale.
        extension.put("method",
                getKey().getMethod().toUpperCase(Locale.ROOT));
        extension.put("path", getKey().getPath());

        // The pinned operation-param is operation metadata, not part of the argument surface.
        if (getPinnedActionParamName() != null) {
            ObjectNode pinned = extension.putObject("operationParam");
            pinned.put("name", getPinnedActionParamName());
            // ensureCallable has already ensured the value is non-null whenever the name is.
            pinned.put("value", getPinnedActionParamValue());
        }

        if (isDeferred()) {
            extension.put("deferred", true);
        }
        if (!StringUtil.isEmpty(getModule())) {
            extension.put("module", getModule());
        }
        if (!StringUtil.isEmpty(getSubModule())) {
            extension.put("subModule", getSubModule());
        }
        if (isInternal()) {
            extension.put("internal", true);
        }
        List<String> tags = getTags();
        if (!tags.isEmpty()) {
            ArrayNode tagsArr = extension.putArray("tags");
            for (String tag : tags) {
                tagsArr.add(tag);
            }
        }
        if (!getCustomAttributes().isEmpty()) {
            ObjectNode customAttributes = extension.putObject("customAttributes");
            for (Map.Entry<String, String> e : getCustomAttributes().entrySet()) {
                customAttributes.put(e.getKey(), e.getValue());
            }
        }

        // The locate tag is the non-schema half of the argument surface: where each argument lands
        // when the call is converted, which the JSON Schema cannot express.
        if (!getInputSchema().getProperties().isEmpty()) {
            ArrayNode parameters = extension.putArray("parameters");
            for (Map.Entry<String, Schema> entry : getInputSchema().getProperties().entrySet()) {
                ObjectNode parameter = parameters.addObject();
                parameter.put("name", entry.getKey());
                // Each argument is tagged through locate, e.g. QUERY becomes "query" and
                // PATH_PARAM becomes "path".
                parameter.put("in", locationWord(locate(entry.getKey())));
                Character split = getSplitDelimiter(entry.getKey());
                if (split != null) {
                    parameter.put("delimiter", split.toString());
                }
                // A null property schema is tolerated and treated as having no custom attributes.
                Map<String, String> attributes = entry.getValue() == null
                        ? Collections.emptyMap() : entry.getValue().getCustomAttributes();
                if (!attributes.isEmpty()) {
                    ObjectNode customAttributes = parameter.putObject("customAttributes");
                    for (Map.Entry<String, String> attr : attributes.entrySet()) {
                        customAttributes.put(attr.getKey(), attr.getValue());
                    }
                }
            }
        }
        // The API's own cross-tool records — the advisor reduces them to description lines, a
        // consumer may need the records themselves.
        if (!getRelationships().isEmpty()) {
            ArrayNode relationships = extension.putArray("relationships");
            for (APIRelationship relationship : getRelationships()) {
                relationships.add(relationship.getMeta());
            }
        }

        // Size in UTF-8 bytes of this tool's full definition.
        extension.put("toolListBytes", full.toString().getBytes(StandardCharsets.UTF_8).length);

        return out;
    }

    private static String locationWord(Location location) {
        // Only PATH_PARAM is renamed; QUERY and BODY use their lower-cased enum names.
        return location == Location.PATH_PARAM ? "path" : location.name().toLowerCase(Locale.ROOT);
    }

    /** Fluent builder for {@link HttpAPIMcpTool}. */
    public static final class Builder extends HttpAPI.Builder {

        /** CSV of parameter names hidden from agents; parsed at build time. */
        private String hiddenParamsCsv;

        /** Optional override for the advertised MCP description. */
        private String mcpDescription;

        /** Whether a client must obtain explicit user approval before invoking the tool. */
        private boolean confirmationRequired;

        /** Whether the advertised tool should defer loading. */
        private boolean deferLoading;

        /** Whether the advertised tool should include the response JSON schema. */
        private boolean outputSchemaEnabled;

        /** Whether the leading path param may be left out of a call. */
        private boolean leadingPathParamOptional;

        Builder(Map<String, Schema> definitions,
                Map<String, RegexConfiguration> regexConfigurations,
                Map<String, Description> descriptions) {
            super(definitions, regexConfigurations, descriptions);
        }

        Builder(Map<String, Schema> definitions,
                Map<String, RegexConfiguration> regexConfigurations,
                Map<String, Description> descriptions,
                Map<String, Example> examples) {
            super(definitions, regexConfigurations, descriptions, examples);
        }

        /**
         * Sets the MCP-specific directives from the tool's section of the MCP service configuration.
         * A {@code null} argument is a no-op, so a no-tool-config build does not have to branch.
         */
        public Builder mcpDirectives(ConfigData directives) {
            if (directives == null) {
                return this;
            }
            // Each call overwrites all four directive fields, so a later mcpDirectives call
            // replaces the values of an earlier one.
            this.hiddenParamsCsv = directives.get(HttpAPIMcpToolConfigSchema.MCP_HIDDEN_PARAMS);
            this.mcpDescription = directives.get(HttpAPIMcpToolConfigSchema.MCP_DESCRIPTION);
            this.confirmationRequired = directives.get(HttpAPIMcpToolConfigSchema.MCP_CONFIRMATION_REQUIRED);
            this.deferLoading = directives.get(HttpAPIMcpToolConfigSchema.MCP_DEFER_LOADING);
            return this;
        }

        /** Opts the response JSON schema into {@code tools/list}. Defaults to {@code false}. */
        public Builder outputSchemaEnabled(boolean val) {
            this.outputSchemaEnabled = val;
            return this;
        }

        @Override
        public HttpAPI.Builder from(Set<String> examples, Set<String> authenticationRules,
                                    Set<String> authorizationRules, HttpAPIKey key,
                                    ConfigData configData) throws Exception {
            return super.from(examples, authenticationRules, authorizationRules, key, configData);
        }

        /**
         * Only records the flag; the shape check runs in the constructor through
         * leadingPathParamOf, so an unsuitable path fails at build.
         */
        public Builder leadingPathParamOptional(boolean val) {
            this.leadingPathParamOptional = val;
            return this;
        }

        @Override
        public HttpAPIMcpTool build() throws APISecConfigInitializationException {
            // Every tool check runs inside the constructor, so build either returns a fully
            // checked tool or throws.
            return new HttpAPIMcpTool(this, resolver());
        }

        /** Builds the plain operation without the tool layer. */
        public HttpAPI buildOperation() throws APISecConfigInitializationException {
            // Skips the tool constructor, so none of the name, body or path checks apply and the
            // MCP directives set on this builder are ignored.
            return super.build();
        }
    }
}
