/*
 * What the geo IP database tells about one address: its two-letter country code, or "-" when the
 * address is in no range of the database.
 */
package com.zoho.security.core.parser.geoip;

public final class GeoIP {

    public static final String UNKNOWN_COUNTRY_CODE = "-";

    private final String countryCode;

    GeoIP(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
