/*
 * Fetches configuration from the server through WAFAppConfigRequest and applies the response to
 * the agent. sendRequestAndUpdateConfig performs the call, then resets heartbeat retry state and
 * clears stored control message data, then processes the response. A failed call throws before any
 * heartbeat state changes. A response carries either a full configuration, which reinitialises the
 * configuration manager, or a control message to execute; in both cases it may carry new config
 * versions, which are saved into the heartbeat.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.config.ControlMessageManager;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WAFConfigurationUpdater {

    private static final Logger LOGGER = Logger.getLogger(WAFConfigurationUpdater.class.getName());
    private AgentBroker agentBroker;
    private WAFAppConfigRequest wafConfigReq;

    public WAFConfigurationUpdater(WAFAppConfigRequest wafConfigReq, AgentBroker agentBroker) {
        this.agentBroker = agentBroker;
        this.wafConfigReq = wafConfigReq;
    }

    public void sendRequestAndUpdateConfig() throws WAFAgentServerCallException, WAFAgentStoreException {
        DataFormat fetchedData = new JSONDataFormat(wafConfigReq.getResponseConfig());
        // Control message data is cleared before updateConfig runs, so a result recorded by a
        // control message in this same response is not wiped in this cycle.
        updateHeartBeat();
        updateConfig(fetchedData);
    }

    private void updateHeartBeat() throws WAFAgentStoreException {
        agentBroker.getAgentStateManager().resetHeartBeatRetry();
        agentBroker.getAgentStateManager().cleanControlMessageData();
    }
    
    private void updateConfig(DataFormat fetchedData) {
        // An absent, null or empty JSON response changes nothing beyond the heartbeat reset
        // already done.
        if (WAFCommonUtil.isValid(fetchedData) && WAFCommonUtil.isValid(fetchedData.getOriginal()) && !((JSONObject) fetchedData.getOriginal()).isEmpty()) {
            // A "CONFIG" child takes priority: when it is present, any "command_data" in the same
            // response is ignored.
            DataFormat fullData = fetchedData.getFirstChildAsFormat("CONFIG");
            if (fullData != null) {
                LOGGER.log(Level.INFO, "Received full configuration from server"); //No i18N
                agentBroker.getConfigurationManager().reInitConfiguration(fullData);
            } else {
                boolean commandStatus = false;
                DataFormat dataObj = fetchedData.getFirstChildAsFormat("command_data");
                if (dataObj != null) {
                    LOGGER.log(Level.INFO, "Received control message from server"); //No i18N
                    JSONObject controlMessageJsonObj = (JSONObject) dataObj.getOriginal();
                    String command = controlMessageJsonObj.optString("command");
                    // The outcome is recorded as true only when executeControlMessage returns
                    // true. A failure to store it is logged rather than thrown, so the version
                    // handling below still runs.
                    if(ControlMessageManager.executeControlMessage(agentBroker, controlMessageJsonObj)) {
                        commandStatus = true;
                    }
                    try {
                        agentBroker.getAgentStateManager().setControlMessage(commandStatus, command);
                    } catch (WAFAgentException e) {
                        LOGGER.log(Level.SEVERE,"Control Message " + command + "status" + commandStatus + " update in Agent HeartBeat failed",e); //No i18N
                    }
                }
            }
            DataFormat configVersion = fetchedData.getFirstChildAsFormat("CONFIG_VERSION");
            if (WAFCommonUtil.isValid(configVersion) && WAFCommonUtil.isValid(configVersion.getOriginal())) {
                JSONObject configJson = (JSONObject) configVersion.getOriginal();
                WAFAgentHeartBeat heartbeat = agentBroker.getAgentStateManager().getHeartBeat();
                try {
                    String appConfigVersion = heartbeat.getAppConfigVersion();
                    String portalConfigVersion = heartbeat.getPortalConfigVersion();
                    // A version key absent from the response keeps the heartbeat's current value,
                    // and a key holding JSON null becomes "-1". Example: heartbeat app "5", portal
                    // "3" and response {"APP_CONFIG_VERSION":"6"} give app "6", portal "3", and
                    // the update runs because app changed.
                    if (configJson.has("PORTAL_CONFIG_VERSION")) {
                        portalConfigVersion =  configJson.optString("PORTAL_CONFIG_VERSION", "-1");
                    }
                    if (configJson.has("APP_CONFIG_VERSION")) {
                        appConfigVersion = configJson.optString("APP_CONFIG_VERSION", "-1");
                    }
                    // Objects.equals tolerates null versions; nothing is written when both
                    // versions match.
                    if (!Objects.equals(appConfigVersion, heartbeat.getAppConfigVersion()) || !Objects.equals(portalConfigVersion, heartbeat.getPortalConfigVersion())) {
                        agentBroker.getAgentStateManager().updatePortalAndAppConfigVersion(portalConfigVersion, appConfigVersion);
                    }
                } catch (WAFAgentStoreException | JSONException e) {
                    LOGGER.log(Level.WARNING,"Portal and App config update failed with exp : ", e); //No i18N
                }
            }
        } else {
            LOGGER.log(Level.FINE, "No data available"); //No i18N
        }
    }
}
