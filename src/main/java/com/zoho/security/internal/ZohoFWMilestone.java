/*
 * The milestone of the security framework agent: the implementation version of the jar that holds
 * this class (the agent milestone), or, when the classes are not loaded from a jar with one, the
 * version named by the system property zoho.security.agent.version.
 */
package com.zoho.security.internal;

import com.zoho.security.agent.WAFAgentMilestone;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

public class ZohoFWMilestone extends WAFAgentMilestone {

    public static final String VERSION_PROPERTY = "zoho.security.agent.version";

    private final String version;

    public ZohoFWMilestone() {
        String jarVersion = super.getVersion();
        this.version = jarVersion != null ? jarVersion : System.getProperty(VERSION_PROPERTY);
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        data.put(VERSION, version);
        return data;
    }
}
