/*
 * Commands the control server can send the agent, in a heartbeat response (command_data) or pushed
 * to /zsecAgentControlMessage: sync the configuration now, drop the fetched configuration and fetch
 * it again, or drop it and run on the build configuration.
 */
package com.zoho.security.agent;

public enum ControlMessage {
    INSTANT_CONFIG_SYNC,
    CLEAR_CONFIG_AND_RELOAD,
    CLEAR_CONFIG
}
