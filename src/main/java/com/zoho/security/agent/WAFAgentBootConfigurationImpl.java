/*
 * Reads the agent's boot settings from a properties file once, at construction, into final fields
 * that the getters then return unchanged. The constructor resolves the file (an explicit path or
 * the default location), loads it into Properties, derives each value with its default, logs them
 * as JSON and finally runs validateProperties. A bad file therefore fails construction with a
 * WAFAgentInitialisationException instead of producing a half-checked object. Order matters:
 * properties must be assigned before getAgentPortFromConfig reads it, and every field must be set
 * before the JSON log and validation read them through the getters.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentInitialisationException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.util.ConfigLocationUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Agent boot configuration for WAF agent.
 */
public class WAFAgentBootConfigurationImpl implements WAFAgentBootConfiguration {

    private final static Logger LOGGER = Logger.getLogger(WAFAgentBootConfigurationImpl.class.getName());
    private final String appName;
    private final String portalID;
    private final String controlServerHost;
    private final int agentPort;
    private final String agentBuildConfigLocation;
    private final String agentDBLocation;
    private final AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE agentMode;
    private final String agentDCLocation;
    private final String intraDCSystemAuthKey;
    private final String intraDCSystemAuthAlgorithm;
    private final boolean isFirewallModuleEnabled;
    private final boolean isCaptchaModuleEnabled;
    private final boolean agentFileAccessEnabled;
    /**
     * Heartbeat interval in milliseconds; it is 300000 (five minutes) when unset, and validation
     * keeps it above 5000 and at most one hour.
     */
    private final long heartBeatInterval;
    /**
     * Raw loaded properties, kept so getProperties can expose keys that this class does not map to
     * a field.
     */
    private final Properties properties;

    /**
     * Agent config will be initialized based value present in zsec.properties
     *
     * @throws WAFAgentException if properties value is invalid
     */
    public WAFAgentBootConfigurationImpl() throws WAFAgentException {
        // A null path makes getZSecPropertiesFile fall back to the default file from
        // ConfigLocationUtil.
        this(null);
    }

    /**
     * Agent config will be initialized based value present in zsec.properties
     *
     * @param zsecPropertiesFilePath zsec properties file location
     * @throws WAFAgentException if properties value is invalid
     */
    public WAFAgentBootConfigurationImpl(String zsecPropertiesFilePath) throws WAFAgentException {
        // Throws before anything is loaded if the resolved file does not exist.
        File zsecPropertiesFile = getZSecPropertiesFile(zsecPropertiesFilePath);
        LOGGER.log(Level.INFO, "Properties loaded from location:{0}", zsecPropertiesFile.getPath());
        properties = WAFCommonUtil.convertFileAsProperties(zsecPropertiesFile);
        appName = properties.getProperty("zoho.security.app.name");
        portalID = properties.getProperty("zoho.security.portal.id");
        controlServerHost = properties.getProperty("zoho.security.control.server.url");
        // Must follow the assignment of properties, because getAgentPortFromConfig reads that
        // field rather than taking a parameter.
        agentPort = getAgentPortFromConfig();
        // Fails construction for a missing or unrecognised mode; there is no default mode.
        agentMode = getAgentMode(properties.getProperty("zoho.security.agent.mode"));
        agentBuildConfigLocation = properties.getProperty("zoho.security.build.config.location");
        agentDBLocation = properties.getProperty("zoho.security.remote.db.location");
        agentDCLocation = properties.getProperty("zoho.security.dc.location");
        heartBeatInterval = getHeartBeatInterval(properties.getProperty("zoho.security.heartbeat.interval"));
        intraDCSystemAuthKey = properties.getProperty("zoho.security.agent.authenticator.systemauth.intradc.privatekey");
        // Falls back to MD5withRSA, a standard JCA signature algorithm name, when the key is
        // absent.
        intraDCSystemAuthAlgorithm = properties.getProperty("zoho.security.agent.authenticator.systemauth.intradc.algorithm", "MD5withRSA");
        String firewallEnabledProp = properties.getProperty("zoho.security.waf.system.http.firewall.enable");
        // Any value other than "false" in any case, including an absent key, leaves the firewall
        // module on; both branches assign because the field is final.
        if ("false".equalsIgnoreCase(firewallEnabledProp)) {
            isFirewallModuleEnabled = false;
        } else {
            isFirewallModuleEnabled = true;
        }
        // Opposite default to the firewall flag: bypass is on only for "true" in any case, so an
        // absent or misspelt value means off.
        isCaptchaModuleEnabled = "true".equalsIgnoreCase(properties.getProperty("zoho.security.captcha.bypass.enable"));
        String fileaccess = properties.getProperty("zoho.security.agent.file.system.access.enable");
        // File access is enabled unless explicitly disabled or the agent runs in offline mode; an
        // explicit "true" wins in offline mode too (as in SecurityFrameworkBootConfiguration)
        if ("false".equalsIgnoreCase(fileaccess)) {
            agentFileAccessEnabled = false;
        } else if (isAgentOfflineMode() && !"true".equalsIgnoreCase(fileaccess)) {
            agentFileAccessEnabled = false;
        } else {
            agentFileAccessEnabled = true;
        }
        // Logged before validation, so rejected values still appear in the log.
        LOGGER.log(Level.INFO, "Loaded properties are:{0}", getConfigJsonFormat());
        validateProperties();
    }

