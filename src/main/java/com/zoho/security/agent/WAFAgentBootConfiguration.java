/*
 * Supplies the settings an agent boots with; only the app name and portal id must be implemented,
 * and everything else has a default. isAgentOfflineMode() combines the mode, an expiry timestamp
 * and the validity of the control server host. File access is simply the opposite of offline mode.
 * validateProperty() uses that flag to decide whether to check that the database location, or a
 * nearby existing ancestor, exists and has read, write and execute permission.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.util.ConfigLocationUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface WAFAgentBootConfiguration {
	
	static final Logger LOGGER = Logger.getLogger(WAFAgentBootConfiguration.class.getName());
	
	/**
	 * Returns WAF APP name
	 * 
	 * @return
	 */
	public String getAppName();

	/**
	 * Returns Portal ID of organization
	 * 
	 * @return
	 */
	public String getPortalID();

	/**
	 * Returns WAF Control Server host name
	 * 
	 * @return
	 */
	default String getWAFControlServerHost() {
		return "http://localhost:8080";
	}

	/**
	 * Returns Agent Port
	 * 
	 * @return
	 */
	default int getAgentPort() {
		return AgentBootConfigValue.ZSEC_AGENT_PORT_DEFAULT;
	}

	/**
	 * Returns Agent Mode
	 * 
	 * @return
	 */
	default AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE getAgentMode() {
		// With this default, isAgentOfflineMode() is true, so file access is off and
		// validateProperty() does no checks unless the mode is overridden.
		return AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.OFFLINE;
	}

	/**
	 * Returns Agent Static config Location
	 * 
	 * @return
	 */
	default String getAgentBuildConfigLocation() {
		// Returns null instead of throwing when the canonical path cannot be resolved.
		try {
			return ConfigLocationUtil.getWebAppFromLibDir().getCanonicalPath();
		}catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns Agent DB Location
	 * 
	 * @return
	 */
	default String getAgentDBLocation() {
		// This value is passed through WAFAgentStoreUtil.getHomeDir before validateProperty()
		// checks it on disk.
		return "${home}";
	}

	/**
	 * This returns the context name of the application.
	 * @return
	 */
	default String getContextName() {
		
		//default root context
		return "ROOT";
	}
	
	/**
	 * This returns true if the WAF Agent should start http firewall server
	 * @return boolean
	 */
	default boolean isHttpFWModuleEnabled() { 
		return true;
	}
	
	/**
	 * This returns true if CaptchaModule is by passed from the agent
	 * @return
	 */
	default boolean isCaptchaModuleByPassEnabled() {
		return false;
	}
	
	/**
	 * This methods returns the value whether the agent db is accessible or not
	 * 
	 * @return boolean
	 */
	default boolean isAgentFileAccessEnabled() {
		
		// File access is exactly the negation of offline mode.
		if(this.isAgentOfflineMode()) {
			return false;
		}
		return true;
	}
	
	/**
	 * This returns the status of agent if agent is in offline mode
	 * @return
	 */
	default boolean isAgentOfflineMode() {
		// Offline when the mode is OFFLINE or the current time is before the expiry timestamp; for
		// example, an expiry of now + 60000 keeps the agent offline for the next minute whatever
		// the mode. The default of -1 is always in the past, so the expiry alone has no effect
		// unless overridden.
		if(AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.OFFLINE.equals(this.getAgentMode())
			|| (System.currentTimeMillis() < this.getOfflineModeExpiryTimestamp())) {
				return true;
			}
			
		else if(AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.HYBRID.equals(this.getAgentMode()) && !WAFCommonUtil.isValid(this.getWAFControlServerHost())) {
				return true;
		}
		return false;
	}
	
	/**
	 * This returns the dynamic config file location
	 * @return
	 */
	default String getAgentDCLocation() {
		return null;
	}
	
	/**
	 * This returns the offline mode expiry timestamp
	 * @return
	 */
	default long getOfflineModeExpiryTimestamp() {
		return -1;
	}
	
	/**
	 * This returns the heart beat interval time in milliseconds
	 * @return long
	 */
	default long getHeartBeatIntervalTime() {
		//300 seconds
		return 300 * 1000;
	}
	
	/**
	 * Does nothing when file access is disabled; otherwise it throws WAFAgentException when the
	 * location is missing or lacks permissions.
	 */
	default void validateProperty() throws WAFAgentException {
		if(this.isAgentFileAccessEnabled()) {
			File file = new File(WAFAgentStoreUtil.getHomeDir(this.getAgentDBLocation()));
			if(!file.exists()) {
				// walk up to three parent directories looking for an existing one
				int fileIteration =  3;
				// Checks at most three ancestors: for a missing /a/b/c/d with only /a existing, it
				// tries /a/b/c, then /a/b, then /a, and stops with file set to /a.
				while(fileIteration > 0) {
					file = file.getParentFile();
					if(file == null ||  file.exists()) {
						break;
					}
					fileIteration--;
				}
				if(file == null || !file.exists()){
					LOGGER.log(Level.SEVERE, "WAF Agent DB location does not exist. Please update the location: {0} using \"zoho.security.remote.db.location\", or to disable file access update property: \"zoho.security.agent.file.system.access.enable\" to false", this.getAgentDBLocation());
					throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.CONFIGURED_FILE_DOES_NOT_EXIST);
				}
			}
			// The permissions are checked on whichever path survived the walk, which may be an
			// ancestor rather than the configured location, and all three are required.
			if(!Files.isExecutable(file.toPath()) || !Files.isReadable(file.toPath()) || !Files.isWritable(file.toPath())) {
				LOGGER.log(Level.SEVERE, "Agent file access is enabled but the agent does not have access to location: {0}, Read access:{1}, Write access:{2}, Execute access:{3}. If File access cannot be changed, please update security property: \"zoho.security.agent.file.system.access.enable\" to false", new Object[] {file.getPath(), Files.isReadable(file.toPath()), Files.isWritable(file.toPath()), Files.isExecutable(file.toPath())});
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.FILE_ACCESS_FAILED);
			}
			LOGGER.log(Level.INFO, "Agent file access is enabled and agent db location is accessible. Location: {0}", file.getPath());
		}
	}
}
