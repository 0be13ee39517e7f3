/*
 * Decides whether a request's remote IP may call an API under a geo-fence rule. checkProtection
 * runs three checks in a fixed order: internal address, then Tor or proxy, then the rule's
 * location list. Any block is logged, recorded as an AppAPIAccessEvent on the current
 * WAFAPITransaction when one exists, and raised as an APIValidationException with a code specific
 * to that block. Location names in the rule are resolved through the portal location map taken
 * from the system firewall configuration. The rule's action then decides whether a match means
 * allow or block.
 */
package com.zoho.security.api.protection;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.agent.location.WAFCountryLocation;
import com.zoho.security.agent.location.WAFLocation;
import com.zoho.security.api.error.APIParseException;
import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.event.AppAPIAccessEvent;
import com.zoho.security.core.parser.error.ParseErrorCode;
import com.zoho.security.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.type.IPStore;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeoFenceProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(GeoFenceProtectionValidator.class.getName());
	private static final String ANONYMOUS_IP_ACCESS_BLOCKED = "Anonymous IP Access Blocked";
	private static final String INTERNAL_IP_ACCESS_BLOCKED = "Internal IP Access Blocked";
	private static final String OUTER_GEO_FENCE_ACCESS_BLOCKED = "Outer Geo Fence Access Blocked";
	final GeoFenceProtectionRule geoFenceProtectionRule;
	/**
	 * Maps location names to the portal's WAFLocation definitions; checkGeoFence looks up each of
	 * the rule's locations here by name.
	 */
	final Map<String, WAFLocation> portalLocation;
	private final SystemFirewallConfiguration systemFirewallConfig;

	public GeoFenceProtectionValidator(GeoFenceProtectionRule rule, HttpAPIDefinition apiDefinition, SystemFirewallConfiguration systemFirewallConfig) {
		super(rule, apiDefinition);
		this.systemFirewallConfig = systemFirewallConfig;
		this.geoFenceProtectionRule = rule;
		portalLocation = systemFirewallConfig.getAPIFirewallConfig().getLocation();
	}

	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
	    String remoteIP = apiDefinition.getRemoteAddr();
		String uri = apiDefinition.getURI(), method = apiDefinition.getMethod();

		IP ip = new IP(remoteIP);
        // A missing transaction is only logged; the checks still run, and blocked events simply go
        // unrecorded.
        WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
        if(apiTransaction == null) {
            LOGGER.log(Level.SEVERE, "Unsafe usage: WAFAPITransaction is null.");
        }
		// The internal-address check comes first. If the rule allows LAN, an internal IP returns
		// true right away and never reaches the anonymous or location checks.
		if (ip.isInternal()) {
			if (geoFenceProtectionRule.getAllowLAN()) {
				return true;
			}
			LOGGER.log(Level.SEVERE, "API via Loacl Area Network access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(INTERNAL_IP_ACCESS_BLOCKED, apiDefinition);
            if(apiTransaction != null) {
                apiTransaction.trackBlockedEvent(apiAccessEvent);
            }
			throw new APIValidationException(APIValidationErrorCode.INTERNAL_IP_NOT_ALLOWED);
		}

		// Tor or proxy addresses are rejected whatever the rule's action or locations are.
		if (isAnonymousIP(ip)) {
			LOGGER.log(Level.SEVERE, "API via Anonymous access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(ANONYMOUS_IP_ACCESS_BLOCKED, apiDefinition);
            if(apiTransaction != null) {
                apiTransaction.trackBlockedEvent(apiAccessEvent);
            }
			throw new APIValidationException(APIValidationErrorCode.ANONYMOUS_ACCESS_NOT_ALLOWED);
		}

		// A false result here means the action rejected the IP, for example an IP outside every
		// listed location under ALLOW.
		if (!checkGeoFence(ip)) {
			LOGGER.log(Level.SEVERE, "API via Outer Geo Fence access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[] { apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr() });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(OUTER_GEO_FENCE_ACCESS_BLOCKED, apiDefinition);
            if(apiTransaction != null) {
                apiTransaction.trackBlockedEvent(apiAccessEvent);
            }
			throw new APIValidationException(APIValidationErrorCode.NON_GEO_FENCE_ACCESS_NOT_ALLOWED);
		}
		return true;
	}

	private boolean isAnonymousIP(IP ip) {
		if (ip.isTor() || ip.isProxy()) {
			return true;
		}
		return false;
	}

	private boolean checkGeoFence(IP ip) throws APIParseException, APIValidationException {
		boolean isMatch;
		try {
			isMatch = false;
			Iterator<WAFLocation> geoFenceLocationIterator = geoFenceProtectionRule.getLocationList().iterator();
			while (geoFenceLocationIterator.hasNext()) {
				WAFLocation geoFenceLocation = geoFenceLocationIterator.next();
				WAFLocation location = portalLocation.get(geoFenceLocation.getName());
				// The loop stops at the first location that matches, so later locations are never
				// evaluated.
				if (isMatch) {
					break;
				}
				// Country locations are matched by the IP's country code; all other locations are
				// matched by their IP store.
				if (location instanceof WAFCountryLocation) {
					WAFCountryLocation countryLocation = (WAFCountryLocation) location;
					isMatch = countryGeoFence(ip, countryLocation);
				}
				else if (location != null) {
					isMatch = locationGeoFence(ip, location);
				}
			}
			// The rule's action is used as an index into ACTION_TYPE.values(). Under ALLOW, an IP
			// in a listed location passes. Under BLOCK, the same IP fails and an unmatched IP
			// passes. Any action with no case here falls through to the final return false.
			switch (GeoFenceProtectionRule.ACTION_TYPE.values()[geoFenceProtectionRule.getAction()]) {
			case ALLOW:
				return isMatch;
			case BLOCK:
				return !isMatch;
			}
		} catch (APIValidationException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Geo Fence Validation Failed with Exception occurs . Http API : {0}, Method : {1}, Remote IP : {2}, Exception : {3}",
					new Object[] { apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), e });
			throw new APIParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, e);
		}
		return false;
	}

	/**
	 * An exact country-code match returns true. A code containing "-", "*" or a space is blocked
	 * at once as anonymous access, even under a BLOCK action, and stops the whole location loop.
	 */
	private boolean countryGeoFence(IP ip, WAFCountryLocation countryLocation) throws Exception {
		// The IP's value is cast to String before parsing, so it must be held as a String.
		ZohoGeoIPParser ipParser = new ZohoGeoIPParser((String) ip.getValue());
		ipParser.parse();
		String countryCode = ipParser.getGeoIP().getCountryCode();
		if (countryCode.equals(countryLocation.getCountryCode())) {
			return true;
		}
		if (countryCode.contains("-") || countryCode.contains("*") || countryCode.contains(" ")) {
			LOGGER.log(Level.SEVERE,
					"API via Unknown IP Address access is not allowed. Http API : "
							+ "{0}, Method : {1}, Remote IP : {2}, Country Code For Request IP : {3}",
					new Object[] { apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), countryCode });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(ANONYMOUS_IP_ACCESS_BLOCKED, apiDefinition);
            WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
            if(apiTransaction != null) {
                apiTransaction.trackBlockedEvent(apiAccessEvent);
            }
			throw new APIValidationException(APIValidationErrorCode.ANONYMOUS_ACCESS_NOT_ALLOWED);
		}
		return false;
	}

	/**
	 * Non-country locations are matched against their IP store; a location without one never
	 * matches.
	 */
	private boolean locationGeoFence(IP ip, WAFLocation location) {
		IPStore ipStore = location.getIPStore();
		if (ipStore != null) {
			return ipStore.contains(ip);
		}
		return false;
	}
}
