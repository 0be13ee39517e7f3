/*
 * Keeps an agent's remote configuration as JSON files on local disk and reads it back. The files
 * sit under a portal directory, named by the boot config's portal ID inside the server remote
 * config directory, with an app subdirectory named by the app name. storeToDB splits incoming data
 * into its PORTAL and APP sections and hands each section to private store helpers, one JSON file
 * per feature. The public getters read those files and wrap the collections under "CONFIGURATION"
 * and "POLICY" children. Updates are staged through sibling "_fresh" and "_archive" directories,
 * which createFreshAndStoreData, archive, makePrimaryConfig, revertArchive and the clear methods
 * create, swap and delete. Every path is derived from the mutable portalDirectory and appDirectory
 * fields, so moving them moves all reads and writes.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.util.FileUtil;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * File-backed RemoteConfigStoreProvider. One instance is bound to one portal directory at a time:
 * the primary one, or the "_fresh" staging copy built by createFreshAndStoreData.
 */
public class FileRemoteConfigStore implements RemoteConfigStoreProvider {

    private static final Logger LOGGER = Logger.getLogger(FileRemoteConfigStore.class.getName());

    /**
     * Suffix added to the canonical portal path to name the backup sibling, e.g. "/r/P1" becomes
     * "/r/P1_archive". archive, revertArchive and clearArchiveConfig must all build the name the
     * same way.
     */
    private static final String ARCHIVE = "_archive";
    /**
     * Suffix for the staging sibling, e.g. "/r/P1_fresh". makePrimaryConfig checks for this suffix
     * to tell a staging store from a primary one.
     */
    private static final String FRESH = "_fresh";

    /**
     * Source of the boot config: the portal ID, app name and agent DB location. It is read again
     * after construction by getConfigDir and makePrimaryConfig, so it must stay set.
     */
    private AgentBroker agentBroker;
    /**
     * Root of all portal-level files. It is not final because makePrimaryConfig points it from the
     * "_fresh" directory to the primary one after the move.
     */
    private File portalDirectory;
    /**
     * Always the child of portalDirectory named by the app name. Any code that changes
     * portalDirectory must rebuild this, or app files would still resolve under the old root.
     */
    private File appDirectory;

    /**
     * Only computes paths and creates nothing on disk. The portal directory is created later by
     * initLocalDBDirectory, which archive and makePrimaryConfig call.
     */
    public FileRemoteConfigStore(AgentBroker agentBroker) {

        this.agentBroker = agentBroker;

        // getConfigDir reads the agentBroker field, so the assignment above has to come first or
        // this call would fail with a NullPointerException.
        String controlPlaneSpace = getConfigDir();

        portalDirectory = new File(controlPlaneSpace, agentBroker.getAgentBootConfig().getPortalID());
        appDirectory = new File(portalDirectory, agentBroker.getAgentBootConfig().getAppName());
    }

    /**
     * Used only by createFreshAndStoreData. It takes an explicit base directory instead of
     * deriving one from the portal ID, and it writes the given data at once. If any write fails
     * the constructor throws, so the caller never gets a half-built staging store.
     */
    private FileRemoteConfigStore(AgentBroker agentBroker, DataFormat configData, File baseDir) throws WAFRemoteConfigurationException {
        this.agentBroker = agentBroker;

        // baseDir becomes the portal root as given; the app subdirectory is still named from the
        // boot config, so a fresh store mirrors the primary layout one level down from
        // "<portal>_fresh".
        portalDirectory = baseDir;
        appDirectory = new File(portalDirectory, agentBroker.getAgentBootConfig().getAppName());

        // A null configData only logs and returns here, so a fresh store can be built with an
        // empty directory tree.
        storeToDB(configData);
    }

