/*
 * Presents an HttpAPIDefinition to servlet code by overriding the request-line, parameter, header
 * and body accessors of HttpServletRequestWrapper. The constructor takes a snapshot once:
 * parameters go into an unmodifiable ordered map, the body into a byte array, and headers into a
 * case-insensitive map whose framing entries are rebuilt from the content type and body length.
 * Accessors read only these snapshots or the definition. Members not overridden, such as scheme,
 * server name and port, still come from the wrapped request.
 */
package com.zoho.security.plugin.servlet;

import com.zoho.security.api.type.HttpAPIDefinition;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A {@link HttpServletRequestWrapper} that exposes a {@link HttpAPIDefinition}
 * as a servlet request: method, paths, parameters, headers and body are served
 * from the definition instead of the wrapped request.
 */
public class HttpAPIServletRequestWrapper extends HttpServletRequestWrapper {

    private final HttpAPIDefinition definition;

    /**
     * The definition's URI without the context path; requestURI is the same value with the context
     * path in front.
     */
    private final String dispatchPath;

    /**
     * getServletPath returns this whole definition path, which is why getPathInfo returns null.
     */
    private final String servletPath;

    private final String requestURI;

    /**
     * Read once in the constructor; the stream, the reader and the content-length header and value
     * all use this one array.
     */
    private final byte[] body;

    private final Map<String, String> headers;

    private final Map<String, String[]> parameters;

    /**
     * Built on the first getHeaderNames call and reused after that.
     */
    private List<String> headerNames;

    /**
     * The body must be read before headersOf runs, because content-length is taken from its
     * length. readBody closes the definition's input stream, so later body reads have to go
     * through this wrapper.
     */
    public HttpAPIServletRequestWrapper(HttpServletRequest original, HttpAPIDefinition definition) throws IOException {
        super(original);
        this.definition = definition;

        this.servletPath = definition.getPath();

        Map<String, String[]> definedParameters = definition.getParameterMap();
        // The copy keeps the definition's key order and cannot be modified, but its value arrays
        // are still the definition's own. A null map becomes empty.
        this.parameters = (definedParameters == null) ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(definedParameters));

        this.body = readBody(definition);
        this.headers = headersOf(definition, this.body);

