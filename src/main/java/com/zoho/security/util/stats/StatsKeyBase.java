/*
 * Base of the keys statistics are counted under. A key holds the start of the time window it
 * belongs to, and a subclass adds its dimensions as public fields (for example an API path and a
 * status). Equality, hashing and the JSON form of a key are all derived from its public instance
 * fields by reflection, so a subclass only declares its fields.
 */
package com.zoho.security.util.stats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class StatsKeyBase {

	/**
	 * The start of the key's window in epoch milliseconds: the timestamp given to the constructor
	 * rounded down to a multiple of the window length.
	 */
	public final long startTimestamp;

	private final Measurement measurement;

	protected StatsKeyBase(Measurement measurement, long timestampMillis) {
		long window = measurement.getWindowDuration().toMillis();
		this.measurement = measurement;
		this.startTimestamp = timestampMillis - Math.floorMod(timestampMillis, window);
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	/**
	 * Writes every public instance field under its name in upper snake case, e.g. startTimestamp
	 * as START_TIMESTAMP. Null fields are left out.
	 * @throws IllegalAccessException when a field of a subclass cannot be read
	 */
	public JSONObject toJson() throws IllegalAccessException {
		JSONObject json = new JSONObject();
		for (Field field : keyFields()) {
			Object value = field.get(this);
			if (value != null) {
				json.put(toUpperSnake(field.getName()), value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
		}
		return json;
	}

	private List<Field> keyFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// Lets a key class that is not itself public be read; where that is refused, get
				// reports the IllegalAccessException.
				field.trySetAccessible();
				fields.add(field);
			}
		}
		fields.sort(Comparator.comparing(Field::getName));
		return fields;
	}

	private List<Object> keyValues() throws IllegalAccessException {
		List<Object> values = new ArrayList<>();
		for (Field field : keyFields()) {
			Object value = field.get(this);
			values.add(value != null && value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}) : value);
		}
		return values;
	}

	private static String toUpperSnake(String name) {
		StringBuilder snake = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c) && i > 0) {
				snake.append('_');
			}
			snake.append(c);
		}
		return snake.toString().toUpperCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		StatsKeyBase other = (StatsKeyBase) obj;
		try {
			return measurement == other.measurement && keyValues().equals(other.keyValues());
		} catch (IllegalAccessException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			return keyValues().hashCode();
		} catch (IllegalAccessException e) {
			return System.identityHashCode(this);
		}
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (IllegalAccessException e) {
			return getClass().getSimpleName() + "@" + startTimestamp;
		}
	}
}
