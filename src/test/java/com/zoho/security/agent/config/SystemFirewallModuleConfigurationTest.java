/*
 * How the module configuration holders are loaded from the agent's configuration tree through the
 * first-commit SystemFirewallConfigurationDAO and WAFMasterSystemFirewallConfiguration: a build
 * configuration fills every module (app values over portal values), and a broken module fails the
 * build configuration but is skipped or deferred under safeInit.
 */
package com.zoho.security.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.AppProtection;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.location.WAFCountryLocation;
import com.zoho.security.agent.protection.policy.ProtectionRuleEngineManager;
import com.zoho.security.agent.protection.policy.WAFProtectionPolicy;
import com.zoho.security.agent.protection.policy.WAFRemoteIPProtectionPolicy;
import com.zoho.security.api.protection.GeoFenceProtectionRule;
import com.zoho.security.config.ConfigData;
import com.zoho.security.core.type.IP;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test fills every module from valid data; the other shows how a malformed module behaves with
 * `safeInit` off and on.
 */
class SystemFirewallModuleConfigurationTest {

	/**
	 * The portal sets an antivirus server that the app overrides. It defines one IP-range location
	 * and one country location with a lower-case code.
	 */
	private static final String PORTAL = "{'CONFIGURATION': [],"
			+ " 'AMW_CONFIGURATION': {'CONFIGURATION': [{'NAME': 'antivirus.server', 'VALUE': 'portal-av:3310'}]},"
			+ " 'HTTP_API_FIREWALL_CONFIGURATION': {'LOCATION': [{'NAME': 'office', 'IPS': ['10.0.0.0/8']},"
			+ "   {'NAME': 'india', 'TYPE': 'country', 'COUNTRY_CODE': 'in'}]}}";

	/**
	 * Inputs that the loader normalises: lower-case method and policy type, and a single string
	 * instead of an array for `LOCATIONS`.
	 */
	private static final String APP = "{'APP_AUTO_ID': 7, 'CONFIGURATION': [],"
			+ " 'AMW_CONFIGURATION': {'CONFIGURATION': [{'NAME': 'antivirus.server', 'VALUE': 'av.local:3310'}]},"
			+ " 'RASP_CONFIGURATION': {'CONFIGURATION': [{'NAME': 'rasp.enable', 'VALUE': 'true'}, {'NAME': 'attack.stack.trace.limit', 'VALUE': '20'}]},"
			+ " 'CAPTCHA_CONFIGURATION': {'CONFIGURATION': [{'NAME': 'captcha.challenge.expiry', 'VALUE': '60'}]},"
			+ " 'HTTP_API_FIREWALL_CONFIGURATION': {"
			+ "   'APP_PROTECTION': {'METHOD_PROTECTION_RULE': {'ALLOWED_METHODS': ['get']},"
			+ "     'GEO_FENCE_PROTECTION_RULE': {'ACTION': 'BLOCK', 'LOCATIONS': 'office'}},"
			+ "   'HTTP_PROTECTION_POLICY': [{'POLICY_AUTO_ID': 1, 'NAME': 'deny-tor', 'TYPE': 'remote_ip',"
			+ "     'RULES': [{'NAME': 'tor', 'TOR': true, 'ACTION': 'BLOCK'}]}]}}";

	/**
	 * Runs once, before either test builds a DAO.
	 */
	@BeforeAll
	static void registerPolicyTypes() {
		ProtectionRuleEngineManager.init(null);
	}

	private static DataFormat<?> data(String json) {
		return new JSONDataFormat(new JSONObject(json));
	}

	/**
	 * The app data with one module node replaced.
	 */
	private static DataFormat<?> appWith(String module, String json) {
		// `APP` is parsed afresh on each call, so replacements never accumulate; `put` overwrites
		// the existing module node.
		JSONObject app = new JSONObject(APP);
		app.put(module, new JSONObject(json));
		return new JSONDataFormat(app);
	}

	private static Map<String, String> properties(ConfigData configData) throws Exception {
		// Maps each property under `CONFIGURATION` from its name to its value.
		return configData.get(RASPConfigurationSchema.CONFIGURATION, (String name, ConfigData property) -> property.get(RASPConfigurationSchema.PROPERTY_VALUE));
	}

