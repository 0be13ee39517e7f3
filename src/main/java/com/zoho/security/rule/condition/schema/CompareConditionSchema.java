/*
 * Validates the operator and reference values of a compare condition read from configuration data.
 * The constructor adds OPERATOR, with its allowed-operator constraint, to this schema. It then
 * builds two inner schemas that each define an attribute named REFERENCE: one holds a single R and
 * one holds a collection of R, so the same key can be read either way without two definitions
 * clashing in one schema. Subclasses supply the reference type through
 * getReferenceConfigAttributeType. Callers use getValidReference or getValidReferenceSet depending
 * on whether one reference or many are expected. The nested generic builder collects the
 * operators, list limit and all-match strategy, and a concrete subclass builder turns them into a
 * schema.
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
import com.zoho.security.util.format.DataFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Base schema for Compare Conditions which defines attributes related to compare like, {@link #OPERATOR Operators},
 * {@link #REFERENCE references}, {@link #getAllMatchChecker() all match}, etc.
 *
 * Compares data with one or multiple references using operators.
 *
 * @param <R> Type of Single Reference
 * @see {@link StringConditionSchema}
 *
 */
public abstract class CompareConditionSchema<R> extends ConfigSchema {
	
	/** The name of the REFERENCE attribute.*/
	public static final String REFERENCE = "REFERENCE";
	
	/** The allowed flag to indicate an operator is allowed. */
	public static final boolean ALLOWED  = true;
	
	/** The flag to indicate an operator is no allowed. */
	public static final boolean NOT_ALLOWED = false;
	
	/**
	 * The maximum number of values that can be provide as reference list by default.
	 */
	private static final int MAX_LIST_LIMIT = 20;

	/** The built-in schema for comparing condition data against multiple reference parameters. */
	protected static final ConfigSchema SCHEMA = new ConfigSchema();

	/** The type of the input of the comparing data. */
	public static final ConfigAttributeSchema<TypeDefinition.TYPE> TYPE = SCHEMA.defineEnum("TYPE",
			TypeDefinition.TYPE.class);
	/** The same TYPE attribute as a plain typed attribute, for code that writes condition data. */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<TypeDefinition.TYPE> TYPE_2 = ConfigAttribute.define(TYPE.getAttributeName(), ConfigAttributeType.enumType(TypeDefinition.TYPE.class));

	/** The field used provide the input data for comparing. */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<String> FIELD = ConfigAttribute.define("FIELD",
			ConfigAttributeType.TRIMMED_STRING);

	/** The operator used to deal with the comparing. */
	public static final ConfigAttribute.SimpleTypedConfigAttribute<Operator> OPERATOR = ConfigAttribute.define(
			"OPERATOR", ConfigAttributeType.enumType(Operator.class), (Operator) null);

	/**
	 * The {@link TypeDefinition.TYPE type} of input data of the field.
	 */
	private final TypeDefinition.TYPE inputType;

	/** The {@link ConfigAttributeSchema} used deal with single comparing operator. */
	private final ConfigAttributeSchema<Operator> operatorSchema;

	/** The {@link ConfigSchema} used deal with single comparing reference. */
	protected final ReferenceConditionSchema referenceSchema;
	
	/** The {@link ConfigSchema} used deal with multiple comparing reference. */
	private final ListReferenceConditionSchema listReferenceSchema;
	
	/** The strategy how all match case needs to be identified. */
	private final AllMatchChecker allMatchChecker;

	/**
	 * Initializes this {@link CompareConditionSchema} with the given initial {@link #SCHEMA built-in schema} and the
	 * provide the configuration data.
	 * 
	 * @param baseSchema
	 *            Base {@link ConfigSchema} off of which the schema data for comparing condition to be built.
	 * @param inputType
	 *            The {@link TypeDefinition.TYPE type} of input data of the field.
	 * @param allowedOperators
	 *            The list of allowed operators to deal with this type of data.
	 * @param referenceListLimit
	 *            The number of provide multiple comparing references.
	 * @param allMatchChecker
	 *            The strategy how all match case needs to be identified.
	 * @param referenceConstraint
	 *            The {@link ConfigAttributeConstraint} used to validate the comparing reference.
	 */
	protected CompareConditionSchema(ConfigSchema baseSchema, TypeDefinition.TYPE inputType,
			ConfigAttributeConstraint.AllowedValues<Operator> allowedOperators, int referenceListLimit,
			AllMatchChecker allMatchChecker, ConfigAttributeConstraint<R> referenceConstraint) {
		// Delegates to the full constructor with JSON as the collection format, so subclasses that
		// do not choose a format get JSON-formatted reference lists.
		this(baseSchema, inputType, allowedOperators, referenceListLimit,
				ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat.JSON, allMatchChecker,
				referenceConstraint);
	}

