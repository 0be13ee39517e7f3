/*
 * Registry of event transfer APIs by name, shared by the whole JVM. "JavaLogs" is registered from
 * the start; an embedding product adds its own APIs (for example a log service API) before the
 * configuration that names them is loaded. Registering a name again replaces the earlier API.
 */
package com.zoho.security.core.event.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WAFOrgEventTransferAPIRegistry {

    private static final Map<String, WAFOrgEventTransferAPI> TRANSFER_APIS = new ConcurrentHashMap<>();

    static {
        addOrgEventTransferAPI(new JavaLogsTransferAPI());
    }

    private WAFOrgEventTransferAPIRegistry() {
    }

    public static void addOrgEventTransferAPI(WAFOrgEventTransferAPI transferAPI) {
        TRANSFER_APIS.put(transferAPI.getName(), transferAPI);
    }

    /**
     * @return the API registered under the name, or null when there is none
     */
    public static WAFOrgEventTransferAPI getOrgEventTransferAPI(String name) {
        return name == null ? null : TRANSFER_APIS.get(name);
    }
}
