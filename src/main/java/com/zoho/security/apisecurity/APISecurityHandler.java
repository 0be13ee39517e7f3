/*
 * Builds the runtime side of API security for an agent: an OpenAPI document handler and, when
 * applicable, an MCP handler, both working from one APISecurityCache. The two-argument constructor
 * first runs publishDocuments. That call renders the aggregate, MCP-tool, external and per-module
 * OpenAPI documents, stores them under a fresh generation id in the agent's CacheManager, cleans
 * the cache for that generation, and builds the cache from what was stored. It then passes that
 * cache to the three-argument constructor. A null cache, from no configuration, disabled
 * generation or no file cache, still yields a working handler, only without MCP. All fields are
 * final and set once during construction.
 */
package com.zoho.security.apisecurity;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.CacheManager;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.apisecurity.config.APISecurityConfigPropertySchema;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.mcp.HttpAPIMcpHandler;
import com.zoho.security.apisecurity.openapi.OpenAPIDocHandler;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A handler which handles all API security calls.
 */
public class APISecurityHandler {

    private static final Logger LOGGER = Logger.getLogger(APISecurityHandler.class.getName());

    /**
     * May be null; isWellKnownCatalogEnabled guards for that case.
     */
    private final APISecurityConfiguration configuration;

    /** OpenAPI document handler; exposes the cache through {@link #getCache()}. */
    private final OpenAPIDocHandler openDoc;
    private final HttpAPIMcpHandler mcpHandler;

    /**
     * Generates and stores the API security documents, then builds the handler on the
     * resulting cache.
     *
     * @param agentBroker         prepared agent broker
     * @param configuration       the configuration
     * @throws WAFAgentException  when a document cannot be generated or the cache cannot be built
     */
    public APISecurityHandler(AgentBroker agentBroker, APISecurityConfiguration configuration)
            throws WAFAgentException {
        // publishDocuments runs as a static call inside this(...), so documents are rendered and
        // stored before any field is assigned. A failure there aborts construction with a
        // WAFAgentException.
        this(agentBroker, configuration,
                publishDocuments(agentBroker, configuration));
    }

    /**
     * Constructor with an externally-built cache. The MCP handler is created only when a
     * tool cache exists and MCP is enabled.
     *
     * @param agentBroker   prepared agent broker
     * @param configuration the configuration
     * @param cache         the runtime cache, or {@code null}
     */
    public APISecurityHandler(AgentBroker agentBroker, APISecurityConfiguration configuration, APISecurityCache cache) {
        this.configuration = configuration;

        // Always created, even for a null cache; getCache reads the cache back through this
        // handler rather than from a field of its own.
        this.openDoc = new OpenAPIDocHandler(agentBroker, configuration, cache);
        // Null unless the cache has a tool list result and its configuration enables MCP;
        // isMcpEnabled depends on exactly this.
        this.mcpHandler = newMcpHandler(cache);
    }