	@Test
	void buildConfigurationFillsEveryModule() throws Exception {
		SystemFirewallConfigurationDAO dao = new SystemFirewallConfigurationDAO(null, data(PORTAL), data(APP), false);

		AppProtection appProtection = dao.getAppProtection();
		// The lower-case `get` comes back as `GET`.
		assertEquals(Set.of("GET"), appProtection.getMethodProtectionRule().getAllowedMethods());
		// An absent rule node leaves its getter null.
		assertNull(appProtection.getHstsProtectionRule());
		GeoFenceProtectionRule geoFence = appProtection.getGeoFenceProtectionRule();
		// `getAction` is an index into `ACTION_TYPE.values()`.
		assertEquals(GeoFenceProtectionRule.ACTION_TYPE.BLOCK, GeoFenceProtectionRule.ACTION_TYPE.values()[geoFence.getAction()]);
		// A single string in `LOCATIONS` is accepted as a one-element list.
		assertEquals("office", geoFence.getLocationList().iterator().next().getName());

		assertTrue(dao.getLocation().get("office").getIPStore().contains(new IP("10.1.2.3")));
		// The lower-case `in` is stored upper-cased, and the location becomes a country location.
		assertEquals("IN", assertInstanceOf(WAFCountryLocation.class, dao.getLocation().get("india")).getCountryCode());

		// The lower-case `remote_ip` type still lands under `REMOTE_IP_POLICY_TYPE`.
		List<WAFProtectionPolicy> policies = dao.getHttpProtectionPolicies().getprotectionPolicyMap().get(ProtectionRuleEngineManager.REMOTE_IP_POLICY_TYPE);
		WAFRemoteIPProtectionPolicy policy = assertInstanceOf(WAFRemoteIPProtectionPolicy.class, policies.get(0));
		assertEquals("deny-tor", policy.getName());
		assertEquals(1, policy.getPolicyRules().size());

		SystemFirewallConfiguration master = new WAFMasterSystemFirewallConfiguration(null, null, dao.getSystemConfiguration(null))
				.getMasterSystemFirewallConfig(() -> null);
		assertEquals(7, master.getAppAutoId());
		// App values take precedence over portal values for the same property.
		assertEquals("av.local:3310", master.getZohoAMWConfiguration().getAVServer());
		// `Map.equals` ignores order, so only the name and value pairs matter.
		assertEquals(Map.of("rasp.enable", "true", "attack.stack.trace.limit", "20"), properties(master.getRASPConfiguration().getConfigData()));
		assertNotNull(master.getCaptchaConfiguration());
	}

	@Test
	void brokenModuleFailsBuildButIsSkippedOrDeferredUnderSafeInit() throws Exception {
		// A RASP property with no name breaks only the RASP module.
		DataFormat<?> unnamedRASPProperty = appWith("RASP_CONFIGURATION", "{'CONFIGURATION': [{'VALUE': 'true'}]}");
		WAFConfigurationException raspFailure = assertThrows(WAFConfigurationException.class,
				() -> new SystemFirewallConfigurationDAO(null, data(PORTAL), unnamedRASPProperty, false));
		assertEquals(WAFConfigurationErrorCode.RASP_CONFIGURATION_INITIALIZATION_FAILED, raspFailure.getErrorCode());
		// With `safeInit` on, no exception is thrown. RASP configuration stays null and its raw
		// data is kept as remote RASP data.
		SystemFirewallConfigurationDAO deferred = new SystemFirewallConfigurationDAO(null, data(PORTAL), unnamedRASPProperty, true);
		assertNull(deferred.getRASPConfiguration());
		assertNotNull(deferred.getRemoteRASPConfigData());

		// The whole API-firewall node is replaced, so the only fault is the non-boolean `ENABLED`
		// value.
		DataFormat<?> badAppProtection = appWith("HTTP_API_FIREWALL_CONFIGURATION", "{'APP_PROTECTION': {'HSTS_PROTECTION_RULE': {'ENABLED': 'maybe'}}}");
		WAFConfigurationException appProtectionFailure = assertThrows(WAFConfigurationException.class,
				() -> new SystemFirewallConfigurationDAO(null, data(PORTAL), badAppProtection, false));
		assertEquals(WAFConfigurationErrorCode.APP_PROTECTION_INITIALIZATION_FAILED, appProtectionFailure.getErrorCode());
		// Under `safeInit` the broken app protection is skipped and left null rather than
		// deferred.
		assertNull(new SystemFirewallConfigurationDAO(null, data(PORTAL), badAppProtection, true).getAppProtection());
	}
}
