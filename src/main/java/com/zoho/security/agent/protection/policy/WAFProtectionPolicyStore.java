/*
 * The protection policies in force, grouped by policy TYPE in the order they were added. A policy
 * may be added once: a second policy with the same type and id (other than -1) is refused.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFProtectionPolicyStore {

	private static final Logger LOGGER = Logger.getLogger(WAFProtectionPolicyStore.class.getName());

	private final Map<String, List<WAFProtectionPolicy>> protectionPolicyMap = new LinkedHashMap<>();

	/**
	 * @throws WAFConfigurationException PROTECTION_POLICY_ADD_FAILED for a null policy or one whose
	 *         type and id are already in the store
	 */
	public synchronized void add(WAFProtectionPolicy policy) throws WAFConfigurationException {
		if (policy == null) {
			throw new WAFConfigurationException(WAFConfigurationErrorCode.PROTECTION_POLICY_ADD_FAILED);
		}
		List<WAFProtectionPolicy> policies = protectionPolicyMap.computeIfAbsent(policy.getType(), type -> new ArrayList<>());
		if (policy.getPolicyAutoId() != -1) {
			for (WAFProtectionPolicy present : policies) {
				if (present.getPolicyAutoId() == policy.getPolicyAutoId()) {
					LOGGER.log(Level.SEVERE, "Protection policy {0} is already in the store", policy);
					throw new WAFConfigurationException(WAFConfigurationErrorCode.PROTECTION_POLICY_ADD_FAILED);
				}
			}
		}
		policies.add(policy);
	}

	/**
	 * @return the policies by type; a copy, so later adds do not change it
	 */
	public synchronized Map<String, List<WAFProtectionPolicy>> getprotectionPolicyMap() {
		Map<String, List<WAFProtectionPolicy>> copy = new LinkedHashMap<>();
		protectionPolicyMap.forEach((type, policies) -> copy.put(type, Collections.unmodifiableList(new ArrayList<>(policies))));
		return Collections.unmodifiableMap(copy);
	}
}
