/*
 * Keeps the agent's identity (meta), its heartbeat state and its package lists in a
 * DataStoreProvider that is either file-backed or in memory. The constructor discovers the
 * milestone and the identity first, then opens the store. With file storage it checks the stored
 * identity and version, and rebuilds or invalidates state on a mismatch. Any failure there makes
 * it fall back to memory. Each heartbeat mutator copies the live heartbeat, changes and persists
 * the copy, and only then changes the live object, so a failed write leaves memory as it was. The
 * store can be swapped at runtime through setFileStore and setInMemoryStore.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.util.NetworkUtil;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for managing agent's meta, last sync status and for storage access
 *
 */
public class AgentStateManager {


    /**
     * Volatile because setFileStore and setInMemoryStore replace it after construction;
     * storeHeartBeat copies it to a local so one call works against one store.
     */
    private volatile DataStoreProvider dataStore;
    private static final Logger LOGGER = Logger.getLogger(AgentStateManager.class.getName());

    private final WAFAgentBootConfiguration agentBootConfig;
    private final WAFAgentMeta agentMeta;
    /**
     * Final, so every state change mutates this one object in place, and callers holding the
     * result of getHeartBeat see later updates.
     */
    private final WAFAgentHeartBeat agentHeartBeat;
    private final WAFAgentMilestone wafAgentMilestone;
    private final AgentBroker agentBroker;



    /**
     * Class for managing agent status and for storage access , starts store module
     * takes care to choose from Filebased or InMemory based storage
     *
     */
    public AgentStateManager(AgentBroker agentbroker) {

        this.agentBroker = agentbroker;
        this.agentBootConfig = agentbroker.getAgentBootConfig();
        // Milestone and meta must be set before any store call, because initAgentStateFromFile
        // compares against agentMeta and the milestone version.
        this.wafAgentMilestone = discoverWAFAgentMilestone();
        this.agentMeta = discoverServerDetails(agentBootConfig);

        WAFAgentHeartBeat heartBeat;
        if (agentbroker.isFileStoreAvailable()) {
            try {
                setFileStore();
                LOGGER.log(Level.INFO, "Using FileDataStore for AgentStateManager");
                heartBeat = initAgentStateFromFile();
            } catch (Throwable th) {
                LOGGER.log(Level.WARNING, "File-based data store initialization failed, falling back to in-memory store.", th);
                agentBroker.updateStore(true);
                setInMemoryStore();
                heartBeat = new WAFAgentHeartBeat(getWAFAgentMilestone().getVersion());
            }
        } else {
            LOGGER.log(Level.INFO, "Using InMemoryDataStore for AgentStateManager");
            setInMemoryStore();
            heartBeat = new WAFAgentHeartBeat(getWAFAgentMilestone().getVersion());
        }
        this.agentHeartBeat = heartBeat;
    }

    private WAFAgentHeartBeat initAgentStateFromFile() throws WAFAgentException {

        try {
            // If no identity is stored or it differs from the discovered one, the whole store is
            // wiped before the current meta is written, so heartbeat data left by a different
            // agent identity is never read.
            if (!isValidAgentStored()) {
                dataStore.deleteStore();
                storeAgentMeta();
            }
            return getAgentHeartBeatFromFile();

        } catch (Throwable th) {
            LOGGER.log(Level.WARNING, "Exception occurred during file store init", th);
            WAFAgentHeartBeat heartBeat = new WAFAgentHeartBeat(getWAFAgentMilestone().getVersion());
            dataStore.deleteStore();
            storeAgentMeta();
            dataStore.storeHeartBeat(heartBeat.getData(getFormatter()));
            return heartBeat;

        }
    }

