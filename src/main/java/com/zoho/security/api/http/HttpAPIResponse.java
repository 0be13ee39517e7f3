/*
 * An in-memory HTTP response that keeps everything written to it instead of sending it. The status
 * starts at 200. getWriter and getOutputStream each create their buffer on first use and hand back
 * the same object afterwards. getBody then returns buffered text, buffered bytes, or the
 * superclass body, in that order of preference. reset puts the status, the content type and both
 * buffers back to their starting state.
 */
package com.zoho.security.api.http;

import com.zoho.security.core.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpAPIResponse extends HttpResponse {

    private static final int STATUS_OK = 200;

    private String contentType;

    private StringWriter characters;

    private PrintWriter writer;

    private ByteArrayOutputStream bytes;

    public HttpAPIResponse() {
        super.setStatus(STATUS_OK);
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            characters = new StringWriter();
            writer = new PrintWriter(characters);
        }
        return writer;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (bytes == null) {
            bytes = new ByteArrayOutputStream();
        }
        return bytes;
    }

    @Override
    public Object getBody() throws IOException {

        // Text wins when both a writer and a stream were requested. The flush pushes anything the
        // PrintWriter still holds into the StringWriter; without it, the returned string could be
        // cut short.
        if (characters != null) {
            writer.flush();
            return characters.toString();
        }

        return bytes == null ? super.getBody() : bytes.toByteArray();
    }

    public void sendError(int sc) {
        setStatus(sc);
    }

    /**
     * A non-null message goes into the text buffer, so after this call getBody returns the message
     * as a String.
     */
    public void sendError(int sc, String msg) throws IOException {
        setStatus(sc);
        
        if (msg != null) {
            getWriter().print(msg);
        }
    }

    public void setContentLength(long length) {
    }

    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }

        if (bytes != null) {
            bytes.flush();
        }
    }

    /**
     * Writers or streams handed out before this call still work, but they write into detached
     * buffers that getBody no longer reads.
     */
    public void resetBuffer() {
        characters = null;
        writer = null;
        bytes = null;
    }

    public void reset() {
        resetBuffer();
        setStatus(STATUS_OK);
        contentType = null;
    }
}