        this.dispatchPath = definition.getURI();
        String contextPath = original.getContextPath();
        // A null context path counts as empty. For example, "/app" plus URI "/orders/1" gives
        // "/app/orders/1".
        this.requestURI = (contextPath == null ? "" : contextPath) + this.dispatchPath;
    }

    /** Servlet-relative path the request should be served from. */
    public String getDispatchPath() {
        return this.dispatchPath;
    }

    public HttpAPIDefinition getDefinition() {
        return this.definition;
    }

    /** @return the HTTP method as defined in the {@link HttpAPIDefinition}. */
    @Override
    public String getMethod() {
        return this.definition.getMethod();
    }

    /** @return the context path followed by the definition's URI. */
    @Override
    public String getRequestURI() {
        return this.requestURI;
    }

    /**
     * Built from the scheme, server name, non-default port and {@link #getRequestURI()}.
     */
    @Override
    public StringBuffer getRequestURL() {
        String scheme = this.getScheme();
        if (scheme == null) {
           scheme = "http";
        }
        int port = this.getServerPort();
        StringBuffer url = new StringBuffer();
        url.append(scheme).append("://").append(this.getServerName());
        // The port is left out when it is not positive or is the scheme's default. Scheme "http"
        // with port 8080 appends ":8080", while "https" with 443 appends nothing.
        if (!((port <= 0) || ("http".equals(scheme) && (port == 80)) || ("https".equals(scheme) && (port == 443)))) {
            url.append(':').append(port);
        }
        return url.append(this.requestURI);
    }

    @Override
    public String getServletPath() {
        return this.servletPath;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getQueryString() {
        return this.definition.getQueryString();
    }

    @Override
    public String getRemoteAddr() {
        return this.definition.getRemoteAddr();
    }

    @Override
    public String getParameter(String name) {
        String[] values = this.parameters.get(name);
        // A name mapped to an empty array reads as missing, so {"id": []} gives null for "id".
        if ((values == null) || (values.length == 0)) {
           return null;
        }
        return values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = this.parameters.get(name);
        // A clone is returned so that callers cannot change the stored array. getParameterMap
        // still exposes the shared arrays.
        return (values == null) ? null : values.clone();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(this.parameters.keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return this.parameters;
    }

    public String getContentType() {
        return this.definition.getContentType();
    }

    public int getContentLength() {
        // With no content type the length is reported as unknown (-1), even if the body holds
        // bytes. Otherwise it equals the content-length header value.
        if (this.definition.getContentType() == null) {
            return -1;
        }
        return this.body.length;
    }

    @Override
    public long getContentLengthLong() {
        return this.getContentLength();
    }

    @Override
    public String getCharacterEncoding() {
        String definedEncoding = this.definition.getCharacterEncoding();
        if (definedEncoding != null) {
            return definedEncoding;
        }
        // The order is the definition's encoding first, then UTF-8 if a content type is set, and
        // otherwise the wrapped request's encoding.
        return this.definition.getContentType() == null ? super.getCharacterEncoding() : StandardCharsets.UTF_8.name();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call creates a new stream over the same body array, so the body is not consumed by
        // an earlier caller.
        return new CachedBodyServletInputStream(this.body);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // The body is decoded as UTF-8 whatever getCharacterEncoding returns.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(this.body), StandardCharsets.UTF_8));
    }

    @Override
    public String getHeader(String name) {
        return this.headers.get(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = this.headers.get(name);
        // Only the first value of each header was kept, so this yields at most one element.
        return (value == null) ? Collections.emptyEnumeration() : Collections.enumeration(Collections.singletonList(value));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        if (this.headerNames == null) {
            // The TreeSet is built from a plain collection, so names sort in natural,
            // case-sensitive String order. For example, "Host" comes before "accept".
            this.headerNames = new ArrayList<>(new TreeSet<>(this.headers.keySet()));
        }
        return Collections.enumeration(this.headerNames);
    }

    @Override
    public int getIntHeader(String name) {
        String value = this.getHeader(name);
        // A missing header gives -1. A present but non-numeric value throws NumberFormatException
        // from Integer.parseInt.
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    /** HTTP date formats: RFC 1123, RFC 850 and ANSI C asctime. */
    private static final String[] HTTP_DATE_PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
    };

    @Override
    public long getDateHeader(String name) {
        String value = this.getHeader(name);
        if (value == null) {
            return -1;
        }
        // A present header is parsed as an HTTP date; one in none of the formats cannot be converted.
        for (String pattern : HTTP_DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value.trim()).getTime();
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        throw new IllegalArgumentException("Header '" + name + "' of a synthesized request cannot be converted to a date");
    }

    /** Names whose values must not stack on top of the framing headers derived below. */
    private static final Set<String> FRAMING_HEADERS = framingHeaders();

    /**
     * Example: headers {"Content-Length":["999"], "Accept":["a","b"],
     * "Transfer-Encoding":["chunked"]} with content type "application/json" and a 12-byte body
     * give Accept=a, content-type=application/json and content-length=12.
     */
    private static Map<String, String> headersOf(HttpAPIDefinition definition, byte[] body) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Only the first value of each header is kept; framing headers are
        // skipped and derived from the definition and body below.
        Map<String, String[]> definedHeaders = definition.getHeaderMap();
        if (definedHeaders != null) {
            definedHeaders.forEach((name, values) -> {
                if ((values != null) && (values.length > 0) && !FRAMING_HEADERS.contains(name)) {
                    headers.put(name, values[0]);
                }
            });
        }

        // Both framing headers appear only when a content type is defined. Transfer-Encoding and
        // X-HTTP-Method-Override, once skipped above, are never added back.
        if (definition.getContentType() != null) {
            headers.put("content-type", definition.getContentType());
            headers.put("content-length", String.valueOf(body.length));
        }

        return Collections.unmodifiableMap(headers);
    }

    /**
     * A byte[] body is used as the very same array, a String body is encoded as UTF-8, and only
     * otherwise is the definition's stream read. A null stream gives an empty body.
     */
    private static byte[] readBody(HttpAPIDefinition definition) throws IOException {
        Object requestBody = definition.getRequestBody();
        if (requestBody instanceof byte[]) {
            return (byte[]) requestBody;
        }
        if (requestBody instanceof String) {
            return ((String) requestBody).getBytes(StandardCharsets.UTF_8);
        }

        try (InputStream inputStream = definition.getInputStream()) {
            if (inputStream == null) {
                return new byte[0];
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int read = inputStream.read(buffer); read > 0; read = inputStream.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static Set<String> framingHeaders() {
        // The case-insensitive comparator lets "Content-Type" or "CONTENT-LENGTH" from the
        // definition match these entries.
        Set<String> fields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        fields.add("content-type");
        fields.add("content-length");
        fields.add("Transfer-Encoding");
        fields.add("X-HTTP-Method-Override");
        return Collections.unmodifiableSet(fields);
    }

    @Override
    public String toString() {
        // Shows the defined method and the full request URI, with the context path included.
        return this.getClass().getSimpleName() + "[" + this.definition.getMethod() + " " + this.requestURI + "]";
    }
}