	/**
	 * Initializes this {@link CompareConditionSchema} with the given initial {@link #SCHEMA built-in schema} and the
	 * provide the configuration data.
	 * 
	 * @param baseSchema
	 *            Base {@link ConfigSchema} off of which the schema data for comparing condition to be built.
	 * @param inputType
	 *            The {@link TypeDefinition.TYPE type} of input data of the field.
	 * @param allowedOperators
	 *            The list of allowed operators to deal with this type of data.
	 * @param referenceListLimit
	 *            The number of provide multiple comparing references.
	 * @param referenceCollectionFormat
	 *            The format in which the reference should be provided via rules and templates.
	 * @param allMatchChecker
	 *            The strategy how all match case needs to be identified.
	 * @param referenceConstraint
	 *            The {@link ConfigAttributeConstraint} used to validate the comparing reference.
	 */
	protected CompareConditionSchema(ConfigSchema baseSchema, TypeDefinition.TYPE inputType,
			ConfigAttributeConstraint.AllowedValues<Operator> allowedOperators, int referenceListLimit,
			ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat,
			AllMatchChecker allMatchChecker, ConfigAttributeConstraint<R> referenceConstraint) {
		// The schema is built off baseSchema, which lets subclasses pass a chain such as SCHEMA,
		// then STRING_SCHEMA, then DOMAIN_SCHEMA.
		super(baseSchema);

		this.inputType = inputType;
		// Registers OPERATOR on this schema under the allowed-values constraint. With the
		// builder's default empty constraint, no operator value is accepted until operator(...)
		// has been called.
		this.operatorSchema = define(OPERATOR, allowedOperators);
		// The inner schema calls the abstract getReferenceConfigAttributeType while this
		// constructor runs, before any subclass field is assigned. Overrides must therefore return
		// a value that does not depend on subclass state.
		this.referenceSchema = new ReferenceConditionSchema(referenceConstraint);
		// Must come after referenceSchema: the list schema reuses referenceSchema's constraint to
		// check every item, so reordering would pass a null schema.
		this.listReferenceSchema = new ListReferenceConditionSchema(referenceSchema, referenceListLimit, referenceCollectionFormat);
		// May be null when the builder's allMatchChecker was never set, because the builder's
		// default is null and it is stored unchecked.
		this.allMatchChecker = allMatchChecker;
	}

	/**
	 * Defines the {@link ConfigAttributeType.AbstractConfigAttributeType} to be used to define the REFERENCE
	 * attribute for comparing the value.
	 * 
	 * @return The defined {@link ConfigAttributeType.AbstractConfigAttributeType REFERENCE configAttributeType}
	 */
	protected abstract ConfigAttributeType.AbstractConfigAttributeType<R> getReferenceConfigAttributeType();

	/**
	 * Gets the type of the input data of the field.
	 * 
	 * @return The {@link TypeDefinition.TYPE type} of input data of the field
	 */
	TypeDefinition.TYPE getInputType() {
		// Package-private, so only types in this package can read the input type.
		return inputType;
	}

	/**
	 * Validates and gets the valid operator from the provided data.
	 * 
	 * @param conditionData
	 *            The {@link DataFormat format} of data in which the operator is provided
	 * 
	 * @return The validated operator
	 * 
	 * @throws ConfigValidationException
	 *             if the validation for the data fails.
	 */
	public Operator getValidOperator(DataFormat<?> conditionData) throws ConfigValidationException {
		// Reads OPERATOR from conditionData and checks it against the allowed operators given at
		// construction.
		return operatorSchema.getValidValueFrom(conditionData);
	}

	/**
	 * Validates and gets the valid single reference from the provided data.
	 * 
	 * @param conditionData
	 *            The {@link DataFormat format} of data in which the single reference is provided
	 * 
	 * @return The validated single reference
	 * 
	 * @throws ConfigValidationException
	 *             if the validation for the data fails.
	 */
	public R getValidReference(DataFormat<?> conditionData) throws ConfigValidationException {
		// Reads REFERENCE as a single R and checks it with the subclass's reference constraint.
		return referenceSchema.getReferenceSchema().getValidValueFrom(conditionData);
	}

