/*
 * A protection policy on the client address (TYPE REMOTE_IP). Its RULES are IP rules that allow,
 * block or report addresses by category (Tor, malicious, proxy, bot, anonymous), by IP group, by
 * address or by an address condition. ALLOW_INTERNAL (default false) lets internal addresses pass
 * without the rules, and SKIP_OTHERS (default false) stops at the first allow rule that matches.
 */
package com.zoho.security.agent.protection.policy;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.core.rule.IPRule;
import com.zoho.security.core.rule.Rule;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFRemoteIPProtectionPolicy extends WAFProtectionPolicy {

	private static final Logger LOGGER = Logger.getLogger(WAFRemoteIPProtectionPolicy.class.getName());

	public static final String ALLOW_INTERNAL = "ALLOW_INTERNAL";
	public static final String SKIP_OTHERS = "SKIP_OTHERS";
	public static final String RULES = "RULES";

	private final boolean allowInternal;
	private final boolean skipOthers;
	/**
	 * Null when the policy has no rules.
	 */
	private final List<Rule> policyRules;

	/**
	 * @throws WAFConfigurationException POLICY_INITIALIZATION_FAILED when the policy or one of its
	 *         rules is invalid
	 */
	public WAFRemoteIPProtectionPolicy(DataFormat<?> data) throws WAFConfigurationException {
		super(data);
		this.allowInternal = WAFCommonUtil.toBoolean(data.get(ALLOW_INTERNAL));
		this.skipOthers = WAFCommonUtil.toBoolean(data.get(SKIP_OTHERS));
		@SuppressWarnings("rawtypes")
		Collection<DataFormat> rulesData = data.getAllChildAsFormat(RULES);
		if (rulesData == null) {
			this.policyRules = null;
			return;
		}
		List<Rule> rules = new ArrayList<>();
		for (DataFormat<?> ruleData : rulesData) {
			try {
				rules.add(new IPRule(ruleData));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Invalid rule in remote IP protection policy {0}: {1}", new Object[] { getName(), e.getMessage() });
				throw new WAFConfigurationException(WAFConfigurationErrorCode.POLICY_INITIALIZATION_FAILED, e);
			}
		}
		this.policyRules = Collections.unmodifiableList(rules);
	}

	public boolean allowInternal() {
		return allowInternal;
	}

	public boolean isSkipOthers() {
		return skipOthers;
	}

	/**
	 * @return the rules in order, or null when the policy has none
	 */
	public List<Rule> getPolicyRules() {
		return policyRules;
	}
}
