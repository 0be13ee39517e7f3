/*
 * The implementations behind the ConfigAttributeType constants and the internal types the schema
 * needs besides them (int, a nested configuration, a list of nested configurations), plus the
 * shared conversion helpers: absence checks (null and JSON null), list splitting for the JSON and
 * CSV text forms, and number parsing with range checks.
 */
package com.zoho.security.config;

import com.zoho.security.config.ConfigAttributeType.AbstractConfigAttributeType;
import com.zoho.security.config.ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared conversion helpers and the type implementations as static members; the INT,
 * CONFIG and CONFIG_COLLECTION constants stay package-private, unlike the public constants on
 * ConfigAttributeType.
 */
final class ConfigAttributeTypes {
	
	/** An int, for ConfigSchema.defineInt. */
	static final AbstractConfigAttributeType<Integer> INT = new WholeNumberType<>( "int", Integer.class, BigDecimal::intValueExact, Integer.MIN_VALUE, Integer.MAX_VALUE );
	
	/** A nested configuration, read as the first child of that name. */
	static final AbstractConfigAttributeType<DataFormat<?>> CONFIG = new ConfigType();
	
	/** A list of nested configurations, read as all children of that name. */
	static final AbstractConfigAttributeType<Collection<DataFormat<?>>> CONFIG_COLLECTION = new ConfigCollectionType();
	
	/**
	 * Never instantiated; the class only groups static members.
	 */
	private ConfigAttributeTypes() {
	}
	
	/**
	 * null and org.json's JSONObject.NULL both mean "no value".
	 */
	static boolean isAbsent( Object rawValue ) {
		// Compares by identity with the JSONObject.NULL singleton, so a JSON null read from parsed
		// data counts as missing and read returns null instead of converting it.
		return rawValue == null || rawValue == JSONObject.NULL;
	}
	
	/**
	 * Scalars that have a natural text form. Lists, maps, JSON objects and nested data do not.
	 */
	private static boolean isScalar( Object rawValue ) {
		// StringType accepts exactly these; anything else, such as a Collection or a DataFormat,
		// is rejected rather than turned into its toString form.
		return rawValue instanceof CharSequence || rawValue instanceof Number || rawValue instanceof Boolean
				|| rawValue instanceof Character || rawValue instanceof Enum;
	}
	
