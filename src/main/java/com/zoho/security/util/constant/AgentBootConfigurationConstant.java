/*
 * Holds the string keys used to look up an agent's boot settings, the name of a properties file,
 * and an enum of the three agent modes; there is no logic, and every String field is a
 * compile-time constant the Java compiler copies into each class that reads it, so changing a
 * value means rebuilding those classes too.
 */
package com.zoho.security.util.constant;

public class AgentBootConfigurationConstant {
    
    public static final String ZSEC_PROPERTIES_FILE = "zsec.properties";
    
    public static final String ZSEC_APP_NAME = "zoho.security.app.name";
    public static final String ZSEC_PORTAL_ID = "zoho.security.portal.id";
    public static final String ZSEC_SERVER_HOST = "zoho.security.control.server.url";
    public static final String ZSEC_AGENT_PORT = "zoho.security.agent.port";
    public static final String ZSEC_AGENT_MODE = "zoho.security.agent.mode";
    public static final String ZSEC_BUILD_CONFIG_LOCATION = "zoho.security.build.config.location";
    public static final String ZSEC_AGENT_DB_LOCATION = "zoho.security.remote.db.location";
    public static final String ZSEC_AGENT_DC_LOCATION = "zoho.security.dc.location";
    public static final String ZSEC_AGENT_HEARTBEAT_INTERVAL = "zoho.security.heartbeat.interval";
    public static final String ZSEC_SERVE_REQUEST_WITHOUT_CONFIG = "zoho.security.serve.request.without.config";
    
    public static final String SYSTEMAUTH_INTRADC_PRIVATEKEY = "zoho.security.agent.authenticator.systemauth.intradc.privatekey";
    public static final String SYSTEMAUTH_INTRADC_ALGORITHM = "zoho.security.agent.authenticator.systemauth.intradc.algorithm";
    
    public static final String HTTP_FIREWALL_ENABLED = "zoho.security.waf.system.http.firewall.enable";
    public static final String CAPTCHA_BYPASS_ENABLED = "zoho.security.captcha.bypass.enable";
    
    public static final String ZSEC_FILE_ACCESS_ENABLED = "zoho.security.agent.file.system.access.enable";
    public static final String ZSEC_APP_CONTEXT = "zoho.security.application.context";
    
    public static final String ZSEC_AGENT_OFFLINE_MODE_EXPIRY_MILLIS = "zoho.security.offline.mode.expiry.timestamp";

    /**
     * ONLINE, HYBRID and OFFLINE match only by exact, case-sensitive name when text is turned into
     * a constant with valueOf, which throws IllegalArgumentException for any other string.
     */
    public static enum ZSEC_AGENT_MODE_VALUE{
        ONLINE, HYBRID, OFFLINE
    }
}
