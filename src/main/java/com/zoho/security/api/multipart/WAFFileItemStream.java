/*
 * Immutable description of one multipart part: whether it is a form field, its field name, its
 * content type, its file name and the stream of its body.
 */
package com.zoho.security.api.multipart;

import java.io.InputStream;

public final class WAFFileItemStream {

    private final boolean formField;

    private final String fieldName;

    private final String contentType;

    private final String fileName;

    private final InputStream stream;

    public WAFFileItemStream(boolean formField, String fieldName,
        String contentType, String fileName, InputStream stream) {
        this.formField = formField;
        this.fieldName = fieldName;
        this.contentType = contentType;
        this.fileName = fileName;
        this.stream = stream;
    }

    public boolean isFormField() {
        return formField;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return fileName;
    }

    /**
     * Always returns the same stream object given to the constructor; it is not reopened, so its
     * contents can be read only once.
     */
    public InputStream openStream() {
        return stream;
    }
}
