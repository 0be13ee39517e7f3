/*
 * Another HTTP API that an application API calls out to: host, port, URI and method of the
 * outgoing request.
 */
package com.zoho.security.agent.resource;

import java.util.Objects;

/**
 * Holds the target of one outgoing HTTP call (host, port, URI and method) as an immutable value.
 * Two instances are equal and hash alike when all four fields match.
 */
public final class AppHttpAPIResource {

    private final String serverName;
    private final int serverPort;
    private final String uri;
    private final String method;

    public AppHttpAPIResource(String serverName, int serverPort, String uri, String method) {
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.uri = uri;
        this.method = method;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getURI() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof test is also false for null, so equals(null) returns false without a null
        // check.
        if (!(other instanceof AppHttpAPIResource)) {
            return false;
        }
        AppHttpAPIResource that = (AppHttpAPIResource) other;
        // Objects.equals counts two null fields as equal, so partly filled resources still
        // compare.
        return serverPort == that.serverPort && Objects.equals(serverName, that.serverName) && Objects.equals(uri, that.uri) && Objects.equals(method, that.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, serverPort, uri, method);
    }

    @Override
    public String toString() {
        // The URI follows the port directly, e.g. "GET h:443/v1" for method GET, host h, port 443
        // and URI "/v1".
        return method + " " + serverName + ":" + serverPort + uri;
    }
}
