/*
 * Holds the condition schema to use for each condition input type, so one piece of configuration
 * code can build conditions of several types. getValidType reads the TYPE attribute of condition
 * data and accepts only types that a schema was given for; getSchema returns that schema. The
 * provider is immutable and built through its Builder, usually once in a static initializer.
 */
package com.zoho.security.rule.condition.schema;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.format.DataFormat;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class CompareConditionSchemaProvider {

	private final Map<TypeDefinition.TYPE, CompareConditionSchema<?>> schemas;

	private CompareConditionSchemaProvider(Map<TypeDefinition.TYPE, CompareConditionSchema<?>> schemas) {
		this.schemas = Collections.unmodifiableMap(new EnumMap<>(schemas));
	}

	/**
	 * Reads the condition's TYPE and checks that this provider has a schema for it. For example,
	 * a provider built only withStringSchema accepts "STRING" and rejects "DOMAIN".
	 *
	 * @throws ConfigValidationException when TYPE is absent or has no schema here
	 */
	public TypeDefinition.TYPE getValidType(DataFormat<?> conditionData) throws ConfigValidationException {
		TypeDefinition.TYPE type = CompareConditionSchema.TYPE.getValidValueFrom(conditionData);
		if (type == null) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING,
					CompareConditionSchema.TYPE.getAttributeName(), null, "Condition type is missing");
		}
		if (!schemas.containsKey(type)) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
					CompareConditionSchema.TYPE.getAttributeName(), type,
					"Condition type must be one of: " + schemas.keySet());
		}
		return type;
	}

	/**
	 * The schema for the type, or null when none was given.
	 */
	public CompareConditionSchema<?> getSchema(TypeDefinition.TYPE type) {
		return schemas.get(type);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private final Map<TypeDefinition.TYPE, CompareConditionSchema<?>> schemas = new EnumMap<>(TypeDefinition.TYPE.class);

		/**
		 * Uses the schema for STRING conditions, replacing any earlier one.
		 */
		public Builder withStringSchema(StringConditionSchema stringSchema) {
			schemas.put(TypeDefinition.TYPE.STRING, stringSchema);
			return this;
		}

		public CompareConditionSchemaProvider build() {
			return new CompareConditionSchemaProvider(schemas);
		}
	}
}
