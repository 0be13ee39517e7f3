/*
 * Sets up a file-system data cache at data_cache/<context name> under the server cache directory,
 * with subfolders for API records, the captcha pool and API security generations. The constructor
 * only works out paths, and initializeCacheDirectories creates the base directory if it is
 * missing. An API security file is written to a temp file and then moved over its target. Each
 * generation has its own subdirectory, and cleanAPISecurityCache deletes every generation except
 * the current one. clearCacheFiles removes the whole base tree, so files under any path handed out
 * earlier are gone afterward.
 */
package com.zoho.security.agent.datacache;

import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public final class FileCacheStore implements CacheStoreProvider {

	
	private static final Logger LOGGER = Logger.getLogger(FileCacheStore.class.getName());
	
	public static final String API_RECORD_DIR = "API_Record";
	public static final String API_RECORD = "apiRecord";
	public final static String CAPTCHA_POOL_DIR = "captcha_pool";
	public static final String API_SECURITY_DIR = "apisecurity";

	private final File fileCacheDir;
	private final File apiRecordDir;
	private final File captchaPoolDir;
	private final File apiSecurityDir;

	/**
	 * Builds the path <server cache dir>/data_cache/<context name> from the boot configuration; a
	 * context named app gives .../data_cache/app. Nothing is created on disk here.
	 */
	public FileCacheStore(WAFAgentBootConfiguration agentBootConfig) {
		String dataCacheDirPath = WAFAgentStoreUtil.getServerCacheDir(agentBootConfig.getAgentDBLocation()) + File.separator 
				+ "data_cache" + File.separator + agentBootConfig.getContextName();
		fileCacheDir = new File(dataCacheDirPath);		
		apiRecordDir = new File(fileCacheDir, API_RECORD_DIR);
		captchaPoolDir = new File(fileCacheDir, CAPTCHA_POOL_DIR);
		apiSecurityDir = new File(fileCacheDir, API_SECURITY_DIR);
	}

	/**
	 * Only the base directory is created here. The API record, captcha pool and API security
	 * subfolders are not created by this method.
	 */
	public void initializeCacheDirectories() throws WAFAgentStoreException {
		if (!fileCacheDir.exists()) {
			LOGGER.log(Level.WARNING, "DataCache base directory {0} does not exist.",
					fileCacheDir.getPath());
			WAFAgentStoreUtil.createDirectories(fileCacheDir);
		}
	}
	
	
	
	@Override
	public void storeAPIRecord(JSONArray jsonArray) {
		// No-op: this store does not persist API records.
		return;
	}
		
	public File getAPIRecordDir() {
		return apiRecordDir;
	}

	@Override
	public File getCaptchaPoolDir() {
		return this.captchaPoolDir;
	}

	/**
	 * Creates apisecurity/<generationId> on disk and returns it. apiSecurityGeneration builds the
	 * same path without touching the disk.
	 */
	public File createAPISecurityGenerationDir(String generationId) throws WAFAgentException {
		File generationDir = new File(apiSecurityDir, generationId);
		WAFAgentStoreUtil.createDirectories(generationDir);
		LOGGER.log(Level.INFO, "Created API security generation directory {0}", generationDir.getPath());
		return generationDir;
	}

	public File apiSecurityGeneration(String generationId) {
		return new File(apiSecurityDir, generationId);
	}

	/**
	 * Returns null both when the file is missing and when it cannot be opened. Only the second
	 * case is logged, because file.exists() tells the two apart. The caller must close the
	 * returned stream.
	 */
	public InputStream openAPISecurityFile(File directory, String fileName) {
		File file = new File(directory, fileName);
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException unreadable) {
			if (file.exists()) {
				LOGGER.log(Level.SEVERE, "Cached API security file {0} exists but cannot be read: {1}",
						new Object[]{file.getPath(), unreadable.getMessage()});
			}
			return null;
		}
	}

	/**
	 * The directory is created first so the temp write has a place to go. Writing fileName.tmp and
	 * then moving it over the target keeps a half-written file from ever carrying the target name.
	 * On failure the leftover temp file is deleted and the IOException is rethrown as
	 * CACHE_FILE_STORE_FAILED.
	 */
	public void storeAPISecurityFile(File directory, String fileName, byte[] fileBytes)
			throws WAFAgentException {
		File target = new File(directory, fileName);
		File temp = new File(directory, fileName + ".tmp");
		WAFAgentStoreUtil.createDirectories(directory);
		try {
			FileUtil.writeFile(fileBytes, temp);
			WAFAgentStoreUtil.moveFileWithReplace(temp.getPath(), target.getPath());
		} catch (IOException e) {
			FileUtil.deleteFile(temp);
			LOGGER.log(Level.SEVERE, "Failed to write API security document {0}: {1}",
					new Object[]{target.getPath(), e.getMessage()});
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.CACHE_FILE_STORE_FAILED, e);
		}
	}

	/**
	 * Deletes every subdirectory of apisecurity except the one whose absolute path equals
	 * currentGenerationDir, and leaves plain files alone. A null argument removes every
	 * generation. Failures are logged for each directory and never thrown, so one generation that
	 * cannot be deleted does not stop the rest.
	 */
	public void cleanAPISecurityCache(File currentGenerationDir) {
		if (!apiSecurityDir.isDirectory()) {
			return;
		}
		File[] generations = apiSecurityDir.listFiles();
		if (generations == null) {
			return;
		}
		for (File generation : generations) {
			if (!generation.isDirectory()) {
				continue;
			}
			if (currentGenerationDir != null
					&& generation.getAbsolutePath().equals(currentGenerationDir.getAbsolutePath())) {
				continue;
			}
			if (FileUtil.deleteDir(generation)) {
				LOGGER.log(Level.INFO, "Removed old API security generation {0}", generation.getPath());
			} else {
				LOGGER.log(Level.WARNING, "Failed to remove old API security generation {0}",
						generation.getPath());
			}
		}
	}
	
	/**
	 * Deletes the whole data_cache/<context> tree, captcha pool and API records included. A failed
	 * delete is only logged, never thrown.
	 */
	@Override
	public void clearCacheFiles() {
		if(!fileCacheDir.exists()) {
			return;
		}
		if (FileUtil.deleteDir(fileCacheDir)) {
			LOGGER.log(Level.INFO, "cache store directory deleted successfully: {0}", fileCacheDir.getAbsolutePath());
        } else {
        	LOGGER.log(Level.SEVERE,ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED,"Failed to delete cache store directory: {0}"), fileCacheDir.getAbsolutePath());
        }
	}
}
