/*
 * Builds the agent's active firewall configuration by merging a configuration read once from build
 * files with a remote configuration held in a file-based or in-memory store, and swaps the result
 * in through an AtomicReference. The constructor starts the rule engines, reads the build
 * configuration, prepares the remote store and DAO unless the agent is offline, then merges both
 * into a loaded WAFConfiguration. Later calls (reInitConfiguration, reInitRemoteConfiguration,
 * setBuildConfigAsCurrentConfig) repeat the merge with reloadConfiguration, replace the current
 * configuration and reset the agent schedulers. All these paths share the mutable
 * remoteSystemFWConfigDAO field; when it is null, the merge runs with the build configuration
 * alone. Full updates stage data in a fresh store, archive the primary data, promote the fresh
 * data, and on failure clear the fresh data and restore the archive.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentRuleEngineManager;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.protection.policy.ProtectionRuleEngineManager;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.pii.PIIException;
import com.zoho.security.pii.detector.PIIDetectorFactory;
import com.zoho.security.util.format.DataFormat;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads WAF configuration from build files and remote specs.
 */
public class WAFConfigurationManager {
    
    private static final Logger LOGGER = Logger.getLogger(WAFConfigurationManager.class.getName());
    
    /** Current configuration of the agent */

    private final AtomicReference<WAFConfiguration> currentConfiguration = new AtomicReference<>();
    
    protected AgentBroker agentBroker = null;
    /**
     * Read once in the constructor and never replaced; every merge reuses this object as the base
     * instead of reading the build files again.
     */
    private final SystemFirewallConfiguration buildSystemFWConfig;
    /**
     * Null in offline mode, after a remote initialisation failure or after falling back to build
     * configuration; a full update assigns it only after the new data has loaded and been
     * promoted.
     */
    private SystemFirewallConfigurationDAO remoteSystemFWConfigDAO = null;
    private CustomerFirewallConfigurationDAO customerFWConfigDAO = null;
    
    /**
     * Created lazily by getPIIDetectorFactory; the merge receives that getter as a method
     * reference, so the factory is built when first requested rather than at construction.
     */
    private PIIDetectorFactory piiDetectorFactory = null;
    
    /**
     * Starts true and stays true in offline mode; initRemoteConfiguration sets it false before
     * trying anything, so it reads false even when the remote setup then fails, until
     * setBuildConfigAsCurrentConfig sets it back.
     */
    private volatile boolean isBuildConfigOnlyRunning = true;

    public WAFConfigurationManager(AgentBroker agentBroker) throws WAFAgentException {
        
        this.agentBroker = agentBroker;

        // The rule engines are initialised before any configuration is read; a RuleException
        // aborts construction with RULE_ENGINE_MANAGER_INITIALIZATION_FAILED.
        initRuleEngine();

        WAFBuildConfigStore buildConfigFileStore = getNewBuildConfigStore();
        try {

            // The store and DAO come from overridable factory methods, so a subclass can
            // substitute them; the build DAO passes null as its last argument where remote DAOs
            // pass true.
            SystemFirewallConfigurationDAO systemFirewallConfigDAO = getNewBuildConfigDAO(buildConfigFileStore.getPortalData(),buildConfigFileStore.getAppData());

            this.buildSystemFWConfig = systemFirewallConfigDAO.getSystemConfiguration(this.agentBroker);
        }
        catch(ConfigValidationException ex) {

            // buildSystemFWConfig is final and must be assigned, so a validation failure in the
            // build files can only end construction.
            throw new WAFConfigurationException(WAFConfigurationErrorCode.CONFIGURATION_INITIALISATION_FAILED, ex);
        }
        
        if(!agentBroker.getAgentBootConfig().isAgentOfflineMode()) {

            initRemoteConfiguration();
        }
        else {

            LOGGER.log(Level.WARNING, "Skipping remote configuration initialization as the agent is running in offline mode. Falling back to build configuration");
        }

        // The merge runs in both cases; offline, the remote DAO is still null, so the build
        // configuration alone becomes current.
        setCurrentConfiguration();
    }

