/*
 * Builds one SystemFirewallConfiguration by merging build-time settings with optional remote
 * settings, module by module. getMasterSystemFirewallConfig first creates the base object from
 * remote values when the DAO is present and usable, otherwise from build values, then fills each
 * module through its getMaster* method. Property maps are merged by copying the build map and
 * overlaying remote entries, except keys listed in ConfigPropertyConstant.BUILD_CONFIG. Remote
 * failures in AMW, TIP and HTTP firewall go through createConfiguration, while RASP and Captcha
 * catch locally; all of these fall back to build data. Event and API firewall have no fallback,
 * and gRPC and API security come only from build configuration.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.config.CaptchaConfigurationSchema;
import com.zoho.security.config.RemoteConfigData;
import com.zoho.security.core.rule.WAFProtectionPolicy;
import com.zoho.security.pii.detector.PIIDetectorFactory;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.RASPConfigurationSchema;
import com.zoho.security.tip.config.TIPConfiguration;
import com.zoho.security.util.constant.ConfigPropertyConstant;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.CheckedSupplier;
import com.zoho.security.util.function.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WAFMasterSystemFirewallConfiguration class is responsible for merging the build time configuration and remote configuration
 */

public class WAFMasterSystemFirewallConfiguration {

    private static final Logger LOGGER = Logger.getLogger(WAFMasterSystemFirewallConfiguration.class.getName());

    /**
     * May be null, which means build configuration only; every getMaster* method except
     * getMasterJavaInstrumentationConfiguration checks it before use.
     */
    private final SystemFirewallConfigurationDAO remoteConfigDAO;

    /**
     * Its module getters are dereferenced without null checks, so it and each of its module
     * configurations must be non-null.
     */
    private final SystemFirewallConfiguration buildConfig;

    private AgentBroker agentBroker = null;


    /**
     * A null remoteConfiguration is accepted and makes every merge return build-derived values.
     */
    public WAFMasterSystemFirewallConfiguration(AgentBroker broker, SystemFirewallConfigurationDAO remoteConfiguration, SystemFirewallConfiguration buildConfiguration) {
        this.agentBroker = broker;
        this.remoteConfigDAO = remoteConfiguration;
        this.buildConfig = buildConfiguration;
    }

    /**
     * The base object is created before any module setter runs, and the modules are resolved in
     * the order shown. An exception from a module without a fallback (event or API firewall), or
     * from a failed fallback, propagates and aborts the whole merge. piiDetectorFactory is used
     * only for the API firewall module.
     */
    public SystemFirewallConfiguration getMasterSystemFirewallConfig(Function<PIIDetectorFactory, WAFConfigurationException> piiDetectorFactory) throws WAFConfigurationException {
        SystemFirewallConfiguration systemFirewallconfiguration = getMasterSystemFirewallConfiguration(agentBroker, buildConfig, remoteConfigDAO);
        systemFirewallconfiguration.setFirewallConfiguration(getMasterFireWallConfiguration());
        systemFirewallconfiguration.setAMWConfiguration(getMasterAMWConfiguration());
        systemFirewallconfiguration.setTIPConfiguration(getMasterTIPConfiguration());
        systemFirewallconfiguration.setAPIFirewallConfiguration(getMasterHttpAPIConfiguration(piiDetectorFactory));
        systemFirewallconfiguration.setRASPConfiguration(getMasterRASPConfiguration());
        systemFirewallconfiguration.setEventConfiguration(getMasterEventConfiguration());
        systemFirewallconfiguration.setCaptchaConfiguration(getMasterCaptchaConfiguration());
        systemFirewallconfiguration.setAPISecurityConfiguration(getMasterAPISecurityConfiguration());
        systemFirewallconfiguration.setGRPCConfiugration(getMasterGrpcConfiguration());
        LOGGER.log(Level.INFO, "Configuration merged successfully");

        return systemFirewallconfiguration;
    }

    private GrpcSecurityConfiguration getMasterGrpcConfiguration() {
        return buildConfig.getGRPCConfiguration();
    }

