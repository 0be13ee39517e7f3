/*
 * Lists the indicator types that TIP lookups cover, each with the byte length of its lookup key, a
 * conversion from text to that key, and its file name within a category.
 */
package com.zoho.security.tip;

public enum IOCType {
    IPV4(4),
    IPV6(16),
    DOMAIN(16),
    URL(16);

    private final int keySize;

    IOCType(int keySize) {
        this.keySize = keySize;
    }

    public int getKeySize() {
        return keySize;
    }

    public byte[] toKey(String value) {
        switch (this) {
            case IPV4:
                return TipAgentUtil.getIPv4AsByteArray(value);
            case IPV6:
                return TipAgentUtil.getIPv6AsByteArray(value);
            case DOMAIN:
            case URL:
                // Domains and URLs are both keyed by a hash of their text, and both have a key
                // size of 16.
                return TipAgentUtil.getXXHashAsByteArray(value);
            default:
                // Unreachable while every constant has a case, but the compiler still needs a
                // return or throw here.
                throw new IllegalArgumentException("Unknown IOCType: " + this);
        }
    }

    /** The category's file name prefix, then the type name and the .ioc extension. */
    public String fileName(ThreatIntelCategory section) {
        return section.getFileNamePrefix() + name() + ".ioc";
    }
}
