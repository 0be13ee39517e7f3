/*
 * A URL split into its parts: scheme, domain, port (-1 when absent), path, query parameters and
 * fragment, with the original text. Not malicious here; the agent's URL subclass asks threat
 * intelligence.
 */
package com.zoho.security.core.type;

import com.zoho.security.core.type.def.TypeDefinition;

import java.util.Map;

public class Url implements TypeDefinition {

    private final String url;

    private final String scheme;

    private final Domain domain;

    private final int port;

    private final String path;

    private final Map<String, String[]> queryParameters;

    private final String fragment;

    public Url(String url, String scheme, Domain domain, int port, String path, Map<String, String[]> queryParameters, String fragment) {
        this.url = url;
        this.scheme = scheme;
        this.domain = domain;
        this.port = port;
        this.path = path;
        this.queryParameters = queryParameters;
        this.fragment = fragment;
    }

    @Override
    public Object getValue() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getScheme() {
        return scheme;
    }

    public Domain getDomain() {
        return domain;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String[]> getQueryParameters() {
        return queryParameters;
    }

    public String getFragment() {
        return fragment;
    }

    public boolean isMalicious() {
        return false;
    }

    @Override
    public String toString() {
        return url;
    }
}
