/*
 * Enumerates the media types the contract models for request and response bodies, each with its
 * MIME text. fromMimeValue turns a declared content type back into a constant: it ignores case,
 * surrounding blanks and parameters such as "; charset=UTF-8", and answers null for a type the
 * contract does not model. Constants are compared with == and used as map keys.
 */
package com.zoho.security.apisecurity.core;

import java.util.Locale;

/**
 * Body media types of the API contract.
 */
public enum MediaType {

    /** {@code application/json}. */
    JSON("application/json"),

    /** {@code application/x-www-form-urlencoded}. */
    FORM_URLENCODED("application/x-www-form-urlencoded"),

    /** {@code multipart/form-data}. */
    MULTIPART_FORM_DATA("multipart/form-data"),

    /** {@code application/octet-stream}. */
    OCTET_STREAM("application/octet-stream"),

    /** {@code text/plain}. */
    TEXT_PLAIN("text/plain");

    private final String mimeValue;

    MediaType(String mimeValue) {
        this.mimeValue = mimeValue;
    }

    /**
     * @return the MIME text, e.g. {@code application/json}
     */
    public String mimeValue() {
        return mimeValue;
    }

    /**
     * The constant for a content type, e.g. "Application/JSON; charset=UTF-8" gives JSON.
     *
     * @return the constant, or {@code null} for a null or unmodeled content type
     */
    public static MediaType fromMimeValue(String contentType) {
        if (contentType == null) {
            return null;
        }
        int parameters = contentType.indexOf(';');
        String bare = (parameters >= 0 ? contentType.substring(0, parameters) : contentType)
                .trim().toLowerCase(Locale.ROOT);
        for (MediaType mediaType : values()) {
            if (mediaType.mimeValue.equals(bare)) {
                return mediaType;
            }
        }
        return null;
    }
}
