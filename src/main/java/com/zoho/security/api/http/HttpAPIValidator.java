/*
 * Decides whether an HTTP API request may go on, after app protection and protection policies
 * have passed it. With the HTTP-firewall module enabled at boot and firewall rules configured,
 * the request head is checked against the rules before the API lookup and the body after it;
 * a BLOCK rule that matches ends the request with APIValidationException(HTTP_API_ACCESS_DENIED)
 * and marks the access blocked on its tracker, an EVENT rule only reports it. Without rules every request passes.
 */
package com.zoho.security.api.http;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.HttpFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.agent.http.HttpAPIRequestValidator;
import com.zoho.security.agent.http.HttpRequestRules;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.type.HttpAPIDefinition;

public class HttpAPIValidator {

  private final AgentBroker agentBroker;
  private final HttpAPIDefinition apiDefinition;
  private final HttpAPIAccessTracker httpAPIAccessTracker;
  private final SystemFirewallConfiguration systemFirewallConfig;

  public HttpAPIValidator(AgentBroker agentBroker, HttpAPIDefinition apiDefinition, HttpAPIAccessTracker httpAPIAccessTracker,
      SystemFirewallConfiguration systemFirewallConfig) {
    this.agentBroker = agentBroker;
    this.apiDefinition = apiDefinition;
    this.httpAPIAccessTracker = httpAPIAccessTracker;
    this.systemFirewallConfig = systemFirewallConfig;
  }

  public void validate() throws APIValidationException {
    HttpAPIRequestValidator requestValidator = newRequestRuleValidator();
    if (requestValidator == null) {
      return;
    }
    try {
      requestValidator.validateRequestBeforeAPILookup();
      requestValidator.validateRequestAfterAPILookup();
    } catch (APIValidationException e) {
      // A BLOCK rule refused the request: the access is counted as blocked when it completes.
      httpAPIAccessTracker.blocked();
      throw e;
    }
  }

  /**
   * Null when the HTTP-firewall module is off or no firewall rules are configured.
   */
  private HttpAPIRequestValidator newRequestRuleValidator() {
    if (!agentBroker.getAgentBootConfig().isHttpFWModuleEnabled()) {
      return null;
    }
    HttpFirewallConfiguration httpFirewallConfig = systemFirewallConfig.getHttpFirewallConfig();
    HttpRequestRules httpRequestRules = httpFirewallConfig == null ? null : httpFirewallConfig.getHttpRequestRules();
    if (httpRequestRules == null) {
      return null;
    }
    return new HttpAPIRequestValidator(agentBroker, apiDefinition, httpRequestRules, httpAPIAccessTracker);
  }
}
