/*
 * Checks an outgoing HTTP request against SSRF policies at three points that the RASPValidator
 * base calls: before the call runs, after a response arrives, and when the call fails. Before
 * execution, it matches the request URL against the policy's URL rules. It then tests the target
 * host name for an internal address, for threat-intelligence indicators and for token exposure.
 * After execution, it inspects absolute redirect targets for internal hosts, and on error it
 * reports unknown-host failures. Every finding becomes an Attack handed to the base class's action
 * handling, and the request definition set at construction is shared by all three hooks.
 */
package com.zoho.security.rasp.ssrf;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.attack.Attack;
import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.event.WAFOrgEvent;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPRule;
import com.zoho.security.rasp.RASPUtil;
import com.zoho.security.rasp.RASPValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;
import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.util.DomainUtil;
import com.zoho.security.util.WAFCommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSRFPolicyValidator extends RASPValidator<SSRFPolicy> {

    private static final Logger LOGGER = Logger.getLogger(SSRFPolicyValidator.class.getName());
    /**
     * Request whose URL, server name and captured response are read by every evaluation hook;
     * assigned once in the constructor.
     */
    private HttpRequestDefinition httpRequest;

    public SSRFPolicyValidator(ZSecTransaction zsecTransaction, Collection<SSRFPolicy> ssrfPolicies, HttpRequestDefinition httpRequest, RASPConfiguration raspConfig) {
        super(zsecTransaction, ssrfPolicies, raspConfig);
        this.httpRequest = httpRequest;
    }

    @Override
    protected RASPProtectionErrorCode getBlockErrorCode() {
        return RASPProtectionErrorCode.SSRF_ATTACK_BLOCKED;
    }

    @Override
    protected void evaluatePolicyBeforeExecution(SSRFPolicy ssrfPolicy) throws RASPException {

        // URL rules run only when the policy defines some, and then an invalid URL returns from
        // the whole method, so the host-based checks below are skipped too.
        if (WAFCommonUtil.isValid(ssrfPolicy.getUrlRules())) {

            if (!WAFCommonUtil.isValid(httpRequest.getURL())) {
                LOGGER.log(Level.INFO, "SSRF Policy validation is not done, because URL is null");
                return;
            }

            // Every rule is tried, so several matches can each raise an attack, unless the action
            // handling throws RASPException and ends the loop.
            for (RASPRule rule : ssrfPolicy.getUrlRules()) {
                boolean isMatched = evaluateRule(rule, httpRequest.getURL());
                if (isMatched) {
                    newSSRFAttack(ssrfPolicy, "SSRF Attack Rule Match RuleName: " + rule.name, httpRequest.getURL());
                }
            }
        }

        // The server name drives all remaining checks; without a valid one, the built-in and token
        // checks are skipped.
        final String hostName = httpRequest.getServerName();
        if (!WAFCommonUtil.isValid(hostName)) {
            LOGGER.log(Level.INFO, "SSRF Policy validation is not done, because host name is null. Url: {0}", httpRequest.getURL());
            return;
        }

        if (ssrfPolicy.isUseBuiltInDetectionsEnabled()) {
            // An internal host is reported only when the host name came from user input; an
            // unresolvable host counts as not internal and so falls to the threat-report branch.
            if (isInternalHost(hostName, ssrfPolicy)) {
                if (RASPUtil.isUserProvidedValue(hostName)) {
                    newSSRFAttack(ssrfPolicy, "Internal Host Accessed", hostName);
                }
            } else if (Action.ACTION_TYPE.EVENT.name().equals(ssrfPolicy.getAction().getType().name()) && TIPAgent.verdicts().threatReport(hostName, IOCType.DOMAIN).hasIndicators()) {
                // The threat-intelligence lookup runs only for hosts that are not internal and
                // only when the policy's action type is EVENT; other action types never reach it.
                newSSRFAttack(ssrfPolicy, "Malicious Domain Accessed", hostName);
            }
        }

        // Token checks apply only to hosts that are not internal; isInternalHost is evaluated
        // again here rather than reusing the earlier result.
        if (ssrfPolicy.isTokenExposureProtectionEnabled() && !isInternalHost(hostName, ssrfPolicy)) {

            Collection<TokenExposureChecker> tokenExpsoureCheckers = TokenExposureCheckerRegistry.getAllCheckers();
            if (WAFCommonUtil.isValid(tokenExpsoureCheckers)) {
                for (TokenExposureChecker tokenExpsoureChecker : tokenExpsoureCheckers) {
                    // Each checker's token type has its own exclude list, and a matching host
                    // skips only that checker; for example, host api.example.com with entry
                    // example.com is skipped.
                    if (!doesHostEndsWithExcludedDomains(hostName, ssrfPolicy.getExcludeDomainsForTokenType(tokenExpsoureChecker.getTokenType()))) {
                        if (tokenExpsoureChecker.isTokenExposed(httpRequest)) {
                            newSSRFAttack(ssrfPolicy, "SSRF attack: Acme Token Exposed To External Host. Token Type: " + tokenExpsoureChecker.getTokenType(), hostName);
                        }
                    }
                }
            }
        }
    }

    /**
     * An UnknownHostException is logged with the policy name and the host is treated as external,
     * returning false.
     */
    private boolean isInternalHost(final String hostName, final SSRFPolicy ssrfPolicy) {
        try {
            return DomainUtil.isInternal(hostName);
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, "Unknown Host Exception occurred while validating the SSRF policy, Host Name: {0} SSRF Policy Name:{1} ", new Object[]{hostName, ssrfPolicy.getName()});
        }
        return false;
    }

    /**
     * Suffix test over the list on a dot boundary (or exact match); a null or empty list excludes nothing.
     */
    private boolean doesHostEndsWithExcludedDomains(final String hostname, final List<String> excludedDomains) {
        if (WAFCommonUtil.isValid(excludedDomains)) {
            for (String excludedDomain : excludedDomains) {
                if (hostname.equals(excludedDomain) || hostname.endsWith(excludedDomain.startsWith(".") ? excludedDomain : "." + excludedDomain)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void evaluatePolicyAfterExecution(SSRFPolicy policy) throws RASPException {

        // The redirect check runs only with built-in detections on and only when a response was
        // captured.
        if (policy.isUseBuiltInDetectionsEnabled() && httpRequest.getResponse() != null) {
            HttpResponseDefinition httpResponseDefinition = httpRequest.getResponse();
            int responseStatusCode = httpResponseDefinition.getStatus();
            // Only 300, 301, 302, 303, 305 and 307 continue; 304 (not modified), 306 (unused) and
            // anything outside 300–307, such as 308, return early.
            if (responseStatusCode < 300 || responseStatusCode > 307 || responseStatusCode == 306 || responseStatusCode == 304) {
                return;
            }

            String locationHeaderValue = httpResponseDefinition.getHeaderValue("location");
            if (locationHeaderValue != null) {
                try {
                    //we are capturing only absolute url redirection
                    if (!locationHeaderValue.startsWith("http")) {
                        return;
                    }
                    // The "http" prefix admits both http: and https: targets; parsing may still
                    // throw MalformedURLException, which is handled below.
                    URL url = new URL(locationHeaderValue);
                    if (WAFCommonUtil.isValid(url.getHost())) {
                        if (DomainUtil.isInternal(url.getHost())) {
                            newSSRFAttack(policy, "Internal Host Accessed via Redirection", url.getHost());
                        }
                    } else {
                        LOGGER.log(Level.INFO, "SSRF Policy validation is not done, because host name in the location header is null. URI: {0}", url);
                    }
                } catch (UnknownHostException e) {
                    // In both failure branches the Location value is masked before it is logged.
                    LOGGER.log(Level.WARNING, "Unknown Host Exception occurred while validating the SSRF policy, Host Name: {0}  SSRF Policy Name: {1}", new Object[]{WAFCommonUtil.getMaskedUrl(locationHeaderValue), policy.getName()});
                } catch (MalformedURLException e) {
                    LOGGER.log(Level.SEVERE, "Malformed URL Exception: {0} occured while validating the redirection url in http response, Location header value:{1} ", new Object[]{e.getMessage(), WAFCommonUtil.getMaskedUrl(locationHeaderValue)});
                }
            }
        }
    }

    @Override
    protected void evaluatePolicyOnError(SSRFPolicy policy, Throwable t) {

        // Only UnknownHostException failures raise an attack, at LOW severity with a null payload,
        // and they go through the on-error action path instead of the before-execution one.
        if (policy.isUseBuiltInDetectionsEnabled() && t instanceof UnknownHostException) {
            Attack attack = super.newAttack("Unknown Host Exception: " + t.getMessage(), AttackMeta.SERVER_SIDE_REQUEST_FORGERY, WAFOrgEvent.SEVERITY_TYPE.LOW, null);
            doActionOnAttackOnExecutionError(policy, t, attack);
        }
    }

    /**
     * Builds a HIGH-severity SSRF attack carrying the given payload; a RASPException from the
     * before-execution handler propagates out and ends the current evaluation.
     */
    private void newSSRFAttack(final SSRFPolicy ssrfPolicy, String attackName, String attackPayload) throws RASPException {
        Attack attack = super.newAttack(attackName, AttackMeta.SERVER_SIDE_REQUEST_FORGERY, WAFOrgEvent.SEVERITY_TYPE.HIGH, attackPayload);
        doActionOnAttackBeforeExecution(ssrfPolicy, attack);
    }
}
