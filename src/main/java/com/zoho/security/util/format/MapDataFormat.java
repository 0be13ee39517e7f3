/*
 * DataFormat over a LinkedHashMap, for defaults and data built in memory. Values are stored as
 * given: scalars, enums and other objects stay as they are, and children stay the DataFormats
 * they were put as, of whatever kind, so nothing is converted. Keys are written as given and
 * looked up as given, then in canonical and XML spelling. A child is a DataFormat, a JSONObject,
 * an Element or a nested Map; a list of them holds several children.
 */
package com.zoho.security.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MapDataFormat extends DataFormat<Map<String, Object>> {

	private final Map<String, Object> map;

	public MapDataFormat() {
		this(new LinkedHashMap<>());
	}

	/**
	 * Wraps the map itself, so writes show in it.
	 */
	public MapDataFormat(Map<String, Object> map) {
		this.map = Objects.requireNonNull(map, "map");
	}

	@Override
	public Map<String, Object> getOriginal() {
		return map;
	}

	@Override
	public FormatFactory getFormatterFactory() {
		return FormatFactory.MAP;
	}

	private String resolveKey(String key) {
		if (key == null) {
			return null;
		}
		for (String candidate : lookupKeys(key)) {
			if (map.containsKey(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private Object raw(String key) {
		String present = resolveKey(key);
		Object value = present == null ? null : map.get(present);
		return value == JSONObject.NULL ? null : value;
	}

	@Override
	public Object get(String key) {
		return raw(key);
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
		return value == null ? null : asFormatList(value);
	}

	@Override
	public void put(String key, Object value) {
		String present = resolveKey(key);
		String name = present == null ? key : present;
		if (value == null) {
			map.remove(name);
		} else {
			map.put(name, value);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, DataFormat child) {
		if (child == null) {
			return;
		}
		String present = resolveKey(key);
		Object existing = present == null ? null : map.get(present);
		if (asFormat(existing) != null || existing instanceof Collection) {
			List<Object> children = childList(existing);
			children.add(child);
			map.put(present, children);
		} else {
			map.put(present == null ? key : present, child);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		if (children == null) {
			return;
		}
		String present = resolveKey(key);
		Object existing = present == null ? null : map.get(present);
		List<Object> list = asFormat(existing) != null || existing instanceof Collection ? childList(existing) : new ArrayList<>();
		for (DataFormat child : children) {
			if (child != null) {
				list.add(child);
			}
		}
		map.put(present == null ? key : present, list);
	}

	/**
	 * A fresh list holding the children already stored, so later additions never touch a list the
	 * caller handed in.
	 */
	private static List<Object> childList(Object existing) {
		List<Object> list = new ArrayList<>();
		if (existing instanceof Collection) {
			list.addAll((Collection<?>) existing);
		} else {
			list.add(existing);
		}
		return list;
	}

	@Override
	public Iterator<String> keys() {
		return new ArrayList<>(map.keySet()).iterator();
	}

	@Override
	Map<String, Object> entries() {
		Map<String, Object> entries = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value == null || value == JSONObject.NULL) {
				continue;
			}
			DataFormat<?> child = asFormat(value);
			if (child != null) {
				entries.put(entry.getKey(), child);
			} else if (value instanceof Iterable) {
				List<Object> items = new ArrayList<>();
				for (Object item : (Iterable<?>) value) {
					DataFormat<?> itemFormat = asFormat(item);
					items.add(itemFormat != null ? itemFormat : item);
				}
				entries.put(entry.getKey(), items);
			} else {
				entries.put(entry.getKey(), value);
			}
		}
		return entries;
	}
}
