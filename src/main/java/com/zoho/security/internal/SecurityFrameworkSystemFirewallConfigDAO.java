/*
 * A system firewall configuration DAO backed by security filter properties. The base class
 * receives the portal and app data together with the filter's HTTP templates. The captcha, RASP
 * and API security sections are taken directly from the filter properties instead of from the data
 * trees.
 */
package com.zoho.security.internal;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.SystemFirewallConfigurationDAO;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.util.format.DataFormat;

public class SecurityFrameworkSystemFirewallConfigDAO extends SystemFirewallConfigurationDAO {

    private final SecurityFilterProperties secFilterProperties;
    
    public SecurityFrameworkSystemFirewallConfigDAO(AgentBroker agentBroker, SecurityFilterProperties secFilterProperties, DataFormat portalSystemConfigData, DataFormat appSystemConfigData) throws WAFConfigurationException, ConfigValidationException {
        // The HTTP templates are read from the parameter because super must run before the field
        // can be assigned.
        super(agentBroker, portalSystemConfigData, appSystemConfigData, secFilterProperties.getHttpTemplates());
        this.secFilterProperties = secFilterProperties;
    }

    @Override
    protected CaptchaConfiguration getCaptchaConfiguration() {
        return secFilterProperties.getCaptchaConfiguration();
    }

    @Override
    protected RASPConfiguration getRASPConfiguration() {
        return secFilterProperties.getRASPConfiguration();
    }

    @Override
    protected APISecurityConfiguration getAPISecurityConfiguration() {
        // An empty Optional becomes null. Otherwise its content is cast to
        // APISecurityConfiguration, which throws ClassCastException if it is any other type.
        return secFilterProperties.getAPISecurityConfiguration().orElse(null);
    }

}
