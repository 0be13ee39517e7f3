/*
 * An HTTP request held in memory, filled through setters by whoever assembles it: the API firewall
 * (HttpAPIRequest), an MCP tool call rebuilt as a request, or a RASP hook describing an outgoing
 * call. Maps stay null until set or first added to, so readers can tell "absent" from "empty".
 * Headers keep the case they were added with; getHeader tries the exact name first and then any
 * name equal ignoring case. Cookies come from setCookies or, when none were set, from the Cookie
 * header. The URL is the one set, or else is rebuilt from scheme, server, port, URI and query.
 */
package com.zoho.security.core.http;

import com.zoho.security.core.type.UploadedFileItem;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.util.error.GeneralException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpRequest implements HttpRequestDefinition {

    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_REFERER = "Referer";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CHARSET_PREFIX = "charset=";

    private String url;
    private String uri;
    private String path;
    private String method;
    private String scheme;
    private String serverName;
    private int serverPort = -1;
    private String queryString;
    private String contentType;
    private String characterEncoding;
    private String remoteAddr;
    private Map<String, String[]> headers;
    private Map<String, String> cookies;
    private Map<String, String[]> parameterMap;
    private Map<String, String[]> queryParameterMap;
    private Map<String, String[]> bodyParameterMap;
    private Map<String, String[]> pathParameterMap;
    private Map<String, List<UploadedFileItem>> uploadedFiles;
    private Object requestBody;
    private HttpResponseDefinition response;

    @Override
    public String getURL() {
        if (url != null) {
            return url;
        }
        if (serverName == null) {
            return null;
        }
        // e.g. scheme "https", server "api.example.com", port 8443, URI "/v1/items" and query
        // "id=1" give "https://api.example.com:8443/v1/items?id=1"; a port of -1 is left out.
        StringBuilder built = new StringBuilder();
        built.append(scheme != null ? scheme : "http").append("://").append(serverName);
        if (serverPort > 0) {
            built.append(':').append(serverPort);
        }
        if (uri != null) {
            built.append(uri);
        }
        if (queryString != null) {
            built.append('?').append(queryString);
        }
        return built.toString();
    }

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String getURI() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * The content type that was set, else the Content-Type header.
     */
    @Override
    public String getContentType() {
        return contentType != null ? contentType : getHeader(HEADER_CONTENT_TYPE);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The encoding that was set, else the charset parameter of the content type, e.g. "UTF-8" from
     * "text/plain; charset=UTF-8".
     */
    @Override
    public String getCharacterEncoding() {
        if (characterEncoding != null) {
            return characterEncoding;
        }
        String type = getContentType();
        if (type == null) {
            return null;
        }
        for (String part : type.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith(CHARSET_PREFIX)) {
                return unquote(trimmed.substring(CHARSET_PREFIX.length()).trim());
            }
        }
        return null;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * The byte length of a byte[] or String body (String as UTF-8), else -1 (unknown).
     */
    @Override
    public int getContentLength() {
        Object body = requestBody;
        if (body instanceof byte[]) {
            return ((byte[]) body).length;
        }
        if (body instanceof String) {
            return ((String) body).getBytes(StandardCharsets.UTF_8).length;
        }
        return -1;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    @Override
    public String getReferer() {
        return getHeader(HEADER_REFERER);
    }

    @Override
    public String getHeader(String name) {
        String[] values = headerValues(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map<String, String[]> getHeaderMap() {
        return headers;
    }

    /**
     * Adds values under the header name; values already present under the same name are kept and
     * the new ones follow them.
     */
    public void addHeader(String name, String[] values) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        String[] existing = headers.get(name);
        if (existing == null) {
            headers.put(name, values.clone());
        } else {
            String[] merged = Arrays.copyOf(existing, existing.length + values.length);
            System.arraycopy(values, 0, merged, existing.length, values.length);
            headers.put(name, merged);
        }
    }

    public void setHeaderMap(Map<String, String[]> headers) {
        this.headers = headers;
    }

    @Override
    public String getCookie(String name) {
        Map<String, String> all = getAllCookies();
        return all == null ? null : all.get(name);
    }

    /**
     * The cookies that were set; when none were, those of the Cookie header, e.g. "a=1; b=2"
     * gives {a=1, b=2}. Null when there are neither.
     */
    @Override
    public Map<String, String> getAllCookies() {
        if (cookies != null) {
            return cookies;
        }
        String[] cookieHeaders = headerValues(HEADER_COOKIE);
        if (cookieHeaders == null) {
            return null;
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        for (String header : cookieHeaders) {
            if (header == null) {
                continue;
            }
            for (String pair : header.split(";")) {
                int equals = pair.indexOf('=');
                String name = (equals < 0 ? pair : pair.substring(0, equals)).trim();
                if (!name.isEmpty()) {
                    // The first cookie of a name wins, as browsers send the most specific first.
                    parsed.putIfAbsent(name, equals < 0 ? "" : unquote(pair.substring(equals + 1).trim()));
                }
            }
        }
        return parsed;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    @Override
    public String getParameter(String name) {
        return first(parameterMap, name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, String[]> parameterMap) {
        this.parameterMap = parameterMap;
    }

    @Override
    public String getQueryParameter(String name) {
        return first(queryParameterMap, name);
    }

    @Override
    public Map<String, String[]> getQueryParameterMap() {
        return queryParameterMap;
    }

    public void setQueryParameterMap(Map<String, String[]> queryParameterMap) {
        this.queryParameterMap = queryParameterMap;
    }

    @Override
    public String getBodyParameter(String name) {
        return first(bodyParameterMap, name);
    }

    @Override
    public Map<String, String[]> getBodyParameterMap() {
        return bodyParameterMap;
    }

    public void setBodyParameterMap(Map<String, String[]> bodyParameterMap) {
        this.bodyParameterMap = bodyParameterMap;
    }

    @Override
    public Map<String, String[]> getPathParameterMap() {
        return pathParameterMap;
    }

    public void setPathParameterMap(Map<String, String[]> pathParameterMap) {
        this.pathParameterMap = pathParameterMap;
    }

    /**
     * The uploaded files by field name, or null when none were set.
     */
    public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException {
        return uploadedFiles;
    }

    public void setUploadedFiles(Map<String, List<UploadedFileItem>> uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    @Override
    public Object getRequestBody() throws IOException {
        return requestBody;
    }

    public void setRequestBody(Object requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * A stream over the body: the body itself when it is a stream, its bytes when it is a byte[] or
     * a String (UTF-8), and an empty stream otherwise.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        Object body = getRequestBody();
        if (body instanceof InputStream) {
            return (InputStream) body;
        }
        if (body instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) body);
        }
        if (body instanceof String) {
            return new ByteArrayInputStream(((String) body).getBytes(StandardCharsets.UTF_8));
        }
        return InputStream.nullInputStream();
    }

    @Override
    public HttpResponseDefinition getResponse() {
        return response;
    }

    public void setResponse(HttpResponseDefinition response) {
        this.response = response;
    }

    /**
     * The values under the exact name, else under the first name equal to it ignoring case.
     */
    private String[] headerValues(String name) {
        if (headers == null || name == null) {
            return null;
        }
        String[] values = headers.get(name);
        if (values != null) {
            return values;
        }
        for (Map.Entry<String, String[]> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String first(Map<String, String[]> map, String name) {
        String[] values = map == null ? null : map.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }
}
