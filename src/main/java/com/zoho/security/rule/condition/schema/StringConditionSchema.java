/*
 * Builds the schema for string compare conditions on top of the compare base. Each full reference
 * must have no leading or trailing whitespace and must either belong to an allowed set or have a
 * length from 1 to a maximum. The constructor also adds IGNORE_CASE and two regex limit
 * attributes, plus two more reference schemas. The partial one applies only whitespace and length
 * checks. The regex one reads REFERENCE as a Pattern, checks the pattern's source text with the
 * partial constraint, and can reject patterns that the validator reports as matching every string.
 * The builder hierarchy carries the string-specific settings into the constructor.
 */
package com.zoho.security.rule.condition.schema;

import com.zoho.security.config.ConfigAttribute;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigAttributeType;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.StringCondition;
import com.zoho.security.util.CollectionUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.tool.regex.RegexPatternValidator;
import com.zoho.security.util.wrapper.TimedPatternMatcherFactory;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Extends {@link CompareConditionSchema} schema defining the attributes provided by {@link CompareConditionSchema}
 * implemented for {@link TypeDefinition.TYPE#STRING}.
 *
 * @see {@link CompareConditionSchema}
 * 
 */
public class StringConditionSchema extends CompareConditionSchema<String> {

	/** The default allowed maximum length for the reference of this condition. */
	private static final int DEFAULT_REFERENCE_MAX_LENGTH = 200;

	/**
	 * RegexPatternValidator used for {@link StringConditionSchema} by default to to check if the given dynamic regex
	 * pattern doesn't match all string.
	 */
	public static final Function<String, RegexPatternValidator> DEFAULT_REGEX_PATTERN_VALIDATOR 
		= RegexPatternValidator::new;

	/** The error message for invalid reference value. */
	private static final String REFERENCE_MUST_NOT_HAVE_EITHER_LEADING_OR_TRAILING_WHITESPACE_ERROR_MSG = "Reference must not have either leading or trailing whitespace";

	/**
	 * Rejects references having either leading or trailing whitespace.
	 */
	private static final ConfigAttributeConstraint.CustomConstraint<String> NO_LEADING_OR_TRAILING_WHITESPACE = ConfigAttributeConstraint.CustomConstraint
			.with((attrName, reference) -> {
				// trim removes leading and trailing characters up to and including space, so "
				// abc" and "abc\t" fail while "a b" passes.
				if (!reference.equals(reference.trim())) {
					// The rejected reference itself is passed as the value in the exception.
					throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, attrName,
							reference, REFERENCE_MUST_NOT_HAVE_EITHER_LEADING_OR_TRAILING_WHITESPACE_ERROR_MSG);
				}
			} , () -> REFERENCE_MUST_NOT_HAVE_EITHER_LEADING_OR_TRAILING_WHITESPACE_ERROR_MSG);

	/** This holds string based common attributes. */
	protected static final ConfigSchema STRING_SCHEMA = new ConfigSchema(SCHEMA);

	/** Name of ignore case attribute */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Boolean> IGNORE_CASE = ConfigAttribute
			.define("IGNORE_CASE", ConfigAttributeType.BOOLEAN, Boolean.FALSE);

	/** Name of regex timeout in millis attribute. */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Long> REGEX_TIMEOUT_IN_MILLIS = ConfigAttribute
			.define("REGEX_TIMEOUT_IN_MILLIS", ConfigAttributeType.LONG);

	/** Name of regex maximum iteration limit value */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Long> REGEX_MAX_ITERATION_LIMIT = ConfigAttribute
			.define("REGEX_MAX_ITERATION_LIMIT", ConfigAttributeType.LONG);

	/**
	 * Uses the same REFERENCE key as the other definitions, typed as a plain string collection
	 * with no constraint attached here.
	 */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Collection<String>> REFERENCE_AS_COLLECTION = ConfigAttribute
			.define(REFERENCE, ConfigAttributeType.STRING_COLLECTION);

	/**
	 * Reads REFERENCE as a compiled Pattern. RegexReferenceConditionSchema pairs it with its
	 * constraint.
	 */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Pattern> REFERENCE_AS_PATTERN = ConfigAttribute
			.define(REFERENCE, ConfigAttributeType.PATTERN);

	/**
	 * Constraint to separate case sensitive and case insensitive string data.
	 */
	private final ConfigAttributeSchema<Boolean> ignoreCaseSchema;

	/**
	 * Regex timeout in millis, defaulting to the timed pattern matcher timeout.
	 */
	private final ConfigAttributeSchema<Long> regexTimeoutSchema;

	/**
	 * Maximum number of iterations allowed for a regex match.
	 */
	private final ConfigAttributeSchema<Long> regexMaxIterationSchema;
	
	/** The schema to hold partial reference. */
	private final ReferenceConditionSchema partialReferenceSchema;
	
	/** The schema to hold regex reference. */
	private final RegexReferenceConditionSchema regexReferenceSchema;

	/**
	 * This constructor to initialize StringConditionSchema with given STRING_SCHEMA, inputType and valueValidator.
	 *
	 * @param inputType
	 *            The type of this condition.
	 * @param operatorValidator
	 *            The list of all allowed operators which user can provide
	 * @param valueListLimit
	 *            The maximum size of the values
	 * @param referenceCollectionFormat
	 *            The format in which references would be provided in rules and templates
	 * @param allMatchChecker
	 *            The strategy how all match case needs to be identified
	 * @param ignoreCaseValidator
	 *            The constraint which indicates whether the case of the string has to be ignored
	 * @param valueMaxSize
	 *            The maximum allowed length for the value of this string condition
	 * @param allowedValues
	 *            The exact list of strings allowed by this condition
	 * @param patternValidator
	 *            The pattern validator to be used to check if the given dynamic regex pattern doesn't match all string
	 */
	private StringConditionSchema(TypeDefinition.TYPE inputType,
			ConfigAttributeConstraint.AllowedValues<Operator> operatorValidator, int valueListLimit,
			ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat,
			AllMatchChecker allMatchChecker, ConfigAttributeConstraint<Boolean> ignoreCaseValidator, int valueMaxSize,
			Set<String> allowedValues, Function<String, RegexPatternValidator> patternValidator) {
		// Used by the nested Builder, and fixes the base schema to STRING_SCHEMA. Subclasses use
		// the protected constructor to supply their own base.
		this(STRING_SCHEMA, inputType, operatorValidator, valueListLimit, referenceCollectionFormat,
				allMatchChecker, ignoreCaseValidator, valueMaxSize, allowedValues, patternValidator);
	}
	
	/**
	 * This constructor to initialize StringConditionSchema with given data and required validators.
	 *
	 * @param stringSchema
	 *            The string schema to be extended.
	 * @param inputType
	 *            The type of this condition.
	 * @param allowedOperators
	 *            The list of all allowed operators which user can provide
	 * @param referenceListLimit
	 *            The maximum size of the values
	 * @param referenceCollectionFormat
	 *            The format in which references would be provided in rules and templates
	 * @param allMatchChecker
	 *            The strategy how all match case needs to be identified
	 * @param ignoreCaseConstraint
	 *            The constraint which indicates whether the case of the string has to be ignored
	 * @param referenceMaxLength
	 *            The maximum allowed length for the value of this string condition
	 * @param allowedReferences
	 *            The exact list of strings allowed by this condition
	 * @param patternValidator
	 *            The pattern validator to be used to check if the given dynamic regex pattern doesn't match all string
	 */
	protected StringConditionSchema(ConfigSchema stringSchema, TypeDefinition.TYPE inputType,
			ConfigAttributeConstraint.AllowedValues<Operator> allowedOperators, int referenceListLimit,
			ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat,
			AllMatchChecker allMatchChecker, ConfigAttributeConstraint<Boolean> ignoreCaseConstraint,
			int referenceMaxLength, Set<String> allowedReferences,
			Function<String, RegexPatternValidator> patternValidator) {
		// Builds the full-reference constraint. Whitespace is always checked. A non-null
		// allowedReferences replaces the length rule, so exact-list values are not length-checked
		// here. Otherwise the length must be from 1 to referenceMaxLength, for example 1 to 200
		// with the builder default, so an empty string fails.
		super(stringSchema, inputType, allowedOperators, referenceListLimit, referenceCollectionFormat,
				allMatchChecker, ConfigAttributeConstraint.CompositeConstraint.of(NO_LEADING_OR_TRAILING_WHITESPACE,
				allowedReferences != null ? ConfigAttributeConstraint.AllowedValues.of(allowedReferences)
						: ConfigAttributeConstraint.StringLength.between(1, referenceMaxLength)));

		// The builder's default constraint allows only false, so IGNORE_CASE true is rejected
		// unless allowIgnoreCase() was called.
		ignoreCaseSchema = define(IGNORE_CASE, ignoreCaseConstraint);
		// The timeout is read under the same name as REGEX_TIMEOUT_IN_MILLIS, alongside
		// TimedPatternMatcherFactory's timeout value. The floor of 1 rejects 0 and negative
		// values.
		regexTimeoutSchema = defineLong(REGEX_TIMEOUT_IN_MILLIS.getAttributeName(),
				TimedPatternMatcherFactory.TIMEOUT_DURATION_IN_MILLIS, ConfigAttributeConstraint.Range.atLeast(1L));
		// Follows the same shape as the timeout definition, with 1000000 passed alongside the name
		// and a floor of 1.
		regexMaxIterationSchema = defineLong(REGEX_MAX_ITERATION_LIMIT.getAttributeName(), 1000000L,
				ConfigAttributeConstraint.Range.atLeast(1L));
		
		// Unlike the full reference, this constraint never consults allowedReferences, so a
		// partial reference only needs to be trimmed and 1 to referenceMaxLength characters long.
		partialReferenceSchema = new ReferenceConditionSchema(ConfigAttributeConstraint.CompositeConstraint.of(
				NO_LEADING_OR_TRAILING_WHITESPACE, ConfigAttributeConstraint.StringLength.between(1, referenceMaxLength)));
		
		// The regex schema reuses the partial constraint, so pattern text obeys the same
		// whitespace and length rules and is not limited to the allowed set.
		regexReferenceSchema = new RegexReferenceConditionSchema(partialReferenceSchema, patternValidator);
	}

	/**
	 * This method returns reference type.
	 * 
	 * @return AbstractConfigAttributeType
	 */
	@Override
	protected ConfigAttributeType.AbstractConfigAttributeType<String> getReferenceConfigAttributeType() {
		// Called from CompareConditionSchema's constructor before this class's fields are set.
		// Returning a constant keeps that call independent of instance state.
		return ConfigAttributeType.STRING;
	}

	/**
	 * This method returns valid ignore case value.
	 * 
	 * @param data
	 *            DataFormat
	 * @return valid ignore case value
	 * @throws ConfigValidationException
	 *             contains ConfigValidationErrorCode.
	 */
	public Boolean getValidIgnoreCaseFrom(DataFormat<?> data) throws ConfigValidationException {
		// Checked against the ignore-case constraint chosen in the builder.
		return ignoreCaseSchema.getValidValueFrom(data);
	}

	/**
	 * Retrieve and verify regex timed out data.
	 * 
	 * @param data
	 *            user supported config data
	 * @return Verified timed out data
	 * @throws ConfigValidationException
	 */
	public Long getValidRegexTimeoutFrom(DataFormat<?> data) throws ConfigValidationException {
		// A value below 1 fails the range constraint set in the constructor.
		return regexTimeoutSchema.getValidValueFrom(data);
	}

	/**
	 * Retrieve and verify regex max iteration data.
	 * 
	 * @param data
	 *            user supported config data
	 * @return Verified max iteration data
	 * @throws ConfigValidationException
	 */
	public Long getValidRegexMaxIterationFrom(DataFormat<?> data) throws ConfigValidationException {
		// A value below 1 fails the range constraint set in the constructor.
		return regexMaxIterationSchema.getValidValueFrom(data);
	}

	/**
	 * This method returns partial reference.
	 * 
	 * @param data
	 *            user supported config data
	 * 
	 * @return validPartialReference
	 */
	public String getValidPartialReference(DataFormat<?> data) throws ConfigValidationException {
		// Reads the same REFERENCE key as getValidReference but skips the allowed-set check.
		return partialReferenceSchema.getReferenceSchema().getValidValueFrom(data);
	}
	
	/**
	 * This method returns regex reference.
	 * 
	 * @param data
	 *            user supported config data
	 * 
	 * @return validRegexReference
	 */
	public Pattern getValidRegexReference(DataFormat<?> data) throws ConfigValidationException {
		// Returns the Pattern compiled from REFERENCE, after its constraint has checked the text
		// and, if configured, the all-match rule.
		return regexReferenceSchema.getReferenceSchema().getValidValueFrom(data);
	}

	
	/**
	 * Represents the schema of the single regex reference to compare with the data.
	 */
	public class RegexReferenceConditionSchema extends ConfigSchema {

		/** The schema to hold reference. */
		private final ConfigAttributeSchema<Pattern> referenceSchema;
		
		/**
		 * Initializes RegexReferenceConditionSchema with the provided reference constraint.
		 * 
		 * @param referenceStringSchema
		 * 				The string reference schema whose constraint validates the pattern text.
		 * @param patternValidator
		 * 				The {@link RegexPatternValidator} Used to check if the given dynamic pattern matches all string.
		 */
		public RegexReferenceConditionSchema(ReferenceConditionSchema referenceStringSchema, Function<String, RegexPatternValidator> patternValidator) {
			// Built off the enclosing StringConditionSchema instance, like the other inner
			// reference schemas.
			super(StringConditionSchema.this);
			
			// Validates the pattern's source text, not the compiled Pattern. For example, with a
			// maximum length of 200, a 201-character pattern fails just as a 201-character partial
			// reference would.
			ConfigAttributeConstraint<Pattern> patternConfigConstraint = (attributeName, pattern) -> {
				referenceStringSchema.getReferenceConstraint().ensureValid(attributeName, pattern.pattern());
			};
			
			// A null validator function skips the all-match check, leaving only the text check.
			if (patternValidator != null) {
				// Combines the text check with the all-match check, so a pattern must pass both.
				patternConfigConstraint = ConfigAttributeConstraint.CompositeConstraint.of(patternConfigConstraint,(attributeName, pattern) -> {
					// A new validator is created for each pattern validated, from the configured
					// function, which by default is RegexPatternValidator::new.
					RegexPatternValidator validator = patternValidator.apply(pattern.pattern());
					if(validator.isMatchesAllString()) {
						// The pattern's source text is reported as the rejected value.
						throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
								attributeName, pattern.pattern(), "All match regex pattern");
					}
				});
			}

			// Because this uses REFERENCE_AS_PATTERN, REFERENCE is read here as a Pattern rather
			// than a String.
			this.referenceSchema = define(StringConditionSchema.REFERENCE_AS_PATTERN,
					patternConfigConstraint);
		}
		
		public ConfigAttributeSchema<Pattern> getReferenceSchema() {
			return referenceSchema;
		}
	}

	/**
	 * Creates string condition schema builder object for configuring string condition schema with the required
	 * customizations.
	 * 
	 * @return The string condition schema builder for customizations
	 */
	public static AbstractBuilder<? extends StringConditionSchema, ?> builder() {
		// The wildcard return type lets the DOMAIN builder hide this method with its own Builder
		// type.
		return new Builder();
	}

	/**
	 * Builder class used to generate an instance of {@link StringConditionSchema} with the provided configuration
	 * data.
	 */
	public static class Builder extends AbstractBuilder<StringConditionSchema, Builder> {

		@Override
		protected Builder self() {
			return this;
		}

		/**
		 * Uses the private constructor, so the result is always built on STRING_SCHEMA with STRING
		 * input.
		 */
		@Override
		public StringConditionSchema build() {
			// Every argument comes from inherited builder fields that keep their defaults unless
			// the matching setter was called.
			return new StringConditionSchema(inputType, allowedOperators, referenceListLimit, referenceCollectionFormat,
					allMatchChecker, ignoreCaseConstraint, referenceMaxLength, allowedReferences, regexPatternValidator);
		}
	}

	/**
	 * The abstract string condition builder class extending the abstract builder with string specific configurations
	 * for generating the string condition schema.
	 * 
	 * @param <CS>
	 *            The type of the string condition schema that would be generated
	 * @param <B>
	 *            The type of the builder class for chaining
	 */
	public abstract static class AbstractBuilder<CS extends StringConditionSchema, B extends AbstractBuilder<CS, B>>
			extends CompareConditionSchema.AbstractBuilder<CS, B> {

		/** The configured constraint to specify whether to check case-insensitively. */
		protected ConfigAttributeConstraint<Boolean> ignoreCaseConstraint = ConfigAttributeConstraint.AllowedValues.ALLOW_FALSE_ONLY;

		/** The allowed list of values for the string condition. */
		protected Set<String> allowedReferences;

		/** The maximum length allowed for the values of the string condition. */
		protected int referenceMaxLength = DEFAULT_REFERENCE_MAX_LENGTH;
		
		/**
		 * Used to check if the given dynamic regex pattern matches all string
		 */
		protected Function<String, RegexPatternValidator> regexPatternValidator = DEFAULT_REGEX_PATTERN_VALIDATOR;
		
		/** The format in which reference will be provided while configuring rules and templates*/
		protected ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat = ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat.JSON;

		/**
		 * The default constructor sets the input type to STRING.
		 */
		private AbstractBuilder() {
			// Passes no extra operators, so the supported set comes only from merging
			// StringCondition.OPERATORS with an empty addition.
			this(TypeDefinition.TYPE.STRING);
		}

		/**
		 * Initialized with the type of the input and the operators that can be supported for the given input.
		 * 
		 * @param inputType
		 *            The type of the input
		 * @param supportedOperators
		 *            The extra string specific operators to be supported
		 */
		private AbstractBuilder(TypeDefinition.TYPE inputType, Operator... supportedOperators) {
			// Converts the varargs to an EnumSet with CollectionUtil.enumOf. This constructor and
			// the one above are private, so only code inside StringConditionSchema can reach them,
			// and outside subclasses use the protected EnumSet constructor.
			this(inputType, CollectionUtil.enumOf(Operator.class, supportedOperators));
		}

		/**
		 * Initialized with the type of the input and the operators that can be supported for the given input.
		 * 
		 * @param inputType
		 *            THe type of the input for the conditions
		 * @param supportedOperators
		 *            Thr operators supported by the corresponding condition
		 */
		protected AbstractBuilder(TypeDefinition.TYPE inputType, EnumSet<Operator> supportedOperators) {
			// Adds the caller's operators to the base string operators, so every string-based
			// builder supports at least StringCondition.OPERATORS.
			super(inputType, CollectionUtil.mergeEnumSets(StringCondition.OPERATORS, supportedOperators));
		}

		/**
		 * Makes the string condition to not consider the case during comparison.
		 * 
		 * @return The builder object for chaining
		 */
		public B allowIgnoreCase() {
			// After this call, IGNORE_CASE may be true or false. There is no method that reverts
			// to false only.
			this.ignoreCaseConstraint = ConfigAttributeConstraint.AllowedValues.ALLOW_ALL_VALUES;
			return self();
		}

		/**
		 * Configures the allowed values for the string condition.
		 * 
		 * @param allowedReferences
		 *            The allowed values for the string condition
		 * 
		 * @return The builder object for chaining
		 */
		public B allowedReferences(Set<String> allowedReferences) {
			// A non-null set replaces the length rule for full references only. Partial and regex
			// references are still length-checked, and passing null restores the length rule.
			this.allowedReferences = allowedReferences;
			return self();
		}

		/**
		 * Configures the maximum length for the string condition values.
		 * 
		 * @param referenceMaxLength
		 *            The maximum allowed length
		 * 
		 * @return The builder object for chaining
		 */
		public B referenceMaxLength(int referenceMaxLength) {
			// Applies to full references only while allowedReferences is null, but always applies
			// to partial and regex references.
			this.referenceMaxLength = referenceMaxLength;
			return self();
		}
		
		/**
		 * This method used to set regexPatternValidator.
		 * 
		 * @param regexPatternValidator
		 * 			The regexPatternValidator used to check if the given dynamic pattern matches all string
		 * @return The Builder object
		 */
		public B regexPatternValidator(Function<String, RegexPatternValidator> regexPatternValidator) {
			// Passing null turns off the all-match pattern check in RegexReferenceConditionSchema.
			this.regexPatternValidator = regexPatternValidator;
			return self();
		}
		
		/**
		 * Configures the format in which the references would be provided in rules and templates.
		 * 
		 * @param referenceCollectionFormat
		 * 			The format of the collection
		 * 
		 * @return The builder object for chaining
		 */
		public B referenceCollectionFormat(ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat) {
			// Passed through to ListReferenceConditionSchema. The default is JSON, the same as the
			// compare base's shorter constructor.
			this.referenceCollectionFormat = referenceCollectionFormat;
			return self();
		}

	}
}
