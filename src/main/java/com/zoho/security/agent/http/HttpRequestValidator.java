/*
 * Checks an HTTP request, and later its response, against the HTTP-firewall rules. The evaluator
 * runs the rules of one phase in order against the request; for each rule that matches it takes the
 * rule's actions in order, handing a BlockAction to doBlockAction (which stops the request by
 * throwing) and an EventAction to doEventAction. Other action types need nothing here. A rule
 * whose conditions cannot be decided for this request (for example a regex over its time budget)
 * is logged and skipped, so one faulty rule does not refuse every request.
 */
package com.zoho.security.agent.http;

import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.rule.action.BlockAction;
import com.zoho.security.core.rule.action.EventAction;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.rule.Rule;
import com.zoho.security.rule.RuleResult;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HttpRequestValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestValidator.class.getName());

	protected final HttpRequestRuleEvaluator httpRequestRuleEvaluator;

	protected HttpRequestValidator(HttpRequestDefinition request, HttpRequestRules httpRequestRules) {
		this.httpRequestRuleEvaluator = new HttpRequestRuleEvaluator(request, httpRequestRules);
	}

	public void validateResponse() throws ValidationException {
		httpRequestRuleEvaluator.evaluateResponse();
	}

	protected abstract void doBlockAction(BlockAction blockAction, RuleResult ruleResult) throws ValidationException;

	protected abstract void doEventAction(EventAction eventAction, RuleResult ruleResult);

	protected class HttpRequestRuleEvaluator {

		private final HttpRequestDefinition request;
		private final HttpRequestRules httpRequestRules;

		HttpRequestRuleEvaluator(HttpRequestDefinition request, HttpRequestRules httpRequestRules) {
			this.request = request;
			this.httpRequestRules = httpRequestRules;
		}

		public void evaluateRequestHead() throws ValidationException {
			evaluate(httpRequestRules.getRequestHeadRules());
		}

		public void evaluateRequestBody() throws ValidationException {
			evaluate(httpRequestRules.getRequestBodyRules());
		}

		public void evaluateResponse() throws ValidationException {
			evaluate(httpRequestRules.getResponseRules());
		}

		private void evaluate(List<Rule<HttpRequestDefinition>> rules) throws ValidationException {
			for (Rule<HttpRequestDefinition> rule : rules) {
				RuleResult ruleResult;
				try {
					ruleResult = rule.evaluate(request);
				} catch (ConditionEvaluationException e) {
					LOGGER.log(Level.WARNING, "HTTP firewall rule {0} skipped for {1}: {2}", new Object[] { rule, request.getPath(), e.getMessage() });
					continue;
				}
				if (ruleResult == null) {
					continue;
				}
				for (Action action : rule.getActions()) {
					if (action instanceof BlockAction) {
						doBlockAction((BlockAction) action, ruleResult);
					} else if (action instanceof EventAction) {
						doEventAction((EventAction) action, ruleResult);
					}
				}
			}
		}
	}
}