	/**
	 * The items of a raw list value. Text is split by the collection format; an empty text gives an
	 * empty list.
	 */
	static List<?> toRawItems( String attributeName, Object rawValue, CollectionFormat format ) throws ConfigValidationException {
		// A Collection is copied into a new list in its iteration order, so later changes to the
		// caller's list do not reach the result.
		if( rawValue instanceof Collection ) {
			return new ArrayList<>( (Collection<?>) rawValue );
		}
		if( rawValue instanceof JSONArray ) {
			JSONArray array = (JSONArray) rawValue;
			List<Object> items = new ArrayList<>( array.length() );
			for( int index = 0; index < array.length(); index++ ) {
				// opt keeps a JSON null item as JSONObject.NULL, which the collection type then
				// rejects through isAbsent.
				items.add( array.opt(index) );
			}
			return items;
		}
		if( rawValue instanceof Object[] ) {
			return Arrays.asList( (Object[]) rawValue );
		}
		if( rawValue instanceof CharSequence ) {
			String text = rawValue.toString();
			// CSV text is split as it stands, without trimming, so " a, b" gives [" a", " b"];
			// only the item type, for example TRIMMED_STRING, can strip the spaces.
			if( format == CollectionFormat.CSV ) {
				return splitCSV( text );
			}
			// JSON text is trimmed first; blank text means an empty list, and text opening with
			// "[" is parsed and re-entered through the JSONArray branch above, so " [\"a\",\"b\"]
			// " gives ["a", "b"].
			String trimmed = text.trim();
			if( trimmed.isEmpty() ) {
				return Collections.emptyList();
			}
			if( trimmed.startsWith("[") ) {
				try {
					return toRawItems( attributeName, new JSONArray( trimmed ), format );
				}
				catch( JSONException ex ) {
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
							"Collection must be a JSON array: " + ex.getMessage(), ex );
				}
			}
			// Non-blank text that does not open with "[", such as a,b under the JSON format, is
			// rejected rather than read as CSV.
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
					"Collection must be a JSON array" );
		}
		// Numbers, booleans, maps and nested data cannot stand for a list.
		throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
				"Value must be a collection" );
	}
	
	/**
	 * Splits comma separated text. A backslash followed by a comma or a backslash stands for that
	 * character; any other backslash is kept as it is. Example: "a\,b,c\\d" gives ["a,b", "c\d"].
	 */
	static List<String> splitCSV( String text ) {
		List<String> items = new ArrayList<>();
		// Without this check the add after the loop would turn empty text into one empty item.
		if( text.isEmpty() ) {
			return items;
		}
		StringBuilder item = new StringBuilder();
		for( int index = 0; index < text.length(); index++ ) {
			char c = text.charAt(index);
			// The lookahead needs index + 1 inside the text, so a backslash at the very end is
			// kept as it is: "a\" gives ["a\"].
			if( c == '\\' && index + 1 < text.length() && ( text.charAt(index + 1) == ',' || text.charAt(index + 1) == '\\' ) ) {
				// The pre-increment consumes the escaped character so it is not examined again as
				// a separator.
				item.append( text.charAt(++index) );
			}
			else if( c == ',' ) {
				items.add( item.toString() );
				item.setLength(0);
			}
			else {
				item.append(c);
			}
		}
		// The last item has no comma after it, so it is added after the loop; this also means "a,"
		// gives ["a", ""].
		items.add( item.toString() );
		return items;
	}
	
	/**
	 * A number as an exact decimal, from a Number or from decimal text.
	 */
	private static BigDecimal toDecimal( String attributeName, Object rawValue ) throws ConfigValidationException {
		if( rawValue instanceof Number || rawValue instanceof CharSequence ) {
			try {
				// Text is trimmed and parsed as a decimal, which accepts exponent notation; a
				// Double 1e20 becomes "1.0E20" and parses to a value too large for long, which the
				// caller rejects with its range message.
				return rawValue instanceof BigDecimal ? (BigDecimal) rawValue : new BigDecimal( rawValue.toString().trim() );
			}
			catch( NumberFormatException ex ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, attributeName, rawValue,
						"Value must be a number", ex );
			}
		}
		throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, attributeName, rawValue,
				"Value must be a number" );
	}
	
	static final class StringType extends AbstractConfigAttributeType<String> {
		
		private final boolean trim;
		
		StringType( boolean trim ) {
			// The name shows in toString, so a list of these is described as "collection of
			// trimmed string".
			super( trim ? "trimmed string" : "string" );
			this.trim = trim;
		}
		
		@Override
		public String convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( !isScalar(rawValue) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, attributeName, rawValue,
						"Value must be a string" );
			}
			// An enum gives its name() so an overridden toString cannot change the text; numbers
			// and booleans give their toString, e.g. Long 5 gives "5".
			String text = rawValue instanceof Enum ? ( (Enum<?>) rawValue ).name() : rawValue.toString();
			return trim ? text.trim() : text;
		}
	}
	
	/** A whole number of one Java type, accepted as that type or as any text or number that fits it exactly. */
	static final class WholeNumberType<N extends Number> extends AbstractConfigAttributeType<N> {
		
		private final Class<N> numberClass;
		private final java.util.function.Function<BigDecimal, N> exactValue;
		private final String range;
		
		WholeNumberType( String name, Class<N> numberClass, java.util.function.Function<BigDecimal, N> exactValue, Number min, Number max ) {
			super(name);
			this.numberClass = numberClass;
			this.exactValue = exactValue;
			// Built once for the error message, e.g. "-2147483648 and 2147483647" for int.
			this.range = min + " and " + max;
		}
		
		@Override
		public N convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			// A value already of the target class is returned as is; a Long given to INT is not an
			// Integer, so it takes the decimal path below.
			if( numberClass.isInstance(rawValue) ) {
				return numberClass.cast(rawValue);
			}
			try {
				// The exact conversion throws ArithmeticException for a fraction or an
				// out-of-range value: "1.0" gives 1, but "1.5" or "3000000000" for int is rejected
				// with the range message, while non-numeric input already fails inside toDecimal.
				return exactValue.apply( toDecimal( attributeName, rawValue ) );
			}
			catch( ArithmeticException ex ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, attributeName, rawValue,
						"Value must be a whole number between " + range, ex );
			}
		}
	}
	
	static final class BooleanType extends AbstractConfigAttributeType<Boolean> {
		
		BooleanType() {
			super("boolean");
		}
		
		@Override
		public Boolean convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( rawValue instanceof Boolean ) {
				return (Boolean) rawValue;
			}
			if( rawValue instanceof CharSequence ) {
				// Only the words true and false, after trimming and in any case, are accepted;
				// "yes", "1" or a Number fall through to the error.
				String text = rawValue.toString().trim();
				if( "true".equalsIgnoreCase(text) ) {
					return Boolean.TRUE;
				}
				if( "false".equalsIgnoreCase(text) ) {
					return Boolean.FALSE;
				}
			}
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, attributeName, rawValue,
					"Value must be true or false" );
		}
	}
	
	static final class PatternType extends AbstractConfigAttributeType<Pattern> {
		
		PatternType() {
			super("pattern");
		}
		
		@Override
		public Pattern convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( rawValue instanceof Pattern ) {
				return (Pattern) rawValue;
			}
			// Only text is compiled, and it is not trimmed, so surrounding spaces stay part of the
			// expression.
			if( !( rawValue instanceof CharSequence ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, attributeName, rawValue,
						"Value must be a regular expression string" );
			}
			try {
				// Compiling here makes a malformed expression fail while the configuration is
				// read, not when the pattern is first used.
				return Pattern.compile( rawValue.toString() );
			}
			catch( PatternSyntaxException ex ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, attributeName, rawValue,
						"Invalid regular expression: " + ex.getDescription(), ex );
			}
		}
	}
	
	static final class EnumType<E extends Enum<E>> extends AbstractConfigAttributeType<E> {
		
		private final Class<E> enumClass;
		
		EnumType( Class<E> enumClass ) {
			// The enum's simple name is the type name shown in messages.
			super( enumClass.getSimpleName() );
			this.enumClass = enumClass;
		}
		
		@Override
		public E convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( enumClass.isInstance(rawValue) ) {
				return enumClass.cast(rawValue);
			}
			if( rawValue instanceof CharSequence ) {
				String text = rawValue.toString().trim();
				// Locale.ROOT keeps the upper-casing independent of the default locale.
				String canonical = text.toUpperCase(Locale.ROOT).replace('-', '_');
				E match = null;
				for( E constant : enumClass.getEnumConstants() ) {
					// An exact name wins over a name that only matches after normalisation.
					if( constant.name().equals(text) ) {
						return constant;
					}
					// Of several constants that match after normalisation, the first in
					// declaration order is kept, unless a constant's name equals the text exactly.
					if( match == null && constant.name().toUpperCase(Locale.ROOT).equals(canonical) ) {
						match = constant;
					}
				}
				if( match != null ) {
					return match;
				}
			}
			// Unmatched text and any value that is neither text nor the enum end here; the message
			// lists every constant.
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, attributeName, rawValue,
					"Value must be one of " + Arrays.toString( enumClass.getEnumConstants() ) );
		}
	}
	
	static final class ConfigType extends AbstractConfigAttributeType<DataFormat<?>> {
		
		ConfigType() {
			super("config");
		}
		
		@Override
		public DataFormat<?> read( DataFormat<?> data, String attributeName ) throws ConfigValidationException {
			// Replaces the default read, because a nested block is a child rather than an
			// attribute value; whatever getFirstChildAsFormat returns is passed on without
			// convert.
			return data.getFirstChildAsFormat(attributeName);
		}
		
		@Override
		public DataFormat<?> convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( rawValue instanceof DataFormat ) {
				return (DataFormat<?>) rawValue;
			}
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, attributeName, rawValue,
					"Value must be a nested configuration" );
		}
	}
	
	static final class ConfigCollectionType extends AbstractConfigAttributeType<Collection<DataFormat<?>>> {
		
		ConfigCollectionType() {
			super("config collection");
		}
		
		@Override
		public Collection<DataFormat<?>> read( DataFormat<?> data, String attributeName ) throws ConfigValidationException {
			@SuppressWarnings("rawtypes")
			Collection<DataFormat> children = data.getAllChildAsFormat(attributeName);
			// When the data has no such children the null lets ConfigData fall back to the
			// default; otherwise the children pass through convert like any other raw value.
			return children == null ? null : convert( attributeName, children );
		}
		
		@Override
		public Collection<DataFormat<?>> convert( String attributeName, Object rawValue ) throws ConfigValidationException {
			if( !( rawValue instanceof Collection ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, attributeName, rawValue,
						"Value must be a collection of nested configurations" );
			}
			List<DataFormat<?>> items = new ArrayList<>();
			for( Object item : (Collection<?>) rawValue ) {
				// Each item must itself be a DataFormat; a null or any other object is rejected by
				// CONFIG.convert with the nested-configuration message.
				items.add( CONFIG.convert( attributeName, item ) );
			}
			// The result cannot be modified, the same as the lists from
			// CollectionConfigAttributeType.
			return Collections.unmodifiableList(items);
		}
	}
}
