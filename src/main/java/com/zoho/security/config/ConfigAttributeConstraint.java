/*
 * Defines reusable checks that a configuration attribute's value must pass. A failing check throws
 * ConfigValidationException carrying an error code, the attribute name, the rejected value and a
 * message. Single checks cover nullness, allowed value sets, regex matches, string length, numeric
 * ranges and collection size. CollectionItemConstraint applies an element check across a whole
 * collection, and CompositeConstraint runs several checks in order. Instances come from static
 * factories with private constructors, stateless checks are shared singletons cast to the needed
 * type, and each toString gives a short description of the rule.
 */
package com.zoho.security.config;

import com.zoho.security.config.error.ConfigSchemaErrorCode;
import com.zoho.security.config.error.ConfigSchemaException;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.function.CheckedBiConsumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Constraints that are applied to the values of configuration attributes.
 *
 * @param <T> The type of the attribute
 */
public interface ConfigAttributeConstraint<T> {
	
	/**
	 * Validate a value according to the defined constraint.
	 * Implementations of this method need to throw a {@link ConfigValidationException} if a value fails this constraint.
	 *
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * @throws ConfigValidationException If the value fails this constraint
	 */
	void ensureValid (String name, T value) throws ConfigValidationException;
	
	/**
	 * Creates a {@link ConfigAttributeConstraint}, that does nothing
	 */
	public static <T> ConfigAttributeConstraint<T> noConstraint() {
		// The unchecked cast is harmless because NO_CONSTRAINT never looks at its value, so one
		// shared instance serves every type.
		return (ConfigAttributeConstraint<T>) ConfigAttributeConstraint.NO_CONSTRAINT;
	}
	
	/**
	 * Creates a nullability {@link NonNullConstraint}
	 */
	public static <T> NonNullConstraint<T> nonNull() {
		// Returns the single shared instance. NonNullConstraint holds no state, so casting it to
		// any T is harmless.
		return (NonNullConstraint<T>) NonNullConstraint.NON_NULL_CONSTRAINT;
	}
	
	/**
	 * Accepts every name and value, including null, and never throws.
	 */
	ConfigAttributeConstraint<?> NO_CONSTRAINT = (name, value) -> {};
	
	/**
	 * Base for the string and collection checks below. Those subclasses call super.ensureValid
	 * first, so by the time their own checks run the value is known to be non-null and can be
	 * dereferenced.
	 */
	class NonNullConstraint<T> implements ConfigAttributeConstraint<T> {
		
		private static final NonNullConstraint<?> NON_NULL_CONSTRAINT = new NonNullConstraint<>();
		
		private NonNullConstraint() {
		}
		
		@Override
		public void ensureValid (String name, T value) throws ConfigValidationException {
			if( value == null ) {
				throw new ConfigValidationException ( ConfigValidationErrorCode.NULL_CONFIG_VALUE, name, value, "Value must be non-null");
			}
		}
		
		@Override
		public String toString() {
			return "non-null";
		}
	}
	
	class AllowedValues<T> implements ConfigAttributeConstraint<T> {
		
		public static final AllowedValues<Boolean> ALLOW_FALSE_ONLY = AllowedValues.of(Boolean.FALSE);
		public static final AllowedValues<Boolean> ALLOW_TRUE_ONLY = AllowedValues.of(Boolean.TRUE);
		public static final AllowedValues<Boolean> ALLOW_ALL_VALUES = AllowedValues.of(Boolean.TRUE, Boolean.FALSE);
		
		final Set<T> allowedValues;
		
		@SafeVarargs
		public static <T> AllowedValues<T> of( T... allowedValues ) {
			// Set.of rejects duplicate and null elements at construction time. Example:
			// of(Boolean.TRUE, Boolean.TRUE) throws IllegalArgumentException instead of building a
			// constraint.
			return of(Set.of(allowedValues));
		}
		
		public static <T> AllowedValues<T> of( Set<T> allowedValues ) {
			return new AllowedValues<>(allowedValues);
		}
		
		private AllowedValues( Set<T> allowedValues ) {
			this.allowedValues = allowedValues;
		}
		
