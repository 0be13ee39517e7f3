/*
 * Configuration data validated against a ConfigSchema. from() runs the schema's preprocessor and
 * then reads every attribute of the schema at once, so all errors surface there: values are
 * converted and checked, nested blocks are validated against their own schemas, and every entry
 * of a keyed list is validated and given its keys. The get methods then only hand out what was
 * read: a value or its default, a nested block passed to a function, or the entries of a list
 * passed to a function one key at a time, in document order. A failure inside a nested block is
 * reported with the path to it, e.g. SCHEMAS.SCHEMA[1].MIN_LENGTH.
 */
package com.zoho.security.config;

import com.zoho.security.config.ConfigAttributeSchema.Kind;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.function.CheckedBiFunction;
import com.zoho.security.util.function.FunctionWithException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A validated view of configuration data.
 */
public class ConfigData {
	
	/** Binds entries of lists that are declared without an item schema. */
	private static final ConfigSchema UNCHECKED_SCHEMA = new ConfigSchema();
	
	private final DataFormat<?> data;
	
	/** What was read for each attribute of the schema. The attribute objects are the keys. */
	private final Map<ConfigAttributeSchema<?>, Slot> slots;
	
	ConfigData( DataFormat<?> data, Map<ConfigAttributeSchema<?>, Slot> slots ) {
		this.data = data;
		this.slots = slots;
	}
	
	/**
	 * Validates the data against the schema.
	 *
	 * @param data The configuration data; null counts as empty data
	 * @param schema The schema to validate against
	 * @return The validated data
	 * @throws ConfigValidationException If any attribute, at any depth, is invalid
	 */
	public static ConfigData from( DataFormat<?> data, ConfigSchema schema ) throws ConfigValidationException {
		Objects.requireNonNull( schema, "schema" );
		DataFormat<?> source = data == null ? FormatFactory.MAP.newInstance() : data;
		DataFormat<?> normalised = schema.preprocess( source );
		if( normalised == null ) {
			normalised = source;
		}
		Map<ConfigAttributeSchema<?>, Slot> slots = new LinkedHashMap<>();
		for( ConfigAttributeSchema<?> attribute : schema.getAttributeSchemas() ) {
			slots.put( attribute, readSlot( attribute, normalised ) );
		}
		return new ConfigData( normalised, slots );
	}
	
	/**
	 * @return The attribute's value, or its default when the data holds none. A nested block is
	 *         returned as its (normalised) data, a list of entries as the entries' data.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get( ConfigAttributeSchema<T> attribute ) {
		return (T) slotOf( attribute ).value;
	}
	
	/**
	 * Passes the nested block, validated against its schema, to the function.
	 *
	 * @return The function's result, or null when the block is absent and has no default
	 * @throws Exception Whatever the function throws
	 */
	public <R> R get( ConfigAttributeSchema<DataFormat<?>> attribute, FunctionWithException<ConfigData, R, ? extends Exception> function ) throws Exception {
		return get( attribute, function, null );
	}
	
	/**
	 * Passes the nested block, validated against its schema, to the function.
	 *
	 * @return The function's result, or defaultIfAbsent when the block is absent and has no default
	 * @throws Exception Whatever the function throws
	 */
	public <R> R get( ConfigAttributeSchema<DataFormat<?>> attribute, FunctionWithException<ConfigData, R, ? extends Exception> function,
			R defaultIfAbsent ) throws Exception {
		ConfigData nested = slotOf( attribute ).nested;
		return nested == null ? defaultIfAbsent : function.apply( nested );
	}
	
	/**
	 * Passes every entry of the list, validated against the item schema, to the function under
	 * each of its keys, in document order. A later entry with the same key replaces the result of
	 * an earlier one; an unnamed entry has the key null.
	 *
	 * @return The results by key; empty when there are no entries
	 * @throws Exception Whatever the function throws
	 */
	@SuppressWarnings("unchecked")
	public <K, R> Map<K, R> get( ConfigAttributeSchema<Collection<DataFormat<?>>> attribute, CheckedBiFunction<K, ConfigData, R> function ) throws Exception {
		Map<K, R> results = new LinkedHashMap<>();
		List<Entry> entries = slotOf( attribute ).entries;
		if( entries != null ) {
			for( Entry entry : entries ) {
				for( Object key : entry.keys ) {
					results.put( (K) key, function.apply( (K) key, entry.data ) );
				}
			}
		}
		return results;
	}
	
	/**
	 * @return The data as read, after the schema's preprocessor ran on it
	 */
	public DataFormat<?> getData() {
		return data;
	}
	
	@Override
	public String toString() {
		return String.valueOf( data );
	}
	
