/*
 * The registry of protection policy types: for each TYPE, the factory that builds a policy of that
 * type from its data. init registers the agent's built-in types (REMOTE_IP, the remote IP
 * protection policy); the configuration manager calls it before any configuration is read.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.FunctionWithException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProtectionRuleEngineManager {

	private static final Logger LOGGER = Logger.getLogger(ProtectionRuleEngineManager.class.getName());

	public static final String REMOTE_IP_POLICY_TYPE = "REMOTE_IP";

	private static final Map<String, FunctionWithException<DataFormat<?>, ? extends WAFProtectionPolicy, WAFConfigurationException>> POLICY_FACTORIES = new ConcurrentHashMap<>();

	private ProtectionRuleEngineManager() {
	}

	public static void init(AgentBroker agentBroker) {
		POLICY_FACTORIES.put(REMOTE_IP_POLICY_TYPE, WAFRemoteIPProtectionPolicy::new);
	}

	static WAFProtectionPolicy newPolicy(DataFormat<?> data) throws WAFConfigurationException {
		String type = data.getString(WAFProtectionPolicy.TYPE);
		FunctionWithException<DataFormat<?>, ? extends WAFProtectionPolicy, WAFConfigurationException> factory = type == null ? null
				: POLICY_FACTORIES.get(type.trim().toUpperCase(Locale.ROOT));
		if (factory == null) {
			LOGGER.log(Level.SEVERE, "Unknown protection policy type {0}: {1}", new Object[] { type, data });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.POLICY_INITIALIZATION_FAILED);
		}
		return factory.apply(data);
	}
}
