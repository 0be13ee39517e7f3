/*
 * A keyed tree of configuration data that reads and writes the same way whatever its underlying
 * form: a JSON object, an XML element or a plain map. Canonical keys are UPPER_SNAKE ("MY_ATTR");
 * XML spells them lower-kebab ("my-attr") and JSON and maps keep whatever spelling they were
 * given, so every lookup also tries the other spelling of the key it is asked for. A value is a
 * scalar (get, getString), a single child format or a list of child formats (getFirstChildAsFormat,
 * getAllChildAsFormat). Absent keys read as null. A child of another format put into a tree is
 * converted into the tree's own form, except in a map, which keeps the child as it is.
 */
package com.zoho.security.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public abstract class DataFormat<T> {

	/**
	 * Returns the object this format reads and writes: a JSONObject, an Element or a Map.
	 */
	public abstract T getOriginal();

	/**
	 * Returns the factory that creates formats of the same kind as this one.
	 */
	public abstract FormatFactory getFormatterFactory();

	/**
	 * Returns the value under the key, or null when there is none. A nested object is returned as
	 * a DataFormat and a list as a java.util.List.
	 */
	public abstract Object get(String key);

	/**
	 * Returns the value under the key when it is a String, and null when it is absent or of any
	 * other type.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Returns the first child under the key, or null when there is none.
	 */
	public abstract DataFormat<?> getFirstChildAsFormat(String key);

	/**
	 * Returns every child under the key in order, or null when the key is absent. A key present
	 * with an empty list gives an empty collection.
	 */
	@SuppressWarnings("rawtypes")
	public abstract Collection<DataFormat> getAllChildAsFormat(String key);

	/**
	 * Puts a value under the key, replacing the previous one; a null value removes the key.
	 */
	public abstract void put(String key, Object value);

	/**
	 * Adds a child under the key, after any children already there.
	 */
	@SuppressWarnings("rawtypes")
	public abstract void putChildViaFormat(String key, DataFormat child);

	/**
	 * Adds the children under the key, in order, after any children already there.
	 */
	@SuppressWarnings("rawtypes")
	public abstract void putChildViaFormat(String key, Collection<? extends DataFormat> children);

	/**
	 * Returns the keys present, scalars and children alike. XML keys come back in canonical form.
	 */
	public abstract Iterator<String> keys();

	/**
	 * A format-neutral view of the content used to convert one format into another: keys mapped to
	 * scalars, DataFormat children or lists of either, in document order.
	 */
	abstract Map<String, Object> entries();

	/**
	 * Canonical spelling of a key: upper case, '-' becomes '_'.
	 */
	static String toCanonicalKey(String key) {
		return key == null ? null : key.toUpperCase(Locale.ROOT).replace('-', '_');
	}

	/**
	 * XML spelling of a key: lower case, '_' becomes '-'. Names already in that form pass through.
	 */
	static String toXMLKey(String key) {
		return key == null ? null : key.toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/**
	 * The spellings a key is looked up under in JSON and maps: as given, canonical, then XML.
	 */
	static String[] lookupKeys(String key) {
		return new String[] { key, toCanonicalKey(key), toXMLKey(key) };
	}

	/**
	 * Views a stored value as a child format, or returns null when it is not one.
	 */
	@SuppressWarnings("unchecked")
	static DataFormat<?> asFormat(Object value) {
		if (value instanceof DataFormat) {
			return (DataFormat<?>) value;
		}
		if (value instanceof JSONObject) {
			return new JSONDataFormat((JSONObject) value);
		}
		if (value instanceof Element) {
			return new XMLDataFormat((Element) value);
		}
		if (value instanceof Map) {
			return new MapDataFormat((Map<String, Object>) value);
		}
		return null;
	}

	/**
	 * Views a stored value as a list of child formats: one child gives a single entry, a
	 * collection gives its children in order, and anything else gives null.
	 */
	@SuppressWarnings("rawtypes")
	static List<DataFormat> asFormatList(Object value) {
		DataFormat<?> single = asFormat(value);
		if (single != null) {
			List<DataFormat> children = new ArrayList<>(1);
			children.add(single);
			return children;
		}
		if (value instanceof Iterable) {
			List<DataFormat> children = new ArrayList<>();
			for (Object item : (Iterable<?>) value) {
				DataFormat<?> child = asFormat(item);
				if (child != null) {
					children.add(child);
				}
			}
			return children;
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(getOriginal());
	}
}
