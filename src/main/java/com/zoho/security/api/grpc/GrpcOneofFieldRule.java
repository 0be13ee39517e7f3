/*
 * Holds a named oneof group: its minimum occurrence count and the member field rules read by
 * GrpcRuleUtil.readFieldRules, looked up by field name.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Map;

public class GrpcOneofFieldRule {

    private final String name;
    private final int minOccurrences;
	private final Map<String, GrpcFieldRule> fieldRules;

    public GrpcOneofFieldRule(DataFormat<?> data) throws ConfigValidationException {
        this.name = GrpcRuleSchemas.FIELD_NAME.getValidValueFrom(data);
        this.minOccurrences = GrpcRuleSchemas.FIELD_MIN_OCCURRENCES.getValidValueFrom(data);
		this.fieldRules = GrpcRuleUtil.readFieldRules(data);
    }

    public String getName() {
        return name;
    }

    public int getMinOccurrences() {
        return minOccurrences;
    }

    public GrpcFieldRule getFieldRule(String fieldName) {
        // Returns null for a name that is not a member of this group.
        return fieldRules.get(fieldName);
    }

	public Map<String, GrpcFieldRule> getFieldRules() {
		return fieldRules;
	}
}