    /**
     * Creates the portal directory when it is missing and leaves an existing one untouched. The
     * app subdirectory is not created here. A creation failure is logged and rethrown as
     * AGENT_DB_CREATE_FAILED with the original cause kept.
     */
    private void initLocalDBDirectory() throws WAFRemoteConfigurationException {
        try {
            if (!portalDirectory.exists()) {
                LOGGER.log(Level.WARNING, "Local DB base directory {0} does not exist.", portalDirectory.getAbsolutePath());
                WAFConfigStoreUtil.createDirectories(portalDirectory);
            }
        } catch (WAFConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Failed to create Local db.Path :" + portalDirectory.getPath(), e);
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.AGENT_DB_CREATE_FAILED, e);
        }
    }

    /**
     * Server remote config directory, derived from the boot config's agent DB location. The
     * primary portal directory is always the child of this directory named by the portal ID.
     */
    private String getConfigDir() {
        return WAFAgentStoreUtil.getServerRemoteConfigDir(agentBroker.getAgentBootConfig().getAgentDBLocation());
    }

    /**
     * Builds a second store rooted at "<canonical portal path>_fresh" and writes the data there,
     * leaving this instance and its files unchanged. Example: portal "/r/P1" with app "A" gives a
     * fresh store that writes under "/r/P1_fresh/A". The broad catch turns both the IOException
     * from canonicalization and any write failure from the constructor into
     * AGENT_DB_FRESH_DIR_CREATION_FAILED. freshPortalDir is still null in the log when
     * canonicalization itself failed.
     */
    @Override
    public RemoteConfigStoreProvider createFreshAndStoreData(DataFormat configurationData) throws WAFRemoteConfigurationException {
        File freshPortalDir = null;
        try {
            // The canonical form resolves relative segments and links, so the suffix is added to
            // the real directory name and the sibling sits next to it.
            String path = portalDirectory.getCanonicalPath();
            String freshPath = path + FRESH;
            freshPortalDir = new File(freshPath);
            FileRemoteConfigStore wafRemoteConfigStore = new FileRemoteConfigStore(agentBroker, configurationData, freshPortalDir);
            LOGGER.log(Level.INFO, "Remote_config_fresh folder created successfully");
            return wafRemoteConfigStore;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to create fresh file.Exception:{0}.freshPortalDir:{1}", new Object[]{e.getMessage(), freshPortalDir});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.AGENT_DB_FRESH_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * Moves the current portal directory to "<canonical path>_archive" through
     * moveFileWithReplace, so the live configuration becomes the backup that revertArchive can
     * bring back. Only an IOException is caught here and wrapped as ARCHIVE_DIR_CREATION_FAILED;
     * an AGENT_DB_CREATE_FAILED from initLocalDBDirectory passes straight through.
     */
    @Override
    public void archive() throws WAFRemoteConfigurationException {
        File archiveFolder = null;
        String sourcePath = null;
        try {
            // Ensures the source exists before the move. On a first run there is no portal
            // directory yet, and creating an empty one gives the move something to act on.
            initLocalDBDirectory();
            sourcePath = portalDirectory.getCanonicalPath();
            String archivePath = sourcePath + ARCHIVE;
            WAFAgentStoreUtil.moveFileWithReplace(sourcePath, archivePath);
            LOGGER.log(Level.INFO, "Remote config archive folder created successfully");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveFolder, sourcePath, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * Restores the backup only when "<portal>_archive" exists, is a directory and can be listed;
     * otherwise it returns without doing anything. The current portal directory is deleted first.
     * If that deletion fails, AGENT_DB_DELETE_FAILED is thrown and the archive is left in place
     * untouched, so the call can be retried.
     */
    @Override
    public void revertArchive() throws WAFRemoteConfigurationException {
        File archiveDir = null;
        try {
            archiveDir = new File(portalDirectory.getCanonicalPath() + ARCHIVE);
            // listFiles returns null for a non-directory or on an I/O error. An empty archive
            // still passes, because an empty array is not null.
            if (archiveDir.exists() && archiveDir.isDirectory() && archiveDir.listFiles() != null) {

                // Deleting before the move keeps files from the rejected configuration from mixing
                // with the restored ones at the same path.
                if (portalDirectory.exists()) {
                    boolean isSucess = FileUtil.deleteDir(portalDirectory);
                    if (!isSucess) {
                        LOGGER.log(Level.SEVERE, "Failed to delete file {0} ", new Object[]{portalDirectory.getPath()});
                        throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.AGENT_DB_DELETE_FAILED);
                    }

                }
                // The inner try rebuilds the paths so a failed move can log both ends. The outer
                // catch is only reached when the first getCanonicalPath call fails.
                String portalDir = null;
                try {
                    portalDir = portalDirectory.getCanonicalPath();
                    String archivePath = portalDir + ARCHIVE;
                    archiveDir = new File(archivePath);
                    // The archive is the source and the primary path the target, the reverse of
                    // archive().
                    WAFAgentStoreUtil.moveFileWithReplace(archivePath, portalDir);
                    LOGGER.log(Level.INFO, "Remote config archive folder created successfully");
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveDir, portalDir, e.getMessage()});
                    throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveDir, portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * Acts only when this store's path ends with "_fresh" and the directory exists, which is true
     * only for a store made by createFreshAndStoreData; on a primary store it silently does
     * nothing. The target is rebuilt from getConfigDir and the portal ID rather than by cutting
     * the suffix off. Example: "/r/P1_fresh" moves to "/r/P1", and this instance is then rooted at
     * "/r/P1" with app directory "/r/P1/A".
     */
    @Override
    public void makePrimaryConfig() throws WAFRemoteConfigurationException {
        // getPath, not the canonical path, is tested. This still works because the fresh store's
        // root was built from a canonical path with FRESH appended.
        String portalDir = portalDirectory.getPath();
        if (portalDir.endsWith(FRESH) && portalDirectory.exists()) {
            String localConfigDir = getConfigDir();
            File primaryPortalDir = new File(localConfigDir, agentBroker.getAgentBootConfig().getPortalID());
            String source = null;
            String destination = null;
            try {
                source = portalDirectory.getCanonicalPath();
                destination = primaryPortalDir.getCanonicalPath();
                WAFAgentStoreUtil.moveFileWithReplace(source, destination);
                // The fields are changed only after the move succeeds. If the move throws, the
                // instance still points at the fresh directory and its files stay readable there.
                portalDirectory = primaryPortalDir;
                appDirectory = new File(portalDirectory, agentBroker.getAgentBootConfig().getAppName());
                // Recreates the primary directory if the move left none, so later reads and writes
                // have an existing root.
                initLocalDBDirectory();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{source, destination, e.getMessage()});
                throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
            }
        }
    }

    /**
     * Fresh first, then archive. An exception from clearFreshConfig skips the archive cleanup.
     */
    @Override
    public void clearAllTempConfig() throws WAFRemoteConfigurationException {
        clearFreshConfig();
        clearArchiveConfig();
    }

    /**
     * Deletes "<canonical portal path>_fresh" if it exists. A failed delete is only logged; only a
     * canonicalization failure is thrown, as AGENT_DB_TEMP_DIR_DELETION_FAILED without a cause.
     * Called on a fresh store, whose root already ends in "_fresh", the target becomes
     * "<portal>_fresh_fresh".
     */
    @Override
    public void clearFreshConfig() throws WAFRemoteConfigurationException {
        try {
            File tempFolder = new File(portalDirectory.getCanonicalPath() + FRESH);
            if (tempFolder.exists()) {
                boolean isSucess = FileUtil.deleteDir(tempFolder);
                if (!isSucess) {
                    LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED, "Failed to delete portal_temp folder.Folder :{0}"), portalDirectory.getPath());
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to delete portal_temp folder  Portal path:{0}, Exception :{1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.AGENT_DB_TEMP_DIR_DELETION_FAILED);
        }
    }

    /**
     * Same pattern for "<canonical portal path>_archive": a failed delete is logged and does not
     * throw. Any exception on the way, not only IOException, becomes ARCHIVE_DIR_DELETION_FAILED.
     */
    @Override
    public void clearArchiveConfig() throws WAFRemoteConfigurationException {
        try {
            File archiveDir = new File(portalDirectory.getCanonicalPath() + ARCHIVE);
            if (archiveDir.exists()) {
                boolean isSucess = FileUtil.deleteDir(archiveDir);
                if (!isSucess) {
                    LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED, "Failed to delete Folder: {0} "), archiveDir);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete archive folder.Portal path:{0}, Exception :{1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_DELETION_FAILED);
        }
    }

    /**
     * Writes one configuration payload. A null payload is logged and ignored, not thrown. The
     * first "PORTAL" child is written before the first "APP" child, so a portal write failure
     * throws PORTAL_AGENT_DB_WRITE_FAILED and leaves the app files untouched. A missing section is
     * skipped, and its existing files are kept rather than cleared.
     */
    @Override
    public void storeToDB(DataFormat configData) throws WAFRemoteConfigurationException {
        DataFormat appData = null;
        DataFormat portalData = null;

        if (configData == null) {
            LOGGER.log(Level.SEVERE, "Configuration is null");
            return;
        }

        appData = configData.getFirstChildAsFormat("APP");
        portalData = configData.getFirstChildAsFormat("PORTAL");

        if (portalData != null) {
            try {
                storePortalData(portalData);
            } catch (WAFRemoteConfigurationException e) {
                LOGGER.log(Level.SEVERE, "Portal Config file write failed. File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
                throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_WRITE_FAILED, e);
            }
        }

        if (appData != null) {
            // The app file holds only the id. Example: an APP child with "APP_AUTO_ID" 42 plus a
            // "CONFIGURATION" list gives an app file of just {"APP_AUTO_ID":42}; the rest goes to
            // the feature files.
            DataFormat appObj = new JSONDataFormat(new JSONObject());
            appObj.put("APP_AUTO_ID", appData.get("APP_AUTO_ID"));

            // This call is outside the try, so its APP_AGENT_DB_WRITE_FAILED reaches the caller
            // unwrapped. It also runs before storeAppData, so the id file can be updated even when
            // the feature writes later fail.
            storeAppFile(appObj);
            try {
                storeAppData(appData);
            } catch (WAFRemoteConfigurationException e) {
                LOGGER.log(Level.SEVERE, "App Config file write failed.File: {0} and Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
                throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_DB_WRITE_FAILED, e);
            }
        }
    }

    /**
     * Returns the portal system firewall collection as read, with no wrapping, and turns a read
     * error into PORTAL_AGENT_DB_READ_FAILED.
     */
    @Override
    public Collection<DataFormat> getPortalConfigProperty() throws WAFRemoteConfigurationException {
        File portalSystemFirewallConfigPropertyFile = getPortalSystemFWConfigPropertyFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalSystemFirewallConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    /**
     * Returns null when the reader gives no collection. Otherwise it returns a new JSON-format
     * object with the collection under "CONFIGURATION". Callers must handle null here, unlike the
     * HTTP firewall getters, which always return an object.
     */
    @Override
    public DataFormat getPortalTIPData() throws WAFRemoteConfigurationException {
        File portalTIPConfigPropertyFile = getPortalTIPConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalTIPConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal TIP Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalTIPConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    /**
     * Same shape as getPortalTIPData but reads the portal AMW file: null when there is no data,
     * otherwise a "CONFIGURATION" wrapper.
     */
    @Override
    public DataFormat getPortalAMWData() throws WAFRemoteConfigurationException {
        File portalAMWConfigPropertyFile = getPortalAMWConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalAMWConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "AMW Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalAMWConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    /**
     * Always returns a non-null object and merges two files: the HTTP firewall config file under
     * "CONFIGURATION" and the portal policy file under "POLICY". Either child is simply absent
     * when its file yields null. The log names the portal directory because either read may be the
     * one that failed.
     */
    @Override
    public DataFormat getPortalHttpFirewall() throws WAFRemoteConfigurationException {
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalHttpFWConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("POLICY", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    /**
     * Reads back the id-only app file written by storeAppFile. It is declared to throw
     * WAFConfigurationException but throws the remote subtype, which compiles because that
     * exception is a subclass.
     */
    @Override
    public DataFormat getAppDetails() throws WAFConfigurationException {
        try {
            return WAFConfigStoreUtil.getDataFromJSONFile(getAppFile());
        } catch (GeneralException e) {
            // getAppFile builds the same path again, so the logged file is the one that failed.
            LOGGER.log(Level.SEVERE, "App file read failed.File: {0} and Exception: {1}", new Object[]{getAppFile(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Like getPortalHttpFirewall but with a single source: the HTTP API firewall file under
     * "CONFIGURATION". The result is never null, though it can be empty.
     */
    @Override
    public DataFormat getPortalHttpAPIFirewall() throws WAFRemoteConfigurationException {
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalHttpAPIFWConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    /**
     * Returns the app system firewall collection as read, with no wrapping, and turns read errors
     * into APP_AGENT_REMOTE_CONFIG_READ_FAILED.
     */
    @Override
    public Collection<DataFormat> getAppConfigProperty() throws WAFRemoteConfigurationException {
        File appSystemFirewallConfigPropertyFile = getAppSystemFWConfigPropertyFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appSystemFirewallConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Reads back the list stored from the APP section's "JAVA_INSTRUMENTATION_CONFIG" child and
     * returns it unwrapped.
     */
    @Override
    public Collection<DataFormat> getAppJavaInstrumentation() throws WAFRemoteConfigurationException {
        File appJavaInstrumentationConfigFile = getAppJavaInstrumentationConfigFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appJavaInstrumentationConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Java instrumentation Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appJavaInstrumentationConfigFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Returns null on no data, otherwise the app AMW collection wrapped under "CONFIGURATION".
     */
    @Override
    public DataFormat getAppAMWData() throws WAFRemoteConfigurationException {
        File appAMWConfigPropertyFile = getAppAMWConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appAMWConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App AMW Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appAMWConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Returns null on no data, otherwise the app RASP collection wrapped under "CONFIGURATION".
     */
    @Override
    public DataFormat getRASPConfiguration() throws WAFRemoteConfigurationException {
        File appRASPConfigPropertyFile = getAppRASPConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appRASPConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App RASP Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appRASPConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Read as a single object, not a collection, to match storeAppCaptchaConfig, which stores only
     * the first "CAPTCHA_CONFIGURATION" child.
     */
    @Override
    public DataFormat getCaptchaConfiguration() throws WAFRemoteConfigurationException {
        File appCaptchaConfigFile = getAppCaptchaConfigFile();
        try {
            return WAFConfigStoreUtil.getDataFromJSONFile(appCaptchaConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Captcha Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appCaptchaConfigFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Returns null on no data, otherwise the app TIP collection wrapped under "CONFIGURATION".
     */
    @Override
    public DataFormat getAppTIPData() throws WAFRemoteConfigurationException {
        File appTIPConfigPropertyFile = getAppTIPConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appTIPConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Tip Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appTIPConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * App-level twin of getPortalHttpFirewall: it merges the app HTTP firewall file under
     * "CONFIGURATION" and the app policy file under "POLICY" into an object that is never null.
     */
    @Override
    public DataFormat getAppHttpFirewall() throws WAFRemoteConfigurationException {
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppHttpFirewallConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("POLICY", data);
            }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Wraps the app HTTP API firewall collection under "CONFIGURATION". The result is never null,
     * though it can be empty.
     */
    @Override
    public DataFormat getAppHttpAPIFirewall() throws WAFRemoteConfigurationException {
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppHttpAPIFirewallConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http API Config file read failed.Dir: {0} Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * The same "CONFIGURATION" child list is written to five portal files in order: system
     * firewall, HTTP firewall, HTTP API firewall, AMW and TIP. "POLICY" goes to the portal policy
     * file after the HTTP firewall file. Each write throws on failure and stops the sequence, so
     * the earlier files may already hold the new data while the later ones keep the old.
     */
    private void storePortalData(DataFormat configData) throws WAFRemoteConfigurationException {
        Collection<DataFormat> data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storePortalSystemConfigProperty(data);
        }

        DataFormat httpFirewallData = configData;
        if (httpFirewallData != null) {

            data = httpFirewallData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storePortalHttpFWConfigProperty(data);
            }

            // "POLICY" is read from the same PORTAL section; a null result leaves any existing
            // policy file in place.
            data = httpFirewallData.getAllChildAsFormat("POLICY");
            if (data != null) {
                storePortalPolicy(data);
            }
        }

        DataFormat apiFirewallConfig = configData;

        if (apiFirewallConfig != null) {
            data = apiFirewallConfig.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storePortalAPIHttpFWConfigProperty(data);
            }
        }

        DataFormat amwData = configData;
        if (amwData != null) {
            data = amwData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storePortalAMWConfigProperty(data);
            }
        }

        DataFormat tipData = configData;
        if (tipData != null) {
            data = tipData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storePortalTIPConfigProperty(data);
            }
        }

    }

    /**
     * Pattern shared by the collection store helpers below: the list is turned back into its
     * underlying JSON through toOriginalData with the JSON formatter, written as text to the
     * target file, and any GeneralException is logged and rethrown with a code specific to that
     * file.
     */
    private void storePortalSystemConfigProperty(Collection<DataFormat> portalData) throws WAFRemoteConfigurationException {
        File portalSystemFirewallConfigPropertyFile = getPortalSystemFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalData, getFormatter()).toString(), portalSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the portal HTTP API firewall config file, the one getPortalHttpAPIFirewall reads.
     */
    private void storePortalAPIHttpFWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalAPIFirewallConfigPropertyFile = getPortalHttpAPIFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalAPIFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.HTTP_API_FIREWALL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal PII category file, using the shared toOriginalData and
     * storeToLocal pattern.
     */
    private void storePortalPIICategory(Collection<DataFormat> piiCategory) throws WAFRemoteConfigurationException {
        File portalPIICategoryFile = getPortalPIICategoryFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(piiCategory, getFormatter()).toString(), portalPIICategoryFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "PII Category Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalPIICategoryFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_PII_CATEGORY_AGENT_DB_WRITE_FAILED, e);
        }

    }

    /**
     * Writes a collection to the portal IP group file, failing with
     * PORTAL_IPGROUP_AGENT_DB_WRITE_FAILED.
     */
    private void storePortalIPGroup(Collection<DataFormat> iPGroup) throws WAFRemoteConfigurationException {
        File portalIPGroupFile = getPortalIPGroupFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(iPGroup, getFormatter()).toString(), portalIPGroupFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "IP Group Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalIPGroupFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_IPGROUP_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal HTTP firewall regex file.
     */
    private void storePortalHttpFirewallRegex(Collection<DataFormat> portalRegex) throws WAFRemoteConfigurationException {
        File portalHttpFWRegexFile = getPortalHttpFWRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalRegex, getFormatter()).toString(), portalHttpFWRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "portal regex Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpFWRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal user threat actor file.
     */
    private void storePortalThreatActor(Collection<DataFormat> portalUserThreatActor) throws WAFRemoteConfigurationException {
        File portalUserThreatActorFile = getPortalUserThreatActorFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalUserThreatActor, getFormatter()).toString(), portalUserThreatActorFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal threat actor Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalUserThreatActorFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_THREAT_ACTOR_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal location file.
     */
    private void storePortalLocation(Collection<DataFormat> portalLocation) throws WAFRemoteConfigurationException {
        File portalLocationFile = getPortalLocationFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalLocation, getFormatter()).toString(), portalLocationFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal location Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalLocationFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_LOCATION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal inbound load balancer IP file.
     */
    private void storePortalInboundLoadBalancerIP(Collection<DataFormat> inBoundLoadBalancerIPs) throws WAFRemoteConfigurationException {
        File portalInboundLoadBalancerIPFile = getPortalInboundLoadBalancerIPFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(inBoundLoadBalancerIPs, getFormatter()).toString(), portalInboundLoadBalancerIPFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalInboundLoadBalancerIPFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_INBOUND_LOAD_BALANCER_IP_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the portal TIP config file that getPortalTIPData reads back.
     */
    private void storePortalTIPConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalTIPConfigPropertyFile = getPortalTIPConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalTIPConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal TIP Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalTIPConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_TIP_CONFIG_PROPERTY_UPDATE_FAILED, e);
        }
    }

    /**
     * Writes the portal AMW config file that getPortalAMWData reads back.
     */
    private void storePortalAMWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalAMWConfigPropertyFile = getPortalAMWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalAMWConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal amw Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalAMWConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_AMW_CONFIG_PROPERTY_UPDATE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the portal HTTP protection policy file.
     */
    private void storePortalHttpProtectionPolicy(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalHttpProtectionPolicyFile = getPortalHttpProtectionPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalHttpProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal amw Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpProtectionPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the portal policy file that getPortalHttpFirewall reads back under "POLICY".
     */
    private void storePortalPolicy(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalPolicyFile = getPortalPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the portal HTTP firewall config file that getPortalHttpFirewall reads back under
     * "CONFIGURATION".
     */
    private void storePortalHttpFWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File portalHttpFirewallConfigPropertyFile = getPortalHttpFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalHttpFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.PORTAL_HTTP_FW_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Unlike the collection helpers, this passes the DataFormat straight to
     * WAFConfigStoreUtil.storeToLocal instead of first turning it to text.
     */
    private void storeAppFile(DataFormat appData) throws WAFRemoteConfigurationException {
        File appFile = getAppFile();
        try {
            WAFConfigStoreUtil.storeToLocal(appData, appFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP local cache file store failed. File: {0} and Exception: {1}", new Object[]{appFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Fans the APP section out in a fixed order: "CONFIGURATION" to the system firewall file,
     * "JAVA_INSTRUMENTATION_CONFIG" to its own file, "CONFIGURATION" again to the HTTP firewall
     * file, "POLICY" to the app policy file, then "CONFIGURATION" to the HTTP API firewall, AMW,
     * TIP and RASP files, and last the first "CAPTCHA_CONFIGURATION" child. The first failure
     * throws and skips everything after it.
     */
    private void storeAppData(DataFormat configData) throws WAFRemoteConfigurationException {
        Collection<DataFormat> data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppSystemFirewallConfigProperty(data);
        }
        // A separate child key from "CONFIGURATION"; getAppJavaInstrumentation returns exactly
        // this list.
        data = configData.getAllChildAsFormat("JAVA_INSTRUMENTATION_CONFIG");
        if (data != null) {
            storeAppJavaInstrumentationConfig(data);
        }

        DataFormat httpFirewallData = configData;
        if (httpFirewallData != null) {

            data = httpFirewallData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storeAppHttpFWConfigProperty(data);
            }

            // App-level policy, read back by getAppHttpFirewall under "POLICY".
            data = httpFirewallData.getAllChildAsFormat("POLICY");
            if (data != null) {
                storeAppPolicy(data);
            }
        }

        DataFormat httpAPIFirewallData = configData;
        if (httpAPIFirewallData != null) {

            data = httpAPIFirewallData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storeAppHttpAPIFWConfigProperty(data);
            }
        }

        DataFormat amwData = configData;
        if (amwData != null) {
            data = amwData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storeAppAMWConfigProperty(data);
            }
        }

        DataFormat tipData = configData;
        if (tipData != null) {
            data = tipData.getAllChildAsFormat("CONFIGURATION");
            if (data != null) {
                storeAppTIPConfigProperty(data);
            }
        }

        DataFormat raspData = configData;
        if (raspData != null) {
            data = raspData.getAllChildAsFormat("CONFIGURATION");

            if (data != null) {
                storeAppRASPConfigProperty(data);
            }
        }

        // Only the first captcha child is kept, and it is stored as one object; that is why
        // getCaptchaConfiguration uses the single-object reader.
        DataFormat captchaConfigData = configData.getFirstChildAsFormat("CAPTCHA_CONFIGURATION");
        if (captchaConfigData != null) {
            storeAppCaptchaConfig(captchaConfigData);
        }
    }

    /**
     * Like storeAppFile, this hands the DataFormat itself to WAFConfigStoreUtil.storeToLocal
     * rather than a string built from it.
     */
    private void storeAppCaptchaConfig(DataFormat<?> captchaConfigData) throws WAFRemoteConfigurationException {
        File appCaptchaConfigFile = getAppCaptchaConfigFile();
        try {
            WAFConfigStoreUtil.storeToLocal(captchaConfigData, appCaptchaConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Captcha config cache to file failed. File: {0} and Exception: {1}", new Object[]{appCaptchaConfigFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.CAPTCHA_CONFIG_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app RASP config file read by getRASPConfiguration.
     */
    private void storeAppRASPConfigProperty(Collection<DataFormat> configData) throws WAFRemoteConfigurationException {
        File appRASPConfigPropertyFile = getAppRASPConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(configData, getFormatter()).toString(), appRASPConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "RASP app config property store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appRASPConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.RASP_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app AMW config file read by getAppAMWData.
     */
    private void storeAppAMWConfigProperty(Collection<DataFormat> amwConfigProperty) throws WAFRemoteConfigurationException {
        File appAMWConfigPropertyFile = getAppAMWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(amwConfigProperty, getFormatter()).toString(), appAMWConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "app AMW store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAMWConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.AMW_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app TIP config file read by getAppTIPData.
     */
    private void storeAppTIPConfigProperty(Collection<DataFormat> tipConfigProperty) throws WAFRemoteConfigurationException {
        File appTIPConfigPropertyFile = getAppTIPConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(tipConfigProperty, getFormatter()).toString(), appTIPConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appTIPConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.TIP_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app HTTP firewall config file read by getAppHttpFirewall under "CONFIGURATION".
     */
    private void storeAppHttpFWConfigProperty(Collection<DataFormat> httpConfigProperty) throws WAFRemoteConfigurationException {
        File appHttpFirewallConfigPropertyFile = getAppHttpFirewallConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(httpConfigProperty, getFormatter()).toString(), appHttpFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.HTTP_FW_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app HTTP API firewall config file read by getAppHttpAPIFirewall.
     */
    private void storeAppHttpAPIFWConfigProperty(Collection<DataFormat> httpConfigProperty) throws WAFRemoteConfigurationException {
        File appHttpAPIFirewallConfigPropertyFile = getAppHttpAPIFirewallConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(httpConfigProperty, getFormatter()).toString(), appHttpAPIFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpAPIFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.HTTP_API_FIREWALL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app policy file read by getAppHttpFirewall under "POLICY".
     */
    private void storeAppPolicy(Collection<DataFormat> policy) throws WAFRemoteConfigurationException {
        File appPolicyFile = getAppPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(policy, getFormatter()).toString(), appPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App policy write in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app HTTP protection policy file.
     */
    private void storeAppHttpProtectionPolicy(Collection<DataFormat> protectionPolicy) throws WAFRemoteConfigurationException {
        File appHttpProtectionPolicyFile = getAppHttpProtectionPolicyFile();

        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(protectionPolicy, getFormatter()).toString(), appHttpProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http protection policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpProtectionPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.HTTP_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Takes a single DataFormat and writes the text of its underlying value, with no
     * toOriginalData step.
     */
    private void storeAppProtection(DataFormat appProtection) throws WAFRemoteConfigurationException {
        File appProtectionFile = getAppProtectionFile();
        try {
            WAFAgentStoreUtil.storeToLocal(appProtection.getOriginal().toString(), appProtectionFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App protection local cache file store failed. File: {0} and Exception: {1}", new Object[]{appProtectionFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.APP_PROTECTION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app user threat actor file.
     */
    private void storeAppUserThreatActor(Collection<DataFormat> appUserThreatActor) throws WAFRemoteConfigurationException {
        File appUserThreatActorFile = getAppUserThreatActorFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appUserThreatActor, getFormatter()).toString(), appUserThreatActorFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App User threat actor Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appUserThreatActorFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.USER_THREATACTOR_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app HTTP firewall regex file.
     */
    private void storeAppHttpFWRegex(Collection<DataFormat> appRegex) throws WAFRemoteConfigurationException {
        File appHttpFirewallRegexFile = getAppHttpFirewallRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appRegex, getFormatter()).toString(), appHttpFirewallRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP http firewall write in regex local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpFirewallRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.HTTP_FW_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app API protection policy file; the log shows the exception's
     * toString rather than its message.
     */
    private void storeAppAPIProtectionPolicies(Collection<DataFormat> apiProtectionPolicy) throws WAFRemoteConfigurationException {
        File appAPIProtectionPolicyFile = getAppAPIProtectionPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiProtectionPolicy, getFormatter()).toString(), appAPIProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "app api protection policy store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPIProtectionPolicyFile, e.toString()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.API_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app API file.
     */
    private void storeAppAPI(Collection<DataFormat> apiDataCollection) throws WAFRemoteConfigurationException {
        File appAPIFile = getAppAPIFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiDataCollection, getFormatter()).toString(), appAPIFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "API cache to file failed. File: {0} and Exception: {1}", new Object[]{appAPIFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.API_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app default request header file.
     */
    private void storeAppDefaultReqHeaders(Collection<DataFormat> appDefaultReqHeaders) throws WAFRemoteConfigurationException {
        File appDefaultReqHeaderFile = getAppDefaultReqHeaderFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultReqHeaders, getFormatter()).toString(), appDefaultReqHeaderFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default header local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultReqHeaderFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.DEFAUlT_HEADER_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app default parameter file.
     */
    private void storeAppDefaultParams(Collection<DataFormat> appDefaultParams) throws WAFRemoteConfigurationException {
        File appDefaultParamFile = getAppDefaultParamFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultParams, getFormatter()).toString(), appDefaultParamFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default param Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultParamFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.DEFAULT_PARAM_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app default cookie file.
     */
    private void storeAppDefaultCookie(Collection<DataFormat> appDefaultCookie) throws WAFRemoteConfigurationException {
        File appDefaultCookieFile = getAppDefaultCookieFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultCookie, getFormatter()).toString(), appDefaultCookieFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default cookie, local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultCookieFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.DEFAULT_COOKIE_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app role file.
     */
    private void storeAppRole(Collection<DataFormat> role) throws WAFRemoteConfigurationException {
        File appRoleFeatureOperationFile = getAppRoleFeatureOperationFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(role, getFormatter()).toString(), appRoleFeatureOperationFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Role Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appRoleFeatureOperationFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.ROLE_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app API schema regex file.
     */
    private void storeAppAPISchemaRegex(Collection<DataFormat> appRegex) throws WAFRemoteConfigurationException {
        File appAPISchemaRegexFile = getAppAPISchemaRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appRegex, getFormatter()).toString(), appAPISchemaRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP schema regex local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPISchemaRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.SCHEMA_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app API template file.
     */
    private void storeAppAPITemplates(Collection<DataFormat> templates) throws WAFRemoteConfigurationException {
        File appAPITemplateFile = getAppAPITemplateFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(templates, getFormatter()).toString(), appAPITemplateFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App API Template write in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPITemplateFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.API_TEMPLATES_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes a collection to the app API protection file, failing with the same code as
     * storeAppAPIProtectionPolicies.
     */
    private void storeAppAPIProtection(Collection<DataFormat> apiProtection) throws WAFRemoteConfigurationException {
        File apiProtectionFile = getApiProtectionFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiProtection, getFormatter()).toString(), apiProtectionFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP API protection Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{apiProtectionFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.API_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app Java instrumentation file read by getAppJavaInstrumentation.
     */
    private void storeAppJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfigDataCollection) throws WAFRemoteConfigurationException {
        File appJavaInstrumentationConfigFile = getAppJavaInstrumentationConfigFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(javaInstrumentationConfigDataCollection, getFormatter()).toString(), appJavaInstrumentationConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appJavaInstrumentationConfigFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.JAVA_INSTRUMENTATION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Writes the app system firewall config file read by getAppConfigProperty.
     */
    private void storeAppSystemFirewallConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        File appSystemFirewallConfigPropertyFile = getAppSystemFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), appSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Config Property local cache file store failed. File: {0} and Exception: {1}", new Object[]{appSystemFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfiguartionErrorCode.CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    /**
     * Removes the whole portal tree, app subdirectory included because it lies inside the portal
     * directory, and then both staging siblings. A failed portal delete is only logged; exceptions
     * from clearAllTempConfig propagate. On a fresh store the deleted tree is the "_fresh"
     * directory itself.
     */
    @Override
    public void clearLocalCache() throws WAFRemoteConfigurationException {
        if (portalDirectory.exists()) {
            boolean isDeleted = FileUtil.deleteDir(portalDirectory);
            if (!isDeleted) {
                LOGGER.log(Level.SEVERE, ZSecDevAlarm.getMessage(ZSecDevAlarm.Code.STORE_DELETE_FAILED, "Failed to delete portal folder.Folder :{0}"), portalDirectory.getPath());
            }
        }
        clearAllTempConfig();
    }

    /**
     * Every path getter reads the current field on each call, so after makePrimaryConfig repoints
     * the fields they resolve under the new root. Example: portal "/r/P1" gives
     * "/r/P1/_m_system_firewall/config_property.json".
     */
    private File getPortalSystemFWConfigPropertyFile() {
        return new File(portalDirectory, "_m_system_firewall" + File.separator + "config_property.json");
    }

    private File getPortalTIPConfigPropertyFile() {
        // Feature settings live in a per-feature subdirectory as "config_property.json", while
        // flat lists such as policy use "<name>.json" directly under the root.
        return new File(portalDirectory, WAFStoreConstant.TIP + File.separator + "config_property.json");
    }

    private File getPortalAMWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.AMW + File.separator + "config_property.json");
    }

    private File getPortalHttpProtectionPolicyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_PROTECTION_POLICY + ".json");
    }

    private File getPortalLocationFile() {
        return new File(portalDirectory, WAFStoreConstant.LOCATION + ".json");
    }

    private File getPortalUserThreatActorFile() {
        return new File(portalDirectory, WAFStoreConstant.USER_THREAT_ACTOR + ".json");
    }

    private File getPortalIPGroupFile() {
        return new File(portalDirectory, WAFStoreConstant.IP_GROUP + ".json");
    }

    private File getPortalHttpFWRegexFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_FW_REGEX + ".json");
    }

    private File getPortalInboundLoadBalancerIPFile() {
        return new File(portalDirectory, WAFStoreConstant.INBOUND_LOADBALANCER_IP_LIST + ".json");
    }

    private File getPortalPIICategoryFile() {
        return new File(portalDirectory, WAFStoreConstant.PII_CATEGORY + ".json");
    }

    private File getPortalPolicyFile() {
        return new File(portalDirectory, WAFStoreConstant.POLICY + ".json");
    }

    private File getPortalHttpFWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_FIREWALL + File.separator + "config_property.json");
    }

    private File getPortalHttpAPIFWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_API_FIREWALL + File.separator + "config_property.json");
    }

    /**
     * Same file name pattern as the portal files, but rooted at appDirectory, e.g. "/r/P1/A/" plus
     * the constant and ".json".
     */
    private File getAppFile() {
        return new File(appDirectory, WAFStoreConstant.APP + ".json");
    }

    private File getAppSystemFWConfigPropertyFile() {
        // Same relative path as the portal system firewall file, kept apart only by the app root,
        // e.g. "/r/P1/A/_m_system_firewall/config_property.json".
        return new File(appDirectory, "_m_system_firewall" + File.separator + "config_property.json");
    }

    private File getAppJavaInstrumentationConfigFile() {
        return new File(appDirectory, WAFStoreConstant.JAVA_INSTRUMENTATION + ".json");
    }

    private File getAppAMWConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.AMW + File.separator + "config_property.json");
    }

    private File getAppTIPConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.TIP + File.separator + "config_property.json");
    }

    private File getAppRASPConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.RASP + File.separator + "config_property.json");
    }

    private File getAppCaptchaConfigFile() {
        return new File(appDirectory, WAFStoreConstant.CAPTCHA_CONFIG + ".json");
    }

    private File getAppProtectionFile() {
        return new File(appDirectory, WAFStoreConstant.APP_PROTECTION + ".json");
    }

    private File getAppHttpFirewallRegexFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_FW_REGEX + ".json");
    }

    private File getAppUserThreatActorFile() {
        return new File(appDirectory, WAFStoreConstant.USER_THREAT_ACTOR + ".json");
    }

    private File getAppHttpProtectionPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_PROTECTION_POLICY + ".json");
    }

    private File getAppPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.POLICY + ".json");
    }

    private File getAppHttpFirewallConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_FIREWALL + File.separator + "config_property.json");
    }

    private File getAppHttpAPIFirewallConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_FIREWALL + File.separator + "config_property.json");
    }

    private File getApiProtectionFile() {
        return new File(appDirectory, WAFStoreConstant.API_PROTECTION + ".json");
    }

    private File getAppDefaultCookieFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_COOKIE + ".json");
    }

    private File getAppDefaultReqHeaderFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_REQ_HEADER + ".json");
    }

    private File getAppDefaultParamFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_PARAM + ".json");
    }

    private File getAppAPISchemaRegexFile() {
        return new File(appDirectory, WAFStoreConstant.SCHEMA_REGEX + ".json");
    }

    private File getAppAPITemplateFile() {
        return new File(appDirectory, WAFStoreConstant.TEMPLATE + ".json");
    }

    private File getAppRoleFeatureOperationFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_ROLE + ".json");
    }

    private File getAppAPIProtectionPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_PROTECTION_POLICY + ".json");
    }

    private File getAppAPIFile() {
        return new File(appDirectory, WAFStoreConstant.API + ".json");
    }

    /**
     * Always JSON. The same factory converts collections to text when storing and creates the
     * wrapper objects when reading, so both sides use one format.
     */
    @Override
    public FormatFactory getFormatter() {
        return FormatFactory.JSON;
    }

}
