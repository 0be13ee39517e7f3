/*
 * An HTTP-firewall rule of a policy (a RULE entry of an HTTP firewall POLICY): conditions over the
 * parts of a request, or of its response, all of which must hold for the rule to match. Data:
 * NAME, RULE_AUTO_ID (-1 when absent), ENABLED (true when absent), ATTACK (an AttackMeta name,
 * default WEB_PARAMETER_TAMPERING), ACTION (BLOCK or EVENT; an EVENT may give SEVERITY) and
 * CONDITION, a list of string conditions, each naming the COMPONENT it reads and, for named parts,
 * the FIELD (header, cookie or parameter name). Example:
 * {"NAME": "no-script", "ACTION": "BLOCK", "CONDITION": [{"COMPONENT": "PARAM", "FIELD": "q",
 *  "OPERATOR": "CONTAINS", "REFERENCE": "<script", "IGNORE_CASE": true}]}
 * A condition with several values to read (a repeated parameter, or every parameter when FIELD is
 * absent) holds when any of them satisfies it. The rule is checked at the latest phase its
 * components need: the request head (method, path, headers, cookies, query), the body (body or any
 * parameter) or the response (status and headers the application answered with).
 */
package com.zoho.security.agent.http;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.rule.action.BlockAction;
import com.zoho.security.core.rule.action.EventAction;
import com.zoho.security.core.rule.action.error.ActionException;
import com.zoho.security.core.type.Value;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.core.type.def.StringDefinition;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.ConditionResult;
import com.zoho.security.rule.Rule;
import com.zoho.security.rule.condition.CompareCondition;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.rule.condition.StringCondition;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.rule.condition.schema.CompareConditionSchemaProvider;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;
import com.zoho.security.rule.error.RuleException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpRequestComponentRule extends Rule<HttpRequestDefinition> {

	public static final String NAME = "NAME";
	public static final String RULE_AUTO_ID = "RULE_AUTO_ID";
	public static final String ENABLED = "ENABLED";
	public static final String ATTACK = "ATTACK";
	public static final String ACTION = "ACTION";
	public static final String CONDITION = "CONDITION";
	public static final String COMPONENT = "COMPONENT";

	/**
	 * The points of a request a rule is checked at, in the order they happen.
	 */
	public enum PHASE {
		REQUEST_HEAD, REQUEST_BODY, RESPONSE
	}

	/**
	 * The parts of a request and its response a condition can read.
	 */
	public enum REQUEST_COMPONENT {
		METHOD(PHASE.REQUEST_HEAD, false),
		PATH(PHASE.REQUEST_HEAD, false),
		HEADER(PHASE.REQUEST_HEAD, true),
		COOKIE(PHASE.REQUEST_HEAD, true),
		QUERY_PARAM(PHASE.REQUEST_HEAD, true),
		BODY_PARAM(PHASE.REQUEST_BODY, true),
		PARAM(PHASE.REQUEST_BODY, true),
		RESPONSE_STATUS(PHASE.RESPONSE, false),
		RESPONSE_HEADER(PHASE.RESPONSE, true);

		private final PHASE phase;
		/** Whether the part has names, so a condition may name a FIELD. */
		private final boolean named;

		REQUEST_COMPONENT(PHASE phase, boolean named) {
			this.phase = phase;
			this.named = named;
		}
	}

	private static final CompareConditionSchemaProvider SCHEMA_PROVIDER = CompareConditionSchemaProvider.builder()
			.withStringSchema(StringConditionSchema.builder().allowIgnoreCase().operator(StringCondition.OPERATORS.toArray(new Operator[0])).build())
			.build();

	private final boolean enabled;
	private final PHASE phase;
	private final List<ComponentCondition> conditions;

	private HttpRequestComponentRule(DataFormat<?> data, long policyAutoId, List<Action> actions, List<ComponentCondition> conditions) {
		super(data.getString(NAME), data.get(RULE_AUTO_ID) == null ? -1 : WAFCommonUtil.toLong(data.get(RULE_AUTO_ID)), policyAutoId,
				readAttack(data), actions);
		this.enabled = data.get(ENABLED) == null || WAFCommonUtil.toBoolean(data.get(ENABLED));
		this.conditions = Collections.unmodifiableList(conditions);
		PHASE latest = PHASE.REQUEST_HEAD;
		for (ComponentCondition condition : conditions) {
			if (condition.component.phase.compareTo(latest) > 0) {
				latest = condition.component.phase;
			}
		}
		this.phase = latest;
	}

	/**
	 * Reads one RULE entry of a policy.
	 *
	 * @throws ConfigValidationException when NAME, ACTION or a condition is missing or invalid
	 */
	@SuppressWarnings("rawtypes")
	public static HttpRequestComponentRule from(DataFormat<?> data, long policyAutoId) throws ConfigValidationException {
		if (!WAFCommonUtil.isValid(data.getString(NAME))) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, NAME, null, "HTTP firewall rule without a NAME");
		}
		Collection<DataFormat> conditionData = data.getAllChildAsFormat(CONDITION);
		if (conditionData == null || conditionData.isEmpty()) {
			throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING, CONDITION, null,
					"HTTP firewall rule " + data.getString(NAME) + " has no CONDITION");
		}
		List<ComponentCondition> conditions = new ArrayList<>();
		for (DataFormat condition : conditionData) {
			conditions.add(ComponentCondition.from(condition));
		}
		return new HttpRequestComponentRule(data, policyAutoId, readActions(data), conditions);
	}

	private static List<Action> readActions(DataFormat<?> data) throws ConfigValidationException {
		String action = data.getString(ACTION);
		Action.ACTION_TYPE type;
		try {
			type = Action.ACTION_TYPE.valueOf(String.valueOf(action).trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, ACTION, action,
					"ACTION must be BLOCK or EVENT", e);
		}
		switch (type) {
			case BLOCK:
				return Collections.<Action>singletonList(new BlockAction());
			case EVENT:
				try {
					return Collections.<Action>singletonList(new EventAction(data));
				} catch (ActionException e) {
					throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, ACTION, action, e.getMessage(), e);
				}
			default:
				// An ALLOW rule takes no action in the HTTP firewall.
				return Collections.<Action>singletonList(new Action(type));
		}
	}

	private static AttackMeta readAttack(DataFormat<?> data) {
		String attack = data.getString(ATTACK);
		return attack == null ? AttackMeta.WEB_PARAMETER_TAMPERING : AttackMeta.valueOf(attack.trim().toUpperCase(Locale.ROOT));
	}

	public boolean isEnabled() {
		return enabled;
	}

	public PHASE getPhase() {
		return phase;
	}

	@Override
	protected ConditionResult evaluateConditions(HttpRequestDefinition request) throws ConditionEvaluationException {
		ConditionResult result = new ConditionResult();
		for (ComponentCondition condition : conditions) {
			String matchedField = condition.match(request);
			if (matchedField == null) {
				return null;
			}
			result.addMatchedCondition(matchedField, condition.condition);
		}
		return result;
	}

	/**
	 * A string condition on one part of the request.
	 */
	static final class ComponentCondition {

		private final REQUEST_COMPONENT component;
		private final String field;
		private final CompareCondition<StringDefinition> condition;

		private ComponentCondition(REQUEST_COMPONENT component, String field, CompareCondition<StringDefinition> condition) {
			this.component = component;
			this.field = field;
			this.condition = condition;
		}

		static ComponentCondition from(DataFormat<?> data) throws ConfigValidationException {
			String componentName = data.getString(COMPONENT);
			REQUEST_COMPONENT component;
			try {
				component = REQUEST_COMPONENT.valueOf(String.valueOf(componentName).trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, COMPONENT, componentName,
						"COMPONENT must be one of " + java.util.Arrays.toString(REQUEST_COMPONENT.values()), e);
			}
			String field = data.getString(CompareConditionSchema.FIELD.getAttributeName());
			field = WAFCommonUtil.isValid(field) ? field.trim() : null;
			if (field != null && !component.named) {
				throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
						CompareConditionSchema.FIELD.getAttributeName(), field, component + " has no named parts");
			}
			if (field == null && component == REQUEST_COMPONENT.RESPONSE_HEADER) {
				throw new ConfigValidationException(ConfigValidationErrorCode.CONFIG_VALUE_MISSING,
						CompareConditionSchema.FIELD.getAttributeName(), null, "A RESPONSE_HEADER condition needs the header name");
			}
			if (data.get(CompareConditionSchema.TYPE.getAttributeName()) == null) {
				data.put(CompareConditionSchema.TYPE.getAttributeName(), TypeDefinition.TYPE.STRING.name());
			}
			try {
				return new ComponentCondition(component, field, CompareCondition.newInstance(SCHEMA_PROVIDER, data));
			} catch (RuleException e) {
				throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
						CompareConditionSchema.OPERATOR.getAttributeName(), data.get(CompareConditionSchema.OPERATOR.getAttributeName()), e.getMessage(), e);
			}
		}

		/**
		 * @return the part that satisfied the condition, e.g. "PARAM q", or null when none did
		 */
		String match(HttpRequestDefinition request) throws ConditionEvaluationException {
			switch (component) {
				case METHOD:
					return test(component.name(), request.getMethod());
				case PATH:
					return test(component.name(), request.getPath());
				case RESPONSE_STATUS:
					HttpResponseDefinition response = request.getResponse();
					return response == null ? null : test(component.name(), String.valueOf(response.getStatus()));
				case RESPONSE_HEADER:
					return request.getResponse() == null ? null : test(component + " " + field, request.getResponse().getHeaderValue(field));
				case COOKIE:
					return matchCookies(request.getAllCookies());
				case HEADER:
					return matchAny(request.getHeaderMap(), true);
				case QUERY_PARAM:
					return matchAny(request.getQueryParameterMap(), false);
				case BODY_PARAM:
					return matchAny(request.getBodyParameterMap(), false);
				case PARAM:
				default:
					return matchAny(request.getParameterMap(), false);
			}
		}

		private String matchCookies(Map<String, String> cookies) throws ConditionEvaluationException {
			if (cookies != null) {
				for (Map.Entry<String, String> cookie : cookies.entrySet()) {
					if ((field == null || field.equals(cookie.getKey())) && test(null, cookie.getValue()) != null) {
						return component + " " + cookie.getKey();
					}
				}
			}
			return null;
		}

		private String matchAny(Map<String, String[]> values, boolean ignoreNameCase) throws ConditionEvaluationException {
			if (values != null) {
				for (Map.Entry<String, String[]> entry : values.entrySet()) {
					String name = entry.getKey();
					boolean named = field == null || (ignoreNameCase ? field.equalsIgnoreCase(name) : field.equals(name));
					if (named && entry.getValue() != null) {
						for (String value : entry.getValue()) {
							if (test(null, value) != null) {
								return component + " " + name;
							}
						}
					}
				}
			}
			return null;
		}

		private String test(String label, String value) throws ConditionEvaluationException {
			return value != null && condition.evaluate(new Value(value)) ? (label == null ? "" : label) : null;
		}

		@Override
		public String toString() {
			return component + (field == null ? "" : " " + field) + ": " + condition;
		}
	}
}
