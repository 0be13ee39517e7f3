/*
 * Builds agent store paths from a base location and writes text to local files, expanding a
 * leading "${home}" in the base to the user home directory. storeToLocal creates any missing
 * parent directories and writes the data into a sibling ".tmp" file. It then moves that file over
 * the target with replacement, so a failed write leaves an existing target unchanged.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.WAFStoreConstant;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.util.FileUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.error.GeneralErrorCode;
import com.zoho.security.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentStoreUtil {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentStoreUtil.class.getName());

    /**
     * Files.createDirectories also creates missing ancestors and succeeds when the directory
     * already exists; an IOException is logged and rethrown wrapped as WAFAgentStoreException.
     */
    public static void createDirectories(File directory) throws WAFAgentStoreException{
        try {
            Files.createDirectories(directory.toPath()); // creates all missing dirs
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Local store directory {0} creation failed. Exception {1}", new Object[] {directory, e.getMessage()});
            throw new WAFAgentStoreException(WAFAgentStoreException.WAFAgentStoreErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);  //No I18N
        }
    }

    /**
     * Each directory getter resolves the base through getHomeDir first, so a "${home}"-prefixed
     * base yields a path under the user home.
     */
    public static String getServerRemoteConfigDir(String baseLocation){
        return getHomeDir(baseLocation) + WAFStoreConstant.REMOTE_CONFIG_DIR;
    }

    public static String getServerBuildConfigDir(String baseLocation){
        return getHomeDir(baseLocation) + WAFStoreConstant.BUILD_CONFIG_DIR;
    }

    public static String getServerCacheDir(String baseLocation){
        return getHomeDir(baseLocation) + File.separator +"Zoho_Sec";  //No I18N
    }

    /**
     * The target must have a parent path, since that parent is checked and created before anything
     * is written.
     */
    public static void storeToLocal(String data,File file) throws GeneralException {
        if(!file.getParentFile().exists()){
            LOGGER.log(Level.INFO,"Local cache directory created successfully. File: {0}", file);  //No I18N
            createDirectories(file.getParentFile());
        }
        // The temp file sits beside the target, e.g. "cache/app.json" gives "cache/app.json.tmp",
        // so the final move stays within one directory.
        File tmpFile = getTempFile(file);
        try {
            FileUtil.writeFile(tmpFile, data);
            saveTmpToPersistantFile(tmpFile,file);
            LOGGER.log(Level.INFO,"File has been cached locally successfully. File: {0}", file);  //No I18N
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"Failed to store into the local file  {0}.Exception:{1}", new Object[] {file, e.getMessage()});  //No I18N
            throw new GeneralException(GeneralErrorCode.IOEXCEPTION,e);
        }
    }

    static File getTempFile(File file) {
        return new File(file + ".tmp");
    }

    private static void saveTmpToPersistantFile(File tmpFile, File origFile) throws IOException{
        Path sourcePath = tmpFile.toPath();
        Path destinationPath = origFile.toPath();
        Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void moveFileWithReplace(String source, String destination) throws IOException {
        Path sourcePath = Paths.get(source);
        Path destinationPath = Paths.get(destination);
        Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * Only a valid string starting with "${home}" is expanded; anything else is returned
     * unchanged. One trailing separator is cut from the home value so the join has a single
     * separator, e.g. home "/home/u/" and "${home}/conf" give "/home/u/conf".
     */
    public static String getHomeDir(String localDir) {

        if(WAFCommonUtil.isValid(localDir) && localDir.startsWith("${home}")) {
            String baseLocationStr = localDir.substring(7); // strip the "${home}" prefix
            String userHome = FileUtil.USER_HOME;
            if (userHome != null && userHome.endsWith(File.separator)) {
                userHome = userHome.substring(0, userHome.length() - 1);
            }
            return userHome + baseLocationStr;
        }
        return localDir;
    }

}
