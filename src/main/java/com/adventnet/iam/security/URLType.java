/*
 * Converts between a URL type and the text of the url-type attribute that names it.
 */
package com.adventnet.iam.security;

/**
 * Types of urls given in the 'url-type' attribute:
 * "static", "dynamic", "multiple" or "path-param".
 */
public enum URLType {

    STATIC("static"),
    DYNAMIC("dynamic"),
    MULTIPLE("multiple"),
    /**
     * Path containing one or more path params, routed through
     * {@link com.zoho.security.sf.urlrouter.SFURLRouter}.
     */
    PATH_PARAM("path-param");

    /**
     * The exact text matched by fromAttributeValue and shown in conflict log messages.
     */
    private final String attributeValue;

    URLType(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeValue() {
        return this.attributeValue;
    }

    /**
     * Matching is exact and case-sensitive: "Static", an unknown word or null all yield STATIC, so
     * a misspelled url-type is treated as static without any error.
     */
    public static URLType fromAttributeValue(String attributeValue) {
        for (URLType type : URLType.values()) {
            if (type.attributeValue != null && type.attributeValue.equals(attributeValue)) {
                return type;
            }
        }
        // default to STATIC
        return STATIC;
    }
}
