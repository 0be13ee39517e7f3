/*
 * Keeps the last stored configuration as two sections, PORTAL and APP, and serves every section
 * getter from them. storeToDB is the only method that changes that state, because the archive,
 * clear and primary-config operations do nothing here. Getters wrap the section's CONFIGURATION
 * children, plus POLICY for the HTTP firewall, in new JSON objects from getFormatter(). Some
 * getters return null when data is absent and others return an empty object, and
 * RemoteConfigStoreProvider's defaults rely on that difference when assembling full documents.
 * createFreshAndStoreData builds a separate instance and leaves this one untouched.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-memory implementation of RemoteConfigStoreProvider.
 * Note: No persistence - config is lost on agent restart.
 */
public class InMemoryRemoteConfigStore implements RemoteConfigStoreProvider {
    
    private static final Logger LOGGER = Logger.getLogger(InMemoryRemoteConfigStore.class.getName());
    
    /**
     * Both sections stay null until storeToDB receives non-null data, and storeToDB(null) sets
     * them back to null.
     */
    private DataFormat portalData;
    private DataFormat appData;
    
    public InMemoryRemoteConfigStore() {
        LOGGER.log(Level.INFO, "InMemoryRemoteConfigStore initialized");
    }
    
    @Override
    public Collection<DataFormat> getPortalConfigProperty() throws WAFRemoteConfigurationException {
        // The CONFIGURATION children are returned as held, not wrapped, and the result may itself
        // be null.
        if (portalData == null) {
            return null;
        }
        return portalData.getAllChildAsFormat("CONFIGURATION");
    }

    @Override
    public DataFormat getPortalAMWData() throws WAFRemoteConfigurationException {
        // AMW, TIP and the HTTP API firewall all wrap the same portal CONFIGURATION list, so the
        // assembled portal document repeats it under several keys.
        if (portalData == null || portalData.getAllChildAsFormat("CONFIGURATION") == null) {
            return null;
        }
        DataFormat amwConfig = getFormatter().newInstance();
        amwConfig.putChildViaFormat("CONFIGURATION", portalData.getAllChildAsFormat("CONFIGURATION"));
        return amwConfig;
    }