    /**
     * Returns the parsed value when WAFCommonUtil.isValid accepts the string, otherwise 300000 ms;
     * e.g. "60000" gives 60000 and an absent key gives 300000. No range check happens here;
     * validateProperties does that later.
     */
    private long getHeartBeatInterval(String property) {
        if (WAFCommonUtil.isValid(property)) {
            return WAFCommonUtil.toLong(property);
        }
        return AgentBootConfigValue.DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME;
    }

    /**
     *
     * @return properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Existence is the only check, so any existing path passes here and reading problems are left
     * to convertFileAsProperties.
     */
    private File getZSecPropertiesFile(String zsecPropertiesLocation) throws WAFAgentInitialisationException {
        File zsecPropertiesFile;
        if (zsecPropertiesLocation == null) {
            zsecPropertiesFile = ConfigLocationUtil.getDefaultZsecPropertiesFile();
        } else {
            zsecPropertiesFile = new File(zsecPropertiesLocation);
        }

        if (!zsecPropertiesFile.exists()) {
            LOGGER.log(Level.SEVERE, "zsec properties not found. Configured file location: {0}", zsecPropertiesLocation);
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.BOOT_CONFIGURATION_NOT_EXISTS);
        }
        return zsecPropertiesFile;
    }

    /**
     * A parsed value of zero or below falls back to 8080; e.g. "9090" gives 9090, while "0" or
     * "-1" gives 8080. No upper bound is checked.
     */
    protected int getAgentPortFromConfig() {
        int agentPort = WAFCommonUtil.toInt(properties.getProperty("zoho.security.agent.port"));
        if (agentPort > 0) {
            return agentPort;
        }
        return AgentBootConfigValue.ZSEC_AGENT_PORT_DEFAULT;
    }

    /**
     * Enum.valueOf needs an exact, case-sensitive match of a constant name, so a lowercase
     * spelling of a valid mode is rejected. A bad name and a null value both end in
     * INVALID_AGENT_MODE; the final throw sits outside the try, so it propagates to the
     * constructor.
     */
    private AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE getAgentMode(String agentMode) throws WAFAgentInitialisationException {
        try {
            if (agentMode != null) {
                return AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.valueOf(agentMode);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.SEVERE, "Invalid agent mode :{0}", agentMode);
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.INVALID_AGENT_MODE);
        }
        LOGGER.log(Level.SEVERE, "Agent mode is null");
        throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.INVALID_AGENT_MODE);
    }

    /**
     * Stops at the first failure, in this order: portal ID, app name, DB location, control host in
     * ONLINE mode, heartbeat range, then validateProperty. Only null is rejected for portal ID and
     * app name, so an empty string passes.
     */
    private void validateProperties() throws WAFAgentException {
        if (getPortalID() == null) {
            LOGGER.log(Level.SEVERE, "Portal ID is Null");
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.PORTAL_NOT_CONFIGURED);
        }
        if (getAppName() == null) {
            LOGGER.log(Level.SEVERE, "App is null");
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.APP_NOT_CONFIGURED);
        }
        if (isAgentDBLocationInValid()) {
            LOGGER.log(Level.SEVERE, "Invalid Agent cache location.Location:{0}", getAgentDBLocation());
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.INVALID_AGENT_CACHE_LOCATION);
        }
        // Only ONLINE mode requires a control server host; other modes may leave it unset.
        if (getAgentMode() == AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.ONLINE && !WAFCommonUtil.isValid(getWAFControlServerHost())) {
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.INVALID_AGENT_MODE);
        }
        // The accepted range is 5001 to 3600000 ms inclusive: 5000 is rejected, 5001 passes,
        // 3600000 (one hour) passes and 3600001 fails. The 300000 default lies inside it.
        if (getHeartBeatIntervalTime() > TimeUnit.HOURS.toMillis(1) || getHeartBeatIntervalTime() <= 5000) {
            LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.INVALID_HEARTBEAT_INTERVAL,"interval should be between 5 seconds and 1 hour. Invalid agent heart beat interval :{0}"), getHeartBeatIntervalTime());
            throw new WAFAgentInitialisationException(WAFAgentInitialisationException.WAFAgentInitialisationErrorCode.INVALID_AGENT_HEART_BEAT_INTERVAL_TIME);
        }
        validateProperty();
    }

    /**
     *
     * @return true if agent db is invalid otherwise false
     */
    public boolean isAgentDBLocationInValid() {
        // The raw string must begin with the literal text ${home}, which is not expanded here;
        // e.g. "${home}/cache" is valid, while "/var/cache" or null is invalid.
        return getAgentDBLocation() == null || !getAgentDBLocation().startsWith("${home}");
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getPortalID() {
        return portalID;
    }

    @Override
    public String getWAFControlServerHost() {
        return controlServerHost;
    }

    @Override
    public int getAgentPort() {
        return agentPort;
    }

    @Override
    public AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE getAgentMode() {
        return agentMode;
    }

    @Override
    public String getAgentBuildConfigLocation() {
        return agentBuildConfigLocation;
    }

    @Override
    public String getAgentDBLocation() {
        return agentDBLocation;
    }

    @Override
    public String getAgentDCLocation() {
        return agentDCLocation;
    }

    @Override
    public boolean isHttpFWModuleEnabled() {
        return isFirewallModuleEnabled;
    }

    @Override
    public boolean isCaptchaModuleByPassEnabled() {
        return isCaptchaModuleEnabled;
    }

    @Override
    public long getHeartBeatIntervalTime() {
        return heartBeatInterval;
    }

    public String getIntraDCSystemAuthAlgorithm() {
        return intraDCSystemAuthAlgorithm;
    }

    public String getIntraDCSystemAuthKey() {
        return intraDCSystemAuthKey;
    }

    @Override
    public boolean isAgentFileAccessEnabled() {
        return agentFileAccessEnabled;
    }

    /**
     * Builds the JSON logged by the constructor, keyed by the same names read from the file but
     * holding the derived values after defaults; the intra-DC auth key is not among the entries.
     */
    private JSONObject getConfigJsonFormat() {
        JSONObject bootConfig = new JSONObject();
        bootConfig.put("zoho.security.app.name", getAppName());
        bootConfig.put("zoho.security.portal.id", getPortalID());
        bootConfig.put("zoho.security.control.server.url", getWAFControlServerHost());
        bootConfig.put("zoho.security.agent.port", getAgentPort());
        bootConfig.put("zoho.security.agent.mode", getAgentMode());
        bootConfig.put("zoho.security.build.config.location", getAgentBuildConfigLocation());
        bootConfig.put("zoho.security.remote.db.location", getAgentDBLocation());
        bootConfig.put("zoho.security.dc.location", getAgentDCLocation());
        bootConfig.put("zoho.security.agent.authenticator.systemauth.intradc.algorithm", getIntraDCSystemAuthAlgorithm());
        bootConfig.put("zoho.security.waf.system.http.firewall.enable", isHttpFWModuleEnabled());
        bootConfig.put("zoho.security.captcha.bypass.enable", isCaptchaModuleByPassEnabled());
        bootConfig.put("zoho.security.agent.file.system.access.enable", isAgentFileAccessEnabled());
        bootConfig.put("zoho.security.application.context", getContextName());
        bootConfig.put("zoho.security.heartbeat.interval", getHeartBeatIntervalTime());
        return bootConfig;
    }
}
