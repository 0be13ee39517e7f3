/*
 * Helpers between org.json values and DataFormat. toDataFormat turns a JSON array of objects into
 * a list of JSON formats backed by those same objects; entries that are not objects are skipped.
 */
package com.zoho.security.util;

import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * Wraps each object of the array in a JSONDataFormat, in array order. A null array gives null.
	 */
	@SuppressWarnings("rawtypes")
	public static Collection<DataFormat> toDataFormat(JSONArray array) {
		if (array == null) {
			return null;
		}
		Collection<DataFormat> formats = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			Object item = array.opt(i);
			if (item instanceof JSONObject) {
				formats.add(new JSONDataFormat((JSONObject) item));
			}
		}
		return formats;
	}
}
