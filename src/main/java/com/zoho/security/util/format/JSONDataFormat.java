/*
 * DataFormat over an org.json JSONObject, the form the agent's stores and server exchanges use.
 * Keys are written as given and looked up as given, then in canonical and XML spelling. get turns
 * nested objects into JSONDataFormat and arrays into lists, and JSON null into null. A nested
 * object or an array of objects is a child; children put from another format are converted into
 * JSON with their keys and scalar values kept. Wrappers share the JSONObject, so writes through a
 * child show in its parent.
 */
package com.zoho.security.util.format;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

public class JSONDataFormat extends DataFormat<JSONObject> {

	private JSONObject json;

	/**
	 * Wraps the object; a null object reads as empty and is created by the first write.
	 */
	public JSONDataFormat(JSONObject json) {
		this.json = json;
	}

	@Override
	public JSONObject getOriginal() {
		return json;
	}

	@Override
	public FormatFactory getFormatterFactory() {
		return FormatFactory.JSON;
	}

	/**
	 * Returns the key actually present for the requested one, or null.
	 */
	private String resolveKey(String key) {
		if (json == null || key == null) {
			return null;
		}
		for (String candidate : lookupKeys(key)) {
			if (json.has(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private Object raw(String key) {
		String present = resolveKey(key);
		return present == null ? null : json.opt(present);
	}

	private JSONObject target() {
		if (json == null) {
			json = new JSONObject();
		}
		return json;
	}

	@Override
	public Object get(String key) {
		return fromJSON(raw(key));
	}

	@Override
	public DataFormat<?> getFirstChildAsFormat(String key) {
		@SuppressWarnings("rawtypes")
		List<DataFormat> children = asFormatList(raw(key));
		return children == null || children.isEmpty() ? null : children.get(0);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key) {
		Object value = raw(key);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		return asFormatList(value);
	}

	@Override
	public void put(String key, Object value) {
		String present = resolveKey(key);
		String name = present == null ? key : present;
		if (value == null) {
			if (json != null) {
				json.remove(name);
			}
			return;
		}
		target().put(name, toJSONValue(value));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, DataFormat child) {
		if (child != null) {
			addChildren(key, Collections.singletonList(child), false);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		if (children != null) {
			addChildren(key, children, true);
		}
	}

	/**
	 * A single child is written as an object and a collection as an array, even an empty one;
	 * children put under a key that already holds some are appended to them.
	 */
	@SuppressWarnings("rawtypes")
	private void addChildren(String key, Collection<? extends DataFormat> children, boolean asArray) {
		String present = resolveKey(key);
		String name = present == null ? key : present;
		Object existing = present == null ? null : json.opt(present);

		List<Object> added = new ArrayList<>();
		for (DataFormat child : children) {
			if (child != null) {
				added.add(toJSONObject(child));
			}
		}
		if (existing instanceof JSONArray) {
			JSONArray array = (JSONArray) existing;
			added.forEach(array::put);
		} else if (existing instanceof JSONObject) {
			JSONArray array = new JSONArray();
			array.put(existing);
			added.forEach(array::put);
			json.put(name, array);
		} else if (asArray) {
			target().put(name, new JSONArray(added));
		} else {
			target().put(name, added.get(0));
		}
	}

	@Override
	public Iterator<String> keys() {
		if (json == null) {
			return Collections.emptyIterator();
		}
		return new ArrayList<>(json.keySet()).iterator();
	}

	@Override
	Map<String, Object> entries() {
		Map<String, Object> entries = new LinkedHashMap<>();
		if (json != null) {
			for (String key : json.keySet()) {
				Object value = fromJSON(json.opt(key));
				if (value != null) {
					entries.put(key, value);
				}
			}
		}
		return entries;
	}

	@Override
	public String toString() {
		return json == null ? "{}" : json.toString();
	}

	/**
	 * JSON value to format-neutral value: objects become formats, arrays lists, JSON null null.
	 */
	static Object fromJSON(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return new JSONDataFormat((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJSON(array.opt(i)));
			}
			return list;
		}
		return value;
	}

	/**
	 * The JSONObject holding a format's content: the same object for a JSON format, a converted
	 * copy for any other.
	 */
	@SuppressWarnings("rawtypes")
	static JSONObject toJSONObject(DataFormat format) {
		if (format instanceof JSONDataFormat) {
			return ((JSONDataFormat) format).target();
		}
		JSONObject converted = new JSONObject();
		for (Map.Entry<String, Object> entry : ((DataFormat<?>) format).entries().entrySet()) {
			if (entry.getValue() != null) {
				converted.put(entry.getKey(), toJSONValue(entry.getValue()));
			}
		}
		return converted;
	}

	/**
	 * Any value to a value JSON can hold: enums by name, formats as objects, collections, arrays
	 * and iterables as arrays, maps as objects, and other objects by their string form.
	 */
	@SuppressWarnings("rawtypes")
	static Object toJSONValue(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray || value instanceof JSONString
				|| value == JSONObject.NULL) {
			return value;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof DataFormat) {
			return toJSONObject((DataFormat) value);
		}
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					object.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
				}
			}
			return object;
		}
		if (value instanceof Iterable) {
			JSONArray array = new JSONArray();
			for (Object item : (Iterable<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJSONValue(Array.get(value, i)));
			}
			return array;
		}
		return value.toString();
	}
}