    /**
     * The parameters shadow the fields, but getMasterJavaInstrumentationConfiguration still reads
     * the fields, so callers should pass the same objects. Any Throwable on the remote path,
     * including one thrown while reading the DAO, is logged and replaced by a build-only
     * configuration. An exception from that build-only construction is not caught.
     */
    SystemFirewallConfiguration getMasterSystemFirewallConfiguration(AgentBroker agentBroker, SystemFirewallConfiguration buildConfig, SystemFirewallConfigurationDAO remoteConfigDAO)
            throws WAFConfigurationException {

        if (remoteConfigDAO != null) {
            try {
                return createSystemFirewallConfiguration(
                        agentBroker,
                        remoteConfigDAO.getAppAutoId(),
                        getMasterJavaInstrumentationConfiguration(),
                        getMasterConfigProperty(
                                remoteConfigDAO.getSystemFirewallConfigProperty(),
                                buildConfig.getSystemFirewallConfigProperty()
                        )
                );

            } catch (Throwable th) {
                // Falls through to the build-only construction below.
                LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to Intialize Remote SystemFirewallConfiguration, Using Build configuration "), th);
            }
        }

        return createSystemFirewallConfiguration(
                agentBroker,
                buildConfig.getAppAutoId(),
                buildConfig.getJavaInstrumentationConfigs(),
                buildConfig.getSystemFirewallConfigProperty()
        );

    }

