/*
 * The HTTP proxy setting of an application: whether outgoing calls go through a proxy, and the
 * proxy servers to use, in order of preference.
 */
package com.adventnet.iam.security;

import com.zoho.security.lib.urlconnection.WAFProxyServer;

import java.util.Collections;
import java.util.List;

public class ProxyConfig {

    private final boolean proxyEnabled;
    private final List<WAFProxyServer> proxyServerList;

    public ProxyConfig(boolean proxyEnabled, List<WAFProxyServer> proxyServerList) {
        this.proxyEnabled = proxyEnabled;
        this.proxyServerList = proxyServerList == null ? null : Collections.unmodifiableList(proxyServerList);
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * @return the servers, or null when none were given
     */
    public List<WAFProxyServer> getProxyServerList() {
        return proxyServerList;
    }
}
