/*
 * Screens HTTP API traffic for the agent and answers requests aimed at the agent's own URLs.
 * interceptBefore runs app protection, then protection policies, then the API validator, and
 * stores the request, the access tracker and the validator on the current transaction from
 * ZSecTransaction. interceptAfter reads that request and tracker back to check the response
 * against the HTTP firewall rules, so both hooks must run against the same transaction, in that
 * order. init must run first so that agentBroker is set. isWAFRequest and isZSecDataPlaneRequest
 * match the path against AGENT_SCOPED_URLS and send a match to the captcha, OpenAPI document, MCP
 * or broker handlers, which write straight into the request's response.
 */
package com.zoho.security.agent.http;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.HttpAPIFirewallConfiguration;
import com.zoho.security.agent.config.HttpFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.error.AppProtectionException;
import com.zoho.security.agent.error.ProtectionPolicyException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.protection.policy.WAFPortalAppProtectionPolicyValidator;
import com.zoho.security.api.error.APIParseException;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.http.AppProtectionValidator;
import com.zoho.security.api.http.HttpAPIValidator;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.apisecurity.APISecurityHandler;
import com.zoho.security.apisecurity.openapi.FleetYamlConverter;
import com.zoho.security.apisecurity.openapi.OpenAPIDocHandler;
import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition.RESPONSE_STATUS;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.util.constant.AppConstant;
import com.zoho.security.util.constant.AppConstant.AGENT_SCOPED_URLS;
import com.zoho.security.util.error.GeneralException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFHttpAPIInterceptor {

	private static final Logger LOGGER = Logger.getLogger(WAFHttpAPIInterceptor.class.getName());
	
	/**
	 * Stays null until init runs. isWellKnownCatalogEnabled and handleMCP test it for null, but
	 * the intercept hooks and the other handlers use it directly, so they need init to have run
	 * first.
	 */
	protected AgentBroker agentBroker;
	
	/**
	 * Creates the agent broker from the given boot configuration.
	 * @param agentConfiguration - Agent boot configuration
	 * @throws WAFAgentException
	 */
	public void init(WAFAgentBootConfiguration agentConfiguration) throws WAFAgentException {
		// A second call replaces the broker, so later requests use the new one.
		this.agentBroker = new AgentBroker(agentConfiguration);
	}
	
	public boolean isInitialized() {
		return this.agentBroker != null;
	}
	
	public AgentBroker getAgentBroker() {
		return this.agentBroker;
	}
	
	/**
	 * This method will be invoked from servlet / filter to process ZSec Agent request
	 * @param apiDefinition - HTTP request
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	public void interceptBefore(HttpAPIDefinition apiDefinition) throws ValidationException, ParseException, RuleException {
		WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
		
		// With no transaction the hook logs and returns without throwing, so the request goes
		// through unvalidated.
		if(apiTransaction == null) {
			LOGGER.log(Level.SEVERE,"Unsafe usage: WAFAPITransaction is null.Validation in interceptBefore is skipped ");
			return;
		}
		// Stored so that validateHttpResponse in interceptAfter can read the request back through
		// getCurrentRequest.
		apiTransaction.setCurrentRequest(apiDefinition);
		// The tracker is always built and passed to every validator below, but it is put on the
		// transaction only when agent stats are enabled. When stats are off, the response check in
		// interceptAfter does not receive this tracker.
		HttpAPIAccessTracker httpAPIAccessTracker = new HttpAPIAccessTracker(apiDefinition);
		if(apiTransaction.getSystemConfiguration().isAgentStatsEnabled()) {
			apiTransaction.setHttpAPIAccessTracker(httpAPIAccessTracker);
		}
		// Order matters: if app protection or a policy throws, the later steps never run and no
		// validator is stored on the transaction.
		validateAppProtection(apiTransaction,httpAPIAccessTracker,apiDefinition);
		validateProtectionPolicies(apiTransaction.getSystemConfiguration(),httpAPIAccessTracker,apiDefinition);
		HttpAPIValidator httpAPIValidator = new HttpAPIValidator(this.agentBroker, apiDefinition, httpAPIAccessTracker, apiTransaction.getSystemConfiguration());
		// The validator is stored before validate runs, so it stays reachable from the transaction
		// even when validate throws.
		apiTransaction.setHttpAPIValidator(httpAPIValidator);
		httpAPIValidator.validate();
	}
	
	/**
	 * This method will be invoked from servlet / filter to process ZSec Agent response
	 * @param apiDefinition - HTTP request
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	public void interceptAfter(HttpAPIDefinition apiDefinition) throws ValidationException, ParseException, RuleException {
		WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
		if(apiTransaction == null) {
			LOGGER.log(Level.SEVERE,"Unsafe usage: WAFAPITransaction is null.Validation in interceptAfter is skipped");
			return;
		}
		// The request checked here is the one interceptBefore stored on the transaction, read
		// through getCurrentRequest.
		validateHttpResponse(apiTransaction, apiTransaction.getHttpFirewallConfig());
	}
	
	private void validateHttpResponse(WAFAPITransaction apiTransaction, HttpFirewallConfiguration httpFirewallConfiguration) throws APIValidationException {
		// Runs only when the boot configuration enables the HTTP firewall module and request rules
		// exist. The request rule set and tracker are then used to validate the response.
		if(this.agentBroker.getAgentBootConfig().isHttpFWModuleEnabled() && httpFirewallConfiguration.getHttpRequestRules() != null) {
			HttpAPIRequestValidator httpAPIRequestValidator = new HttpAPIRequestValidator(this.agentBroker,apiTransaction.getCurrentRequest(),httpFirewallConfiguration.getHttpRequestRules(),apiTransaction.getHttpAPIAccessTracker());
			httpAPIRequestValidator.validateResponse();
		}
	}
	
	private void validateAppProtection(WAFAPITransaction apiTransaction,HttpAPIAccessTracker httpAPIAccessTracker,TypeDefinition definition)
			throws AppProtectionException, APIValidationException, APIParseException, RuleException {
		HttpAPIFirewallConfiguration app = apiTransaction.getAPIFirewallConfig();
		// When the API firewall configuration has no app protection, this step does nothing.
		if (app.getAppProtection() != null) {
			AppProtectionValidator appProtectionValidator = new AppProtectionValidator(apiTransaction.getSystemConfiguration(),httpAPIAccessTracker);
			appProtectionValidator.validate(definition);
		}
	}
	
	private void validateProtectionPolicies(SystemFirewallConfiguration systemFirewallConfig,HttpAPIAccessTracker httpAPIAccessTracker,TypeDefinition definition) throws ProtectionPolicyException {
		// Unlike app protection, this check has no enabling condition and runs for every
		// intercepted request.
		WAFPortalAppProtectionPolicyValidator protectionPolicyValidator = new WAFPortalAppProtectionPolicyValidator(systemFirewallConfig,httpAPIAccessTracker);
		protectionPolicyValidator.validate(definition);	
	}
		
	
	

	public boolean isZSecDataPlaneRequest(HttpAPIDefinition api) throws IOException {
		// Passing false means data plane URLs are handled here as well as administrative ones.
		return isWAFRequest(api, false);
	}

	public boolean isWAFRequest(HttpAPIDefinition api) throws IOException {
		// Passing true leaves data plane URLs unhandled, so this covers administrative agent URLs
		// only.
		return isWAFRequest(api, true);
	}

	/**
	 * Handles the request if its path is an agent scoped URL.
	 * @param api - HTTP request
	 * @param skipDataPlaneAPIs - whether data plane URLs are left unhandled
	 * @return true if the request was handled as an agent scoped URL
	 * @throws IOException
	 */
	private boolean isWAFRequest(HttpAPIDefinition api, boolean skipDataPlaneAPIs) throws IOException {
		// A null result means the path is not an agent scoped URL, so the method returns false.
		// For example, a data plane URL returns false from isWAFRequest but is handled by
		// isZSecDataPlaneRequest.
		AGENT_SCOPED_URLS agentUrl = AppConstant.AGENT_SCOPED_URLS.value(api.getPath());
		if (agentUrl != null) {
			//handle only for administrative requests
			if (agentUrl.isDataPlaneAPI() && skipDataPlaneAPIs) {
				return false;
			}
			// The well-known catalog route is fully subject to the API-security feature
			// flag.
			if (agentUrl == AGENT_SCOPED_URLS.API_SECURITY_WELL_KNOWN_CATALOG_URL && !isWellKnownCatalogEnabled()) {
				return false;
			}
			try {
				handleAgentScopedUrl(agentUrl, api);
			} catch (GeneralException e) {
				api.getResponse().setStatus(RESPONSE_STATUS.BAD_REQUEST.getValue());
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether the API-security well-known catalog is enabled in the API security handler.
	 */
	private boolean isWellKnownCatalogEnabled() {
		// Checks for a null broker, so it returns false before init instead of failing.
		APISecurityHandler apiSecurityHandler = agentBroker == null ? null
				: agentBroker.getAPISecurityHandler();
		return apiSecurityHandler != null && apiSecurityHandler.isWellKnownCatalogEnabled();
	}

	private OpenAPIDocHandler openAPIDocHandler(HttpResponseDefinition response) {
		APISecurityHandler apiSecurityHandler = agentBroker.getAPISecurityHandler();
		if (apiSecurityHandler != null) {
			return apiSecurityHandler.openDoc();
		}
		LOGGER.log(Level.WARNING, "API security handler is not initialized");
		// Sets 404 before returning null, so each caller simply returns and leaves the 404 status
		// in place.
		response.setStatus(RESPONSE_STATUS.NOT_FOUND.getValue());
		return null;

	}

	private void handleAgentScopedUrl(AppConstant.AGENT_SCOPED_URLS agenturl, HttpAPIDefinition requestWrapper)
			throws IOException, GeneralException {
		HttpResponseDefinition response = requestWrapper.getResponse();
		// Set only by the broker branch at the end. Every other branch returns early, except the
		// two captcha branches below when no captcha manager exists.
		Object result = null;
		if (agenturl == AGENT_SCOPED_URLS.CAPTCHA_URL) {
			if(agentBroker.getCaptchaManager()!=null) {
				agentBroker.getCaptchaManager().processCaptchaTask(requestWrapper,requestWrapper.getResponse());
			}else {
				LOGGER.log(Level.WARNING,"Captcha manager is not initialized");
			}
			// With no captcha manager this branch returns without setting any status, unlike the
			// challenge and report branches.
			return;
		}else if(agenturl==AGENT_SCOPED_URLS.CAPTCHA_CHALLENGE) {
			if(agentBroker.getCaptchaManager()!=null) {
				agentBroker.getCaptchaManager().generatePurposeCaptchaChallenge(requestWrapper,requestWrapper.getResponse());
				return;
			}
		}else if(agenturl==AGENT_SCOPED_URLS.CAPTCHA_REPORT) {
			if(agentBroker.getCaptchaManager()!=null) {
				agentBroker.getCaptchaManager().reportCaptchaChallenge(requestWrapper,requestWrapper.getResponse());
				return;
			}
		}		
			else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_OAS_URL) {
				OpenAPIDocHandler openAPIDocHandler=openAPIDocHandler(response);
				if(openAPIDocHandler!=null) {
					openAPIDocHandler.writeAggregateOAS(response);
					
				}
				return;
			}
		else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_OAS_ALIAS_URL) {
				OpenAPIDocHandler openAPIDocHandler=openAPIDocHandler(response);
				if(openAPIDocHandler!=null) {
					openAPIDocHandler.writePublicOAS(response);
	
				}
				return;
			}
		else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_EXTERNAL_OAS_URL) {
					OpenAPIDocHandler openAPIDocHandler=openAPIDocHandler(response);
					if(openAPIDocHandler!=null) {
						openAPIDocHandler.writeExternalOAS(response);
						
					}
					return;
				}
		else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_MODULE_OAS_URL) {
						OpenAPIDocHandler openAPIDocHandler=openAPIDocHandler(response);
						if(openAPIDocHandler!=null) {
							// The module is taken from the request path through
							// AGENT_SCOPED_URLS.pathVariable, which is given the matched URL.
							openAPIDocHandler.writeModuleOAS(AGENT_SCOPED_URLS.pathVariable(agenturl, requestWrapper.getPath()),response);
							
						}
					
						return;
					}
		else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_MCP_TOOL_OAS_URL) {
						OpenAPIDocHandler openAPIDocHandler=openAPIDocHandler(response);
						if(openAPIDocHandler!=null) {
							openAPIDocHandler.writeMcpToolOAS(response);
						}
						return;
					}
	else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_FLEET_YAML_URL) {
					OpenAPIDocHandler openAPIDocHandler = openAPIDocHandler(response);
					if(openAPIDocHandler != null) {
						FleetYamlConverter.write(openAPIDocHandler, response);
					}
					return;
				}
	else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_WELL_KNOWN_CATALOG_URL) {
				OpenAPIDocHandler openAPIDocHandler = openAPIDocHandler(response);
				if(openAPIDocHandler != null) {
					openAPIDocHandler.writeWellKnownCatalog(requestWrapper, response);
				}
				return;
			}
	else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_CONSOLE_UI_URL) {
					OpenAPIDocHandler openAPIDocHandler = openAPIDocHandler(response);
					if(openAPIDocHandler != null) {
						openAPIDocHandler.writeApiSecurityConsole(response);
					}
					return;
				}
	else if (agenturl == AGENT_SCOPED_URLS.API_SECURITY_SWAGGER_UI_URL) {
				OpenAPIDocHandler openAPIDocHandler = openAPIDocHandler(response);
				if(openAPIDocHandler != null) {
					openAPIDocHandler.writeSwaggerUI(response);
				}
				return;
			}
			else if (agenturl==AppConstant.AGENT_SCOPED_URLS.MCP_URL ||
					agenturl==AppConstant.AGENT_SCOPED_URLS.MCP_TOOLS_URL ||
					agenturl==AppConstant.AGENT_SCOPED_URLS.API_SECURITY_MCP_DEFINITION_URL) {
				// MCP routes set their own status in handleMCP and skip the result handling below.
				handleMCP(agenturl,requestWrapper,response);
				return;
			} 
			
			else {
			// All remaining agent URLs go to the broker with the request's controlMessage and
			// service parameters.
			result = this.agentBroker.handleWAFScopedUrl(agenturl, requestWrapper.getParameter("controlMessage"), requestWrapper.getParameter("service"));
		}

		// A non-null result gives 200, but the body is written only when the URL declares a
		// response type. A null result gives 400.
		if (result != null) {
			if(agenturl.getResponseType()!=null) {
				response.setContentType(agenturl.getResponseType());
			response.getWriter().print(result);
			}
			response.setStatus(RESPONSE_STATUS.OK.getValue());
		} else {
			response.setStatus(RESPONSE_STATUS.BAD_REQUEST.getValue());
		}
	
	}

	private void handleMCP(AppConstant.AGENT_SCOPED_URLS agenturl, HttpAPIDefinition requestWrapper,
			HttpResponseDefinition response) {
		// Answers only when a handler exists and MCP is enabled. Otherwise it returns 404 and logs
		// at FINE level only.
		APISecurityHandler apiSecurityHandler = this.agentBroker == null ? null : this.agentBroker.getAPISecurityHandler();
		if (apiSecurityHandler != null && apiSecurityHandler.isMcpEnabled()) {
			// The tools URL and the definition URL get their own views, and MCP_URL goes to the
			// general handler.
			if(agenturl==AppConstant.AGENT_SCOPED_URLS.MCP_TOOLS_URL) {
				apiSecurityHandler.getMCPHandler().handleToolListView(requestWrapper, response);
			}else if(agenturl==AppConstant.AGENT_SCOPED_URLS.API_SECURITY_MCP_DEFINITION_URL) {
				apiSecurityHandler.getMCPHandler().handleDefinitionView(requestWrapper, response);
			} else {
				apiSecurityHandler.getMCPHandler().handle(requestWrapper, response);
			}
		} else {
			LOGGER.log(Level.FINE, "MCP endpoint requested while no tool is advertised: {0}", agenturl.getUrl());
			response.setStatus(RESPONSE_STATUS.NOT_FOUND.getValue());
		}
	}
}