    SystemFirewallConfiguration createSystemFirewallConfiguration(AgentBroker agentBroker, long appAutoId, Collection<WAFJavaInstrumentation> javaInstrumentationConfigs, Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException {
        return new SystemFirewallConfiguration(
                agentBroker,
                appAutoId,
                javaInstrumentationConfigs,
                configProperty
        );
    }

    /**
     * A non-null remote collection wins even when it is empty; only null falls back to the build
     * list. This is reached only after the caller has checked that remoteConfigDAO is non-null.
     */
    private Collection<WAFJavaInstrumentation> getMasterJavaInstrumentationConfiguration() {
        if(this.remoteConfigDAO.getJavaInstrumentationConfigs()!= null)
            return this.remoteConfigDAO.getJavaInstrumentationConfigs();

       return this.buildConfig.getJavaInstrumentationConfigs();

    }


    /**
     * Remote RASP data is used only when the DAO and its RASP data are both non-null. Remote
     * CONFIGURATION children whose NAME is in BUILD_CONFIG are dropped first. For example,
     * children named A and X, with X listed in BUILD_CONFIG, leave only A. RemoteConfigData.from
     * then combines the build data with the filtered remote data against the RASP schema.
     */
    RASPConfiguration getMasterRASPConfiguration() throws WAFConfigurationException {
        RASPConfiguration buildRASPConfig = this.buildConfig.getRASPConfiguration();
        if (remoteConfigDAO != null && remoteConfigDAO.getRemoteRASPConfigData()  != null) {
            DataFormat<?> remoteRASPConfigData = remoteConfigDAO.getRemoteRASPConfigData();
            // Filtering runs only when the CONFIGURATION attribute exists. It sits outside the try
            // below, so an exception here propagates instead of falling back.
            if (remoteRASPConfigData.get(RASPConfigurationSchema.CONFIGURATION.getAttributeName()) != null){
                Collection<DataFormat> remoteConfigPropertiesDatas = remoteRASPConfigData.getAllChildAsFormat(RASPConfigurationSchema.CONFIGURATION.getAttributeName());
                Collection<DataFormat> configPropertyData = new java.util.ArrayList<>();
                for (DataFormat remoteConfigProperty : remoteConfigPropertiesDatas) {
                    if(ConfigPropertyConstant.BUILD_CONFIG.contains(remoteConfigProperty.getString("NAME"))){
                        LOGGER.log(Level.WARNING,"Build config found in remote config: {0}. This should not be overridden by remote config.", remoteConfigProperty.getString("NAME"));
                    }else {
                        configPropertyData.add(remoteConfigProperty);
                    }
                }
                // Replaces the children inside remoteRASPConfigData, so the merge below sees only
                // the filtered list.
                remoteRASPConfigData.putChildViaFormat(RASPConfigurationSchema.CONFIGURATION.getAttributeName(), configPropertyData);

            }
            try {
                // Any failure in the merge or the constructor returns the unchanged build RASP
                // configuration.
                RASPConfiguration raspConfiguration = new RASPConfiguration(RemoteConfigData.from(buildRASPConfig.getConfigData(), remoteRASPConfigData, RASPConfigurationSchema.CONFIG_SCHEMA));
                LOGGER.log(Level.INFO, "RASP configuration loaded from remote configurations");
                return raspConfiguration;
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to Intialize Remote RASP Configuration, Using Build configuration "), t);
                return buildRASPConfig;
            }
        }
        return buildRASPConfig;

    }

    /**
     * With a DAO present, the remote AMW properties are merged over the build ones.
     * createConfiguration tries the merged map first and rebuilds from build properties only if
     * that fails.
     */
    ZohoAMWConfiguration getMasterAMWConfiguration() throws WAFConfigurationException {

        Map<String, WAFConfigProperty> buildConfigProps = this.buildConfig.getZohoAMWConfiguration().getConfigProperty();
        if (remoteConfigDAO == null) {
            return createZohoAMWConfiguration(buildConfigProps);
        }

        Map<String, WAFConfigProperty> remoteConfigProps = remoteConfigDAO.getAMWConfigProperty();
        Map<String, WAFConfigProperty> configProperty = getMasterConfigProperty(remoteConfigProps, buildConfigProps);
        return createConfiguration(
                "AMW_CONFIGURATION",
                () -> createZohoAMWConfiguration(configProperty),
                () -> createZohoAMWConfiguration(buildConfigProps)
        );
    }

    ZohoAMWConfiguration createZohoAMWConfiguration(Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException {
        return new ZohoAMWConfiguration(configProperty);
    }

    /**
     * Same flow as AMW: merged properties first, build-only properties as the fallback.
     */
    TIPConfiguration getMasterTIPConfiguration() throws WAFConfigurationException {
        Map<String, WAFConfigProperty> buildConfigProps = this.buildConfig.getTIPConfiguration().getConfigProperty();
        if (remoteConfigDAO == null) {
            return  createTIPConfiguration(buildConfigProps);

        }

        Map<String, WAFConfigProperty> remoteConfigProps = remoteConfigDAO.getTIPConfigProperty();
        Map<String, WAFConfigProperty> configProperty = getMasterConfigProperty(remoteConfigProps, buildConfigProps);
        return createConfiguration(
                "TIP_CONFIGURATION",
                () -> createTIPConfiguration(configProperty),
                () -> createTIPConfiguration(buildConfigProps )
        );
    }

    TIPConfiguration createTIPConfiguration(Map<String, WAFConfigProperty> configProperty) throws WAFConfigurationException {
        return new TIPConfiguration(configProperty);
    }

    /**
     * Remote protection policies, when the remote configuration has any, are used in the primary
     * attempt; the no-DAO path and the fallback pass the build policies with build properties.
     */
    HttpFirewallConfiguration getMasterFireWallConfiguration() throws WAFConfigurationException {

        Map<String, WAFConfigProperty> buildConfigProps = this.buildConfig.getHttpFirewallConfig().getConfigProperty();
        if (remoteConfigDAO == null) {
            return createHttpFirewallConfiguration(buildConfigProps,this.buildConfig.getHttpFirewallConfig().getPolicies());
        }

        Map<String, WAFConfigProperty> remoteConfigProps = remoteConfigDAO.getHttpFirewallConfigProperty();
        Map<String, WAFConfigProperty> configProperty = getMasterConfigProperty(remoteConfigProps, buildConfigProps);

        Collection<WAFProtectionPolicy> policies = remoteConfigDAO.getPolicies() != null ? remoteConfigDAO.getPolicies() : this.buildConfig.getHttpFirewallConfig().getPolicies();

        return createConfiguration(
                "HTTP_FIREWALL_CONFIGURATION",
                () -> createHttpFirewallConfiguration(configProperty,policies),
                () -> createHttpFirewallConfiguration(buildConfigProps,this.buildConfig.getHttpFirewallConfig().getPolicies() )
        );
    }

    HttpFirewallConfiguration createHttpFirewallConfiguration(Map<String, WAFConfigProperty> configProperty, Collection<WAFProtectionPolicy> policies){
        return new HttpFirewallConfiguration(configProperty,policies);
    }

    /**
     * The event configuration receives both the merged map and the untouched build map. There is
     * no try or fallback here, so a constructor failure propagates to
     * getMasterSystemFirewallConfig.
     */
    EventConfiguration getMasterEventConfiguration() throws WAFConfigurationException {
        Map<String, WAFConfigProperty> buildConfigProps = this.buildConfig.getEventConfiguration().getConfigProperty();
        if (remoteConfigDAO == null) {
            return createEventConfiguration(buildConfigProps,null);
        }
        Map<String, WAFConfigProperty> remoteConfigProps = remoteConfigDAO.getEventConfigProperty();
        Map<String, WAFConfigProperty> configProperty = getMasterConfigProperty(remoteConfigProps, buildConfigProps);
        return createEventConfiguration(configProperty,buildConfigProps);
    }

    APISecurityConfiguration getMasterAPISecurityConfiguration() {
        return this.buildConfig.getAPISecurityConfiguration();
    }

    /**
     * Works like RASP, merging build and remote data through the schema, but without removing
     * BUILD_CONFIG names from the remote data. Any failure returns the build captcha
     * configuration.
     */
    CaptchaConfiguration getMasterCaptchaConfiguration() throws WAFConfigurationException {
        CaptchaConfiguration buildCaptchaConfig = this.buildConfig.getCaptchaConfiguration();
        if (remoteConfigDAO != null && remoteConfigDAO.getRemoteCaptchaConfigData() != null) {
            DataFormat<?> remoteCaptchaConfigData = remoteConfigDAO.getRemoteCaptchaConfigData();
            try {
                CaptchaConfiguration captchaConfiguration = new CaptchaConfiguration(RemoteConfigData.from(buildCaptchaConfig.getConfigData(), remoteCaptchaConfigData, CaptchaConfigurationSchema.CONFIG_SCHEMA));
                LOGGER.log(Level.INFO, "Captcha configuration loaded from remote configurations");
                return captchaConfiguration;
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to Intialize Remote CaptchaConfiguration, Using Build configuration "), t);
                return buildCaptchaConfig;
            }

        }
        return buildCaptchaConfig;
    }

    EventConfiguration createEventConfiguration(Map<String, WAFConfigProperty> configProperty,Map<String, WAFConfigProperty> buildConfigProps) throws WAFConfigurationException {
        return new EventConfiguration(configProperty,buildConfigProps);
    }

    /**
     * Properties are merged like the other modules, but with no fallback. A failure in the
     * HttpAPIFirewallConfiguration constructor propagates. App protection, policies, locations and
     * IP groups come from the remote configuration when it has them, else from the build one.
     */
    HttpAPIFirewallConfiguration getMasterHttpAPIConfiguration(Function<PIIDetectorFactory, WAFConfigurationException> piiDetectorFactory) throws WAFConfigurationException {

        Map<String, WAFConfigProperty> buildConfigProps = this.buildConfig.getAPIFirewallConfig().getConfigProperty();
        if (remoteConfigDAO == null) {
            return new HttpAPIFirewallConfiguration(buildConfigProps, piiDetectorFactory).withSections(this.buildConfig.getAPIFirewallConfig(), null);
        }
        Map<String, WAFConfigProperty> remoteConfigProps = remoteConfigDAO.getAPIFirewallConfigProperty();
        Map<String, WAFConfigProperty> configProperty = getMasterConfigProperty(remoteConfigProps, buildConfigProps);
        return new HttpAPIFirewallConfiguration(configProperty,piiDetectorFactory).withSections(remoteConfigDAO.getAPIFirewallConfiguration(), this.buildConfig.getAPIFirewallConfig());
    }

    /**
     * With build {A:1, B:2} and remote {B:3, C:4, X:5}, where X is in BUILD_CONFIG, the result is
     * {A:1, B:3, C:4}. Remote values win on shared keys, except for build-only keys.
     */
    Map<String, WAFConfigProperty> getMasterConfigProperty(Map<String, WAFConfigProperty> remoteConfig, Map<String, WAFConfigProperty> buildConfig) {
        // When the build map is null or empty, the remote map is returned as is: not copied, not
        // filtered by BUILD_CONFIG, and null if the remote map is null.
        if (buildConfig == null || buildConfig.isEmpty()) {
            LOGGER.log(Level.INFO, "config property loaded from remote configurations");
            return remoteConfig;
        }
        // Copies the build map so that overlaying remote entries never changes the build
        // configuration's own map.
        Map<String, WAFConfigProperty> config = new HashMap<>(buildConfig);
        if (remoteConfig == null || remoteConfig.isEmpty()) {
            LOGGER.log(Level.INFO, "config property loaded from build configurations");
            return config;
        }
        for (Map.Entry<String, WAFConfigProperty> entry : remoteConfig.entrySet()) {
            String key = entry.getKey();
            // Keys in BUILD_CONFIG keep their build value (or stay absent) whatever remote sends;
            // only a warning is logged.
            if(ConfigPropertyConstant.BUILD_CONFIG.contains(key)){
                LOGGER.log(Level.WARNING,"Build config found in remote config: {0}. This should not be overridden by remote config.",key);
            }else{
                WAFConfigProperty value = entry.getValue();
                config.put(key, value);
            }
        }
        LOGGER.log(Level.INFO, "config property loaded from build and remote configurations");
        return config;
    }

    /**
     * Remote regex entries replace build entries with the same id, without any BUILD_CONFIG
     * filtering. For example, build {1:a, 2:b} with remote {2:c, 3:d} gives {1:a, 2:c, 3:d}. An
     * empty build map returns the remote map itself.
     */
    private Map<Long, WAFRegexConfiguration> getMasterRegex(Map<Long, WAFRegexConfiguration> remoteRegex, Map<Long, WAFRegexConfiguration> buildRegex) {
        if (buildRegex == null || buildRegex.isEmpty()) {
            LOGGER.log(Level.INFO, "Regex loaded from remote configurations");
            return remoteRegex;
        }

        Map<Long, WAFRegexConfiguration> regexConfig = new HashMap<>(buildRegex);
        if (remoteRegex == null || remoteRegex.isEmpty()) {
            LOGGER.log(Level.INFO, "Regex loaded from build configurations");
            return regexConfig;
        }
        regexConfig.putAll(remoteRegex);
        LOGGER.log(Level.INFO, "Regex loaded from build and remote configurations");

        return regexConfig;
    }

    /**
     * The primary supplier's failure, including unchecked errors, is only logged before the
     * fallback is tried. Only a failure of the fallback reaches the caller.
     */
    private <T> T createConfiguration(String moduleName, CheckedSupplier<T, WAFConfigurationException> primaryCreation, CheckedSupplier<T, WAFConfigurationException> fallbackCreation) throws WAFConfigurationException {
        try {
            return primaryCreation.get();
        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to Intialize module: " + moduleName), th);
            try {
                return fallbackCreation.get();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, WAFConfigurationException.getConfigUpdateFailedMessage("Unable to Intialize build module: " + moduleName), t);
                // The rethrow compiles because the catch parameter is effectively final, so Java's
                // precise rethrow limits it to WAFConfigurationException or unchecked throwables
                // from the supplier.
                throw t;
            }
        }
    }

}
