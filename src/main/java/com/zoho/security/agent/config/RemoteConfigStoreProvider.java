/*
 * Defines a remote configuration store: lifecycle operations, storing new data, and getters for
 * each portal and app section. Implementations supply only the individual sections. The default
 * getPortalData and getAppData assemble them in a fixed order under fixed keys and skip sections
 * that are absent. A GeneralException raised while assembling is logged and rethrown as a
 * WAFRemoteConfigurationException carrying a portal or app specific error code.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface RemoteConfigStoreProvider extends WAFConfigStore {

    /**
     * As an interface field this logger is implicitly public, static and final, and it is shared
     * by both default methods.
     */
    Logger LOGGER = Logger.getLogger(RemoteConfigStoreProvider.class.getName());
    
    void clearAllTempConfig() throws WAFRemoteConfigurationException;
    
    void clearLocalCache() throws WAFRemoteConfigurationException;
    
    void clearFreshConfig() throws WAFRemoteConfigurationException;
    
    void clearArchiveConfig() throws WAFRemoteConfigurationException;
    
    void archive() throws WAFRemoteConfigurationException;
    
    void revertArchive() throws WAFRemoteConfigurationException;
    
    void makePrimaryConfig() throws WAFRemoteConfigurationException;

    /**
     * Creates a fresh instance of this store and populates it with the provided config data.
     *
     * @param configurationData the configuration data to store
     * @return a new RemoteConfigStoreProvider instance populated with the new data
     * @throws WAFRemoteConfigurationException if fresh store creation or data storage fails
     */
    RemoteConfigStoreProvider createFreshAndStoreData(DataFormat configurationData) throws WAFRemoteConfigurationException;
    
    void storeToDB(DataFormat configData) throws WAFRemoteConfigurationException;


    /**
     * For example, with InMemoryRemoteConfigStore holding portal CONFIGURATION list C and POLICY
     * P, the result is CONFIGURATION=C, AMW_CONFIGURATION={CONFIGURATION:C},
     * TIP_CONFIGURATION={CONFIGURATION:C}, HTTP_FIREWALL_CONFIGURATION={CONFIGURATION:C, POLICY:P}
     * and HTTP_API_FIREWALL_CONFIGURATION={CONFIGURATION:C}. With nothing stored, only the two
     * firewall keys appear, each holding an empty object.
     */
    @Override
    default DataFormat getPortalData() throws WAFRemoteConfigurationException {
        try {
            DataFormat fullData = this.getFormatter().newInstance();

            Collection<DataFormat> configPropertyData = getPortalConfigProperty();
            // Collections must pass WAFCommonUtil.isValid, while single sections only need to be
            // non-null.
            if (WAFCommonUtil.isValid(configPropertyData)) {
                fullData.putChildViaFormat("CONFIGURATION", configPropertyData);
            }

            DataFormat data = getPortalAMWData();
            if (data != null) {
                fullData.putChildViaFormat("AMW_CONFIGURATION", data);
            }

            data = getPortalTIPData();
            if (data != null) {
                fullData.putChildViaFormat("TIP_CONFIGURATION", data);
            }

            data = getPortalHttpFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_FIREWALL_CONFIGURATION", data);
            }

            data = getPortalHttpAPIFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_API_FIREWALL_CONFIGURATION", data);
            }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal config read failed. Exception: {0}", new Object[]{e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    Collection<DataFormat> getPortalConfigProperty() throws WAFRemoteConfigurationException;

    DataFormat getPortalAMWData() throws WAFRemoteConfigurationException;

    DataFormat getPortalHttpFirewall() throws WAFRemoteConfigurationException;

    DataFormat getPortalTIPData() throws WAFRemoteConfigurationException;

    DataFormat getPortalHttpAPIFirewall() throws WAFRemoteConfigurationException;

    @Override
    default DataFormat getAppData() throws WAFRemoteConfigurationException {
        try {
            DataFormat fullData = this.getFormatter().newInstance();

            DataFormat appDetails = getAppDetails();
            if (appDetails != null) {
                // Only APP_AUTO_ID is copied from the details, so any other key that getAppDetails
                // returns is dropped.
                fullData.put("APP_AUTO_ID", appDetails.get("APP_AUTO_ID"));
            }

            Collection<DataFormat> instrumentationData = getAppJavaInstrumentation();
            if (WAFCommonUtil.isValid(instrumentationData)) {
                fullData.putChildViaFormat("JAVA_INSTRUMENTATION_CONFIG", instrumentationData);
            }

            Collection<DataFormat> configPropertyData = getAppConfigProperty();
            if (WAFCommonUtil.isValid(configPropertyData)) {
                fullData.putChildViaFormat("CONFIGURATION", configPropertyData);
            }

            DataFormat data = getAppAMWData();
            if (data != null) {
                fullData.putChildViaFormat("AMW_CONFIGURATION", data);
            }

            data = getAppTIPData();
            if (data != null) {
                fullData.putChildViaFormat("TIP_CONFIGURATION", data);
            }

            data = getAppHttpFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_FIREWALL_CONFIGURATION", data);
            }

            data = getAppHttpAPIFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_API_FIREWALL_CONFIGURATION", data);
            }

            DataFormat raspConfigurationdata = getRASPConfiguration();
            if (raspConfigurationdata != null) {
                fullData.putChildViaFormat("RASP_CONFIGURATION", raspConfigurationdata);
            }

            DataFormat captchaConfigurationdata = getCaptchaConfiguration();
                if (captchaConfigurationdata != null) {
                    fullData.putChildViaFormat("CAPTCHA_CONFIGURATION", captchaConfigurationdata);
                }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App config read failed. and Exception: {0}", new Object[]{e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

     DataFormat getAppDetails() throws WAFConfigurationException;

     Collection<DataFormat> getAppJavaInstrumentation() throws WAFRemoteConfigurationException;

     Collection<DataFormat> getAppConfigProperty() throws WAFRemoteConfigurationException;

     DataFormat getAppAMWData() throws WAFRemoteConfigurationException;

     DataFormat getAppTIPData() throws WAFRemoteConfigurationException;

     DataFormat getAppHttpFirewall() throws WAFRemoteConfigurationException;

     DataFormat getAppHttpAPIFirewall() throws WAFRemoteConfigurationException;

     DataFormat getRASPConfiguration() throws WAFRemoteConfigurationException;

     DataFormat getCaptchaConfiguration() throws WAFRemoteConfigurationException;


}
