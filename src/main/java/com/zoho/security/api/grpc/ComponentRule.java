/*
 * Base for gRPC rules read from configuration. The constructor pulls the name, length, occurrence,
 * template and size limits through GrpcRuleSchemas, then builds an optional condition from the
 * "condition" child and an optional list of numeric ranges. Subclasses may add or rewrite that
 * child before this constructor reads it. Every value is final and validated once here, so bad
 * configuration fails with ConfigValidationException at load time.
 */
package com.zoho.security.api.grpc;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.api.Range;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.CompareCondition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.rule.condition.schema.CompareConditionSchemaProvider;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.rule.error.RuleException;
import com.zoho.security.util.RangeUtil;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ComponentRule {

	/**
	 * Conditions may use only the regex-match string operator; any other operator makes
	 * CompareCondition.newInstance fail, and initCondition reports that as a config error.
	 */
	private static final CompareConditionSchemaProvider STRING_CONDITION_SCHEMA_PROVIDER = CompareConditionSchemaProvider
		.builder()
			.withStringSchema(
				StringConditionSchema.builder().operator(Operator.REGEX_MATCH).build())
		.build();

	private final String name;
	private final int maxLen;
	private final int minOccurrences;
	final String templateName;
	// gRPC message/field sizes are configured in KiB.
	private final long maxSize;
	private final CompareCondition<TypeDefinition> condition;
	private final List<Range> ranges;


	protected ComponentRule(DataFormat<?> data) throws ConfigValidationException {
		this.name = GrpcRuleSchemas.FIELD_NAME.getValidValueFrom(data);
		this.maxLen = GrpcRuleSchemas.FIELD_MAX_LEN.getValidValueFrom(data);
		this.minOccurrences = GrpcRuleSchemas.FIELD_MIN_OCCURRENCES.getValidValueFrom(data);
		this.templateName = GrpcRuleSchemas.FIELD_TEMPLATE.getValidValueFrom(data);
		this.maxSize = GrpcRuleSchemas.FIELD_MAX_SIZE.getValidValueFrom(data);
		this.condition = initCondition(data.getFirstChildAsFormat("condition"));
		// Runs last and reads "type" straight from the raw data, not from a parsed field of this
		// class.
		this.ranges = initRanges(data);
	}

	private static List<Range> initRanges(DataFormat<?> data) throws ConfigValidationException {
		String rangeStr = GrpcRuleSchemas.FIELD_RANGE.getValidValueFrom(data);
		// When SecurityUtil.isValid rejects the configured range string, the rule has no ranges
		// and the type is never checked.
		if (!SecurityUtil.isValid(rangeStr)) {
			return Collections.emptyList();
		}

		// A missing or unrecognized type maps to UNKNOWN, which then fails the numeric check
		// below.
		TypeDefinition.TYPE fieldType = TypeDefinition.TYPE.fromString(data.getString("type")).orElse(TypeDefinition.TYPE.UNKNOWN);
		if (!isNumericFieldType(fieldType)) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
				GrpcRuleSchemas.FIELD_RANGE.getAttributeName(), rangeStr,
				"Range is supported only for numeric gRPC field types");
		}

		List<Range> configuredRanges = new ArrayList<>();
		// Each comma-separated piece becomes one Range for the field type; the first piece that
		// fails to parse aborts the whole rule, and the error reports the full range string.
		for (String range : StringUtil.splitToList(',', rangeStr)) {
			try {
				configuredRanges.add(RangeUtil.createRange(range, fieldType));
			}
			catch (WAFConfigurationException | NumberFormatException e) {
				throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
					GrpcRuleSchemas.FIELD_RANGE.getAttributeName(), rangeStr, "Invalid range configuration", e);
			}
		}

		return Collections.unmodifiableList(configuredRanges);
	}

	private static boolean isNumericFieldType(TypeDefinition.TYPE fieldType) {
		switch (fieldType) {
			case LONG:
			case INT:
			case FLOAT:
			case DOUBLE:
				return true;
			default:
				return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static CompareCondition<TypeDefinition> initCondition(DataFormat data) throws ConfigValidationException {
		// No "condition" child means no condition, so getCondition returns null.
		if (data == null) {
			return null;
		}

		try {
			return CompareCondition.newInstance(STRING_CONDITION_SCHEMA_PROVIDER, data);
		}
		catch (RuleException e) {
			// Reports the failure under the operator attribute, carrying whatever operator value
			// the data held.
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
				CompareConditionSchema.OPERATOR.getAttributeName(), data.get(CompareConditionSchema.OPERATOR.getAttributeName()), e.getMessage(), e);
		}
	}

	public String getName() {
		return name;
	}

	public int getMaxLen() {
		return maxLen;
	}

	public int getMinOccurrences() {
		return minOccurrences;
	}

	public String getTemplateName() {
		return templateName;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public boolean hasTemplate() {
		return templateName != null;
	}

	public CompareCondition<TypeDefinition> getCondition() {
		return condition;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public boolean hasRanges() {
		return !ranges.isEmpty();
	}
}
