/*
 * One HTTP proxy that the agent's outgoing calls may go through: its host and port, and the
 * java.net.Proxy that opens connections through it.
 */
package com.zoho.security.lib.urlconnection;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class WAFProxyServer {

    private final String host;
    private final int port;

    /**
     * @throws IllegalArgumentException for a blank host or a port outside 1..65535
     */
    public WAFProxyServer(String host, int port) {
        if (host == null || host.trim().isEmpty() || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid proxy server " + host + ":" + port);
        }
        this.host = host.trim();
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The address is left unresolved, so the proxy host is looked up when a connection is made.
     */
    public Proxy getProxy() {
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
