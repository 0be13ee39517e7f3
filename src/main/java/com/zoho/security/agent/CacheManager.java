/*
 * Holds agent-wide caches: a package registry, API access records, stats, and a swappable cache
 * store. The store is file-based when the broker allows file storage and in-memory otherwise.
 * OpenAPI documents are kept only under a FileCacheStore. newAPISecurityGeneration creates a
 * generation directory and returns its id. The store and open methods write or read fixed file
 * names in that directory or in its modules subdirectory, and cleanAPISecurityCache removes it.
 * With an in-memory store, generation creation and opens return null and stores throw.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.datacache.CacheStoreProvider;
import com.zoho.security.agent.datacache.FileCacheStore;
import com.zoho.security.agent.datacache.InMemoryCacheStore;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.http.api.record.APIAccessRecord;
import com.zoho.security.agent.stats.WAFAgentStats;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a centralized cache for storing various agent-level details such as the agent
 * package registry, agent stats, and details about encountered APIs.
 * <p>
 * It also stores the generated OpenAPI documents when a file based cache store is in use.
 * </p>
 *
 */
public final class CacheManager {

    private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
    /**
     * Volatile because setFileStore and setInMemoryStore can replace it after construction;
     * fileCacheStore reads it once into a local.
     */
    private volatile CacheStoreProvider cacheStore;
    private final WAFAgentPackageRegistry agentPackageRegistry;
	private final AgentBroker agentBroker;
	private final APIAccessRecord apiAccessRecord ;
	private final WAFAgentStats agentStats;
	private static final String OPENAPI_FILE_NAME = "openapi.json";
	private static final String MCP_TOOL_OPENAPI_FILE_NAME = "mcptool-openapi.json";
	private static final String EXTERNAL_OPENAPI_FILE_NAME = "external-openapi.json";
	private static final String MODULES_DIR_NAME = "modules";

