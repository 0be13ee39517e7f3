/*
 * Extends the WAF configuration manager so that the system firewall configuration is built from
 * security filter data and then given proxy and antimalware client settings. mergeConfig runs once
 * in the constructor and again after every successful reInitConfiguration, so each newly loaded
 * configuration receives both additions. The antimalware step reads the server from the firewall
 * configuration and copies timeouts and failure handling from the filter's local provider when one
 * exists. It then publishes the resulting provider to the filter properties and its client factory
 * to the firewall configuration.
 */
package com.zoho.security.internal;

import com.adventnet.iam.security.ProxyConfig;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityFrameworkBootConfiguration;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.config.SystemFirewallConfigurationDAO;
import com.zoho.security.agent.config.WAFBuildConfigStore;
import com.zoho.security.agent.config.WAFConfigurationManager;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.amw.AMWConfigurationProvider;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFrameworkConfigurationManager  extends WAFConfigurationManager {

    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkConfigurationManager.class.getName());

    public SecurityFrameworkConfigurationManager(AgentBroker broker) throws WAFAgentException {
        super(broker);
        // This call has to follow super, because only then does getCurrentConfiguration return the
        // configuration set up by the base constructor.
        mergeConfig(getCurrentConfiguration().getSystemFWConfig());
    }

    @Override
    protected WAFBuildConfigStore getNewBuildConfigStore() {
        return new SecurityFrameworkBuildConfigStore(agentBroker);
    }

    @Override
    protected SystemFirewallConfigurationDAO getNewBuildConfigDAO(DataFormat portalData, DataFormat appData) throws WAFConfigurationException, ConfigValidationException {
        // The filter properties are passed in so the DAO can take the captcha, RASP and API
        // security sections from them.
        return new SecurityFrameworkSystemFirewallConfigDAO(agentBroker, ((SecurityFrameworkBootConfiguration) agentBroker.getAgentBootConfig()).getSecurityFilterProperties(), portalData, appData);
    }

    @Override
    public boolean reInitConfiguration(DataFormat fullConfigData) {
        boolean reInitStatus = super.reInitConfiguration(fullConfigData);
        // Merging happens only after a reload the base class reports as successful. When it
        // reports false, proxy and antimalware settings are left untouched.
        if (reInitStatus) {
            mergeConfig(getCurrentConfiguration().getSystemFWConfig());
        }
        return reInitStatus;
    }

    protected void mergeConfig(SystemFirewallConfiguration systemConfig) {
        setHttpProxy(systemConfig);
        setAMWClient(systemConfig);
    }

    private void setAMWClient(SystemFirewallConfiguration systemConfig) {
        try {
            String avServerVal = systemConfig.getZohoAMWConfiguration().getAVServer();
            SecurityFilterProperties secFilterProperties = ((SecurityFrameworkBootConfiguration)agentBroker.getAgentBootConfig()).getSecurityFilterProperties();
            if (avServerVal != null) {
                // The value must split into exactly two parts. For example, "av.local:3310" gives
                // host av.local and port 3310. A value with no colon or with several colons is
                // skipped without changing or logging anything. A non-numeric port makes parseInt
                // throw NumberFormatException.
                String[] avServer = avServerVal.split(":");
                if (avServer.length == 2) {
                    String host = avServer[0];
                    int port = Integer.parseInt(avServer[1]);
                    String icapConfig = null;
                    String restApiConfig = null;
                    ZohoAMWConfiguration remoteClamconfig = new ZohoAMWConfiguration(host, port);
                    AMWConfigurationProvider avConfig = secFilterProperties.getAMWConfigurationProvider();
                    // Local settings are used only when the filter has its own provider. In that
                    // case timeouts, the instrumentation flag and failure actions are copied from
                    // its configuration, and the ICAP and REST API vendor settings are read from
                    // the security properties. Without a provider, the remote configuration keeps
                    // its constructor defaults and both vendor settings stay null.
                    if(avConfig != null) {
                        ZohoAMWConfiguration localClamconfig = avConfig.getZohoAMWConfiguration();
                        if (localClamconfig != null) {
                            remoteClamconfig.setReadTimeOut(localClamconfig.getReadTimeOut());
                            remoteClamconfig.setConnectionTimeOut(localClamconfig.getConnectionTimeOut());
                            remoteClamconfig.setZohoMalwareInstrumentation(localClamconfig.isZohoMalwareInstrumentationEnabled());
                            remoteClamconfig.setAMWFailureAction(localClamconfig.getAMWFailureAction());
                            remoteClamconfig.setAMWFailureActionExclusion(localClamconfig.getAMWFailureActionExclusion());
                        }
                        if(secFilterProperties.getSecurityProperties().containsKey("icap.av.config")) {
                            icapConfig = secFilterProperties.getSecurityProperties().getProperty("icap.av.config");
                            LOGGER.log(Level.INFO, "ICAP Vendor AV configured");
                        }
                        if (secFilterProperties.getSecurityProperties().containsKey("restapi.av.config")) {
                            restApiConfig = secFilterProperties.getSecurityProperties().getProperty("restapi.av.config");
                            LOGGER.log(Level.INFO, "REST API Vendor AV configured");
                        }
                    }
                    // If init throws one of the caught reflection exceptions, the error is logged
                    // and the filter properties keep their previous remote config. If client
                    // creation fails afterwards, the new provider has already been stored on the
                    // filter properties.
                    AMWConfigurationProvider avRemoteConfig = AMWConfigurationProvider.init(remoteClamconfig, icapConfig, restApiConfig);
                    secFilterProperties.setAVRemoteConfig(avRemoteConfig);
                    systemConfig.getZohoAMWConfiguration().setAMWClient(avRemoteConfig.newAntiMalwareClientProvider());
                    LOGGER.log(Level.SEVERE, "New AVConfig {0} : {1}", new Object[]{remoteClamconfig.getHost(), remoteClamconfig.getPort()});
                }
            } else {
                // With no server configured, the remote antimalware provider is cleared from the
                // filter properties.
                secFilterProperties.setAVRemoteConfig(null);
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting New AVConfig , Exception : ", e);
        }
    }

    private void setHttpProxy(SystemFirewallConfiguration systemConfig) {
        ((SecurityFrameworkBootConfiguration)agentBroker.getAgentBootConfig()).getSecurityFilterProperties();
        // The proxy configuration comes from a static accessor and is applied only when it exists
        // and is enabled. Otherwise the proxy setting of the system configuration stays as it was.
        ProxyConfig config = SecurityFilterProperties.getProxyConfig();
        if(config != null && config.isProxyEnabled()){
            systemConfig.setProxyConfig(config);
        }
    }
}