		@Override
		public void ensureValid(String name, T value) throws ConfigValidationException {
			// Membership uses the set's own equals-based contains. Example: ALLOW_TRUE_ONLY
			// rejects Boolean.FALSE with INVALID_CONFIG_VALUE.
			if( !allowedValues.contains(value) ) {
				throw new ConfigValidationException ( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, name, value, "Value must be one of: " + StringUtil.combineStrings(", ", toString()));
			}
		}
		
		@Override
		public String toString() {
			return "[" + StringUtil.combineStrings(", ", allowedValues) + "]";
		}
	}
	
	/**
	 * Requires a non-null string that matches a regex compiled once in matching(). A malformed
	 * regex therefore fails when the constraint is built, not when a value is validated.
	 */
	class StringPattern extends NonNullConstraint<String> {
		
		private final Pattern pattern;
		
		private StringPattern( Pattern pattern ) {
			this.pattern = pattern;
		}
		
		public static StringPattern matching( String regex ) {
			return new StringPattern(Pattern.compile(regex));
		}
		
		@Override
		public void ensureValid( String name, String value ) throws ConfigValidationException {
			
			// The non-null check runs first so that matcher() never receives null.
			super.ensureValid(name, value);
			
			// matches() needs the whole string to fit the pattern. Example: with "[a-z]+", the
			// value "abc" passes but "abc1" fails, even though its prefix fits.
			if( !pattern.matcher(value).matches() ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, name, value, "String must match " + pattern.pattern());
			}
		}
		
