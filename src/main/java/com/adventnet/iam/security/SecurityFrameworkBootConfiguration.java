/*
 * Builds the startup configuration that a WAF agent reads, choosing once in the constructor
 * between hybrid mode, which carries a control-server host, signing key and system-auth settings,
 * and offline mode, where those stay null or false. The constructor then runs in a fixed order: it
 * pulls tunable values from SAS config, logs a JSON snapshot of them, validates, and finally
 * registers listeners. Listener callbacks later overwrite the mutable fields, and the heartbeat
 * and offline-expiry callbacks also push the new value into the AgentBroker singleton. Mutable
 * fields are volatile so getters called on other threads see updates made by the listeners.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.AgentBootConfigValue;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentBootConfiguration;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.devalarm.ZSecDevAlarm;
import com.zoho.security.internal.util.SASConfigUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.constant.AgentBootConfigurationConstant;
import com.zoho.security.util.constant.AppConstant;

import java.security.PrivateKey;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecurityFrameworkBootConfiguration implements WAFAgentBootConfiguration {
	private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkBootConfiguration.class.getName());
	private final SecurityFilterProperties securityFilterProperties;
	private final String wafServerHost;
	private final PrivateKey privateKey;
	private final String intraDCSystemAuthAlgorithm;
	private final boolean jwtSystemAuthGenerationEnabled;
	/**
	 * Starts as true, and only a value equal to "false" in any letter case turns it off.
	 */
	private volatile boolean isFirewallModuleEnabled = true;
	private volatile boolean isCaptchaByPassed = false;
	private final boolean isAgentFileAccessEnabled;
	/**
	 * -1 means no timed offline expiry; any other value has passed getValidDuration and is an
	 * absolute epoch-millisecond time, not a duration.
	 */
	private volatile long offlineModeExpiryTimestamp = -1L;
	/**
	 * 300000 ms is 5 minutes, the same value used whenever a configured interval is missing, out
	 * of range or fails to parse.
	 */
	private volatile long heartBeatInterval = AgentBootConfigValue.DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME;
	private final AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE agentMode;

	public SecurityFrameworkBootConfiguration(SecurityFilterProperties securityFilterProperties) throws WAFAgentException {
		this.securityFilterProperties = securityFilterProperties;

		boolean isUsingIAM = SecurityFilterProperties.isUsingIAMImpl();
		boolean isAppsenseEnabled = securityFilterProperties.isAppSenseEnabled();
		boolean isROOTContext = SecurityFilterProperties.isROOTContext();
		String zohoSecurityServerHost = SecurityFilterProperties.getZohoSecurityServerHost();

		// Hybrid mode needs IAM, AppSense, the ROOT context and a configured AppSense host; otherwise run offline
		if (isUsingIAM && isAppsenseEnabled && isROOTContext && WAFCommonUtil.isValid(zohoSecurityServerHost)) {
			agentMode = AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.HYBRID;
			wafServerHost = zohoSecurityServerHost;
			intraDCSystemAuthAlgorithm = SecurityFilterProperties.getAgentAuthenticatorIntraDCSysAuthAlgorithm();
			privateKey = SecurityFilterProperties.getPrivateKey();
			jwtSystemAuthGenerationEnabled = SecurityFilterProperties.isEnabledJwtSystemAuthTokenGeneration();
			// An explicit Boolean setting always wins; only when it is null does the mode pick the
			// default, true here and false in offline mode.
			if (securityFilterProperties.isAgentFileAccessEnabled() != null) {
				isAgentFileAccessEnabled = securityFilterProperties.isAgentFileAccessEnabled();
			} else {
				isAgentFileAccessEnabled = true;
			}
		} else {
			wafServerHost = null;
			intraDCSystemAuthAlgorithm = null;
			privateKey = null;
			jwtSystemAuthGenerationEnabled = false;
			agentMode = AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.OFFLINE;
			if (securityFilterProperties.isAgentFileAccessEnabled() != null) {
				isAgentFileAccessEnabled = securityFilterProperties.isAgentFileAccessEnabled();
			} else {
				isAgentFileAccessEnabled = false;
			}
			LOGGER.log(Level.WARNING, "AppSense not enabled for the context  :: {0}", SecurityFilterProperties.getContextName());
			LOGGER.log(
					Level.WARNING,
					"use.iam  :: {0}, enable.appsense :: {1}, isRootContext :: {2}. Appsense domain {3}",
					new Object[] { isUsingIAM, isAppsenseEnabled, isROOTContext, zohoSecurityServerHost });

			if (!WAFCommonUtil.isValid(zohoSecurityServerHost)) {
				LOGGER.log(Level.WARNING, "AppSense domain is not configured.");
			}
		}

		// Values must be loaded before the snapshot is logged so the log shows them, and listeners
		// are registered last, after every final field is assigned.
		loadSASConfig();
		LOGGER.log(Level.INFO, "Loaded properties are:{0}", getConfigJsonFormat());
		validateProperty();
		initSASConfigurationListeners();
		LOGGER.log(Level.INFO, "Agent boot configuration initialisation got completed for context: {0}", SecurityFilterProperties.getContextName());
	}

	private void loadSASConfig() {
		// A missing key leaves the default true; unlike updateDisabledModules, loading never
		// switches the module back on.
		String moduleValue = (String) SASConfigUtil.getString("zoho.security.waf.system.http.firewall.enable");
		if ("false".equalsIgnoreCase(moduleValue)) {
			isFirewallModuleEnabled = false;
		}

		// An absent value keeps -1, and an out-of-window value also gives -1 through
		// getValidDuration.
		String offlineModeDurationStr = (String) SASConfigUtil.getString("zoho.security.offline.mode.expiry.timestamp");
		if (WAFCommonUtil.isValid(offlineModeDurationStr)) {
			offlineModeExpiryTimestamp = getValidDuration(offlineModeDurationStr);
		}
		// Always overwritten, so an absent key still yields the 5 minute default.
		heartBeatInterval = loadAndGetHeartBeatIntervalTimeValue((String) SASConfigUtil.getString("zoho.security.heartbeat.interval"));
		moduleValue = (String) SASConfigUtil.getString("zoho.security.captcha.bypass.enable");
		// A null or missing value turns the bypass off.
		updateCaptchaModuleByPass(moduleValue);
	}

	private long loadAndGetHeartBeatIntervalTimeValue(String intervalObj) {
		try {
			if (!WAFCommonUtil.isValid(intervalObj)) {
				return AgentBootConfigValue.DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME;
			}
			long interval = WAFCommonUtil.toLong(intervalObj);
			// Accepted range is above 5000 ms and at most 3600000 ms; for example "5000" is
			// rejected and falls back to 300000, while "3600000" is returned unchanged.
			if (interval > TimeUnit.HOURS.toMillis(1) || interval <= 5000) {
				LOGGER.log(
						Level.WARNING,
						"Interval should be between 5 seconds and 1 hour. Invalid agent heart beat interval :{0}",
						interval);
				return AgentBootConfigValue.DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME;
			}
			// The alarm message is logged on every accepted value, even one equal to the current
			// interval.
			LOGGER.log(
					Level.WARNING,
					ZSecDevAlarm.getMessage(
							ZSecDevAlarm.Code.HEARTBEAT_INTERVAL_UPDATED,
							"Heartbeat time interval has been updated  :{0}"),
					interval);
			return interval;
		} catch (Throwable th) {
			LOGGER.log(
					Level.WARNING,
					ZSecDevAlarm.getMessage(
							ZSecDevAlarm.Code.HEARTBEAT_UPDATE_FAILED,
							"Heartbeat time interval update failed with exception"),
					th);
		}
		return AgentBootConfigValue.DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME;
	}

	/**
	 * Only the exact text "true", ignoring case, enables the bypass; no SAS listener is registered
	 * for this key here, so runtime changes arrive only through calls to this method.
	 */
	public void updateCaptchaModuleByPass(String moduleValue) {
		isCaptchaByPassed = "true".equalsIgnoreCase(moduleValue);
	}

	// Accepts the timestamp only if it lies in the future and at most 8 hours ahead; otherwise returns -1
	private long getValidDuration(String timeStr) {
		// The value is an absolute time; with now at T, T + 3600000 is returned as is, while T or
		// T + 28800001 gives -1.
		long timeDurationOfflineTimeStamp = WAFCommonUtil.toLong(timeStr);
		long durationFromCurrentTime = (timeDurationOfflineTimeStamp - System.currentTimeMillis());
		if (durationFromCurrentTime <= 0 || (durationFromCurrentTime > AppConstant.OFFLINE_MODE_ENABLE_THRESHOLD_MILLIS)) {
			LOGGER.log(Level.WARNING, "Offline mode duration timestamp is not valid, value: {0}. Threshold limit :{1}", new Object[] { timeStr, AppConstant.OFFLINE_MODE_ENABLE_THRESHOLD_MILLIS });
			return -1L;
		}
		return timeDurationOfflineTimeStamp;
	}

	private void initSASConfigurationListeners() {
		SASConfigUtil.registerConfigListenerKey("zoho.security.waf.system.http.firewall.enable", this::updateDisabledModules);
		// In offline mode the expiry key is read only once at boot and later changes are ignored.
		if (agentMode != AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE.OFFLINE) {
			SASConfigUtil.registerConfigListenerKey("zoho.security.offline.mode.expiry.timestamp", this::updateOfflineModeExpiryTime);
		}
		SASConfigUtil.registerConfigListenerKey("zoho.security.heartbeat.interval", this::updateHeartbeatTimeInterval);
	}

	private void updateHeartbeatTimeInterval(String key, String value) {
		if (!"zoho.security.heartbeat.interval".equals(key)) {
			return;
		}
		// An invalid new value resets the interval to the 5 minute default instead of keeping the
		// previous one.
		heartBeatInterval = loadAndGetHeartBeatIntervalTimeValue(value);
		try {
			AgentBroker agentBroker = AgentBroker.getInstance();
			// The heartbeat scheduler is rebuilt with the new interval; if that fails the field
			// still holds the new value.
			agentBroker.getTaskManager().reInitRegistrationAndHeartBeatScheduler(heartBeatInterval, true);
		} catch (Throwable e) {
			LOGGER.log(
					Level.WARNING,
					ZSecDevAlarm.getMessage(
							ZSecDevAlarm.Code.HEARTBEAT_UPDATE_FAILED,
							"Error while getting agent broker instance to reinit heartbeat with new heartbeat interval "),
					e);
		}

	}

	private void updateOfflineModeExpiryTime(String key, String value) {
		// A blank value is ignored and the previous expiry kept, unlike heartbeat, which falls
		// back to its default.
		if (!"zoho.security.offline.mode.expiry.timestamp".equals(key) || !WAFCommonUtil.isValid(value)) {
			return;
		}
		long timeDurationOfflineTimeStamp = getValidDuration(value);
		if (timeDurationOfflineTimeStamp == -1L) {
			LOGGER.log(Level.INFO, "Offline mode duration time is invalid, so skipping the update for offline mode duration with value: {0}", value);
			return;
		}
		// The field is set before the broker call, so the getter reports the new expiry even if
		// the broker update fails.
		offlineModeExpiryTimestamp = timeDurationOfflineTimeStamp;
		try {
			AgentBroker agentBroker = AgentBroker.getInstance();
			agentBroker.initiateTimedOfflineMode(offlineModeExpiryTimestamp);
		} catch (Throwable e) {
			LOGGER.log(
					Level.SEVERE,
					ZSecDevAlarm.getMessage(
							ZSecDevAlarm.Code.TIMED_OFFLINE_UPDATE_FAILED,
							"Error while getting agent broker instance to update timed offline property"),
					e);
		}
	}

	private void updateDisabledModules(String key, String value) {
		if (!"zoho.security.waf.system.http.firewall.enable".equals(key)) {
			return;
		}

		// Any value other than "false", including null, switches the module back on.
		if ("false".equalsIgnoreCase(value)) {
			isFirewallModuleEnabled = false;
		} else {
			isFirewallModuleEnabled = true;
		}

		LOGGER.log(Level.WARNING, "FW Module has been updated as {0} from SAS config", isFirewallModuleEnabled);
	}

	@Override
	public String getAgentDBLocation() {
		return WAFAgentBootConfiguration.super.getAgentDBLocation();
	}
	
	@Override
	public String getContextName() {
		// Uses the filter's context name when it is valid, otherwise the interface default.
		return WAFCommonUtil.isValid(SecurityFilterProperties.getContextName()) ? SecurityFilterProperties.getContextName() : WAFAgentBootConfiguration.super.getContextName();
	}
	
	@Override
	public String getAgentDCLocation() {
		// Read from SAS config on every call rather than cached.
		return SASConfigUtil.getCurrentDC();
	}

	@Override
	public String getAppName() {
		return SecurityFilterProperties.getServiceName();
	}

	@Override
	public String getPortalID() {
		return securityFilterProperties.getZohoSecurityPortalId();
	}

	@Override
	public String getWAFControlServerHost() {
		return wafServerHost;
	}

	@Override
	public AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE getAgentMode() {
		return agentMode;
	}

	@Override
	public boolean isHttpFWModuleEnabled() {
		return isFirewallModuleEnabled;
	}

	@Override
	public boolean isCaptchaModuleByPassEnabled() {
		return isCaptchaByPassed;
	}

	@Override
	public boolean isAgentFileAccessEnabled() {
		return isAgentFileAccessEnabled;
	}

	/**
	 * The keys mirror the configuration property names; the snapshot is built only for the boot
	 * log.
	 */
	private JSONObject getConfigJsonFormat() {

		JSONObject bootConfig = new JSONObject();
		bootConfig.put("zoho.security.app.name", getAppName());
		bootConfig.put("zoho.security.portal.id", getPortalID());
		bootConfig.put("zoho.security.control.server.url", getWAFControlServerHost());
		bootConfig.put("zoho.security.agent.port", getAgentPort());
		bootConfig.put("zoho.security.agent.mode", getAgentMode());
		bootConfig.put("zoho.security.build.config.location", getAgentBuildConfigLocation());
		bootConfig.put("zoho.security.remote.db.location", getAgentDBLocation());
		bootConfig.put("zoho.security.dc.location", getAgentDCLocation());
		bootConfig.put("zoho.security.waf.system.http.firewall.enable", isHttpFWModuleEnabled());
		bootConfig.put("zoho.security.captcha.bypass.enable", isCaptchaModuleByPassEnabled());
		bootConfig.put("zoho.security.agent.file.system.access.enable", isAgentFileAccessEnabled());
		bootConfig.put("zoho.security.application.context", getContextName());
		bootConfig.put("zoho.security.offline.mode.expiry.timestamp", getOfflineModeExpiryTimestamp());
		bootConfig.put("zoho.security.heartbeat.interval", getHeartBeatIntervalTime());
		return bootConfig;
	}

	/**
	 * Null in offline mode, as is the intra-DC algorithm, and JWT system-auth generation is then
	 * false.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public String getintraDCSystemAuthAlgorithm() {
		return intraDCSystemAuthAlgorithm;
	}

	public boolean isEnabledJwtSystemAuthTokenGeneration() {
		return jwtSystemAuthGenerationEnabled;
	}

	public SecurityFilterProperties getSecurityFilterProperties() {
		return securityFilterProperties;
	}

	@Override
	public long getOfflineModeExpiryTimestamp() {
		return this.offlineModeExpiryTimestamp;
	}

	@Override
	public long getHeartBeatIntervalTime() {
		return this.heartBeatInterval;
	}
}
