/*
 * A set of IP addresses and networks, such as the addresses that make up a configured location.
 * Entries are single addresses ("10.1.2.3", "::1") or CIDR blocks ("10.0.0.0/8", "fd00::/8");
 * contains tells whether an address falls in any entry of the same family.
 */
package com.zoho.security.core.type;

import com.google.common.net.InetAddresses;
import com.zoho.security.util.IPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IPStore {

    private final List<Network> networks;

    /**
     * @throws IllegalArgumentException when an entry is neither an address nor a CIDR block
     */
    public IPStore(Collection<String> entries) {
        List<Network> parsed = new ArrayList<>(entries.size());
        for (String entry : entries) {
            parsed.add(Network.parse(entry.trim()));
        }
        this.networks = Collections.unmodifiableList(parsed);
    }

    public boolean contains(IP ip) {
        String value = (String) ip.getValue();
        // A value that is not an IP literal counts as not contained instead of reaching forString,
        // which would throw on it.
        if (!IPUtil.isValidIPv4(value) && !IPUtil.isValidIPv6(value)) {
            return false;
        }
        // The byte length decides the family: 4 bytes for IPv4, 16 for IPv6.
        byte[] address = InetAddresses.forString(value).getAddress();
        for (Network network : networks) {
            if (network.contains(address)) {
                return true;
            }
        }
        return false;
    }

    private static final class Network {

        private final byte[] address;

        private final int prefixLength;

        private Network(byte[] address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }

        static Network parse(String entry) {
            int slash = entry.indexOf('/');
            String host = slash < 0 ? entry : entry.substring(0, slash);
            if (!IPUtil.isValidIPv4(host) && !IPUtil.isValidIPv6(host)) {
                throw new IllegalArgumentException("Not an IP address or CIDR block: " + entry);
            }
            byte[] address = InetAddresses.forString(host).getAddress();
            // Without a slash the entry is a single address, so its prefix is the full 32 or 128
            // bits.
            int bits = address.length * 8;
            int prefixLength = bits;
            if (slash >= 0) {
                try {
                    prefixLength = Integer.parseInt(entry.substring(slash + 1));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid prefix length in " + entry, e);
                }
                // A prefix of 0 is allowed and matches every address of that family.
                if (prefixLength < 0 || prefixLength > bits) {
                    throw new IllegalArgumentException("Invalid prefix length in " + entry);
                }
            }
            return new Network(address, prefixLength);
        }

        boolean contains(byte[] candidate) {
            // Families never match across, since IPv4 and IPv6 byte arrays differ in length.
            if (candidate.length != address.length) {
                return false;
            }
            int fullBytes = prefixLength / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (candidate[i] != address[i]) {
                    return false;
                }
            }
            // When restBits is not 0 the prefix is shorter than the address, so fullBytes is still
            // a valid index below.
            int restBits = prefixLength % 8;
            if (restBits == 0) {
                return true;
            }
            int mask = (0xFF << (8 - restBits)) & 0xFF;
            return (candidate[fullBytes] & mask) == (address[fullBytes] & mask);
        }
    }
}
