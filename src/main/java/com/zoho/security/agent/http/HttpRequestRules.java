/*
 * The HTTP-firewall rules in force, split by the point of a request they are checked at: the head
 * (request line, headers, cookies, query) before the API is looked up, the body after it, and the
 * response once the application has answered. The lists keep configured order.
 */
package com.zoho.security.agent.http;

import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.rule.Rule;

import java.util.Collections;
import java.util.List;

public class HttpRequestRules {

	private final List<Rule<HttpRequestDefinition>> requestHeadRules;
	private final List<Rule<HttpRequestDefinition>> requestBodyRules;
	private final List<Rule<HttpRequestDefinition>> responseRules;

	public HttpRequestRules(List<Rule<HttpRequestDefinition>> requestHeadRules, List<Rule<HttpRequestDefinition>> requestBodyRules,
			List<Rule<HttpRequestDefinition>> responseRules) {
		this.requestHeadRules = unmodifiable(requestHeadRules);
		this.requestBodyRules = unmodifiable(requestBodyRules);
		this.responseRules = unmodifiable(responseRules);
	}

	public List<Rule<HttpRequestDefinition>> getRequestHeadRules() {
		return requestHeadRules;
	}

	public List<Rule<HttpRequestDefinition>> getRequestBodyRules() {
		return requestBodyRules;
	}

	public List<Rule<HttpRequestDefinition>> getResponseRules() {
		return responseRules;
	}

	private static List<Rule<HttpRequestDefinition>> unmodifiable(List<Rule<HttpRequestDefinition>> rules) {
		return rules == null ? Collections.<Rule<HttpRequestDefinition>>emptyList() : Collections.unmodifiableList(rules);
	}
}