		@Override
		public String toString() {
			return super.toString() + "and matching " + pattern.pattern();
		}
	}
	
	class NonEmptyString extends NonNullConstraint<String> {
		
		/**
		 * One stateless instance is shared by every caller of nonEmpty().
		 */
		private static final NonEmptyString NON_EMPTY_STRING_CONSTRAINT = new NonEmptyString();
		
		private NonEmptyString() {
		}
		
		public static NonEmptyString nonEmpty() {
			return NON_EMPTY_STRING_CONSTRAINT;
		}
		
		@Override
		public void ensureValid( String name, String value ) throws ConfigValidationException {
			
			super.ensureValid(name, value);
			
			// Only length zero is rejected here, so a string made only of spaces passes.
			if( value.isEmpty() ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, name, value, "String must not be empty");
			}
		}
		
		@Override
		public String toString() {
			return super.toString() + "and non empty";
		}
	}
	
	/**
	 * Both bounds are inclusive, and a minLength of -1 means there is no lower bound. Example:
	 * between(2, 5) rejects "a" as too short and "abcdef" as too long, and accepts "ab".
	 */
	class StringLength implements ConfigAttributeConstraint<String> {
		
		public final int minLength;
		public final int maxLength;
		
		private StringLength( int minLength, int maxLength ) {
			this.minLength = minLength;
			this.maxLength = maxLength;
		}
		
		public static StringLength atMostOfSize( int maxLength ) {
			return new StringLength( -1, maxLength );
		}
		public static StringLength between( int minLength, int maxLength ) {
			return new StringLength( minLength, maxLength );
		}
		
		@Override
		public void ensureValid( String name, String value ) throws ConfigValidationException {
			// The else-if means at most one failure is reported. A value that breaks the minimum
			// is never also checked against the maximum.
			if( ( minLength != -1 ) && ( value.length() < minLength ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, name, value, "String length must be at least " + minLength + " but found " + value.length());
			}
			else if( ( value.length() > maxLength ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, name, value, "String length must be at most " + maxLength + " but found " + value.length());
			}
		}
		
		@Override
		public String toString() {
			if(minLength == -1) {
				return "at most " + maxLength;
			}
			return "between " + minLength + " and " + maxLength;
		}
	}
	
	/**
	 * A null min or max means that side has no bound. atLeast leaves max null, and between fills
	 * both sides.
	 */
	class Range<N extends Number & Comparable<N>> implements ConfigAttributeConstraint<N> {
		
		private final N min;
		private final N max;
		
		private Range( N min, N max ) throws ConfigSchemaException {
			this.min = min;
			this.max = max;
		}

		public static <N extends Number & Comparable<N>> Range<N> atLeast( N min ) throws ConfigSchemaException {
			return new Range<>( min, null );
		}

		public static <N extends Number & Comparable<N>> Range<N> between( N min, N max ) throws ConfigSchemaException {
			// A minimum greater than the maximum is rejected when the range is built, with
			// ConfigSchemaException. Equal bounds are allowed. Example: between(10, 5) throws,
			// while between(5, 5) accepts only 5.
			if( min.compareTo(max) == 1 ) {
				throw new ConfigSchemaException( ConfigSchemaErrorCode.INVALID_RANGE_CONFIG_VALIDATOR, null, "Minimum \"" + min + "\" is greater than maximum \"" + max + "\"");
			}
			return new Range<>( min, max);
		}

		@Override
		public void ensureValid( String name, N value ) throws ConfigValidationException {
			
			// Both bounds are inclusive. Example: with between(1, 10), the values 1 and 10 pass, 0
			// fails the minimum check and 11 fails the maximum check.
			if( min != null ) {
				if( value.compareTo(min) == -1 ) {
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, name, value, "Value must be at least " + min);
				}
			}
			
			if( max != null ) {
				if( value.compareTo(max) == 1 ) {
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, name, value, "Value must be no more than " + max);
				}
			}
		}

		@Override
		public String toString() {
			// Example: atLeast(3) is shown as "[3,...]", and between(1, 10) as "[1,...,10]".
			if( (min == null) && (max == null) ) {
				return "[...]"; // unbounded
			}
			else if( min == null ) { // unbounded at bottom (-infinity)
				return "[...," + max + "]";
			}
			else if( max == null ) { // unbounded at top (+infinity)
				return "[" + min + ",...]";
			}
			return "[" + min + ",...," + max + "]"; // all bounded
		}
	}
	
	/**
	 * Checks a collection's element count with inclusive bounds. As in StringLength, -1 as the
	 * minimum means no lower bound. Example: between(1, 3) rejects an empty list and a list of
	 * four elements.
	 */
	class CollectionSizeConstraint<T> implements ConfigAttributeConstraint<Collection<T>> {
		
		public final int collectionMinSize;
		public final int collectionMaxSize;
		
		private CollectionSizeConstraint( int collectionMinSize, int collectionMaxSize ) {
			this.collectionMinSize = collectionMinSize;
			this.collectionMaxSize = collectionMaxSize;
		}
		
		public static <T> CollectionSizeConstraint<T> atMostOfSize( int collectionMaxSize) {
			return new CollectionSizeConstraint<>( -1, collectionMaxSize );
		}
		public static <T> CollectionSizeConstraint<T> between( int minSize, int maxSize ) {
			return new CollectionSizeConstraint<>( minSize, maxSize );
		}
		
		@Override
		public void ensureValid( String name, Collection<T> values ) throws ConfigValidationException {
			if( ( collectionMinSize != -1 ) && ( values.size() < collectionMinSize ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, name, values, "Size must be at least " + collectionMinSize + " but found " + values.size());
			}
			else if( ( values.size() > collectionMaxSize ) ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, name, values, "Size must be at most " + collectionMaxSize + " but found " + values.size());
			}
		}
		
		@Override
		public String toString() {
			if(collectionMinSize == -1) {
				return "at most " + collectionMaxSize;
			}
			return "between " + collectionMinSize + " and " + collectionMaxSize;
		}
	}
	
	class NonEmptyCollection<T> extends NonNullConstraint<Collection<T>> {
		
		/**
		 * One stateless instance is shared by every caller, and nonEmpty() casts it to the
		 * caller's element type.
		 */
		private static final NonEmptyCollection<?> NON_EMPTY_COLLECTION_CONSTRAINT = new NonEmptyCollection<>();
		
		private NonEmptyCollection() {
		}
		
		public static <T> NonEmptyCollection<T> nonEmpty() {
			return (NonEmptyCollection<T>) NON_EMPTY_COLLECTION_CONSTRAINT;
		}
		
		@Override
		public void ensureValid( String name, Collection<T> values ) throws ConfigValidationException {
			
			super.ensureValid(name, values);
			
			// Reached only after the non-null check in super has passed, so isEmpty() is never
			// called on null.
			if( values.isEmpty() ) {
				throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, name, values, "Collection must not empty");
			}
		}
		
		@Override
		public String toString() {
			return "non empty";
		}
	}
	
	/**
	 * Applies one element constraint to every element, in iteration order, and stops at the first
	 * element that fails.
	 */
	class CollectionItemConstraint<T> implements ConfigAttributeConstraint<Collection<T>> {
		
		private final ConfigAttributeConstraint<T> itemConstraint;
		
		private CollectionItemConstraint( ConfigAttributeConstraint<T> itemConstraint ) {
			this.itemConstraint = itemConstraint;
		}

		public static <T> CollectionItemConstraint<T> items( ConfigAttributeConstraint<T> itemConstraint ) {
			return new CollectionItemConstraint<>( itemConstraint );
		}

		@Override
		public void ensureValid( String name, Collection<T> values ) throws ConfigValidationException {
			for( T value: values ) {
				try {
					// Each element is checked under the collection's attribute name, since
					// elements have no names of their own.
					itemConstraint.ensureValid(name, value);
				}
				catch( ConfigValidationException ex ) {
					// Rewraps the element failure as a collection failure. The exception carries
					// the whole collection as its value, quotes the offending element when it is
					// not null, and keeps the element's exception as the cause.
					throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, name, values,
							"Invalid value " + ( ex.getValue() == null ? "" : ( "\"" + ex.getValue() + "\" ") ) + "present in collection: " + ex.getValidationErrorMessage(), ex);
				}
			}
		}

		@Override
		public String toString() {
			return itemConstraint.toString();
		}
	}
	
	/**
	 * Wraps a caller-supplied check and description, so a rule with no class of its own can still
	 * act as a constraint. Any ConfigValidationException the check throws passes straight through
	 * to the caller.
	 */
	class CustomConstraint<T> implements ConfigAttributeConstraint<T> {
		
		CheckedBiConsumer<String, T, ConfigValidationException> ensureValid;
		Supplier<String> toStringFunction;
		
		private CustomConstraint( CheckedBiConsumer<String, T, ConfigValidationException> ensureValid, Supplier<String> toStringFunction ) {
			this.ensureValid = ensureValid;
			this.toStringFunction = toStringFunction;
		}
		
		public static <T> CustomConstraint<T> with( CheckedBiConsumer<String, T, ConfigValidationException> ensureValid, Supplier<String> toStringFunction ) {
			return new CustomConstraint<>( ensureValid, toStringFunction );
		}
		
		@Override
		public void ensureValid( String name, T value ) throws ConfigValidationException {
			ensureValid.accept(name, value);
		}
		
		@Override
		public String toString() {
			return toStringFunction.get();
		}
	}
	
	/**
	 * Runs its constraints in list order and stops at the first one that throws. Order therefore
	 * matters: StringLength calls value.length() directly, so listing nonNull() before it turns a
	 * null value into a ConfigValidationException instead of letting it reach that call.
	 */
	class CompositeConstraint<T> implements ConfigAttributeConstraint<T> {
		
		private final List<ConfigAttributeConstraint<T>> constraints;

		private CompositeConstraint( List<ConfigAttributeConstraint<T>> constraints ) {
			// The wrapped list is read-only to this class and its callers, so the set of checks
			// cannot be changed through a built composite.
			this.constraints = Collections.unmodifiableList(constraints);
		}

		@SafeVarargs
		public static <T> CompositeConstraint<T> of( ConfigAttributeConstraint<T>... constraints ) {
			return new CompositeConstraint<>( Arrays.asList(constraints) );
		}

		@Override
		public void ensureValid( String name, T value ) throws ConfigValidationException {
			for( ConfigAttributeConstraint<T> constraint: constraints ) {
				constraint.ensureValid(name, value);
			}
		}

		@Override
		public String toString() {
			if (constraints == null) {
				return "";
			}
			StringBuilder desc = new StringBuilder();
			// Joins the descriptions of the member constraints with ", " separators. Example: a
			// non-null check followed by StringLength.atMostOfSize(5) is described as "non-null,
			// at most 5".
			for (ConfigAttributeConstraint<T> v : constraints) {
				if (desc.length() > 0) {
					desc.append(',').append(' ');
				}
				desc.append(v);
			}
			return desc.toString();
		}
	}
}
