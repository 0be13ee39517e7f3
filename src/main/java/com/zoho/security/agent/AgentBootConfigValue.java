/*
 * Holds constant defaults for the agent's boot settings: server host, agent port, the intra-DC
 * signing algorithm, feature switches, home and context names, and the heartbeat interval.
 */
package com.zoho.security.agent;

public class AgentBootConfigValue {

    public static final String ZSEC_SERVER_HOST_DEFAULT = "http://localhost:8080";

    /**
     * AgentStateManager uses this when the boot config reports port -1, so the value also becomes
     * part of the derived agent id.
     */
    public static final int ZSEC_AGENT_PORT_DEFAULT = 8080;
    public static final String SYSTEMAUTH_INTRADC_ALGORITHM_DV = "MD5withRSA";
    public static final boolean HTTP_FIREWALL_MODULE_DV = true;
    public static final boolean CAPTCHA_BYPASS_ENABLE_DV = false;
    public static final String AGENT_HOME_DIR_NAME = "${home}";
    public static final String APPLICATION_DEFAULT_CONTEXT = "ROOT";

    public static final boolean FILE_ACCESS_ENABLED_ONLINE_DV = true;
    public static final boolean FILE_ACCESS_ENABLED_OFFLINE_DV = false;

    /**
     * DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME is the default interval of the WAF agent heart beat.
     * <p>
     * Time unit : millisecond ( 5 * 60 * 1000  = 5 minutes )
     * </p>
     */
    public static final long DEFAULT_AGENT_HEART_BEAT_INTERVAL_TIME = 5 * 60 * 1000;
}