	/**
	 * Validates and gets the valid multiple reference from the provided data.
	 * 
	 * @param conditionData
	 *            The {@link DataFormat format} of data in which the multiple references are provided
	 * 
	 * @return The validated multiple references
	 * 
	 * @throws ConfigValidationException
	 *             if the validation for the data fails or a reference is repeated.
	 */
	public Set<R> getValidReferenceSet(DataFormat<?> conditionData) throws ConfigValidationException {
		// Reads REFERENCE as a collection. The list schema has already enforced a size between 1
		// and referenceListLimit and applied the single-reference constraint to each item.
		Collection<R> list = listReferenceSchema.getReferenceSchema().getValidValueFrom(conditionData);
		// A HashSet does not keep the list's order, so callers must not rely on iteration order.
		Set<R> set = new HashSet<>();

		for (R reference : list) {
			// Set.add returns false for a value already present. For the list [a, b, a], the adds
			// return true, then true, then false on the third item, so the whole list is rejected
			// rather than silently de-duplicated.
			if (!set.add(reference)) {
				// REFERENCE is passed as both the attribute name and the value argument, and the
				// message carries the offending item and the full list.
				throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE,
						REFERENCE, REFERENCE,
						"Duplicate reference \""+reference+"\" found in the list: "+list);
			}
		}

