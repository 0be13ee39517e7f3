/*
 * Runs control commands received as JSON against an AgentBroker. The public entry reads the
 * "command" string, maps it to a ControlMessage constant and hands it to the private overload,
 * which picks the broker action. Both methods report success as a boolean and never throw for a
 * bad command or a failing action: they log the problem and return false.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.ControlMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ControlMessageManager {
    private static final Logger LOGGER = Logger.getLogger(ControlMessageManager.class.getName());

    /**
     * INSTANT_CONFIG_SYNC and CLEAR_CONFIG_AND_RELOAD count as success once the broker call
     * returns without throwing, while CLEAR_CONFIG passes through clearConfig's own result. Any
     * other constant is logged and falls through to false, as does any exception.
     */
    private static boolean executeControlMessage(AgentBroker agentBroker, ControlMessage key, JSONObject messageData) {

        try {
            switch (key) {
                case INSTANT_CONFIG_SYNC:
                    agentBroker.instantSync();
                    return true;
                case CLEAR_CONFIG_AND_RELOAD:
                    agentBroker.clearConfigAndSync();
                    return true;
                case CLEAR_CONFIG:
                    return agentBroker.clearConfig();
                default:
                    LOGGER.log(Level.WARNING, "No definition for control message : {0}", key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing control message : " + key, e);
            return false;
        }

        return false;
    }

    public static boolean executeControlMessage(AgentBroker agentBroker, JSONObject messageData) {
        // optString does not throw for a missing command; it returns a string that names no
        // constant, so valueOf throws and false is returned.
        String keyString = messageData.optString("command");
        try {
            ControlMessage controlMessage = ControlMessage.valueOf(keyString);
            return executeControlMessage(agentBroker, controlMessage, messageData);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.SEVERE, "Invalid ControlMessage : " + keyString, e);
            return false;
        }
    }
}
