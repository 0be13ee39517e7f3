/*
 * Tomcat's UploadContext over a request body already taken out of the request: FileUpload reads
 * the stream, content type, encoding and content length from it.
 */
package com.zoho.security.api.multipart.tomcat;

import java.io.InputStream;

import org.apache.tomcat.util.http.fileupload.UploadContext;

class TomcatUploadContext implements UploadContext {

    private final InputStream inputStream;
    private final String contentType;
    private final String characterEncoding;
    private final long contentLength;

    TomcatUploadContext(InputStream inputStream, String contentType, String characterEncoding, long contentLength) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.characterEncoding = characterEncoding;
        this.contentLength = contentLength;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }
}