    @Override
    public DataFormat getPortalHttpFirewall() throws WAFRemoteConfigurationException {
        // This getter never returns null: with no portal stored it returns an empty object, and
        // otherwise it returns whichever of CONFIGURATION and POLICY exist.
        DataFormat fullData = getFormatter().newInstance();
        if (portalData == null) {
            return fullData;
        }
        
        Collection<DataFormat> data = portalData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            fullData.putChildViaFormat("CONFIGURATION", data);
        }
        data = portalData.getAllChildAsFormat("POLICY");
        if (data != null) {
            fullData.putChildViaFormat("POLICY", data);
        }
        return fullData;
    }

    @Override
    public DataFormat getPortalTIPData() throws WAFRemoteConfigurationException {
        DataFormat fullData = null;
        if (portalData != null && portalData.getAllChildAsFormat("CONFIGURATION") != null) {
            fullData = getFormatter().newInstance();
            fullData.putChildViaFormat("CONFIGURATION", portalData.getAllChildAsFormat("CONFIGURATION"));
        }
        return fullData;
    }

    @Override
    public DataFormat getPortalHttpAPIFirewall() throws WAFRemoteConfigurationException {
        // This getter is never null either: it returns an empty object unless CONFIGURATION
        // exists, and in that case a new object holding it.
        DataFormat fullData = getFormatter().newInstance();
        if (portalData != null && portalData.getAllChildAsFormat("CONFIGURATION") != null) {
            fullData = getFormatter().newInstance();
            fullData.putChildViaFormat("CONFIGURATION", portalData.getAllChildAsFormat("CONFIGURATION"));
        }
        return fullData;
    }

    @Override
    public DataFormat getAppDetails() throws WAFConfigurationException {
        // Only APP_AUTO_ID is exposed, and the method returns null when there is no app section or
        // the ID is missing.
        if (appData == null || appData.get("APP_AUTO_ID") == null) {
            return null;
        }
        DataFormat fullData = getFormatter().newInstance();
        Object appAutoId = appData.get("APP_AUTO_ID");
        fullData.put("APP_AUTO_ID", appAutoId);
        return fullData;
    }

    @Override
    public Collection<DataFormat> getAppJavaInstrumentation() throws WAFRemoteConfigurationException {
        if (appData == null) {
            return null;
        }
        return appData.getAllChildAsFormat("JAVA_INSTRUMENTATION_CONFIG");
    }

    @Override
    public Collection<DataFormat> getAppConfigProperty() throws WAFRemoteConfigurationException {
        if (appData == null) {
            return null;
        }
        return appData.getAllChildAsFormat("CONFIGURATION");
    }

    @Override
    public DataFormat getAppAMWData() throws WAFRemoteConfigurationException {
        DataFormat amwConfig = null;
        if (appData != null && appData.getAllChildAsFormat("CONFIGURATION") != null) {
            amwConfig = getFormatter().newInstance();
            amwConfig.putChildViaFormat("CONFIGURATION", appData.getAllChildAsFormat("CONFIGURATION"));
        }
        return amwConfig;
    }

    @Override
    public DataFormat getAppTIPData() throws WAFRemoteConfigurationException {
        DataFormat fullData = null;
        if (appData != null && appData.getAllChildAsFormat("CONFIGURATION") != null) {
            fullData = getFormatter().newInstance();
            fullData.putChildViaFormat("CONFIGURATION", appData.getAllChildAsFormat("CONFIGURATION"));
        }
        return fullData;
    }

    @Override
    public DataFormat getAppHttpFirewall() throws WAFRemoteConfigurationException {
        // As on the portal side, this returns an empty object rather than null when no app is
        // stored.
        DataFormat fullData = getFormatter().newInstance();
        if (appData == null) {
            return fullData;
        }
        
        Collection<DataFormat> data = appData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            fullData.putChildViaFormat("CONFIGURATION", data);
        }
        data = appData.getAllChildAsFormat("POLICY");
        if (data != null) {
            fullData.putChildViaFormat("POLICY", data);
        }
        return fullData;
    }

    @Override
    public DataFormat getAppHttpAPIFirewall() throws WAFRemoteConfigurationException {
        // The result is an empty object when there is no app CONFIGURATION, so the assembled app
        // document always has this key.
        DataFormat fullData = getFormatter().newInstance();
        if (appData != null && appData.getAllChildAsFormat("CONFIGURATION") != null) {
            fullData.putChildViaFormat("CONFIGURATION", appData.getAllChildAsFormat("CONFIGURATION"));
        }
        return fullData;
    }

    @Override
    public DataFormat getRASPConfiguration() throws WAFRemoteConfigurationException {
        // The RASP view wraps the same app CONFIGURATION list as the AMW and TIP views.
        DataFormat fullData = null;
        if (appData != null && appData.getAllChildAsFormat("CONFIGURATION") != null) {
            fullData = getFormatter().newInstance();
            fullData.putChildViaFormat("CONFIGURATION", appData.getAllChildAsFormat("CONFIGURATION"));
        }
        return fullData;
    }

    @Override
    public DataFormat getCaptchaConfiguration() throws WAFRemoteConfigurationException {
        // The first CAPTCHA_CONFIGURATION child is returned directly rather than wrapped in a new
        // object.
        if (appData != null && appData.getFirstChildAsFormat("CAPTCHA_CONFIGURATION") != null) {
            return appData.getFirstChildAsFormat("CAPTCHA_CONFIGURATION");
        }
        return null;
    }

    @Override
    public void storeToDB(DataFormat configData) {
        // A null configuration wipes both sections, after which every getter returns null or an
        // empty object.
        if (configData == null) {
            LOGGER.log(Level.SEVERE, "Configuration is null");
            this.portalData = null;
            this.appData = null;
            return;
        }
        // Each section is replaced, not merged, so data held from an earlier call does not survive
        // this one.
        DataFormat portal = configData.getFirstChildAsFormat("PORTAL");
        this.portalData = portal;
        DataFormat app = configData.getFirstChildAsFormat("APP");
        this.appData = app;
        LOGGER.log(Level.INFO, "In-memory remote config: storeToDB completed");
    }

    /**
     * Nothing is cached, archived or staged here, so these lifecycle calls leave the state
     * unchanged and never throw.
     */
    @Override
    public void clearAllTempConfig() throws WAFRemoteConfigurationException {
    }

    @Override
    public void clearLocalCache() throws WAFRemoteConfigurationException {
    }

    @Override
    public void clearFreshConfig() throws WAFRemoteConfigurationException {
    }

    @Override
    public void clearArchiveConfig() throws WAFRemoteConfigurationException {
    }

    @Override
    public void archive() throws WAFRemoteConfigurationException {
    }

    @Override
    public void revertArchive() throws WAFRemoteConfigurationException {
    }

    @Override
    public void makePrimaryConfig() throws WAFRemoteConfigurationException {
    }

    @Override
    public RemoteConfigStoreProvider createFreshAndStoreData(DataFormat configurationData) throws WAFRemoteConfigurationException {
        // The new store starts empty, and if configurationData is null it stays empty, with every
        // getter returning null or an empty object.
        InMemoryRemoteConfigStore fresh = new InMemoryRemoteConfigStore();
        if (configurationData != null) {
            fresh.storeToDB(configurationData);
        }
        LOGGER.log(Level.INFO, "In-memory remote config: fresh store created from config data");
        return fresh;
    }

    @Override
    public FormatFactory getFormatter() {
        // Always JSON, so every object built by newInstance in this class is a JSON DataFormat.
        return FormatFactory.JSON;
    }
}
