/*
 * Wraps an API security configuration supplied through the nested builder and derives everything
 * from it once. At construction it builds the tools/list model and its serialized JSON, reads the
 * MCP tool page size, and keeps an ordered read-only set of the configured MCP tools plus the
 * relationship consumer index. The OpenAPI document openers delegate to the cache manager, keyed
 * by the generation id. Each opener returns null without calling the cache manager when there is
 * no generation id or when the requested document was not flagged as published. build() requires a
 * configuration; every other builder input may stay unset.
 */
package com.zoho.security.apisecurity;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.agent.CacheManager;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipConsumerIndex;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.mcp.spec.ToolListResult;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Immutable runtime view of the API security catalog.
 *
 * <p>Holds the {@link APISecurityConfiguration} that drives the request
 * pipeline, plus pre-rendered MCP tool-list JSON. The relationship
 * consumer-index is built once at construction.
 */
public final class APISecurityCache {

    private static final Logger LOGGER = Logger.getLogger(APISecurityCache.class.getName());

    private final APISecurityConfiguration configuration;
    private final CacheManager cacheManager;
    private final String generationId;
    private final boolean mcpToolPublished;
    private final boolean externalPublished;
    private final Set<String> moduleIds;
    private final String toolListResult;
    private final ToolListResult toolList;
    private final int mcpToolsPageSize;
    private final Set<HttpAPIMcpTool> mcpTools;
    private final APIRelationshipConsumerIndex consumerIndex;

