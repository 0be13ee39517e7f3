/*
 * The response of an outgoing java.net.HttpURLConnection call, seen as an HttpResponseDefinition so
 * that RASP checks after the call (the SSRF redirect check) can read its status and headers. The
 * response has been received, so it is read only: the setters and the body writers throw
 * UnsupportedOperationException.
 */
package com.zoho.security.lib.urlconnection;

import com.zoho.security.core.type.def.HttpResponseDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Objects;

public class HttpURLConnectionResponse implements HttpResponseDefinition {

    private final HttpURLConnection connection;

    public HttpURLConnectionResponse(HttpURLConnection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
    }

    /**
     * @return the status code, or -1 when no valid response was received
     */
    @Override
    public int getStatus() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public boolean isCommitted() {
        return true;
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getHeaderValue(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void setStatus(int status) {
        throw readOnly();
    }

    @Override
    public void setContentType(String contentType) {
        throw readOnly();
    }

    @Override
    public void setHeader(String name, String value) {
        throw readOnly();
    }

    @Override
    public void addHeader(String name, String value) {
        throw readOnly();
    }

    @Override
    public PrintWriter getWriter() {
        throw readOnly();
    }

    @Override
    public OutputStream getOutputStream() {
        throw readOnly();
    }

    private static UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("The response of an outgoing call is read only");
    }
}
