/*
 * Holds an agent's heartbeat state and converts it to and from a DataFormat keyed by the public
 * string constants. The DataFormat constructor reads each key. It keeps the defaults when a
 * control message value is missing, or when a config version value fails WAFCommonUtil.isValid.
 * getData writes the state back and leaves out a null agent version and null control message
 * fields. Package-private mutators let same-package code track retries, registration and config
 * validity between calls, and isConfigValid() reports true only while the agent is also
 * registered.
 */
package com.zoho.security.agent;

import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.logging.Logger;

/**
 * Represents the upcoming Heart Beat call parameter structure. 
 */
public final class WAFAgentHeartBeat {
	
	private static final Logger LOGGER = Logger.getLogger(WAFAgentHeartBeat.class.getName());

	public static final String CONFIG_VALID = "CONFIG_VALID";
	
	public static final String AGENT_VERSION = "AGENT_VERSION";
	
	public static final String HEART_BEAT_RETRY = "HEART_BEAT_RETRY";
	
	public static final String CONTROLMESSAGE_STATUS = "CONTROLMESSAGE_STATUS";
	
	public static final String CONTROLMESSAGE = "CONTROLMESSAGE";
	
	public static final String IS_AGENT_REGISTERED = "IS_AGENT_REGISTERED";
	
	public static final String PORTAL_CONFIG_VERSION = "PORTAL_CONFIG_VERSION";
	public static final String APP_CONFIG_VERSION = "APP_CONFIG_VERSION";
		
	private boolean isConfigValid = false;
	
	private boolean isAgentRegistered = false; //hence the registration state change invalidates the config though the previous state is valid state
	
	private String agentVersion = null;
	
	private  int retry = 0;
	
	private Boolean controlMessageStatus = null;
	
	private String controlMessage = null;
	
	private String portalConfigVersion = "-1"; //implies the config material not set at all
	
	/**
	 * Starts at the same "-1" default as portalConfigVersion, and setConfigAsInValid restores both
	 * values together.
	 */
	private String appConfigVersion = "-1";	
	
	public WAFAgentHeartBeat(final String agentVersion) {
		
		this.agentVersion = agentVersion;
	}
		
	/**
	 * A null format leaves every field at its default: false flags, null agentVersion, retry 0,
	 * null control fields and "-1" for both versions.
	 */
	public WAFAgentHeartBeat(final DataFormat format) {
		
		if(format != null) {			
			isConfigValid = WAFCommonUtil.toBoolean(format.get(CONFIG_VALID));		
			isAgentRegistered = WAFCommonUtil.toBoolean(format.get(IS_AGENT_REGISTERED));			
			agentVersion = format.getString(AGENT_VERSION);
			retry =  WAFCommonUtil.toInt(format.get(HEART_BEAT_RETRY));			
			Object commandStatus = format.get(CONTROLMESSAGE_STATUS);
			// The status stays null when the key is absent, so getData omits CONTROLMESSAGE_STATUS
			// instead of sending false.
			if(commandStatus != null) {
				controlMessageStatus = WAFCommonUtil.toBoolean(commandStatus);
			}			
			Object commandMessage = format.get(CONTROLMESSAGE);
			if(commandMessage != null) {
				controlMessage = (String)commandMessage;
			}
			Object portalConfigTimeObj = format.get(PORTAL_CONFIG_VERSION);
			// Only a value that passes isValid replaces "-1", and the cast requires that value to
			// be a String.
			if(WAFCommonUtil.isValid(portalConfigTimeObj)) {
				this.portalConfigVersion = (String)portalConfigTimeObj;
			}
			Object appConfigTimeObj = format.get(APP_CONFIG_VERSION);
			if(WAFCommonUtil.isValid(appConfigTimeObj)) {
				this.appConfigVersion = (String)appConfigTimeObj;
			}
		}
	}
	
	void resetHeartBeatRetry() {
		
		retry = 0;
	}
	
	void cleanControlMessageData() {
		
		controlMessage = null;
		controlMessageStatus = null;
	}
	
	void increaseRetry() {
		
		retry++;
	}
		
	void setAgentRegistrationInvalid() {
		
		isAgentRegistered = false;
	}
	
	void setAgentRegistrationValid() {
		
		isAgentRegistered = true;
	}
		
	public boolean isAgentRegistered(){
		
		return isAgentRegistered;
	}
	
	public boolean isConfigValid() {
		
		// Combines the stored flag with registration. For example, isConfigValid true with
		// isAgentRegistered false returns false, so dropping registration hides a config that was
		// valid.
		return isAgentRegistered && isConfigValid;
	}
	
	void setConfigAsValid() {

		isConfigValid = true;
	}
	
	/**
	 * Resetting both versions to "-1" makes the next getData report that no config material is
	 * set.
	 */
	void setConfigAsInValid() {
		isConfigValid = false;
		portalConfigVersion = "-1";
		appConfigVersion = "-1";
	}
	
	public void setRetry(int retryCount){
		this.retry = retryCount;
	}
	
	void setAgentVersion(final String agentSyncVersion) {
		
		this.agentVersion = agentSyncVersion;
	}
	
	public int getRetry() {
		
		return retry;
	}
	
	public String getAgentVersion() {
		
		return agentVersion;
	}
	
	public Boolean getControlMessageStatus(){
		
		return controlMessageStatus;
	}
	
	public void setControlMessageStatus(final Boolean commandStatus){
		
		this.controlMessageStatus = commandStatus;
	}
	
	public String getControlMessage(){
		
		return controlMessage;
	}
	
	public void setControlMessage(final String commandMessage){
		
		this.controlMessage = commandMessage;
	}
	
	public String getPortalConfigVersion() {
	    return portalConfigVersion;
	}

	public void setPortalConfigVersion(String portalConfigVersion) {
	    this.portalConfigVersion = portalConfigVersion;
	}

	public String getAppConfigVersion() {
	    return appConfigVersion;
	}

	/**
	 * Sets the value that getAppConfigVersion returns and that getData sends under
	 * APP_CONFIG_VERSION.
	 */
	public void setAppConfigTime(String appConfigVersion) {
	    this.appConfigVersion = appConfigVersion;
	}

	public DataFormat getData(final FormatFactory formatter) {

		DataFormat data = formatter.newInstance();
		// Writes the raw field rather than isConfigValid(), so CONFIG_VALID can be true in the
		// output while IS_AGENT_REGISTERED is false.
		data.put(CONFIG_VALID, isConfigValid);
		data.put(IS_AGENT_REGISTERED , isAgentRegistered);
		// Null agentVersion, status and message are left out of the output, while retry and both
		// version strings are always written.
		if(agentVersion != null) {
			data.put(AGENT_VERSION, agentVersion);
		}		
		data.put(HEART_BEAT_RETRY, retry);
		if(controlMessageStatus != null) {
			data.put(CONTROLMESSAGE_STATUS, controlMessageStatus);
		}
		if(controlMessage != null){
			data.put(CONTROLMESSAGE, controlMessage);
		}
		data.put(PORTAL_CONFIG_VERSION, portalConfigVersion);
		data.put(APP_CONFIG_VERSION, appConfigVersion);

		return data;
	}
}
