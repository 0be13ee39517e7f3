/*
 * Reads the repeated field and oneof-field children of a rule's DataFormat into name-keyed maps
 * that keep configuration order and cannot be modified by callers.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

final class GrpcRuleUtil
{
	private static final String TAG_FIELD 			= "field";
	private static final String TAG_ONEOF_FIELD 	= "oneof-field";

	/**
	 * Each child is fully constructed as a GrpcFieldRule before the duplicate check, so an invalid
	 * child fails in its constructor first. A second child with the same name throws instead of
	 * replacing the first, and a DataFormat with no field children gives an empty map.
	 */
	static Map<String, GrpcFieldRule> readFieldRules(DataFormat<?> data) throws ConfigValidationException
	{
		Map<String, GrpcFieldRule> rules = new LinkedHashMap<>();
		Collection<DataFormat> children = data.getAllChildAsFormat(TAG_FIELD);
		if(children != null)
		{
			for (DataFormat childDf : children)
			{
				GrpcFieldRule rule = new GrpcFieldRule(childDf);
				if(rules.containsKey(rule.getName()))
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getName(), "Duplicate <field> '" + rule.getName());
				}
				rules.put(rule.getName(), rule);
			}
		}
		return Collections.unmodifiableMap(rules);
	}

	/**
	 * Follows the same steps as readFieldRules, but for oneof-field children.
	 */
	static Map<String, GrpcOneofFieldRule> readOneofFieldRules(DataFormat<?> data) throws ConfigValidationException
	{
		Map<String, GrpcOneofFieldRule> rules = new LinkedHashMap<>();
		Collection<DataFormat> children = data.getAllChildAsFormat(TAG_ONEOF_FIELD);
		if(children != null)
		{
			for (DataFormat childDf : children)
			{
				GrpcOneofFieldRule rule = new GrpcOneofFieldRule(childDf);
				if(rules.containsKey(rule.getName()))
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getName(), "Duplicate <oneof-field> '" + rule.getName());
				}
				rules.put(rule.getName(), rule);
			}
		}
		return Collections.unmodifiableMap(rules);
	}
}
