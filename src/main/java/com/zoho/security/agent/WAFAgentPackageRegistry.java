/*
 * The packages this agent reports, by name; adding a package of a name already present replaces
 * it.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WAFAgentPackageRegistry {

    private final Map<String, WAFPackage> packages = new ConcurrentHashMap<>();

    public void addPackage(WAFPackage agentPackage) throws WAFAgentException {
        packages.put(agentPackage.getName(), agentPackage);
    }

    public WAFPackage getPackage(String name) {
        return name == null ? null : packages.get(name);
    }
}
