/*
 * Creates a parser per request from a MultipartContext. It applies the context's size limits to a
 * fresh FileUpload and wraps the request's stream, content type, encoding and length in a
 * TomcatUploadContext. The resulting Tomcat iterator is returned inside the adapter.
 */
package com.zoho.security.api.multipart.tomcat;

import com.zoho.security.api.multipart.MultipartContext;
import com.zoho.security.api.multipart.MultipartParseException;
import com.zoho.security.api.multipart.MultipartParseException.ParserErrorCodes;
import com.zoho.security.api.multipart.MultipartParserEngine;
import com.zoho.security.api.multipart.WAFFileItemIterator;

import java.io.IOException;

import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileUpload;
import org.apache.tomcat.util.http.fileupload.impl.SizeLimitExceededException;

/**
 * Tomcat's FileItemIterator-backed implementation of {@link MultipartParserEngine}.
 * Translates Tomcat-specific exceptions into {@link MultipartParseException}.
 */
public class TomcatMultipartParserEngine implements MultipartParserEngine {

    @Override
    public WAFFileItemIterator getItemIterator(MultipartContext context) throws MultipartParseException {
        // A fresh FileUpload per call keeps one context's limits from carrying over into another
        // request.
        FileUpload upload = new FileUpload();

        long maxRequestSize = context.getMaxRequestSizeInBytes();
        // Only positive limits are applied; 0 or a negative value leaves FileUpload's own default
        // in place.
        if (maxRequestSize > 0) {
            upload.setSizeMax(maxRequestSize);
        }

        int maxPartHeaderSize = context.getMaxPartHeaderSize();
        // Same rule for the per-part header limit: a value of 0 skips the setter.
        if (maxPartHeaderSize > 0) {
            upload.setPartHeaderSizeMax(maxPartHeaderSize);
        }

        TomcatUploadContext ctx = new TomcatUploadContext(
            context.getInputStream(),
            context.getContentType(),
            context.getCharacterEncoding(),
            context.getContentLength());

        try {
            // Failures at creation get the same error mapping as in the adapter. Callers therefore
            // see the same codes whether parsing fails here or later during iteration.
            FileItemIterator tomcatIter = upload.getItemIterator(ctx);
            return new TomcatItemIteratorAdapter(tomcatIter);
        } catch (SizeLimitExceededException exc) {
            throw new MultipartParseException(ParserErrorCodes.SIZE_LIMIT_EXCEEDED, null, exc);
        } catch (IOException exc) {
            throw new MultipartParseException(ParserErrorCodes.PARSE_ERROR, null, exc);
        }
    }
}
