/*
 * An HTTP response held in memory: status, content type, headers and body. Headers are matched
 * ignoring case and keep every value added. A body can be set directly (for example by a RASP hook
 * that captured the answer of an outgoing call) or written through getWriter or getOutputStream,
 * which fill one shared byte buffer; getBody returns the body that was set, else the buffered bytes.
 * Nothing is ever sent to a client, so the response is never committed.
 */
package com.zoho.security.core.http;

import com.zoho.security.core.type.def.HttpResponseDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpResponse implements HttpResponseDefinition {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * 0 until a status is set.
     */
    private int status;

    private String contentType;

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Object body;

    private ByteArrayOutputStream buffer;

    private PrintWriter writer;

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The content type that was set, else the Content-Type header.
     */
    @Override
    public String getContentType() {
        return contentType != null ? contentType : getHeaderValue(HEADER_CONTENT_TYPE);
    }

    /**
     * Replaces every value of the header with this one.
     */
    @Override
    public void setHeader(String name, String value) {
        List<String> values = new ArrayList<>(1);
        values.add(value);
        headers.put(name, values);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, key -> new ArrayList<>(1)).add(value);
    }

    @Override
    public String getHeaderValue(String name) {
        List<String> values = name == null ? null : headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * A writer over the shared byte buffer, encoding UTF-8; the same writer on every call.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(buffer(), StandardCharsets.UTF_8));
        }
        return writer;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return buffer();
    }

    /**
     * The body that was set; else the bytes written so far (null when nothing was written).
     */
    public Object getBody() throws IOException {
        if (body != null) {
            return body;
        }
        if (writer != null) {
            writer.flush();
        }
        return buffer == null ? null : buffer.toByteArray();
    }

    public void setBody(Object body) {
        this.body = body;
    }

    private ByteArrayOutputStream buffer() {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }
        return buffer;
    }
}
