/*
 * Specialises the string condition schema for DOMAIN input. It adds no attributes of its own:
 * DOMAIN_SCHEMA is an empty schema built off STRING_SCHEMA, and the constructor forwards every
 * argument to StringConditionSchema's protected constructor. The nested Builder presets the input
 * type to DOMAIN and its supported operator set, while the string builder supplies the
 * ignore-case, length, allowed-value, pattern-validator and collection-format settings used by
 * build().
 */
package com.zoho.security.rule.condition.schema;

import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeType;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.DomainCondition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.util.tool.regex.RegexPatternValidator;

import java.util.Set;
import java.util.function.Function;

/**
 * Extends {@link StringConditionSchema} defining the attributes provided by {@link StringConditionSchema}
 * implemented for {@link TypeDefinition.TYPE#DOMAIN}.
 *
 * @see {@link StringConditionSchema}
 * 
 */
public class DomainConditionSchema extends StringConditionSchema {

	/** The built-in schema for holding domain condition. */
	private static final ConfigSchema DOMAIN_SCHEMA = new ConfigSchema(STRING_SCHEMA);

	/**
	 * Initializes {@link DomainConditionSchema} with the given configured customizations.
	 * 
	 * @param inputType
	 *            The type of this condition.
	 * @param allowedOperators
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
	 *            The maximum allowed length for the values of this condition
	 * @param allowedValues
	 *            The exact list of values allowed by this condition
	 * @param patternValidator
	 *            The pattern validator to be used to check if the given dynamic regex pattern doesn't match all string
	 */
	protected DomainConditionSchema(TypeDefinition.TYPE inputType,
			ConfigAttributeConstraint.AllowedValues<Operator> allowedOperators, int valueListLimit,
			ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat,
			AllMatchChecker allMatchChecker, ConfigAttributeConstraint<Boolean> ignoreCaseValidator, int valueMaxSize,
			Set<String> allowedValues, Function<String, RegexPatternValidator> patternValidator) {
		// Passes DOMAIN_SCHEMA as the base, so the domain schema's chain is DOMAIN_SCHEMA, then
		// STRING_SCHEMA, then SCHEMA.
		super(DOMAIN_SCHEMA, inputType, allowedOperators, valueListLimit, referenceCollectionFormat,
				allMatchChecker, ignoreCaseValidator, valueMaxSize, allowedValues, patternValidator);
	}
	
	/**
	 * Creates domain condition schema builder object for configuring domain condition schema with the required
	 * customizations.
	 * 
	 * @return The domain condition schema builder for customizations
	 */
	public static Builder builder() {
		// Hides the static StringConditionSchema.builder(), so DomainConditionSchema.builder()
		// returns a DOMAIN-typed Builder rather than a STRING one.
		return new Builder();
	}
	
	/**
	 * Builder class used to generate an instance of {@link DomainConditionSchema} with the provided configuration data.
	 * 
	 */
	public static class Builder extends StringConditionSchema.AbstractBuilder<StringConditionSchema, Builder> {

		/**
		 * Initialized with the inputType and the set of operators supported for domain.
		 */
		public Builder() {
			// Only the protected EnumSet constructor of the string builder is reachable from this
			// class. It merges DomainCondition.OPERATORS with StringCondition.OPERATORS, and
			// operator(...) then validates against that merged set.
			super(TypeDefinition.TYPE.DOMAIN, DomainCondition.OPERATORS);
		}

		@Override
		protected Builder self() {
			return this;
		}

		/**
		 * Narrows the return type from StringConditionSchema to DomainConditionSchema, so callers
		 * do not need a cast.
		 */
		@Override
		public DomainConditionSchema build() {
			// Every argument comes from builder fields that keep their defaults unless the
			// matching setter was called.
			return new DomainConditionSchema(inputType, allowedOperators, referenceListLimit, referenceCollectionFormat,
					allMatchChecker, ignoreCaseConstraint, referenceMaxLength, allowedReferences, regexPatternValidator);
		}
	}
}
