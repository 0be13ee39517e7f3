/*
 * Persists agent metadata, heartbeat state and the app and agent package lists as four JSON files
 * in one per-application directory, and reads them back. Every path is rebuilt on each call from
 * dataStoreDir, which the constructor sets once from the boot configuration. That directory is the
 * only state the methods share. Writes log any GeneralException and rethrow it as a
 * WAFAgentStoreException with the write-failed code. Package reads do the same with the
 * read-failed code, while readAgentMeta and readHeartBeat pass GeneralException to the caller
 * unchanged.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.WAFConfigStoreUtil;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.util.FileUtil;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileDataStore implements DataStoreProvider {

    private static final Logger LOGGER = Logger.getLogger(FileDataStore.class.getName());

    private static final String AGENT = "agent";
    private static final String HEARTBEAT = "heartBeat";
    private static final String APP_PACKAGES = "appPackages";
    private static final String AGENT_PACKAGE = "agentPackage";
    /**
     * Root of this store, laid out as <server cache dir for the agent DB location>/data_store/<app
     * name>; it is final, so every file helper resolves against the same directory for the
     * object's lifetime.
     */
    private final File dataStoreDir;

    public FileDataStore(WAFAgentBootConfiguration agentBootConfig) {
        // The app name is the last path segment, so applications with different names sharing one
        // agent DB location get separate directories, and deleteStore on one leaves the others
        // untouched.
        this.dataStoreDir = new File(WAFAgentStoreUtil.getServerCacheDir(agentBootConfig.getAgentDBLocation()) + File.separator +
                "data_store" + File.separator + agentBootConfig.getAppName());

    }

    @Override
    public void storeAgentMeta(DataFormat data) throws WAFAgentStoreException {

        try {

            File agentFile = getAgentFile();
            WAFConfigStoreUtil.storeToLocal(data, agentFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Agent meta store failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
        }

    }

    @Override
    public DataFormat readAgentMeta() throws GeneralException {
        File agentFile = getAgentFile();
        // Unlike readAppPackages, nothing is wrapped here: a read failure reaches the caller as
        // the raw GeneralException declared on the method.
        return WAFConfigStoreUtil.getDataFromJSONFile(agentFile);

    }

    @Override
    public void storeHeartBeat(DataFormat data) throws WAFAgentStoreException {
        try {
            File heartBeatFile = getAgentHeartBeatFile();
            WAFConfigStoreUtil.storeToLocal(data, heartBeatFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "HeartBeat store failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
        }

    }

    @Override
    public DataFormat readHeartBeat() throws GeneralException {
        File heartBeatFile = getAgentHeartBeatFile();
        return WAFConfigStoreUtil.getDataFromJSONFile(heartBeatFile);

    }

    @Override
    public void storeAppPackages(Collection<DataFormat> data) throws WAFAgentStoreException {

        try {
            File appPackagesFile = getAppPackagesFile();
            // The collection is first converted by toOriginalData with this provider's formatter.
            // Its string form is then written through WAFAgentStoreUtil rather than the
            // WAFConfigStoreUtil writer used for single records.
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), appPackagesFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App packages store failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
        }

    }

    @Override
    public Collection<DataFormat> readAppPackages() throws WAFAgentStoreException {
        try {
            // Reads the file written by storeAppPackages; a failure is rethrown with the
            // read-failed code, not the write-failed one.
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppPackagesFile());
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App packages read failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
        }

    }

    @Override
    public void storeAgentPackages(Collection<DataFormat> data) throws WAFAgentStoreException {

        try {
            File agentPackagesFile = getAgentPackagesFile();
            // Same conversion as storeAppPackages, but into agentPackage.json, which
            // readAgentPackages reads back.
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), agentPackagesFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Agent packages store failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
        }

    }

    @Override
    public Collection<DataFormat> readAgentPackages() throws WAFAgentStoreException {
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAgentPackagesFile());
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Agent packages read failed. Exception: {0}", e.getMessage());
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
        }

    }

    @Override
    public void deleteStore() {

        // A missing directory counts as already deleted, so a second call, or a call before
        // anything was stored, returns without logging.
        if (!dataStoreDir.exists()) {
            return;
        }
        // A false result from deleteDir is only logged as a dev alarm. The method never throws, so
        // callers cannot tell from it whether the files are gone.
        if (FileUtil.deleteDir(dataStoreDir)) {
            LOGGER.log(Level.INFO, "Data store directory deleted successfully: {0}", dataStoreDir.getAbsolutePath());
        } else {
            LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED, "Failed to delete data store directory: {0}"), dataStoreDir.getAbsolutePath());
        }

    }

    /**
     * Each file name is a fixed constant plus .json; the agent packages file is agentPackage.json,
     * singular, and stored data is found again only under these exact names.
     */
    private File getAgentFile() {
        return new File(dataStoreDir, AGENT + ".json");
    }

    private File getAgentHeartBeatFile() {
        return new File(dataStoreDir, HEARTBEAT + ".json");
    }

    private File getAppPackagesFile() {
        return new File(dataStoreDir, APP_PACKAGES + ".json");
    }

    private File getAgentPackagesFile() {
        return new File(dataStoreDir, AGENT_PACKAGE + ".json");
    }

}
