/*
 * The agent's own version as a package ("WAFMilestone"). A running agent takes it from the
 * implementation version of its jar manifest, or else from agent-version.properties that the build
 * writes beside this class; a stored description gives the version it was stored with. The version's second
 * segment is the base milestone: M<a>_<b>_<c> or a.b.c.
 */
package com.zoho.security.agent;

import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

public class WAFAgentMilestone extends WAFPackage {

    public static final String PACKAGE_NAME = "WAFMilestone";
    public static final String VERSION = "VERSION";

    private final String version;

    public WAFAgentMilestone() {
        Package agentPackage = getClass().getPackage();
        String manifestVersion = agentPackage != null ? agentPackage.getImplementationVersion() : null;
        this.version = manifestVersion != null ? manifestVersion : buildVersion();
    }

    private static String buildVersion() {
        try (java.io.InputStream in = WAFAgentMilestone.class.getResourceAsStream("agent-version.properties")) {
            java.util.Properties properties = new java.util.Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version");
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public WAFAgentMilestone(DataFormat data) {
        this.version = data.getString(VERSION);
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return PACKAGE_NAME;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(NAME, PACKAGE_NAME);
        data.put(VERSION, version);
        return data;
    }
}
