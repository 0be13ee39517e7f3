/*
 * Iterates over multipart parts, surfacing only MultipartParseException.
 */
package com.zoho.security.api.multipart;

public interface WAFFileItemIterator {
    boolean hasNext() throws MultipartParseException;

    WAFFileItemStream next() throws MultipartParseException;
}
