/*
 * A CacheStoreProvider that keeps nothing: storing and clearing only log, there is no captcha pool
 * directory, and getStoredAPIRecords always returns a new empty list.
 */
package com.zoho.security.agent.datacache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class InMemoryCacheStore implements CacheStoreProvider {


	private static final Logger LOGGER = Logger.getLogger(InMemoryCacheStore.class.getName());

    @Override
    public void storeAPIRecord(JSONArray jsonArray) {
		LOGGER.log(Level.INFO, "API record stored in memory.");
	}

	@Override
	public File getCaptchaPoolDir() {

		// A null return means there is no captcha pool on disk, so callers of the interface need a
		// null check.
		return null;
	}

	@Override
	public void clearCacheFiles() {
		LOGGER.log(Level.INFO, "In-memory cache store cleared");
	}

	public List<JSONArray> getStoredAPIRecords() {
		return new ArrayList<>();
	}
}
