/*
 * Checks an HTTP API request and its response against the rules held by the HttpRequestValidator
 * base and turns any rule failure into an APIValidationException with HTTP_API_ACCESS_DENIED.
 * Request rules run in two separate calls, a head pass and a body pass, so the caller decides when
 * each happens. When a rule matches, the overridden block and event hooks record an attack stat,
 * queue a live attack for the control server and add an AppAPIAccessEvent to the current API
 * transaction. The block hook then aborts with an exception, while the event hook only marks the
 * access as suspected.
 */
package com.zoho.security.agent.http;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.attack.LiveAttack;
import com.zoho.security.agent.stats.HttpAPIAttackStat;
import com.zoho.security.agent.stats.WAFAgentStats;
import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.http.WAFAppHttpAPI;
import com.zoho.security.api.http.WAFStatus;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.AppAPIAccessEvent;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.rule.action.BlockAction;
import com.zoho.security.core.rule.action.EventAction;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.core.validator.error.ValidatorErrorCode;
import com.zoho.security.rule.Rule;
import com.zoho.security.rule.RuleResult;
import com.zoho.security.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIRequestValidator extends HttpRequestValidator {
	
	private static final Logger LOGGER = Logger.getLogger(HttpAPIRequestValidator.class.getName());
	private static final String HTTP_API_ATTACK_EVENT_NAME = "Http API Attack";
	
	/**
	 * Used here only to reach the cache manager's agent stats and the task manager's live attack
	 * queue in trackAttack.
	 */
	private final AgentBroker agentBroker;
	private final HttpAPIDefinition inputHttpAPI;
	/**
	 * Supplies the matched API rule for stats and is told about suspected attacks.
	 */
	private final HttpAPIAccessTracker httpAPIAccessTracker;
		
	public HttpAPIRequestValidator(AgentBroker agentBroker, HttpAPIDefinition inputHttpAPI, HttpRequestRules httpRequestRules,
			HttpAPIAccessTracker httpAPIAccessTracker) {
		super(inputHttpAPI, httpRequestRules);
		this.inputHttpAPI = inputHttpAPI;
		this.httpAPIAccessTracker = httpAPIAccessTracker;
		this.agentBroker = agentBroker;
	}
	
	public void validateRequestBeforeAPILookup() throws APIValidationException {
		try {
			// Any ValidationException from the head rules, including one thrown by doBlockAction,
			// is wrapped as access denied and kept as the cause.
			httpRequestRuleEvaluator.evaluateRequestHead();
		} catch (ValidationException e) {
			throw new APIValidationException(APIValidationErrorCode.HTTP_API_ACCESS_DENIED, e);
		}
	}
	
	public void validateRequestAfterAPILookup() throws APIValidationException {
		try {
			httpRequestRuleEvaluator.evaluateRequestBody();
		} catch (ValidationException e) {
			throw new APIValidationException(APIValidationErrorCode.HTTP_API_ACCESS_DENIED, e);
		}
	}
	
	@Override
	public void validateResponse() throws APIValidationException {
		try {
			// The response check uses the same wrapping, so callers only ever see
			// APIValidationException.
			super.validateResponse();
		} catch (ValidationException e) {
			throw new APIValidationException(APIValidationErrorCode.HTTP_API_ACCESS_DENIED, e);
		}
	}
	
	@Override
	protected void doBlockAction(BlockAction blockAction, RuleResult ruleResult) throws ValidationException {	
		Rule rule = ruleResult.getRule();
		AttackMeta attackMeta = rule.getAttackMeta();
		// The stat is recorded first, so a blocked attack is still counted when no API transaction
		// exists.
		trackAttack(rule, attackMeta, WAFStatus.blocked);
		WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
		AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(HTTP_API_ATTACK_EVENT_NAME, inputHttpAPI,
				rule.getRuleAutoId(), rule.getPolicyAutoId());
		apiAccessEvent.attack(attackMeta, null, null, true);
		apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
		// Without a current transaction the event is only logged and then dropped, and blocking
		// still goes ahead.
		if (apiTransaction != null) {
			apiTransaction.trackEvent(apiAccessEvent);
		} else {
			LOGGER.log(Level.SEVERE, "Unsafe usage: WAFAPITransaction is null.");
		}
		
		LOGGER.log(Level.SEVERE,
				"Attack on Http API Access Blocked. Http API : {0}, Method : {1}, Remote IP : {2}, "
				+ "Attack Meta: {3}, Rule Name: {4}, Matched Conditions: {5}",
				new Object[] {inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr(),
						attackMeta, ruleResult.getRule().getName(), ruleResult.getConditionResult().getMatchedConditionsAsPrintableFormat()});
		// Always throws, carrying ruleResult, so a blocked request never returns normally from
		// this hook.
		throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT, ruleResult);
	}

	@Override
	protected void doEventAction(EventAction eventAction, RuleResult ruleResult) {
		Rule rule = ruleResult.getRule();
		AttackMeta attackMeta = rule.getAttackMeta();
		WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
		// Unlike doBlockAction, this hook returns normally. The event is queued as suspected with
		// MEDIUM severity, and the access tracker is then told about the suspicion.
		trackAttack(rule, attackMeta, WAFStatus.suspected);
		AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(HTTP_API_ATTACK_EVENT_NAME, inputHttpAPI,
				rule.getRuleAutoId(), rule.getPolicyAutoId());
		apiAccessEvent.attack(attackMeta, null, null, false);
		apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
		
		if (apiTransaction != null) {
			apiTransaction.trackSuspectedEvent(apiAccessEvent);
		} else {
			LOGGER.log(Level.SEVERE, "Unsafe usage: WAFAPITransaction is null.");
		}
		httpAPIAccessTracker.suspected(attackMeta);
	}

	/**
	 * Queues the live attack (the request's method, path and remote address), then records the
	 * stat, which is skipped when agent stats are unavailable. If the tracker has no matched API
	 * rule, path, method and actionParam stay null, and the stat is still recorded with those
	 * values empty.
	 */
	private void trackAttack(Rule rule, AttackMeta attackMeta, WAFStatus status) {
		agentBroker.getTaskManager().addLiveAttackToQueue(new LiveAttack(attackMeta != null ? attackMeta.name() : null, rule.getRuleAutoId(),
				status.name(), inputHttpAPI.getMethod(), inputHttpAPI.getPath(), inputHttpAPI.getRemoteAddr(), System.currentTimeMillis()));
		WAFAgentStats agentStats = agentBroker.getCacheManager().getAgentStats();
		if (agentStats != null) {
			String path = null;
			String method = null;
			String actionParam = null;
			WAFAppHttpAPI httpAPIRule = httpAPIAccessTracker.getHttpAPIRule();
			if (httpAPIRule != null) {
				path = httpAPIRule.getPath();
				method = httpAPIRule.getMethod();
				// The action parameter is built only when both name and value exist, by passing
				// them to combineStrings with "=" as the separator.
				if (httpAPIRule.getActualActionParamName() != null && httpAPIRule.getActualActionParamValue() != null) {
					actionParam = StringUtil.combineStrings("=",
							httpAPIRule.getActualActionParamName(), httpAPIRule.getActualActionParamValue());
				}
			}

			HttpAPIAttackStat httpAPIAttackStat = new HttpAPIAttackStat(path, method,
					actionParam, rule.getRuleAutoId(), attackMeta, status);
			agentStats.addHttpAPIAttackStat(httpAPIAttackStat);
		}
	}
}
