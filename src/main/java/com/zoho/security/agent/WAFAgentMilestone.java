/*
 * The agent's own version as a package ("WAFMilestone"). A running agent takes it from the
 * implementation version of its jar manifest (null when the classes were not loaded from a jar
 * with one); a stored description gives the version it was stored with. The version's second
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
        this.version = agentPackage != null ? agentPackage.getImplementationVersion() : null;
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