    protected WAFBuildConfigStore getNewBuildConfigStore() {

        return new WAFBuildConfigStore(agentBroker);
    }

    protected SystemFirewallConfigurationDAO getNewBuildConfigDAO(DataFormat portalData , DataFormat appData) throws WAFConfigurationException,ConfigValidationException{

        return new SystemFirewallConfigurationDAO(agentBroker, portalData, appData, null);
    }
    
    public SystemFirewallConfiguration getBuildSystemFWConfig() {
        
        return buildSystemFWConfig;
    }

    /**
     * When the heartbeat reports a valid configuration, leftover temp data is cleared and the DAO
     * is built from the stored primary data; otherwise only the local cache is cleared and the DAO
     * field is left as it was.
     */
    private void initRemoteConfiguration() {
        isBuildConfigOnlyRunning = false;
        try {
            boolean isConfigValid = agentBroker.getAgentStateManager().getHeartBeat().isConfigValid();

            if(isConfigValid) {
                RemoteConfigStoreProvider remoteConfigStoreProvider = initRemoteConfigStore();
                remoteConfigStoreProvider.clearAllTempConfig();
                remoteSystemFWConfigDAO = new SystemFirewallConfigurationDAO(agentBroker
                        , remoteConfigStoreProvider.getPortalData()
                        , remoteConfigStoreProvider.getAppData(),true);
            }
            else{
                RemoteConfigStoreProvider remoteConfigStoreProvider = initRemoteConfigStore();
                remoteConfigStoreProvider.clearLocalCache();
            }
        }
        catch(Throwable th) {

            try{
                LOGGER.log(Level.SEVERE, "Remote configuration initialisation failed.", th);
                this.remoteSystemFWConfigDAO = null;

                RemoteConfigStoreProvider remoteConfigStoreProvider = initRemoteConfigStore();
                remoteConfigStoreProvider.clearLocalCache();

                agentBroker.setConfigAsInvalidInHeartBeat();
            }
            catch(Throwable th1){
                LOGGER.log(Level.SEVERE, "Updating config version as invalid failed ", th1);
            }
        }
        
    }

    /**
     * A file store is used when the broker reports one available; otherwise, if file access is
     * enabled, any leftover file store is deleted first, and an in-memory store is returned, so
     * callers may delete file data as a side effect.
     */
    RemoteConfigStoreProvider initRemoteConfigStore() throws WAFRemoteConfigurationException {

        if(agentBroker.isFileStoreAvailable()){

            return initFileRemoteConfigStore();
        }else if(agentBroker.getAgentBootConfig().isAgentFileAccessEnabled()){

            safeDeleteFileStore();
        }
      return initInMemoryRemoteConfigStore();
    }

    private RemoteConfigStoreProvider initFileRemoteConfigStore(){

        LOGGER.log(Level.INFO, "Using WAFRemoteConfigStore (file-based)");
        return new FileRemoteConfigStore(agentBroker);
    }

    protected RemoteConfigStoreProvider initInMemoryRemoteConfigStore(){

        LOGGER.log(Level.INFO, "Using InMemoryRemoteConfigStore (in-memory)");
        return new InMemoryRemoteConfigStore();
    }

    /**
     * Used only at construction: the merged configuration goes through loadConfiguration, and
     * schedulers are not reset here, unlike the reload paths.
     */
    private void setCurrentConfiguration() throws WAFConfigurationException {
        
        if(this.remoteSystemFWConfigDAO == null) {
            
            LOGGER.log(Level.SEVERE, "Remote configuration is null, hence build configuration is being loaded as current configuration");
        }

        WAFMasterSystemFirewallConfiguration masterConfiguration = new WAFMasterSystemFirewallConfiguration(agentBroker, remoteSystemFWConfigDAO, buildSystemFWConfig);
        SystemFirewallConfiguration systemConfiguration =  masterConfiguration.getMasterSystemFirewallConfig(this::getPIIDetectorFactory);

        loadAndSetCurrentConfiguration(systemConfiguration);

        LOGGER.log(Level.INFO, "Configuration loaded successfully");
    }