	/**
	 * What was read for the attribute. An attribute that is not part of this data's schema is read
	 * from the data now; this is the only case in which a value can still be found invalid here.
	 */
	private Slot slotOf( ConfigAttributeSchema<?> attribute ) {
		try {
			return slotFor( attribute );
		}
		catch( ConfigValidationException ex ) {
			throw new IllegalArgumentException( ex.getMessage(), ex );
		}
	}
	
	Slot slotFor( ConfigAttributeSchema<?> attribute ) throws ConfigValidationException {
		Slot slot = slots.get( attribute );
		return slot != null ? slot : readSlot( attribute, data );
	}
	
	/**
	 * Reads, converts and checks one attribute, and for nested configuration validates it further.
	 */
	private static Slot readSlot( ConfigAttributeSchema<?> attribute, DataFormat<?> data ) throws ConfigValidationException {
		Object value = attribute.readValue( data );
		boolean present = value != null;
		if( !present ) {
			value = attribute.getDefaultValue();
		}
		if( value == null || attribute.getKind() == Kind.VALUE ) {
			return new Slot( present, value, null, null );
		}
		if( attribute.getKind() == Kind.CONFIG ) {
			ConfigData nested = bind( attribute.getAttributeName(), (DataFormat<?>) value, attribute.getNestedSchema() );
			return new Slot( present, nested.getData(), nested, null );
		}
		List<Entry> entries = new ArrayList<>();
		int index = 0;
		for( Object item : (Collection<?>) value ) {
			String path = attribute.getAttributeName() + "[" + index++ + "]";
			ConfigData entryData = bind( path, (DataFormat<?>) item, attribute.getNestedSchema() );
			entries.add( new Entry( keysOf( path, attribute, entryData ), entryData ) );
		}
		return Slot.ofEntries( present, entries );
	}
	
	/**
	 * Validates a nested block; an error inside it is reported under the block's path.
	 */
	private static ConfigData bind( String path, DataFormat<?> nestedData, ConfigSchema nestedSchema ) throws ConfigValidationException {
		try {
			return from( nestedData, nestedSchema == null ? UNCHECKED_SCHEMA : nestedSchema );
		}
		catch( ConfigValidationException ex ) {
			throw nested( path, ex );
		}
	}
	
	/**
	 * The keys of one list entry; none (or no key function) means a single null key.
	 */
	private static List<Object> keysOf( String path, ConfigAttributeSchema<?> attribute, ConfigData entryData ) throws ConfigValidationException {
		if( attribute.getKeyFunction() == null ) {
			return Collections.singletonList( null );
		}
		List<?> keys;
		try {
			keys = attribute.getKeyFunction().apply( entryData.getData() );
		}
		catch( Exception ex ) {
			if( ex instanceof ConfigValidationException ) {
				throw nested( path, (ConfigValidationException) ex );
			}
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, path, null,
					"Cannot determine the key of the entry: " + ex.getMessage(), ex );
		}
		return keys == null || keys.isEmpty() ? Collections.singletonList( null ) : Collections.unmodifiableList( new ArrayList<>( keys ) );
	}
	
	/**
	 * Reports an error found inside a nested block under the path to it.
	 */
	static ConfigValidationException nested( String path, ConfigValidationException ex ) {
		String attributeName = ex.getAttributeName() == null ? path : path + "." + ex.getAttributeName();
		return new ConfigValidationException( ex.getErrorCode(), attributeName, ex.getValue(), ex.getValidationErrorMessage(), ex );
	}
	
	/**
	 * What was read for one attribute: whether the data held it, its value (or default), and for
	 * nested configuration the bound block or the bound entries.
	 */
	static final class Slot {
		
		final boolean present;
		
		final Object value;
		
		final ConfigData nested;
		
		final List<Entry> entries;
		
		Slot( boolean present, Object value, ConfigData nested, List<Entry> entries ) {
			this.present = present;
			this.value = value;
			this.nested = nested;
			this.entries = entries;
		}
		
		/**
		 * A list slot, whose value is the entries' data in order.
		 */
		static Slot ofEntries( boolean present, List<Entry> entries ) {
			List<DataFormat<?>> items = new ArrayList<>( entries.size() );
			for( Entry entry : entries ) {
				items.add( entry.data.getData() );
			}
			return new Slot( present, Collections.unmodifiableList( items ), null, Collections.unmodifiableList( entries ) );
		}
	}
	
	/**
	 * One entry of a list: its keys and its validated data.
	 */
	static final class Entry {
		
		final List<Object> keys;
		
		final ConfigData data;
		
		Entry( List<Object> keys, ConfigData data ) {
			this.keys = keys;
			this.data = data;
		}
	}
}