		// The returned set has the same size as the validated list, because any duplicate has
		// already thrown.
		return set;
	}

	/**
	 * Gets the strategy to identify the all match case from the provided multiple reference.
	 * 
	 * @return The strategy to identify the all match case
	 */
	public AllMatchChecker getAllMatchChecker() {
		// Returns exactly what the builder supplied, which may be null.
		return allMatchChecker;
	}

	/**
	 * Represents the schema of the single reference to compare with the data.
	 *
	 */
	public class ReferenceConditionSchema extends ConfigSchema {
		
		/** The schema to hold reference. */
		private final ConfigAttributeSchema<R> referenceSchema;
		
		/** The constraint used to validate the reference. */
		private final ConfigAttributeConstraint<R> referenceConstraint;

		/**
		 * Initializes ReferenceConditionSchema with the provided reference constraint.
		 * 
		 * @param constraint
		 *            ConfigAttributeConstraint used to validate the reference.
		 */
		public ReferenceConditionSchema(ConfigAttributeConstraint<R> constraint) {
			// The parent is the enclosing CompareConditionSchema instance rather than baseSchema,
			// so this schema is built off the outer schema with OPERATOR already defined.
			super(CompareConditionSchema.this);

			// Kept so ListReferenceConditionSchema and RegexReferenceConditionSchema can reuse the
			// same checks on list items and pattern text.
			this.referenceConstraint = constraint;
			// Defines REFERENCE with the subclass's single-value type. Because it lives in this
			// separate schema, it does not conflict with the collection-typed REFERENCE in the
			// list schema.
			this.referenceSchema = define(
					ConfigAttribute.define(REFERENCE, getReferenceConfigAttributeType()),
					constraint);
		}

		/**
		 * This method returns reference schema.
		 * 
		 * @return ConfigAttributeSchema
		 */
		public ConfigAttributeSchema<R> getReferenceSchema() {
			return referenceSchema;
		}

		/**
		 * Exposes the raw constraint so other schemas can run it directly through ensureValid on
		 * values they derive, such as a pattern's source text.
		 */
		public ConfigAttributeConstraint<R> getReferenceConstraint() {
			return referenceConstraint;
		}
	}

	/**
	 * Represents the schema of the multiple reference to compare with the data.
	 *
	 */
	public class ListReferenceConditionSchema extends ConfigSchema {
		
		/** The schema to hold references. */
		private final ConfigAttributeSchema<Collection<R>> referenceSchema;

		/**
		 * Initialized with the reference schema and the max supported limit.
		 * 
		 * @param referenceSchema
		 *            The single reference schema
		 * @param referenceListLimit
		 *            The maximum size of the reference list
		 * @param referenceCollectionFormat
		 *            The format in which references would be provided in rules and templates
		 */
		public ListReferenceConditionSchema(ReferenceConditionSchema referenceSchema, int referenceListLimit,
				ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat referenceCollectionFormat) {
			// The parent is the enclosing outer instance, the same as for the single-reference
			// schema.
			super(CompareConditionSchema.this);

			// Wraps the single reference type in a collection type using the chosen format. The
			// composite constraint requires between 1 and referenceListLimit items, so an empty
			// list always fails, and it checks each item with the single-reference constraint.
			// With the default limit of 20, for example, a list of 21 references is rejected.
			this.referenceSchema = define(ConfigAttribute.define(REFERENCE,
					ConfigAttributeType.CollectionConfigAttributeType.forCollection(getReferenceConfigAttributeType(),
							referenceCollectionFormat)),
					ConfigAttributeConstraint.CompositeConstraint.of(
							ConfigAttributeConstraint.CollectionSizeConstraint.between(1, referenceListLimit),
							ConfigAttributeConstraint.CollectionItemConstraint.items(referenceSchema.referenceConstraint)));
		}

		/**
		 * This method returns reference schema.
		 * 
		 * @return ConfigAttributeSchema
		 */
		public ConfigAttributeSchema<Collection<R>> getReferenceSchema() {
			return referenceSchema;
		}
	}

	/**
	 * The abstract generic builder for the condition schema classes.
	 * 
	 * @param <CS>
	 *            The type of the condition schema that would be generated
	 * @param <B>
	 *            The type of the builder class for chaining
	 */
	public abstract static class AbstractBuilder<CS extends CompareConditionSchema<?>, B extends AbstractBuilder<CS, B>> {

		/** Stateless allowed value constraint by default without any allowed values. */
		private static final ConfigAttributeConstraint.AllowedValues<Operator> DEFAULT_ALLOWED_OPERATOR_CONSTRAINT = ConfigAttributeConstraint.AllowedValues
				.of(Collections.emptySet());

		/** The type of the input for the conditions. */
		protected final TypeDefinition.TYPE inputType;

		/** The operators supported by the corresponding condition. */
		protected final Set<Operator> supportedOperators;

		/** The configured constraint to let know the operators that can be provided via configuration. */
		protected ConfigAttributeConstraint.AllowedValues<Operator> allowedOperators = DEFAULT_ALLOWED_OPERATOR_CONSTRAINT;
		
		/** The limit on the number of multiple references to be provided. */
		protected int referenceListLimit = MAX_LIST_LIMIT;

		/** The strategy to identify all match results. */
		protected AllMatchChecker allMatchChecker = null;

		/**
		 * Initialized with the type of the input and the operators that can be supported for the given input.
		 * 
		 * @param inputType
		 *            THe type of the input for the conditions
		 * @param supportedOperators
		 *            Thr operators supported by the corresponding condition
		 */
		public AbstractBuilder(TypeDefinition.TYPE inputType, Set<Operator> supportedOperators) {
			// Fixed for the builder's lifetime, and used both in operator's error text and by
			// subclasses when building.
			this.inputType = inputType;
			// Stored as given. operator(...) checks membership against it, so it defines which
			// operators can ever be allowed.
			this.supportedOperators = supportedOperators;
		}

		/**
		 * Configures the operators that should be allowed for the corresponding condition.
		 * 
		 * @param operators
		 *            The operators that should be allowed
		 * 
		 * @return The builder object for chaining
		 * 
		 * @throws IllegalArgumentException
		 *             If the given operators has any non-support operator
		 */
		public B operator(Operator... operators) {
			// Rejects the whole call if any single operator falls outside supportedOperators. An
			// empty argument list passes this check and yields an empty allowed set.
			if (Stream.of(operators).anyMatch(operator -> !supportedOperators.contains(operator))) {
				throw new IllegalArgumentException("Provided operators \"" + Arrays.toString(operators)
						+ "\" has non-support operators for input type \"" + inputType + "\". Supported Operators: "
								+ supportedOperators);
			}

			// Replaces any earlier call rather than adding to it, so all allowed operators must be
			// given in one call.
			this.allowedOperators = ConfigAttributeConstraint.AllowedValues.of(operators);
			return self();
		}

		/**
		 * Configures the number of multiple references to be provided at max.
		 * 
		 * @param referenceListLimit
		 *            The limit on the number of multiple references to be provided
		 * 
		 * @return The builder object for chaining
		 */
		public B referenceListLimit(int referenceListLimit) {
			// Not checked here. The value becomes the upper bound of the 1-to-limit size
			// constraint, so a limit below 1 would leave no valid list size.
			this.referenceListLimit = referenceListLimit;
			return self();
		}

		/**
		 * Configures the strategy to identify the all match results.
		 * 
		 * @param allMatchChecker
		 *            The strategy to identify all match results
		 * 
		 * @return The builder object for chaining
		 */
		public B allMatchChecker(AllMatchChecker allMatchChecker) {
			// Null is accepted and is also the default, so the built schema's getAllMatchChecker
			// can return null.
			this.allMatchChecker = allMatchChecker;
			return self();
		}

		/**
		 * Returns the builder instance for chaining the method calls.
		 * 
		 * @return The builder instance
		 */
		protected abstract B self();

		/**
		 * Builds the corresponding condition schema based on the configured data.
		 * 
		 * @return The generated condition schema
		 */
		public abstract CS build();

	}
}
