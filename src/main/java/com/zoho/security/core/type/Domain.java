/*
 * A domain name taken from a URL, with its top, second and lower level parts when the parser
 * split them (e.g. "www.example.co.uk" gives tld "co.uk", sld "example", lld "www"). Not malicious
 * here; the agent's Domain subclass asks threat intelligence.
 */
package com.zoho.security.core.type;

import com.zoho.security.core.type.def.TypeDefinition;

public class Domain implements TypeDefinition {

    protected final String domain;

    private final String tld;

    private final String sld;

    private final String lld;

    public Domain(String domain, String tld, String sld, String lld) {
        this.domain = domain;
        this.tld = tld;
        this.sld = sld;
        this.lld = lld;
    }

    public Domain(String domain) {
        this(domain, null, null, null);
    }

    @Override
    public Object getValue() {
        return domain;
    }

    public String getDomain() {
        return domain;
    }

    public String getTld() {
        return tld;
    }

    public String getSld() {
        return sld;
    }

    public String getLld() {
        return lld;
    }

    public boolean isMalicious() {
        return false;
    }

    @Override
    public String toString() {
        return domain;
    }
}
