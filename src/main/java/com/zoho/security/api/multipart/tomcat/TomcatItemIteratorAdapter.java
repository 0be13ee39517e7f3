/*
 * Adapts Tomcat's FileItemIterator to WAFFileItemIterator. Each Tomcat item is copied into a
 * WAFFileItemStream, and its stream is opened at that moment. Tomcat exceptions are converted so
 * callers never see library types.
 */
package com.zoho.security.api.multipart.tomcat;

import com.zoho.security.api.multipart.MultipartParseException;
import com.zoho.security.api.multipart.MultipartParseException.ParserErrorCodes;
import com.zoho.security.api.multipart.WAFFileItemIterator;
import com.zoho.security.api.multipart.WAFFileItemStream;

import java.io.IOException;

import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.impl.SizeLimitExceededException;

class TomcatItemIteratorAdapter implements WAFFileItemIterator {

    private final FileItemIterator delegate;

    TomcatItemIteratorAdapter(FileItemIterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() throws MultipartParseException {
        try {
            return delegate.hasNext();
        } catch (SizeLimitExceededException exc) {
            // The message is null, so getMessage falls back to the Tomcat exception's own text.
            throw new MultipartParseException(ParserErrorCodes.SIZE_LIMIT_EXCEEDED, null, exc);
        } catch (IOException exc) {
            throw new MultipartParseException(ParserErrorCodes.PARSE_ERROR, null, exc);
        }
    }

    @Override
    public WAFFileItemStream next() throws MultipartParseException {
        try {
            // The item's field name, type, name and stream are read right away and copied into an
            // immutable WAFFileItemStream.
            FileItemStream item = delegate.next();
            return new WAFFileItemStream(
                item.isFormField(),
                item.getFieldName(),
                item.getContentType(),
                item.getName(),
                item.openStream());
        } catch (SizeLimitExceededException exc) {
            throw new MultipartParseException(ParserErrorCodes.SIZE_LIMIT_EXCEEDED, null, exc);
        } catch (IOException exc) {
            throw new MultipartParseException(ParserErrorCodes.PARSE_ERROR, null, exc);
        }
    }
}