    /**
     * This method retrieves the agent heartbeat from the file store and checks the version.
     * If the base milestone differs, it marks the registration and config as invalid and stores the new version in the heartbeat.
     */
    private WAFAgentHeartBeat getAgentHeartBeatFromFile() throws GeneralException {
        WAFAgentHeartBeat agentHeartBeat = new WAFAgentHeartBeat(dataStore.readHeartBeat());
        String storedAgentVersion = agentHeartBeat.getAgentVersion();
        String currentAgentVersion = getWAFAgentMilestone().getVersion();

        // State survives only when the base milestones match; a missing stored version or a
        // different base invalidates registration and config. Example: stored M12_34_1 and current
        // M12_34_2 share base 34, so only the version field is rewritten and saved.
        if (storedAgentVersion != null && getBaseMilestone(storedAgentVersion).equals(getBaseMilestone(currentAgentVersion))) {
            if (!storedAgentVersion.equals(currentAgentVersion)) {

                agentHeartBeat.setAgentVersion(currentAgentVersion);
                LOGGER.log(Level.INFO, "Agent milestone :{0}", agentHeartBeat.getAgentVersion());
                dataStore.storeHeartBeat(agentHeartBeat.getData(getFormatter()));
            }
        } else {
            agentHeartBeat.setAgentRegistrationInvalid();
            agentHeartBeat.setConfigAsInValid();
            agentHeartBeat.setAgentVersion(currentAgentVersion);
            LOGGER.log(Level.WARNING, "Invalid milestone . Cached agent version :{0},agent version : {1}. ",new Object[]{storedAgentVersion,currentAgentVersion});
            dataStore.storeHeartBeat(agentHeartBeat.getData(getFormatter()));

        }

        return agentHeartBeat;
    }

    /**
     * Returns the second segment of the version, splitting on underscore for versions starting
     * with M and on dot otherwise: 1.2.3 gives 2 and M5_7_1 gives 7. A version with fewer than two
     * segments, such as 3, is returned whole, and null stays null.
     */
    private String getBaseMilestone(String agentVersion) {
        String splitChar = "\\.";
        if (agentVersion != null) {
            if (agentVersion.startsWith("M")) {
                splitChar = "_";
            }
            String[] milestoneList = agentVersion.split(splitChar);
            if (milestoneList.length >= 2) {
                return milestoneList[1];
            }

        }
        return agentVersion;
    }

    protected WAFAgentMilestone discoverWAFAgentMilestone() {
        return new WAFAgentMilestone();
    }

    private WAFAgentMeta discoverServerDetails(WAFAgentBootConfiguration agentBootConfig) {
        String agentIP = NetworkUtil.getAppServerIP();
        // A port of -1 means none was configured, so the default from AgentBootConfigValue is
        // used.
        int agentPort = agentBootConfig.getAgentPort() != -1 ? agentBootConfig.getAgentPort()
                : AgentBootConfigValue.ZSEC_AGENT_PORT_DEFAULT;

        // sas is used when the user.name system property is absent.
        String user = System.getProperty("user.name", "sas");
        String agentId = user + "@" + agentIP + ":" + agentPort;

        return new WAFAgentMeta(agentId, user, agentIP, agentPort, agentBootConfig.getAppName());
    }

    /**
     * Valid only when stored meta exists and both the agent id and the service name equal the
     * discovered ones; a missing stored meta returns false after logging.
     */
    private boolean isValidAgentStored() throws GeneralException {
        WAFAgentMeta storedAgent = getStoredAgent();
        if (storedAgent != null) {
            if (agentMeta.getAgentId().equals(storedAgent.getAgentId())
                    && agentMeta.getServiceName().equals(storedAgent.getServiceName())) {
                return true;
            } else {
                LOGGER.log(Level.WARNING, "Found invalid agent in data store. Stored AgentId : {0}, Service name :{1}, Discovered AgentId : {2}, Service name :{3} ", new Object[]{storedAgent.getAgentId(), storedAgent.getServiceName(), agentMeta.getAgentId(), agentMeta.getServiceName()});
            }
        } else {
            LOGGER.log(Level.WARNING, "Agent data not found");
        }
        return false;
    }

    public void setAgentRegistrationValid() throws WAFAgentStoreException {
        // Serializing and re-parsing the live heartbeat gives an independent copy. The copy is
        // persisted first, and the live object changes only after storeHeartBeat returns, so a
        // thrown store exception leaves in-memory state untouched. The mutators below follow the
        // same order.
        WAFAgentHeartBeat heartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        heartBeatTemp.setAgentRegistrationValid();
        storeHeartBeat(heartBeatTemp);
        agentHeartBeat.setAgentRegistrationValid();
        LOGGER.log(Level.INFO, "Agent HeartBeat registration success");
    }

