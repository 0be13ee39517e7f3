/*
 * A write view of an HTTP response: status, content type, headers and the body writer or stream.
 * The names and return types follow the servlet response, so a servlet response wrapper can
 * implement this view directly; getHeaderValue reads back the first value of a header.
 * RESPONSE_STATUS holds the status codes the agent answers with.
 */
package com.zoho.security.core.type.def;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public interface HttpResponseDefinition extends TypeDefinition {

    enum RESPONSE_STATUS {
        OK(200),
        BAD_REQUEST(400),
        NOT_FOUND(404),
        INTERNAL_SERVER_ERROR(500);

        private final int statusCode;

        RESPONSE_STATUS(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getValue() {
            return statusCode;
        }
    }

    void setStatus(int status);

    int getStatus();

    boolean isCommitted();

    void setContentType(String contentType);

    String getContentType();

    void setHeader(String name, String value);

    void addHeader(String name, String value);

    /**
     * The first value of the header, matched ignoring case, or null.
     */
    String getHeaderValue(String name);

    PrintWriter getWriter() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * The value of a response definition is the response itself.
     */
    @Override
    default Object getValue() {
        return this;
    }
}
