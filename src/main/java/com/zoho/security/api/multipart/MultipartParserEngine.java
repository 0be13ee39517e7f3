/*
 * A multipart parser behind the WAF: turns one request body, described by a MultipartContext,
 * into an iterator of WAFFileItemStream items. Implementations map their library's errors to
 * MultipartParseException.
 */
package com.zoho.security.api.multipart;

public interface MultipartParserEngine {

    WAFFileItemIterator getItemIterator(MultipartContext context) throws MultipartParseException;
}
