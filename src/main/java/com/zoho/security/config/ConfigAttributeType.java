/*
 * The type of a configuration attribute: it reads the attribute's raw value out of a DataFormat and
 * converts it to T. A raw value is either text (an XML attribute or element text, a CSV list) or
 * an already typed object (a JSON number, boolean or array, an object put into a MAP), and every
 * type accepts both. The constants cover strings, trimmed strings, longs, booleans, regex patterns
 * and string lists; enumType gives an enum type, and CollectionConfigAttributeType.forCollection
 * turns any type into a list type whose text form is a JSON array or a comma separated list.
 */
package com.zoho.security.config;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Converts the raw value of a configuration attribute to its typed form.
 *
 * @param <T> The type of the attribute value
 */
public interface ConfigAttributeType<T> {
	
	/** Any scalar as text, unchanged. */
	AbstractConfigAttributeType<String> STRING = new ConfigAttributeTypes.StringType(false);
	
	/** Any scalar as text, with leading and trailing whitespace removed. */
	AbstractConfigAttributeType<String> TRIMMED_STRING = new ConfigAttributeTypes.StringType(true);
	
	/** A whole number in the long range, given as a number or as decimal text. */
	AbstractConfigAttributeType<Long> LONG = new ConfigAttributeTypes.WholeNumberType<>("long", Long.class, java.math.BigDecimal::longValueExact, Long.MIN_VALUE, Long.MAX_VALUE);
	
	/** true or false, given as a boolean or as text (case-insensitive). */
	AbstractConfigAttributeType<Boolean> BOOLEAN = new ConfigAttributeTypes.BooleanType();
	
	/** A regular expression, compiled when it is read; a malformed expression is rejected. */
	AbstractConfigAttributeType<Pattern> PATTERN = new ConfigAttributeTypes.PatternType();
	
	/**
	 * A list of strings, given as an array or as comma separated text in which a backslash escapes
	 * a comma or a backslash (the form APIContractDataUtil.joinEscapedCSV writes).
	 */
	AbstractConfigAttributeType<Collection<String>> STRING_COLLECTION =
			CollectionConfigAttributeType.forCollection(STRING, CollectionConfigAttributeType.CollectionFormat.CSV);
	
	/**
	 * Converts a raw value that is present (not null) to the attribute's type.
	 *
	 * @param attributeName The name of the attribute, used in error messages
	 * @param rawValue The raw value, never null
	 * @return The converted value
	 * @throws ConfigValidationException If the value cannot be converted
	 */
	T convert(String attributeName, Object rawValue) throws ConfigValidationException;
	
	/**
	 * Reads the attribute from the data and converts it.
	 *
	 * @return The converted value, or null when the data holds no value for the attribute
	 * @throws ConfigValidationException If the value cannot be converted
	 */
	default T read(DataFormat<?> data, String attributeName) throws ConfigValidationException {
		Object rawValue = data.get(attributeName);
		return ConfigAttributeTypes.isAbsent(rawValue) ? null : convert(attributeName, rawValue);
	}
	
	/**
	 * An enum type. Text matches a constant by its name, ignoring case and treating '-' as '_', so
	 * "http-request" reads as HTTP_REQUEST.
	 */
	static <E extends Enum<E>> AbstractConfigAttributeType<E> enumType(Class<E> enumClass) {
		return new ConfigAttributeTypes.EnumType<>(enumClass);
	}
	
	/**
	 * Base of the attribute types, which carries a short type name for messages.
	 */
	abstract class AbstractConfigAttributeType<T> implements ConfigAttributeType<T> {
		
		private final String typeName;
		
		protected AbstractConfigAttributeType(String typeName) {
			this.typeName = typeName;
		}
		
		@Override
		public String toString() {
			return typeName;
		}
	}
	
	/**
	 * A list whose items all have one type. A typed raw value (a Collection, a JSON array or an
	 * array) is converted item by item; text is split according to the collection format first.
	 * The result keeps the given order and cannot be modified.
	 */
	class CollectionConfigAttributeType<T> extends AbstractConfigAttributeType<Collection<T>> {
		
		/**
		 * How a list is written as text.
		 */
		public enum CollectionFormat {
			/** A JSON array, e.g. ["a","b"]. */
			JSON,
			/** Comma separated values, e.g. a,b; a backslash escapes a comma or a backslash. */
			CSV
		}
		
		private final ConfigAttributeType<T> itemType;
		
		private final CollectionFormat collectionFormat;
		
		private CollectionConfigAttributeType( ConfigAttributeType<T> itemType, CollectionFormat collectionFormat ) {
			super("collection of " + itemType);
			this.itemType = itemType;
			this.collectionFormat = collectionFormat == null ? CollectionFormat.JSON : collectionFormat;
		}
		
		/**
		 * @param itemType The type of each item
		 * @param collectionFormat The text form of the list; null means JSON
		 */
		public static <T> CollectionConfigAttributeType<T> forCollection( ConfigAttributeType<T> itemType, CollectionFormat collectionFormat ) {
			return new CollectionConfigAttributeType<>( itemType, collectionFormat );
		}
		
		@Override
		public Collection<T> convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			List<?> rawItems = ConfigAttributeTypes.toRawItems( attributeName, rawValue, collectionFormat );
			List<T> items = new ArrayList<>( rawItems.size() );
			for( Object rawItem : rawItems ) {
				if( ConfigAttributeTypes.isAbsent(rawItem) ) {
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
							"Collection must not contain null" );
				}
				try {
					items.add( itemType.convert( attributeName, rawItem ) );
				}
				catch( ConfigValidationException ex ) {
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
							"Invalid value \"" + rawItem + "\" present in collection: " + ex.getValidationErrorMessage(), ex );
				}
			}
			return Collections.unmodifiableList( items );
		}
	}
}
