/*
 * A protection policy of the agent's HTTP protection (portal or app HTTP_PROTECTION_POLICY entry):
 * its id (POLICY_AUTO_ID), NAME, TYPE and MODE. In MODE "learning" a policy only reports what it
 * would block. from() builds a policy of the TYPE named in the data through the factory that
 * ProtectionRuleEngineManager registered for it; WAFPortalAppProtectionPolicyValidator picks the
 * validator that enforces it on a request.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WAFProtectionPolicy {

	private static final Logger LOGGER = Logger.getLogger(WAFProtectionPolicy.class.getName());

	public static final String POLICY_AUTO_ID = "POLICY_AUTO_ID";
	public static final String NAME = "NAME";
	public static final String TYPE = "TYPE";
	public static final String MODE = "MODE";

	private final long policyAutoId;
	private final String name;
	private final String type;
	private final String mode;

	/**
	 * @throws WAFConfigurationException POLICY_INITIALIZATION_FAILED without a NAME or with an id
	 *         that is not a whole number
	 */
	protected WAFProtectionPolicy(DataFormat<?> data) throws WAFConfigurationException {
		this.name = data.getString(NAME);
		String policyType = data.getString(TYPE);
		this.type = policyType == null ? null : policyType.trim().toUpperCase(Locale.ROOT);
		this.mode = data.getString(MODE);
		if (!WAFCommonUtil.isValid(name)) {
			LOGGER.log(Level.SEVERE, "Protection policy without a name: {0}", data);
			throw new WAFConfigurationException(WAFConfigurationErrorCode.POLICY_INITIALIZATION_FAILED);
		}
		try {
			this.policyAutoId = data.get(POLICY_AUTO_ID) == null ? -1 : WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
		} catch (NumberFormatException e) {
			LOGGER.log(Level.SEVERE, "Protection policy {0} has an invalid id {1}", new Object[] { name, data.get(POLICY_AUTO_ID) });
			throw new WAFConfigurationException(WAFConfigurationErrorCode.POLICY_INITIALIZATION_FAILED, e);
		}
	}

	/**
	 * @throws WAFConfigurationException POLICY_INITIALIZATION_FAILED when no policy type of that
	 *         TYPE is registered, or whatever the type's factory throws for invalid data
	 */
	public static WAFProtectionPolicy from(DataFormat<?> data) throws WAFConfigurationException {
		return ProtectionRuleEngineManager.newPolicy(data);
	}

	/**
	 * @return the id, or -1 when the data had none
	 */
	public long getPolicyAutoId() {
		return policyAutoId;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the TYPE in upper case
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the mode as configured ("learning" only reports), or null when none was given
	 */
	public String getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return type + " policy " + name + " (" + policyAutoId + ")";
	}
}
