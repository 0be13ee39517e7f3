/*
 * The screening data of the configuration tree (app protection, protection policies, locations, IP
 * groups and HTTP firewall policies) reaching the merged configuration the transaction reads,
 * through the first-commit SystemFirewallConfigurationDAO and WAFMasterSystemFirewallConfiguration,
 * from the build configuration alone and with a remote configuration laid over it.
 */
package com.zoho.security.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.security.agent.protection.policy.ProtectionRuleEngineManager;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Compares the configuration built from the build data alone with one where remote data is laid
 * over it.
 */
class ScreeningConfigurationMergeTest {

	/**
	 * The remote data below has no locations or IP groups, so finding `office` and group 5 in the
	 * merged result shows they came from the build.
	 */
	private static final String PORTAL = "{'CONFIGURATION': [], 'HTTP_API_FIREWALL_CONFIGURATION': {"
			+ " 'LOCATION': [{'NAME': 'office', 'IPS': ['10.0.0.0/8']}], 'IP_GROUP': [{'IP_GROUP_ID': 5, 'NAME': 'lb', 'IPS': ['10.1.1.1']}]}}";

	/**
	 * One rule reads a query parameter and one the response status; the two single-size assertions
	 * rely on this split into head and response lists.
	 */
	private static final String BUILD_APP = "{'APP_AUTO_ID': 7, 'CONFIGURATION': [],"
			+ " 'HTTP_API_FIREWALL_CONFIGURATION': {'CONFIGURATION': [{'NAME': 'api.access.record.enable', 'VALUE': 'true'}],"
			+ "   'APP_PROTECTION': {'METHOD_PROTECTION_RULE': {'ALLOWED_METHODS': ['GET', 'POST']}},"
			+ "   'HTTP_PROTECTION_POLICY': [{'POLICY_AUTO_ID': 1, 'NAME': 'deny', 'TYPE': 'REMOTE_IP', 'RULES': [{'NAME': 'one', 'IP': '203.0.113.9', 'ACTION': 'BLOCK'}]}]},"
			+ " 'HTTP_FIREWALL_CONFIGURATION': {'POLICY': [{'POLICY_AUTO_ID': 10, 'NAME': 'fw', 'RULE': ["
			+ "   {'NAME': 'q', 'ACTION': 'BLOCK', 'CONDITION': [{'COMPONENT': 'QUERY_PARAM', 'FIELD': 'q', 'OPERATOR': 'EQUAL_TO', 'REFERENCE': 'x'}]},"
			+ "   {'NAME': 'status', 'ACTION': 'EVENT', 'CONDITION': [{'COMPONENT': 'RESPONSE_STATUS', 'OPERATOR': 'EQUAL_TO', 'REFERENCE': '500'}]}]}]}}";

	/**
	 * The remote app has the same auto id and differs only by narrowing the allowed methods to
	 * `GET`.
	 */
	private static final String REMOTE_APP = "{'APP_AUTO_ID': 7, 'CONFIGURATION': [],"
			+ " 'HTTP_API_FIREWALL_CONFIGURATION': {'APP_PROTECTION': {'METHOD_PROTECTION_RULE': {'ALLOWED_METHODS': ['GET']}}}}";

	private static DataFormat<?> data(String json) {
		return new JSONDataFormat(new JSONObject(json));
	}

	@Test
	void buildScreeningDataReachesTheMergedConfigurationAndRemoteDataOverridesIt() throws Exception {
		ProtectionRuleEngineManager.init(null);
		SystemFirewallConfiguration build = new SystemFirewallConfigurationDAO(null, data(PORTAL), data(BUILD_APP), false).getSystemConfiguration(null);

		// With a null remote DAO the build configuration is used alone.
		SystemFirewallConfiguration buildOnly = new WAFMasterSystemFirewallConfiguration(null, null, build).getMasterSystemFirewallConfig(() -> null);
		HttpAPIFirewallConfiguration apiFirewall = buildOnly.getAPIFirewallConfig();
		assertEquals(Set.of("GET", "POST"), apiFirewall.getAppProtection().getMethodProtectionRule().getAllowedMethods());
		// The one `REMOTE_IP` policy is filed under its type key.
		assertEquals(1, apiFirewall.getHttpProtectionPolicies().getprotectionPolicyMap().get(ProtectionRuleEngineManager.REMOTE_IP_POLICY_TYPE).size());
		assertNotNull(apiFirewall.getLocation().get("office"));
		// The IP group map has `Long` keys, so the key must be `5L`; an `Integer` 5 would never
		// equal a `Long` key.
		assertNotNull(apiFirewall.getIPGroupMap().get(5L));
		assertEquals(true, apiFirewall.isAPIAccessRecordEnable());
		assertEquals(1, buildOnly.getHttpFirewallConfig().getHttpRequestRules().getRequestHeadRules().size());
		assertEquals(1, buildOnly.getHttpFirewallConfig().getHttpRequestRules().getResponseRules().size());

		// remote app protection wins; what the remote configuration lacks comes from the build
		SystemFirewallConfigurationDAO remote = new SystemFirewallConfigurationDAO(null, data("{'CONFIGURATION': []}"), data(REMOTE_APP), true);
		SystemFirewallConfiguration merged = new WAFMasterSystemFirewallConfiguration(null, remote, build).getMasterSystemFirewallConfig(() -> null);
		assertEquals(Set.of("GET"), merged.getAPIFirewallConfig().getAppProtection().getMethodProtectionRule().getAllowedMethods());
		// The remote app has no protection policies, so the single policy type here comes from the
		// build.
		assertEquals(1, merged.getAPIFirewallConfig().getHttpProtectionPolicies().getprotectionPolicyMap().size());
		assertNotNull(merged.getAPIFirewallConfig().getLocation().get("office"));
		// Firewall rules also come from the build, since the remote data has none.
		assertEquals(1, merged.getHttpFirewallConfig().getHttpRequestRules().getRequestHeadRules().size());
	}
}
