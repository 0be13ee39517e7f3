/*
 * Checks the client's remote address against a policy's IP rules. It either returns so the request
 * goes on, or throws ProtectionPolicyException to block it. validate skips agent URLs, and skips
 * internal addresses when the policy allows them, then runs each enabled, unexpired rule through
 * validateIPRule. That helper acts on category matches (TOR, malicious, proxy, bot, anonymous) and
 * then tests the rule's address predicate. Allow rules report that match back to validate, while
 * other rules act on a match themselves. Every action goes through doAction, which logs, records
 * the event on the current API transaction, and throws only for a block outside learning mode.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.agent.error.ProtectionPolicyException;
import com.zoho.security.agent.error.ProtectionPolicyException.ProtectonPolicyErrorCode;
import com.zoho.security.agent.http.HttpAccessTracker;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.event.AppAPIAccessEvent;
import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.core.rule.IPRule;
import com.zoho.security.core.rule.Rule;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.validator.ValueValidator;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.util.constant.AppConstant;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFRemoteIPProtectionPolicyValidator extends WAFProtectionPolicyValidator {
	
	private static final Logger LOGGER = Logger.getLogger(WAFRemoteIPProtectionPolicyValidator.class.getName());
	
	/**
	 * Kept alongside the superclass copy so validateIPRule can look up IP groups through its API
	 * firewall configuration.
	 */
	private final SystemFirewallConfiguration systemFirewallConfig;
	private final WAFRemoteIPProtectionPolicy remoteIPProtectionPolicy;
	
	public WAFRemoteIPProtectionPolicyValidator(WAFRemoteIPProtectionPolicy remoteIPProtectionPolicy, HttpAccessTracker tracker, HttpAPIDefinition apiDefinition, SystemFirewallConfiguration systemFirewallConfig) {
		super(tracker, apiDefinition, systemFirewallConfig);
		this.remoteIPProtectionPolicy = remoteIPProtectionPolicy;
		this.systemFirewallConfig = systemFirewallConfig;
	}
	
	@Override
	public void validate() throws ProtectionPolicyException {
		String remoteAddr = this.apiRequest.getRemoteAddr();
		IP ip = new IP(remoteAddr);
		
		if(AppConstant.AGENT_SCOPED_URLS.isAgentUrl(this.apiRequest.getPath())) { //Do not block agent urls
			return;
		}
		if(this.remoteIPProtectionPolicy.allowInternal() && ip.isInternal()) { //Internal IPs
			return;
		}
		
		//validate IP 
		List<Rule> remoteIPProtectionRules = this.remoteIPProtectionPolicy.getPolicyRules();
		if(remoteIPProtectionRules == null) { //If there are no rules move to next policy
			return;
		}

		// Tri-state verdict: null means no allow rule gave an answer, so the request passes; false
		// means allow rules applied and none matched; true means one matched.
		Boolean result = null;
		for(Rule rule : remoteIPProtectionRules) {
			if(!rule.isEnabled() || rule.isExpired()) { //Skip rules if not enabled or expired
				continue;
			}
			
			IPRule remoteIPProtectionRule = (IPRule) rule;
	
			// Null for rules whose action is not ALLOW, and for allow rules with no address
			// predicate set; such rules neither permit nor deny at this level.
			Boolean ipRuleResult = this.validateIPRule(remoteIPProtectionRule, ip);
			
			if(ipRuleResult == null) {
				continue;
			}
			
			//Set result to false when a valid IP predicate is there and will be proven false
			if(result == null) {
				result = Boolean.FALSE;
			} 
	
			//If we find a true predicate in OR manner we set the result to true
			result = ipRuleResult || result;
			
			// With skip-others set, the first matching allow rule ends the loop, so later rules
			// are not evaluated, including blocklist rules that could have blocked through
			// doAction.
			if(this.remoteIPProtectionPolicy.isSkipOthers() && result) { //skip others and return the result
				break;
			}
		}
		
		// Blocks only when allow rules applied and none matched; the block is reported at policy
		// level, so the rule name is null and the rule id is -1.
		if(result != null && result == false) {
			doAction(ProtectonPolicyErrorCode.NOT_AN_ALLOWED_IP, ip.toString(), Action.ACTION_TYPE.BLOCK, null, -1);	
		}
	}
	
	//return connection allowed in this filter
	private Boolean validateIPRule(IPRule remoteIPProtectionRule, IP ip) throws ProtectionPolicyException {
		// Only the first action decides whether a match is an allow, block or event.
		Action ruleAction = remoteIPProtectionRule.getActions().get(0);
		
		// Each category check runs on its own. A blocking action outside learning mode throws from
		// doAction and stops the later checks; otherwise every matching category is recorded and
		// processing continues.
		if(remoteIPProtectionRule.isTOR() && ip.isTor()) { //tor access
			doAction(ProtectonPolicyErrorCode.TOR_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if(remoteIPProtectionRule.isMalicious() && ip.isMalicious()) {
			doAction(ProtectonPolicyErrorCode.MALICIOUS_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}

		if(remoteIPProtectionRule.isProxy() && ip.isProxy()) {
			doAction(ProtectonPolicyErrorCode.PROXY_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if(remoteIPProtectionRule.isBot() && ip.isBot()) { //block bot access
			doAction(ProtectonPolicyErrorCode.BOT_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		if(remoteIPProtectionRule.isAnonymous() && ip.isAnonymous()) { //block anonymous access
			doAction(ProtectonPolicyErrorCode.ANONYMOUS_ACCESS, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());
		}
		
		// result starts as null, so the first guard always passes. The second guard lets the
		// address predicate run only when the internal check was unset or matched, so an
		// internal-only rule seeing an external address stays false.
		Boolean result = null; //check for Additional IP predicate
		try {
			if(result == null || result == true) {
				if(remoteIPProtectionRule.isInternal()) { //internal ip
					result = ip.isInternal();
				} 
			}
			if(result == null || result == true) {
				// Predicates are tried in a fixed order: IP group, single IPv4 address, then the
				// operator-based value check. -1 marks an unset id or address, and only the first
				// one set is used.
				if(remoteIPProtectionRule.getIPGroupID() != -1L) { //ipgroup
					result = this.systemFirewallConfig.getAPIFirewallConfig().ipGroupContains(remoteIPProtectionRule.getIPGroupID(), ip);
				} else if(remoteIPProtectionRule.getIP() != -1L) {
					// Exact equality against the IPv4 long form of the address; there is no range
					// or mask here.
					result = (remoteIPProtectionRule.getIP() == ip.getIPv4AsLong());
				} else if(remoteIPProtectionRule.getOperator() != null) {
					ValueValidator validator = new ValueValidator(remoteIPProtectionRule, ip);
					result = validator.validateInput();
				}
			} 
		} catch(ValidationException | ParseException | RuleException e) {
			// Parse, rule and validation failures are all wrapped in one error code, so callers
			// handle only ProtectionPolicyException.
			throw new ProtectionPolicyException(ProtectonPolicyErrorCode.PROTECTION_POLICY_VALIDATION_FAILED, e);
		}
		
		if(result != null) {
			// For allow rules the boolean is returned to validate to be OR-ed, and a false is not
			// acted on here.
			if(ruleAction.getType() == Action.ACTION_TYPE.ALLOW) {//must be allowed by white list rule
				return result;
			} else {//mustn't be blacklisted by blacklist rule
				// A blocklist or event rule acts only on a match; a non-match falls through to
				// return null, like a rule that does not apply.
				if(result) {
					doAction(ProtectonPolicyErrorCode.BLACKLISTED_IP, ip.toString(), ruleAction.getType(), remoteIPProtectionRule.getName(), remoteIPProtectionRule.getRuleAutoId());			
				}
			}
		}

		return null;
	}
	
	/**
	 * Only BLOCK and EVENT produce log and tracking output; any other action type, such as ALLOW,
	 * does nothing. A missing transaction is logged but does not stop a block from being thrown.
	 */
	private void doAction(ProtectonPolicyErrorCode errorCode, String remoteIP, Action.ACTION_TYPE actionType, String ruleName, long ruleID) throws ProtectionPolicyException {
		String eventName = errorCode.toString();
		AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(eventName, this.apiRequest);
		WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
		
		if(apiTransaction == null) {
			LOGGER.log(Level.SEVERE, "Unsafe usage: WAFAPITransaction is null.");
		}
		
		if(actionType == Action.ACTION_TYPE.BLOCK) { //deny
			// In learning mode a block is downgraded to a suspected event, and the request
			// continues.
			if(!"learning".equals(this.remoteIPProtectionPolicy.getMode())) {
				LOGGER.log(Level.SEVERE, "Request blocked due to {0} with remote ip {1}.  Validated by policy {2}, with id {3} and rule {4} with id {5}", 
						new Object[]{eventName, remoteIP, this.remoteIPProtectionPolicy.getName(), String.valueOf(this.remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
				
				if(apiTransaction != null) {
					apiTransaction.trackBlockedEvent(apiAccessEvent);
				}

				// The event is tracked before the throw, because the throw ends validation for
				// this request.
				throw new ProtectionPolicyException(errorCode);
			} else {
				LOGGER.log(Level.SEVERE, "Suspected request due to {0} with remote ip {1}. Validated by policy {2}, with id {3} and rule {4} with id {5}", 
						new Object[]{eventName, remoteIP, this.remoteIPProtectionPolicy.getName(), String.valueOf(this.remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
				if(apiTransaction != null) {
					apiTransaction.trackSuspectedEvent(apiAccessEvent);
				}
			}
		} else if(actionType == Action.ACTION_TYPE.EVENT) { //allow
			LOGGER.log(Level.SEVERE, "Suspected request due to {0} with remote ip {1}.  Validated by policy {2}, with id {3} and rule {4} with id {5}", 
					new Object[]{eventName, remoteIP, this.remoteIPProtectionPolicy.getName(), String.valueOf(this.remoteIPProtectionPolicy.getPolicyAutoId()), ruleName, String.valueOf(ruleID)});
			
			if(apiTransaction != null) {
				apiTransaction.trackSuspectedEvent(apiAccessEvent);
			}
		}
	}
}