    public CacheManager(AgentBroker agentBroker) {
	    this.agentBroker = agentBroker;
        this.agentPackageRegistry = new WAFAgentPackageRegistry();
        this.apiAccessRecord = new APIAccessRecord(agentBroker);
		this.agentStats = new WAFAgentStats();

        if (agentBroker.isFileStoreAvailable()) {
            try {
                FileCacheStore fileCacheStore = new FileCacheStore(agentBroker.getAgentBootConfig()) ;
                fileCacheStore.initializeCacheDirectories();
                this.cacheStore = fileCacheStore ;
                LOGGER.log(Level.INFO, "Using FileCacheStore for CacheManager");
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "FileCacheStore initialization failed. Falling back to InMemoryCacheStore.", e);
				agentBroker.updateStore(true);
				setInMemoryStore() ;
                LOGGER.log(Level.INFO, "Using InMemoryCacheStore for CacheManager");
            }
		} else {
			setInMemoryStore();
            LOGGER.log(Level.INFO, "Using InMemoryCacheStore for CacheManager");
		}
    }

    /**
     * returns the agent package registry.
     *
     * @return WAFAgentPackageRegistry
     */
    public WAFAgentPackageRegistry getAgentPackageRegistry() {
        return agentPackageRegistry;
    }

    /**
     * returns the agent stats.
     * @return WAFAgentStats
     */
    public WAFAgentStats getAgentStats() {
        return this.agentStats;
    }

    /**
     * Returns the global APIAccessRecord for managing API records.
     */
    public APIAccessRecord getAPIRecord() {
        return apiAccessRecord ;
    }

	public CacheStoreProvider getDataCache() {
		return cacheStore;
	}



    /**
     * Adds the default CA certificates.
     *
     * @throws WAFAgentException
     */
    public void addCACert() throws WAFAgentException {
        agentPackageRegistry.addPackage(new WAFAgentCACerts());
    }

	public String newAPISecurityGeneration() throws WAFAgentException {
		FileCacheStore fileCache = fileCacheStore();
		// Returns null with an in-memory store, since generations exist only as directories of the
		// file cache.
		if (fileCache == null) {
			return null;
		}
		// The id is the current time in milliseconds as a string, so two calls within the same
		// millisecond get the same id and directory.
		String generationId = String.valueOf(System.currentTimeMillis());
		fileCache.createAPISecurityGenerationDir(generationId);
		return generationId;
	}

	public boolean storeAggregateOpenAPIDocument(String generationId, String aggregatedOpenAPI)
			throws WAFAgentException {
		return storeDocument(generationDir(generationId), OPENAPI_FILE_NAME, aggregatedOpenAPI);
	}

	public boolean storeMcpToolOpenAPIDocument(String generationId, String mcpToolAggregateOpenAPI)
			throws WAFAgentException {
		return storeDocument(generationDir(generationId), MCP_TOOL_OPENAPI_FILE_NAME, mcpToolAggregateOpenAPI);
	}

	public boolean storeExternalOpenAPIDocument(String generationId, String externalv2Document)
			throws WAFAgentException {
		return storeDocument(generationDir(generationId), EXTERNAL_OPENAPI_FILE_NAME, externalv2Document);
	}

	public boolean storeModuleOpenAPIDocument(String generationId, String moduleId, String moduleOpenAPI)
			throws WAFAgentException {
		return storeDocument(moduleDir(generationId, moduleId), OPENAPI_FILE_NAME, moduleOpenAPI);
	}

	public InputStream openAggregateOpenAPIDocument(String generationId) {
		return openDocument(generationDir(generationId), OPENAPI_FILE_NAME);
	}

	public InputStream openExternalOpenAPIDocument(String generationId) {
		return openDocument(generationDir(generationId), EXTERNAL_OPENAPI_FILE_NAME);
	}

	public InputStream openMcpToolOpenAPIDocument(String generationId) {
		return openDocument(generationDir(generationId), MCP_TOOL_OPENAPI_FILE_NAME);
	}

	public InputStream openModuleOpenAPIDocument(String generationId, String moduleId) {
		return openDocument(moduleDir(generationId, moduleId), OPENAPI_FILE_NAME);
	}

	public void cleanAPISecurityCache(String generationId) {
		FileCacheStore fileCache = fileCacheStore();
		if (fileCache != null) {
			// Resolves the generation directory and removes it through the file cache; with an
			// in-memory store this does nothing.
			fileCache.cleanAPISecurityCache(fileCache.apiSecurityGeneration(generationId));
		}
	}

	private boolean storeDocument(File directory, String fileName, String content) throws WAFAgentException {
		// Null content returns false without touching the store. A missing file cache or directory
		// throws CACHE_FILE_STORE_FAILED, and success returns true after writing the UTF-8 bytes.
		if (content == null) {
			return false;
		}
		FileCacheStore fileCache = fileCacheStore();
		if (fileCache == null || directory == null) {
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.CACHE_FILE_STORE_FAILED);
		}
		fileCache.storeAPISecurityFile(directory, fileName, content.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private InputStream openDocument(File directory, String fileName) {
		FileCacheStore fileCache = fileCacheStore();
		// Opening yields null instead of throwing when no file cache is active or no directory
		// resolves.
		return fileCache == null || directory == null ? null : fileCache.openAPISecurityFile(directory, fileName);
	}

	private File generationDir(String generationId) {
		FileCacheStore fileCache = fileCacheStore();
		return fileCache == null ? null : fileCache.apiSecurityGeneration(generationId);
	}

	private File moduleDir(String generationId, String moduleId) {
		File generationDir = generationDir(generationId);
		return generationDir == null ? null : new File(new File(generationDir, MODULES_DIR_NAME), moduleId);
	}

	private FileCacheStore fileCacheStore() {
		// Read once so the type check and the cast see the same store even if another thread swaps
		// it.
		CacheStoreProvider store = cacheStore;
		return store instanceof FileCacheStore ? (FileCacheStore) store : null;
	}

	boolean retryFileStorage() {
		try {
			// Only checks that the cache directories can be created; cacheStore is not switched
			// here, which is left to setFileStore.
			FileCacheStore cacheDir = new FileCacheStore(agentBroker.getAgentBootConfig()) ;
			cacheDir.initializeCacheDirectories();
			return true ;
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "FileCacheStore initialization failed.", e);
			return false ;
		}
	}

	void setFileStore() {
		// Unlike the constructor, this assigns the store without calling
		// initializeCacheDirectories.
		cacheStore = new FileCacheStore(agentBroker.getAgentBootConfig()) ;
	}

	void setInMemoryStore() {
		if (agentBroker.getAgentBootConfig().isAgentFileAccessEnabled()) {
			safeFileCacheClear();
		}
		cacheStore = new InMemoryCacheStore();
	}

	private void safeFileCacheClear() {

	}
}