    /**
     * Order matters here. The tool list is modelled before it is rendered, so the cached string is
     * serialized from the same typed result that getToolList returns. A serialization failure
     * aborts construction with an initialization exception.
     */
    private APISecurityCache(final Builder b) throws APISecConfigInitializationException {
        this.configuration = b.configuration;
        this.cacheManager = b.cacheManager;
        this.generationId = b.generationId;
        this.mcpToolPublished = b.mcpToolPublished;
        this.externalPublished = b.externalPublished;
        // Null or empty input becomes a shared empty set. Otherwise the ids are copied into a
        // LinkedHashSet, so later changes to the builder's set are not seen and insertion order is
        // kept.
        this.moduleIds = b.moduleIds == null || b.moduleIds.isEmpty()
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(b.moduleIds));
        this.toolList = modelToolList(configuration);
        this.toolListResult = renderToolList(toolList);
        this.mcpToolsPageSize = configuration == null
                ? 100
                : configuration.getMcpToolsPageSize();
        // Tools are taken in the iteration order of the configuration's map; values that are equal
        // to each other collapse into one entry.
        this.mcpTools = Collections.unmodifiableSet(
                new java.util.LinkedHashSet<>(configuration.getMcpTools().values()));
        // Built from the same tool values as the set above, so the index and getMcpTools describe
        // the same tools.
        this.consumerIndex = APIRelationshipConsumerIndex.of(
                configuration.getMcpTools().values());
    }

    public static Builder builder() {
        return new Builder();
    }

    public APISecurityConfiguration getConfiguration() {
        return configuration;
    }

    public APIRelationshipConsumerIndex getConsumerIndex() {
        return consumerIndex;
    }

    public String getToolListResult() { return toolListResult; }

    /** Typed tool list for {@code tools/list}. */
    public ToolListResult getToolList() { return toolList; }

    public int getMcpToolsPageSize() { return mcpToolsPageSize; }

    public Set<HttpAPIMcpTool> getMcpTools() { return mcpTools; }

    /** Aggregate document. Returns null when no generationId present. */
    public InputStream openAggregateOpenAPIDocument() {
        // A null generation id makes every opener return null without touching the cache manager;
        // the caller owns any stream it receives and must close it.
        return generationId == null ? null : cacheManager.openAggregateOpenAPIDocument(generationId);
    }

    /** MCP-tool document. Returns null when not published. */
    public InputStream openMcpToolOpenAPIDocument() {
        return (generationId == null || !mcpToolPublished)
                ? null
                : cacheManager.openMcpToolOpenAPIDocument(generationId);
    }

    /** Per-module document keyed by module id. Returns null when absent. */
    public InputStream openModuleOpenAPIDocument(final String moduleId) {
        // Only module ids passed to the builder are served; any other id returns null without
        // asking the cache manager.
        return (generationId == null || !moduleIds.contains(moduleId))
                ? null
                : cacheManager.openModuleOpenAPIDocument(generationId, moduleId);
    }

    /** External-facing document. Returns null when not published. */
    public InputStream openExternalOpenAPIDocument() {
        return (generationId == null || !externalPublished)
                ? null
                : cacheManager.openExternalOpenAPIDocument(generationId);
    }

    public boolean hasExternalDocument() { return externalPublished; }

    public boolean hasMcpToolDocument() { return mcpToolPublished; }

    public Set<String> getModuleIds() { return moduleIds; }

    @Override
    public String toString() {
        return "APISecurityCache[modules=" + moduleIds.size()
                + ", generation=" + generationId + "]";
    }

    /**
     * Model the {@code tools/list} payload once: the catalog's HTTP
     * tools in configured order, as a typed {@link ToolListResult}.
     */
    private static ToolListResult modelToolList(final APISecurityConfiguration configuration) {
        // A configuration with no tools yields null rather than an empty list. renderToolList
        // passes that null through, so getToolList and getToolListResult are then both null.
        if (configuration == null || configuration.getMcpTools().isEmpty()) {
            return null;
        }
        final List<ObjectNode> rendered = new ArrayList<>(configuration.getMcpTools().size());
        for (final HttpAPIMcpTool tool : configuration.getMcpTools().values()) {
            rendered.add(tool.toJson());
        }
        return ToolListResult.of(rendered);
    }

    /** Render the {@link #modelToolList typed tool list} to the cached string. */
    private static String renderToolList(final ToolListResult toolList)
            throws APISecConfigInitializationException {
        if (toolList == null) {
            return null;
        }
        try {
            // The tool count is logged once for each cache that is built; with three tools the
            // message reads "MCP server exposes 3 tool(s)".
            final String result = JacksonLibrary.MAPPER.writeValueAsString(toolList.toJson());
            LOGGER.log(Level.INFO, "MCP server exposes {0} tool(s)", toolList.size());
            return result;
        } catch (IOException unserializable) {
            throw new APISecConfigInitializationException(
                    APIContractErrorCode.MCP_TOOL_LIST_NOT_RENDERABLE,
                    "The MCP tools/list payload could not be serialized",
                    unserializable);
        }
    }

    /**
     * Mutable, unsynchronized collector for the cache's inputs. Each setter returns the builder
     * for chaining, and the setters may be called in any order before build().
     */
    public static final class Builder {

        private APISecurityConfiguration configuration;
        private CacheManager cacheManager;
        private String generationId;
        private boolean mcpToolPublished;
        private boolean externalPublished;
        private Set<String> moduleIds;

        public Builder configuration(final APISecurityConfiguration val) {
            this.configuration = val;
            return this;
        }

        public Builder cacheManager(final CacheManager val) {
            this.cacheManager = val;
            return this;
        }

        public Builder generationId(final String val) {
            this.generationId = val;
            return this;
        }

        public Builder mcpToolPublished(final boolean val) {
            this.mcpToolPublished = val;
            return this;
        }

        public Builder externalPublished(final boolean val) {
            this.externalPublished = val;
            return this;
        }

        public Builder moduleIds(final Set<String> val) {
            this.moduleIds = val;
            return this;
        }

        /**
         * Only the configuration is checked here. If no cache manager was set, the failure appears
         * later, when an opener runs with a non-null generation id.
         */
        public APISecurityCache build() throws APISecConfigInitializationException {
            if (this.configuration == null) {
                throw new IllegalStateException("configuration must not be null");
            }
            return new APISecurityCache(this);
        }
    }
}
