/*
 * What a MultipartParserEngine needs to parse one request body: the body stream, its content type
 * (with the boundary), the size limits (request size in bytes and part header size; a value of
 * 0 or less means no limit), the character encoding and the declared content length.
 */
package com.zoho.security.api.multipart;

import java.io.InputStream;

public class MultipartContext {

    private final InputStream inputStream;
    private final String contentType;
    private final long maxRequestSizeInBytes;
    private final int maxPartHeaderSize;
    private final String characterEncoding;
    private final long contentLength;

    public MultipartContext(InputStream inputStream, String contentType, long maxRequestSizeInBytes,
        int maxPartHeaderSize, String characterEncoding, long contentLength) {
        this.inputStream = inputStream;
        this.contentType = contentType;
        this.maxRequestSizeInBytes = maxRequestSizeInBytes;
        this.maxPartHeaderSize = maxPartHeaderSize;
        this.characterEncoding = characterEncoding;
        this.contentLength = contentLength;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }

    public long getMaxRequestSizeInBytes() {
        return maxRequestSizeInBytes;
    }

    public int getMaxPartHeaderSize() {
        return maxPartHeaderSize;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public long getContentLength() {
        return contentLength;
    }
}
