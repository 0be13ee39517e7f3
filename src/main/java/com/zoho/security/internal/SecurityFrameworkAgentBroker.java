/*
 * Specializes the agent broker for the security filter. It supplies its own state manager,
 * configuration manager and authenticator, builds a captcha manager only when the filter enables
 * captcha, and rebuilds the captcha module at runtime when either of two SAS configuration keys
 * changes. The constructor stores the deployment path, hands the filter's security properties to
 * the base broker and registers those key listeners as its last step.
 */
package com.zoho.security.internal;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityFrameworkBootConfiguration;
import com.zoho.security.agent.AgentAuthenticator;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.AgentStateManager;
import com.zoho.security.agent.IntraDCSystemAuthenticator;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.config.WAFConfigurationManager;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.captcha.CaptchaStore;
import com.zoho.security.captcha.config.CaptchaConfigPropertySchema;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.internal.util.SASConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityFrameworkAgentBroker extends AgentBroker {

    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkAgentBroker.class.getName());

    private final String deploymentPath;
    
    public SecurityFrameworkAgentBroker(WAFAgentBootConfiguration agentConfig, SecurityFilterProperties sfProperties, String deploymentPath) throws WAFAgentException {
        super(agentConfig);
        this.deploymentPath=deploymentPath;
        // sfProperties must be non-null; otherwise a NullPointerException is thrown here, after
        // the base constructor has already run.
        setProperties(sfProperties.getSecurityProperties());
        initSASConfigurationListeners();
    }
    
    

    @Override
    protected AgentStateManager newAgentStateManager(AgentBroker agentBroker) throws WAFAgentException {
        return new SecurityFrameworkDataStore(agentBroker);
    }

    @Override
    protected WAFConfigurationManager newConfigurationManager(AgentBroker broker) throws WAFAgentException {
        return new SecurityFrameworkConfigurationManager(broker);
    }

    @Override
    protected AgentAuthenticator getNewAgentAuthenticator() throws WAFAgentException {
        // The boot configuration must be a SecurityFrameworkBootConfiguration, or this cast throws
        // ClassCastException. A new authenticator is built on each call from the app name, signing
        // algorithm, private key and JWT-generation flag.
        SecurityFrameworkBootConfiguration bootConfig = (SecurityFrameworkBootConfiguration) getAgentBootConfig();
        return new IntraDCSystemAuthenticator(bootConfig.getAppName(), bootConfig.getintraDCSystemAuthAlgorithm(), bootConfig.getPrivateKey(), bootConfig.isEnabledJwtSystemAuthTokenGeneration());
    }
    
    /**
     * The filter properties are returned as Object, so callers must cast the result themselves.
     */
    public Object getSecFilterProperties() {
        return ((SecurityFrameworkBootConfiguration)getAgentBootConfig()).getSecurityFilterProperties();
    }



    public String getDeploymentPath() {
        return deploymentPath;
    }



    @Override
    protected CaptchaManager newCaptchaManager(CaptchaStore captchaStore, CaptchaConfiguration captchaConfiguration) throws CaptchaException {
        // The captcha flag is read from the boot configuration on every call. Returning null means
        // no captcha manager is created.
        if (((SecurityFrameworkBootConfiguration)getAgentBootConfig()).getSecurityFilterProperties().isCaptchaEnabled()) {
            return super.newCaptchaManager(captchaStore, captchaConfiguration);
        }
        return null;
    }

    private void initSASConfigurationListeners() {
        // Both keys go to the same handler, which tells them apart by the key it receives.
        SASConfigUtil.registerConfigListenerKey("zoho.security.captcha.bypass.enable", this::updateCaptchaModule);
        SASConfigUtil.registerConfigListenerKey(CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY.getAttributeName(), this::updateCaptchaModule);
    }

    /**
     * A bypass change first updates the flag in the boot configuration from the raw value. It then
     * rebuilds the captcha manager against the current system firewall configuration, restarts the
     * captcha schedulers and logs the flag, so the log shows the updated value. An encryption-key
     * change only rebuilds the manager, and its value is not read here. Any other key is ignored.
     */
    private void updateCaptchaModule(String key, String value) {
        if (CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY.getAttributeName().equals(key) ||
                "zoho.security.captcha.bypass.enable".equals(key)) {
            if ("zoho.security.captcha.bypass.enable".equals(key)) {
                ((SecurityFrameworkBootConfiguration)getAgentBootConfig()).updateCaptchaModuleByPass(value);
                getCaptchaManagerController().reinitCaptchaManager(getCurrentConfig().getSystemFWConfig());
                initCaptchaSchedulers();
                LOGGER.log(Level.INFO, "Captcha Module has been updated as {0} from SAS config", Boolean.valueOf(getAgentBootConfig().isCaptchaModuleByPassEnabled()));
            }
            if (CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY.getAttributeName().equals(key)) {
                getCaptchaManagerController().reinitCaptchaManager(getCurrentConfig().getSystemFWConfig());
                LOGGER.log(Level.INFO, "Captcha Challenge Token Encryption Key has been updated from SAS config");
            }
        }
    }

}