    // This method is called during initial configuration loads
    private void loadAndSetCurrentConfiguration(SystemFirewallConfiguration systemConfiguration) throws WAFConfigurationException {
        WAFConfiguration configuration = new WAFConfiguration(systemConfiguration);
        // Load configuration - this might be time consuming depending on the size of the configuration
        configuration.loadConfiguration();

        // Set the current configuration
        setCurrentConfiguration(configuration);
    }

    /**
     * The new configuration is visible to getCurrentConfiguration before the TIP settings are
     * applied, so an exception from applyToTIPAgent reaches the caller after the swap has already
     * happened.
     */
    private void setCurrentConfiguration(WAFConfiguration config) throws WAFConfigurationException {

        if(config == null) {

            LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.NULL_CURRENT_CONFIG, "Should not set null as current config"));
            throw new WAFConfigurationException(WAFConfigurationErrorCode.INVALID_CONFIGURATION);
        }
        currentConfiguration.set(config);


        LOGGER.log(Level.INFO, "Current configuration has been updated");

        config.getSystemFWConfig().getTIPConfiguration().applyToTIPAgent();
    }
    
    /**
     * Nulling the DAO makes the reload merge build configuration only; a failure is rethrown as
     * CONFIGURATION_INITIALISATION_FAILED without the original cause, which is only logged.
     */
    public void setBuildConfigAsCurrentConfig() throws WAFConfigurationException {
        try {
            isBuildConfigOnlyRunning = true;
            // Set the remote configuration as NULL and reload the configuration with build files only
            remoteSystemFWConfigDAO = null;
            
            reloadAndSetCurrentConfiguration();
            
            LOGGER.log(Level.INFO, "Build configuration has been loaded as current configuration");
            
        }
        catch(WAFConfigurationException ex) {
            
            LOGGER.log(Level.SEVERE, "WAFAgent build configuration load failed.Exception:", ex);
            throw new WAFConfigurationException(WAFConfigurationErrorCode.CONFIGURATION_INITIALISATION_FAILED);
        }
        
    }
    
    /**
     * Goes through initRemoteConfigStore, so when no file store is available and file access is
     * enabled, the file store is also deleted before the in-memory cache is cleared.
     */
    public void clearRemoteConfigStore() throws WAFConfigurationException {
       
        RemoteConfigStoreProvider remoteConfigStore = initRemoteConfigStore();
        remoteConfigStore.clearLocalCache();
        LOGGER.log(Level.INFO, "File cache has been cleared successfully");
    }
    
    public WAFConfiguration getCurrentConfiguration() {
        
        return currentConfiguration.get();
    }
    private void initRuleEngine() throws WAFConfigurationException {

        try {
            WAFAgentRuleEngineManager.init(agentBroker);
        } catch (RuleException ex) {
            LOGGER.log(Level.SEVERE, "Rule Engine Manager cannot be Initialized");
            throw new WAFConfigurationException(WAFConfigurationErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED, ex);
        }

        ProtectionRuleEngineManager.init(agentBroker);
    }

    /**
     * A PIIException is not cached: the field stays null and the next call tries to create the
     * factory again.
     */
    public PIIDetectorFactory getPIIDetectorFactory() throws WAFConfigurationException {
        if(piiDetectorFactory == null) {
            try {
                this.piiDetectorFactory = PIIDetectorFactory.createFactoryInstance();
            } catch (PIIException ex) {
                LOGGER.log(Level.SEVERE, "PII Factory initialisation failed");
                throw new WAFConfigurationException(WAFConfigurationErrorCode.PII_FACTORY_INITIALISATION_FAILED, ex);
            }
        }

       return piiDetectorFactory;
    }

    /**
     * A failure logs and nulls the DAO; if the reload failed, the previously current configuration
     * stays in place.
     */
    public void reInitRemoteConfiguration() {

        try {
            initRemoteConfiguration();
            reloadAndSetCurrentConfiguration();
        }
        catch(Throwable th) {

            LOGGER.log(Level.SEVERE, "WAFAgent Remote configuration re-initialisation failed.", th);
            this.remoteSystemFWConfigDAO = null;
        }
    }

    // This method is called during reloading of configuration setup (re-init of configuration)
    private void reloadAndSetCurrentConfiguration() throws WAFConfigurationException {

        // Same merge as the constructor path, but through reloadConfiguration, and followed by a
        // scheduler reset, because the configuration is replaced while the agent runs.
        WAFMasterSystemFirewallConfiguration masterConfiguration = new WAFMasterSystemFirewallConfiguration(agentBroker, remoteSystemFWConfigDAO, buildSystemFWConfig);
        SystemFirewallConfiguration systemConfiguration =  masterConfiguration.getMasterSystemFirewallConfig(this::getPIIDetectorFactory);

        WAFConfiguration configuration = new WAFConfiguration(systemConfiguration);
        // Reload configuration with respect to new configurations
        configuration.reloadConfiguration();
        // Set the current configuration
        setCurrentConfiguration(configuration);
        // Reset Agent Schedulers
        agentBroker.initAgentSchedulersTask();


    }

     /**
      * Returns true only when the new data was stored, loaded, promoted and made current; null
      * input returns false without touching any store.
      */
     public boolean reInitConfiguration(DataFormat fullConfigData) {
        
        if(fullConfigData == null) {
            
            LOGGER.log(Level.WARNING, "CONFIG IS NULL");
            return false;
        }

        RemoteConfigStoreProvider remoteConfigStoreProvider = null;
        WAFConfiguration previousConfiguration = currentConfiguration.get();
        SystemFirewallConfigurationDAO previousRemoteSystemFWConfigDAO = this.remoteSystemFWConfigDAO;
        try {
            LOGGER.log(Level.INFO, "Agent full configuration update started");
            RemoteConfigStoreProvider freshRemoteConfigStore;
            try{

                remoteConfigStoreProvider = initRemoteConfigStore();
                remoteConfigStoreProvider.clearAllTempConfig();
                freshRemoteConfigStore = remoteConfigStoreProvider.createFreshAndStoreData(fullConfigData);
            }catch (Throwable th){
                // Only a file-based setup gets a second attempt; with an in-memory store the
                // original error is rethrown to the outer handler, which then cleans up the fresh
                // data.
                if(agentBroker.isFileStoreAvailable()){
                    LOGGER.log(Level.SEVERE, "Failed to store fresh configuration data.Retrying with in-memory storage.",th);
                    // Retry with in-memory
                    agentBroker.updateStore(true);
                    remoteConfigStoreProvider = initRemoteConfigStore();
                    freshRemoteConfigStore = remoteConfigStoreProvider.createFreshAndStoreData(fullConfigData);
                }else{
                    throw th;
                }
            }

            // The new DAO is kept in a local until promotion succeeds, so a failure before the
            // field assignment leaves the current remote DAO and configuration unchanged.
            SystemFirewallConfigurationDAO newRemoteSystemFWConfigDAO = new SystemFirewallConfigurationDAO(agentBroker
                    , freshRemoteConfigStore.getPortalData()
                    , freshRemoteConfigStore.getAppData(),true);

            WAFMasterSystemFirewallConfiguration masterConfiguration = new WAFMasterSystemFirewallConfiguration(agentBroker, newRemoteSystemFWConfigDAO, this.buildSystemFWConfig);
            SystemFirewallConfiguration newSystemConfiguration =  masterConfiguration.getMasterSystemFirewallConfig(this::getPIIDetectorFactory);

            WAFConfiguration configuration = new WAFConfiguration(newSystemConfiguration);

            // The configuration is fully reloaded before the primary data is archived or replaced,
            // so invalid data fails while the existing primary data is still intact.
            configuration.reloadConfiguration();

            LOGGER.log(Level.INFO, "Fetched configurations has been initialised");

            // The primary data is archived only when the heartbeat marks the current configuration
            // valid; the same check guards revertArchive in the error handler, so a restore is
            // attempted only when the check still holds there.
            if (agentBroker.getAgentStateManager().getHeartBeat().isConfigValid()) {
                remoteConfigStoreProvider.archive();
            }

            freshRemoteConfigStore.makePrimaryConfig();

            this.remoteSystemFWConfigDAO = newRemoteSystemFWConfigDAO;

            // Set the current configuration
            setCurrentConfiguration(configuration);
            isBuildConfigOnlyRunning = false;
            // Runs after the swap, and a failure here is only logged, so the update still counts
            // as successful.
            updateConfigIsValid();
            LOGGER.log(Level.INFO, "New configuration has been updated successfully");
            
        } catch(Throwable th) {
            
            LOGGER.log(Level.SEVERE, "Error occurred reinitializing configuration.", th);

            if(this.remoteSystemFWConfigDAO != previousRemoteSystemFWConfigDAO) {
                this.remoteSystemFWConfigDAO = previousRemoteSystemFWConfigDAO;
                currentConfiguration.set(previousConfiguration);
            }

            // Cleanup needs a store; if initRemoteConfigStore itself threw, there is nothing to
            // clear or revert.
            if(remoteConfigStoreProvider !=null){
             try {
                 remoteConfigStoreProvider.clearFreshConfig();

                if (agentBroker.getAgentStateManager().getHeartBeat().isConfigValid()) {
                    remoteConfigStoreProvider.revertArchive();
                }
             }catch (Throwable ex){
                 LOGGER.log(Level.SEVERE, "FAILED TO DELETE AGENT DB FRESH FOLDERS AND REVERT CONFIG FOLDER", ex);
             }
            }
            return false;
        }
        // Reset Agent Schedulers
        this.agentBroker.initAgentSchedulersTask();
        // Schedulers are reset and the archive deleted only on the success path; after a failure
        // the archive is instead restored above.
        clearArchiveConfig(remoteConfigStoreProvider);

        return true;
    }

    /**
     * Errors are logged and swallowed so that an already applied configuration is not rolled back
     * by a state-update failure.
     */
    private void updateConfigIsValid() {
        try {
            agentBroker.getAgentStateManager().updateConfigIsValid();
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Config update as valid failed.",ex);
        }
    }
    /**
     * Deletion failures are logged only; the archived data then stays in the store.
     */
    private void clearArchiveConfig(RemoteConfigStoreProvider remoteConfigStore) {

        try {

            remoteConfigStore.clearArchiveConfig();
        }catch (Throwable th){

            LOGGER.log(Level.SEVERE, "FAILED TO DELETE ARCHIVED FOLDER.",th);
        }
    }

    /**
     * Order: the build configuration becomes current, the heartbeat is marked invalid, then the
     * stored primary data is archived and the archive deleted, which removes the remote data. Any
     * failure returns false without undoing earlier steps.
     */
    public boolean setBuildConfigAndClearRemoteStore() {

        try {


            setBuildConfigAsCurrentConfig();
            agentBroker.setConfigAsInvalidInHeartBeat();

            RemoteConfigStoreProvider remoteConfigStore = initRemoteConfigStore();
            remoteConfigStore.archive();

            clearArchiveConfig(remoteConfigStore);

            return true;
        } catch (Throwable th) {

            LOGGER.log(Level.WARNING, "Failed to set build configuration and clear remote store", th);
            return false;
        }
    }

    public boolean isBuildConfigOnlyRunning() {

        return isBuildConfigOnlyRunning;
    }

    /**
     * Success means only that a FileRemoteConfigStore could be constructed; the instance is
     * discarded and the current store is not switched.
     */
    public boolean retryFileStorage() {

        try {
            initFileRemoteConfigStore();
            return true;
        }catch (Throwable th){

            LOGGER.log(Level.SEVERE, "Error occurred while retrying file storage access.",th);
            return false;
        }
    }

    /**
     * Does nothing when file access is disabled; a deletion failure is logged as a warning and
     * never propagates.
     */
    public void safeDeleteFileStore() {

        if(!agentBroker.getAgentBootConfig().isAgentFileAccessEnabled())
            return;

        try {
            FileRemoteConfigStore remoteConfigStore = new FileRemoteConfigStore(agentBroker);

            remoteConfigStore.clearLocalCache();
        }catch (Throwable th){

            LOGGER.log(Level.WARNING, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED, "Error occurred while deleting remote config file storage access."),th);
        }
    }
}
