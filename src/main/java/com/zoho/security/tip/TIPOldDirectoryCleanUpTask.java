/*
 * Scheduled task that deletes the first-generation TIP agent directory if it still exists, and
 * logs the result. Runtime failures are logged so they do not leave process().
 */
package com.zoho.security.tip;

import com.zoho.security.agent.WAFAgentScheduleTask;
import com.zoho.security.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TIPOldDirectoryCleanUpTask extends WAFAgentScheduleTask {

    private static final Logger LOGGER = Logger.getLogger(TIPOldDirectoryCleanUpTask.class.getName());

    private static final String TASK_NAME = "TIPOldDirectoryCleanUpTask";

    public TIPOldDirectoryCleanUpTask() {
        super(TASK_NAME);
    }

    @Override
    protected void process() {

        try {

            // A RuntimeException is logged and not rethrown, so it does not escape process().
            cleanUpOldDirectory();
        }catch (RuntimeException e){

            LOGGER.log(Level.SEVERE, "Error while cleaning up old TIP Agent directory", e);
        }
    }

    private void cleanUpOldDirectory() {

        String oldTIPAgentPath = TIPAgentConstants.TIP_AGENT_DEFAULT_DIRECTORY_PATH;
        File oldAgentDir = new File(oldTIPAgentPath);
        // The check makes repeated runs harmless once the directory is gone; the V2 directory has
        // a different folder name, so it is kept.
        if(oldAgentDir.exists()){
            FileUtil.deleteDir(oldAgentDir);
            LOGGER.log(Level.INFO, "Old TIP Agent directory cleaned up successfully");
        }
    }

    @Override
    public long getScheduleDelay() {

        // 30 minutes in milliseconds
        return 1800000L;
    }

    @Override
    public long getScheduleTime() {

        return -1L;
    }
}
