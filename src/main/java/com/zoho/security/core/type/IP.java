/*
 * An IP address taken from a request, as the value a check inspects. isInternal tells private,
 * loopback and link-local addresses apart. The threat verdicts (Tor, malicious, proxy, bot) are
 * false here, as this type knows no threat intelligence; the agent's IP subclass answers them from
 * TIP data. An address is anonymous when it is a Tor exit or a proxy.
 */
package com.zoho.security.core.type;

import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.IPUtil;

public class IP implements TypeDefinition {

    protected final String ipValue;

    public IP(String ipValue) {
        this.ipValue = ipValue == null ? null : ipValue.trim();
    }

    /**
     * The address as given (trimmed), a String.
     */
    @Override
    public Object getValue() {
        return ipValue;
    }

    public boolean isIPv4() {
        return IPUtil.isValidIPv4(ipValue);
    }

    /**
     * True for private, loopback and link-local IPv4 and IPv6 addresses; false for anything that
     * is not an IP literal.
     */
    public boolean isInternal() {
        return IPUtil.isPrivateIP(ipValue);
    }

    public boolean isTor() {
        return false;
    }

    public boolean isMalicious() {
        return false;
    }

    public boolean isProxy() {
        return false;
    }

    public boolean isBot() {
        return false;
    }

    public boolean isAnonymous() {
        return isTor() || isProxy();
    }

    /**
     * The IPv4 address as an unsigned 32-bit number, e.g. "1.0.0.1" gives 16777217; -1 when the
     * value is not an IPv4 address.
     */
    public long getIPv4AsLong() {
        return isIPv4() ? IPUtil.ipToLong(ipValue) : -1L;
    }

    @Override
    public String toString() {
        return ipValue;
    }
}
