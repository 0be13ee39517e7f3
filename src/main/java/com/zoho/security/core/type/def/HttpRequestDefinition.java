/*
 * A read view of an HTTP request: request line, server, headers, cookies, the parameter maps (all,
 * query, body, path), the body and the response that belongs to the request. Parameter and header
 * maps hold every value of a name as a String[]. The names and return types follow the servlet
 * request, so a servlet request wrapper can implement this view directly. HTTP_REQUEST_COMPONENT
 * names the parts of a request that rules and samples refer to.
 */
package com.zoho.security.core.type.def;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface HttpRequestDefinition extends TypeDefinition {

    enum HTTP_REQUEST_COMPONENT {
        QUERY_PARAM,
        PATH_PARAM,
        HEADER,
        BODY_PARAM
    }

    /**
     * The full request URL, e.g. "https://host:8443/app/items?id=1".
     */
    String getURL();

    /**
     * The request URI as received, e.g. "/app/items".
     */
    String getURI();

    String getPath();

    String getMethod();

    String getScheme();

    String getServerName();

    int getServerPort();

    String getContentType();

    String getCharacterEncoding();

    int getContentLength();

    String getQueryString();

    String getRemoteAddr();

    String getReferer();

    /**
     * The first value of the header, or null.
     */
    String getHeader(String name);

    Map<String, String[]> getHeaderMap();

    /**
     * The value of the cookie, or null.
     */
    String getCookie(String name);

    Map<String, String> getAllCookies();

    /**
     * The first value of the parameter, from the query or the body, or null.
     */
    String getParameter(String name);

    Map<String, String[]> getParameterMap();

    String getQueryParameter(String name);

    Map<String, String[]> getQueryParameterMap();

    String getBodyParameter(String name);

    Map<String, String[]> getBodyParameterMap();

    Map<String, String[]> getPathParameterMap();

    /**
     * The body: a String, a byte[] or another form the request keeps it in; null when absent.
     */
    Object getRequestBody() throws IOException;

    InputStream getInputStream() throws IOException;

    HttpResponseDefinition getResponse();

    /**
     * The value of a request definition is the request itself.
     */
    @Override
    default Object getValue() {
        return this;
    }
}