    /**
     * Generates the API security documents, stores them into the agent's per-generation
     * file cache and builds the API security cache.
     *
     * @param agentBroker   the prepared agent broker, or {@code null}
     * @param configuration the configuration, or {@code null}
     * @return the built cache, or {@code null} when there is no configuration, generation is
     *         disabled or the file cache is unavailable
     * @throws WAFAgentException when a document cannot be generated or the cache cannot be built
     */
    private static APISecurityCache publishDocuments(AgentBroker agentBroker,
                                                     APISecurityConfiguration configuration)
            throws WAFAgentException {
        if (configuration == null) {
            return null;
        }
        // Disabled generation yields a null cache, so the resulting handler serves no documents
        // and has no MCP handler.
        if (!configuration.isOASGeneratorEnabled()) {
            LOGGER.log(Level.INFO,
                    "API security OpenAPI generation is disabled; no documents will be generated or served");
            return null;
        }
        // Without the file cache there is nowhere to store the documents; leave the
        // feature disabled rather than failing.
        CacheManager cacheManager = agentBroker == null ? null : agentBroker.getCacheManager();
        // Null when there is no broker, no cache manager, or the manager cannot open a new
        // generation; all three take the same disabled path.
        String generationId = cacheManager == null ? null : cacheManager.newAPISecurityGeneration();
        if (generationId == null) {
            LOGGER.log(Level.WARNING,
                    "API security documents not generated: the agent file cache is unavailable");
            return null;
        }

        // A second OpenAPIDocHandler with a null cache, used only for rendering; the handler kept
        // in the field is created later with the finished cache.
        OpenAPIDocHandler renderer = new OpenAPIDocHandler(agentBroker, configuration, null);

        // The aggregate document is stored unconditionally. The MCP tool and external stores
        // report a boolean that the cache builder later receives.
        cacheManager.storeAggregateOpenAPIDocument(generationId, generate(renderer::generateAggregate, "aggregate"));
        boolean mcpToolPublished = cacheManager.storeMcpToolOpenAPIDocument(generationId,
                generate(renderer::generateMcpTool, "MCP tool"));
        boolean externalPublished = cacheManager.storeExternalOpenAPIDocument(generationId,
                generate(renderer::generateExternal, "external"));
        // LinkedHashSet keeps module iteration order and drops repeats. Only modules whose store
        // call returned true are recorded, so rejected modules are left out of the cache.
        Set<String> publishedModules = new LinkedHashSet<>();
        for (String moduleId : configuration.getModules().keySet()) {
            // A render failure for any module throws out of the loop. Documents already stored for
            // this generation stay in place, and the clean and build steps below do not run.
            if (cacheManager.storeModuleOpenAPIDocument(generationId, moduleId,
                    generate(() -> renderer.generateModule(moduleId), moduleId))) {
                publishedModules.add(moduleId);
            }
        }
        // The count covers only published modules, not every module in the configuration.
        LOGGER.log(Level.INFO, "API security documents cached: aggregate + {0} module(s), generation={1}",
                new Object[]{publishedModules.size(), generationId});

        // Runs after every document of this generation has been stored and before the cache that
        // refers to the generation is built.
        cacheManager.cleanAPISecurityCache(generationId);
        APISecurityCache.Builder published = APISecurityCache.builder();
        published.configuration(configuration);
        published.cacheManager(cacheManager);
        published.generationId(generationId);
        published.mcpToolPublished(mcpToolPublished);
        published.externalPublished(externalPublished);
        published.moduleIds(publishedModules);
        try {
            // build() may reject the assembled state; that failure is rethrown as
            // API_SECURITY_CACHE_GENERATION_FAILED, keeping the message and cause.
            return published.build();
        } catch (APISecConfigInitializationException uncallableTool) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.API_SECURITY_CACHE_GENERATION_FAILED,
                    uncallableTool.getMessage(), uncallableTool);
        }
    }

    /**
     * Adapts a rendering lambda so a mapping failure is logged with the document's name and
     * rethrown as an agent exception. In MessageFormat, ''{0}'' prints literal quotes, so a
     * failing aggregate logs "the 'aggregate' API security document".
     */
    private static String generate(DocumentRenderer renderer, String documentName) throws WAFAgentException {
        try {
            return renderer.render();
        } catch (OpenAPIMappingException unrenderable) {
            LOGGER.log(Level.SEVERE, "Failed to generate the ''{0}'' API security document: {1}",
                    new Object[]{documentName, unrenderable.getMessage()});
            throw new WAFAgentException(
                    WAFAgentException.WAFAgentErrorCode.API_SECURITY_CACHE_GENERATION_FAILED, unrenderable);
        }
    }

    /** Renders one API security document. */
    @FunctionalInterface
    private interface DocumentRenderer {
        /**
         * A dedicated interface is needed because Supplier cannot throw the checked
         * OpenAPIMappingException.
         */
        String render() throws OpenAPIMappingException;
    }

    private static HttpAPIMcpHandler newMcpHandler(APISecurityCache cache) {
        // No cache, or no tool list result in it, means there are no tools to serve, so no MCP
        // handler is built.
        if (cache == null || cache.getToolListResult() == null) {
            return null;
        }
        // Reads the flag from the cache's configuration, not from the configuration passed to the
        // constructor. An externally built cache therefore decides this on its own.
        if (!cache.getConfiguration().isMcpEnabled()) {
            // Even when MCP tools are declared, the MCP endpoint stays off until enabled.
            LOGGER.log(Level.INFO,
                    "MCP endpoints disabled by {0}=false; {1} declared tool(s) will not be served",
                    new Object[]{APISecurityConfigPropertySchema.MCP_ENABLED.getAttributeName(),
                            cache.getConfiguration().getMcpTools().size()});
            return null;
        }
        return new HttpAPIMcpHandler(cache);
    }

    /** @return the active configuration */
    public APISecurityConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns the API security cache this handler serves.
     *
     * @return the cache, or {@code null}
     */
    public APISecurityCache getCache() {
        return openDoc.getCache();
    }

    /** @return the OpenAPI document handler */
    public OpenAPIDocHandler openDoc() {
        return openDoc;
    }

    /**
     * @return {@code true} when the MCP endpoint is enabled (tools declared and MCP enabled
     *         in the configuration)
     */
    public boolean isMcpEnabled() {
        // True only when newMcpHandler actually built a handler, so it combines the cache, tool
        // list and enabled checks.
        return mcpHandler != null;
    }

    /**
     * @return {@code true} when the well-known API catalog is enabled in the configuration
     */
    public boolean isWellKnownCatalogEnabled() {
        // A null configuration counts as disabled rather than throwing.
        return configuration != null && configuration.isWellKnownCatalogEnabled();
    }

    /** @return the HTTP MCP handler, or {@code null} when MCP is not enabled */
    public HttpAPIMcpHandler getMCPHandler() {
        return mcpHandler;
    }
}
