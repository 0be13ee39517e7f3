/*
 * File helpers of the agent's configuration stores. Records are kept as JSON: a single record as
 * an object file, a list of records as an array file. Reads of a missing file give null, so the
 * caller can tell "never stored" from "stored empty"; unreadable or malformed files fail with a
 * GeneralException. Writes go through WAFAgentStoreUtil.storeToLocal, which writes a sibling temp
 * file and moves it over the target.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.error.GeneralErrorCode;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WAFConfigStoreUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFConfigStoreUtil.class.getName());

	private WAFConfigStoreUtil() {
	}

	/**
	 * Creates the directory and any missing parent; an existing directory is fine.
	 */
	public static void createDirectories(File directory) throws WAFConfigurationException {
		try {
			Files.createDirectories(directory.toPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Directory {0} creation failed: {1}", new Object[] { directory, e.getMessage() });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.AGENT_FILE_CREATE_FAILED, e);
		}
	}

	/**
	 * @return the records of a JSON array file, or null when the file does not exist
	 */
	@SuppressWarnings("rawtypes")
	public static Collection<DataFormat> getDataAsCollectionFromJSONFile(File file) throws GeneralException {
		String content = read(file);
		if (content == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(content);
			List<DataFormat> records = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				records.add(new JSONDataFormat(array.getJSONObject(i)));
			}
			return records;
		} catch (JSONException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, "Malformed JSON array in " + file, e);
		}
	}

	/**
	 * @return the record of a JSON object file, or null when the file does not exist
	 */
	public static DataFormat getDataFromJSONFile(File file) throws GeneralException {
		String content = read(file);
		if (content == null) {
			return null;
		}
		try {
			return new JSONDataFormat(new JSONObject(content));
		} catch (JSONException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, "Malformed JSON object in " + file, e);
		}
	}

	/**
	 * Writes the record as JSON, replacing the file only once the new content is complete.
	 */
	public static void storeToLocal(DataFormat data, File file) throws GeneralException {
		WAFAgentStoreUtil.storeToLocal(String.valueOf(asJSON(data)), file);
	}

	/**
	 * @return the records as one JSONArray of their JSON objects; records of another format are
	 *         converted, and a null collection gives an empty array
	 */
	@SuppressWarnings("rawtypes")
	public static Object toOriginalData(Collection<DataFormat> data, FormatFactory formatter) {
		JSONArray array = new JSONArray();
		if (data != null) {
			for (DataFormat record : data) {
				array.put(asJSON(record));
			}
		}
		return array;
	}

	private static JSONObject asJSON(DataFormat<?> data) {
		if (data == null) {
			return new JSONObject();
		}
		if (data.getOriginal() instanceof JSONObject) {
			return (JSONObject) data.getOriginal();
		}
		// Putting a child of another kind into a JSON format converts it to JSON.
		DataFormat<?> holder = FormatFactory.JSON.newInstance();
		holder.putChildViaFormat("DATA", data);
		return (JSONObject) holder.getFirstChildAsFormat("DATA").getOriginal();
	}

	private static String read(File file) throws GeneralException {
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Reading {0} failed: {1}", new Object[] { file, e.getMessage() });
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
		}
	}
}
