/*
 * A file uploaded in a multipart request: the client's file name, the form field it came in and
 * the content type the client declared.
 */
package com.zoho.security.core.type;

public class UploadedFileItem {

    private final String fileName;

    private final String fieldName;

    private final String contentType;

    public UploadedFileItem(String fileName, String fieldName, String contentType) {
        this.fileName = fileName;
        this.fieldName = fieldName;
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public String toString() {
        return fieldName + ":" + fileName;
    }
}
