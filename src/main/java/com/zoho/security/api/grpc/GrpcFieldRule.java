/*
 * Rule for one gRPC field. Besides the shared limits, it records the field type and, for enum
 * fields, the allowed values, and it turns a configured regex into the condition that
 * ComponentRule parses.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GrpcFieldRule extends ComponentRule {

    private final TypeDefinition.TYPE fieldType;
	private final Set<String> allowedEnumValues;

    @SuppressWarnings("unchecked")
	public GrpcFieldRule(@SuppressWarnings("rawtypes") DataFormat data) throws ConfigValidationException {
		// withConditionData runs before super, so the regex condition child is already in data
		// when ComponentRule reads "condition".
		super(withConditionData(data));
        this.fieldType = GrpcRuleSchemas.FIELD_TYPE.getValidValueFrom(data);
		Collection<String> configuredAllowedEnumValues = GrpcRuleSchemas.FIELD_ALLOWED_ENUM_VALUES.getValidValueFrom(data);
		// Enum fields must list at least one allowed value; other types may omit the list and get
		// an empty set.
		if (fieldType == TypeDefinition.TYPE.ENUM && (configuredAllowedEnumValues == null || configuredAllowedEnumValues.isEmpty())) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
				"allowed-enum-values", configuredAllowedEnumValues,
				"type=\"enum\" field <" + getName() + "> must declare allowed-enum-values");
		}
		// The copy keeps configured order and drops duplicates, and the unmodifiable wrapper stops
		// callers from changing it.
		this.allowedEnumValues = configuredAllowedEnumValues == null
			? Collections.<String>emptySet()
			: Collections.unmodifiableSet(new LinkedHashSet<String>(configuredAllowedEnumValues));
	}

    @SuppressWarnings("unchecked")
	private static DataFormat withConditionData(@SuppressWarnings("rawtypes") DataFormat data) throws ConfigValidationException {
		String configuredRegex = GrpcRuleSchemas.FIELD_REGEX.getValidValueFrom(data);
		DataFormat ruleData = data.getFormatterFactory().newInstance();
		// Without a regex the data is returned unchanged, so any existing "condition" child is
		// used as is; with one, the caller's data is changed in place by adding a string
		// REGEX_MATCH condition whose reference is the regex.
		if (configuredRegex != null) {
			ruleData.put(CompareConditionSchema.TYPE_2.getAttributeName(), TypeDefinition.TYPE.STRING);
			ruleData.put(CompareConditionSchema.OPERATOR.getAttributeName(), Operator.REGEX_MATCH);
			ruleData.put("REFERENCE", configuredRegex);
			data.putChildViaFormat("condition", ruleData);
		}
		return data;
	}

    public TypeDefinition.TYPE getFieldType() {
        return fieldType;
    }

	public Set<String> getAllowedEnumValues() {
		return allowedEnumValues;
	}
}
