/*
 * Contract for cache stores: take arrays of API records, give the directory for the captcha pool,
 * and clear cached files.
 */
package com.zoho.security.agent.datacache;

import com.zoho.security.agent.error.WAFAgentException;

import java.io.File;

import org.json.JSONArray;

public interface CacheStoreProvider {
	public void storeAPIRecord(JSONArray jsonArray);	
	public File getCaptchaPoolDir();	
	public void clearCacheFiles() throws WAFAgentException;

}