    public void setAgentRegistrationAndConfigAsInValid() throws WAFAgentStoreException {
        WAFAgentHeartBeat heartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        heartBeatTemp.setAgentRegistrationInvalid();
        heartBeatTemp.setConfigAsInValid();
        storeHeartBeat(heartBeatTemp);
        agentHeartBeat.setAgentRegistrationInvalid();
        agentHeartBeat.setConfigAsInValid();
        LOGGER.log(Level.INFO, "Agent has been marked as registration and config invalid");
    }

    public void setConfigAsInvalidInHeartBeat() throws WAFAgentException {
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.setConfigAsInValid();
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.setConfigAsInValid();
        LOGGER.log(Level.WARNING, "Fresh init has been done successfully");
    }

    public void setControlMessage(boolean status, String controlMessage) throws WAFAgentException {
        WAFAgentHeartBeat heartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        heartBeatTemp.setControlMessage(controlMessage);
        heartBeatTemp.setControlMessageStatus(status);
        storeHeartBeat(heartBeatTemp);
        agentHeartBeat.setControlMessage(controlMessage);
        agentHeartBeat.setControlMessageStatus(status);
        LOGGER.log(Level.INFO, "Control message has been updated");
    }

    public void updateConfigIsValid() throws WAFAgentStoreException {
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.setConfigAsValid();
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.setConfigAsValid();
        LOGGER.log(Level.INFO, "Agent heartbeat remoteConfig flag has been updated as valid");
    }

    public void updatePortalAndAppConfigVersion(String portalConfigVersion, String appConfigVersion) throws WAFAgentStoreException {
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.setPortalConfigVersion(portalConfigVersion);
        agentHeartBeatTemp.setAppConfigTime(appConfigVersion);
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.setPortalConfigVersion(portalConfigVersion);
        agentHeartBeat.setAppConfigTime(appConfigVersion);
        LOGGER.log(Level.INFO, "Agent heartbeat Portal and App config time updated to portal version : {0} and AppVersion :{1}",new Object[]{portalConfigVersion,appConfigVersion});
    }

    void increaseHeartBeatRetry() throws WAFAgentException {
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.increaseRetry();
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.increaseRetry();
        // getHeartBeat returns the live object, so the logged count is the value after the
        // increment.
        LOGGER.log(Level.INFO, "Retry has been increased to {0}",getHeartBeat().getRetry());
    }

    void resetHeartBeatRetry() throws WAFAgentStoreException {
        // Nothing to persist when the counter is already zero, which avoids a store write when no
        // retry has been counted.
        if (agentHeartBeat.getRetry() == 0) {
            return;
        }
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.resetHeartBeatRetry();
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.resetHeartBeatRetry();
        LOGGER.log(Level.WARNING, "Agent heartbeat Retry updated to {0}", agentHeartBeat.getRetry());
    }

    void cleanControlMessageData() throws WAFAgentStoreException {
        // Skips the write when both control fields are already null.
        if (agentHeartBeat.getControlMessageStatus() == null && agentHeartBeat.getControlMessage() == null) {
            return;
        }
        WAFAgentHeartBeat agentHeartBeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
        agentHeartBeatTemp.cleanControlMessageData();
        storeHeartBeat(agentHeartBeatTemp);
        agentHeartBeat.cleanControlMessageData();
        LOGGER.log(Level.INFO, "Control message has been cleared");
    }

    private WAFAgentMeta getStoredAgent() throws GeneralException {
        DataFormat agentData = dataStore.readAgentMeta();
        if (agentData != null) {
            return new WAFAgentMeta(agentData);
        }
        return null;
    }

    Collection<DataFormat> getStoredAgentPackages() throws WAFAgentStoreException {
        return dataStore.readAgentPackages();
    }

    Collection<DataFormat> getAppPackages() throws WAFAgentStoreException {
        return dataStore.readAppPackages();
    }

    /**
     * Synchronized so concurrent callers write package lists one at a time; a store failure is
     * logged and swallowed, so callers never see it.
     */
    synchronized void storeAppPackages(Collection<DataFormat> appPackages) {
        try {
            dataStore.storeAppPackages(appPackages);
        } catch (WAFAgentStoreException e) {
            LOGGER.log(Level.SEVERE, "Failed to store list of packages whose evidence already processed", e);
        }
    }

    void storeAgentPackagesLocalCache(Collection<DataFormat> agentPackages) throws WAFAgentStoreException {
        dataStore.storeAgentPackages(agentPackages);
    }

    private void storeHeartBeat(WAFAgentHeartBeat agentHeartBeatObj) throws WAFAgentStoreException {
        // Read once so the instanceof check below refers to the store that actually failed.
        DataStoreProvider store = dataStore;
        try {
            store.storeHeartBeat(agentHeartBeatObj.getData(getFormatter()));
        } catch (WAFAgentStoreException e) {
            // Only a file store failure triggers the fallback; in-memory store failures propagate
            // unchanged.
            if (!(store instanceof FileDataStore)) {
                throw e;
            }
            LOGGER.log(Level.WARNING, "HeartBeat file store failed, switching to in-memory store and retrying. Exception: {0}", e.getMessage());
            agentBroker.updateStore(true);
            // The retry reads the field again, so it reaches a different store only if
            // agentBroker.updateStore(true) replaced dataStore; a second failure propagates to the
            // caller.
            dataStore.storeHeartBeat(agentHeartBeatObj.getData(getFormatter()));
        }

    }

    private void storeAgentMeta() throws WAFAgentStoreException {
        dataStore.storeAgentMeta(agentMeta.getData(getFormatter()));
    }

    public WAFAgentHeartBeat getHeartBeat() {
        return this.agentHeartBeat;
    }

    public WAFAgentMeta getWAFAgent() {
        return this.agentMeta;
    }

    public WAFAgentMilestone getWAFAgentMilestone() {
        return this.wafAgentMilestone;
    }

    //this is the default formatter for the store.
    //This cannot be anything other that JSON, unless DataStoreProvider.getFormatter is overridden.
    private FormatFactory getFormatter() {
        return FormatFactory.JSON;
    }

    protected void clearSafeAgentStateStore() {
        try {
            // A new FileDataStore is built instead of using dataStore, so the file storage is
            // deleted even while the in-memory store is active; failures are only logged.
            FileDataStore fileStore = new FileDataStore(agentBootConfig);
            fileStore.deleteStore();
        } catch (Throwable th) {
            LOGGER.log(Level.WARNING, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED,
                    "Error occurred while deleting Agent state file storage access."), th);
        }
    }

    public boolean retryFileStorage() {
        try {
            // Writes the current meta, plus a heartbeat copy with config marked invalid, to a
            // fresh file store to test that file writes work. dataStore is not switched here, and
            // the live heartbeat keeps its own config flag. Any failure returns false.
            FileDataStore fileStore = new FileDataStore(agentBootConfig);
            fileStore.storeAgentMeta(agentMeta.getData(getFormatter()));
            WAFAgentHeartBeat agentHeartbeatTemp = new WAFAgentHeartBeat(agentHeartBeat.getData(getFormatter()));
            agentHeartbeatTemp.setConfigAsInValid();
            fileStore.storeHeartBeat(agentHeartbeatTemp.getData(getFormatter()));
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "AgentStateManager: File storage retry failed, still using InMemoryDataStore. ", e);
            return false;
        }
    }

    void setFileStore() {
        // Only replaces the store; nothing is read or validated, unlike the constructor path.
        dataStore = new FileDataStore(agentBootConfig);

    }
    void setInMemoryStore() {
        // When file access is enabled, the file-based state is deleted before the switch, so no
        // leftover file state remains once the manager moves to memory.
        if(agentBootConfig.isAgentFileAccessEnabled()) {
            clearSafeAgentStateStore();
        }
		// The in-memory store receives this manager as its constructor argument.
		dataStore = new InMemoryDataStore(this);

    }
}
