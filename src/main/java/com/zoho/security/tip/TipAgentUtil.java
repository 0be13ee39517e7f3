/*
 * Builds the lookup keys of TIP dataset records from indicator text: an IPv4 address gives its 4
 * bytes in network order, an IPv6 address its 16 bytes, and a domain or URL the 16-byte XXH3
 * 128-bit hash of its UTF-8 text in canonical form (high 64 bits first, both halves big-endian).
 * Text that cannot form a key gives null, which means no lookup. A generator of dataset files must
 * build its keys with these same methods.
 */
package com.zoho.security.tip;

import com.google.common.net.InetAddresses;
import com.zoho.security.util.IPUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.openhft.hashing.LongTupleHashFunction;

public final class TipAgentUtil {

    private static final LongTupleHashFunction XX128 = LongTupleHashFunction.xx128();

    private TipAgentUtil() {
    }

    /** The 4 bytes of a dotted-quad IPv4 address, e.g. "1.2.3.4" gives 01 02 03 04; null if invalid. */
    public static byte[] getIPv4AsByteArray(String ipv4) {
        if (!IPUtil.isValidIPv4(ipv4)) {
            return null;
        }
        return InetAddresses.forString(ipv4).getAddress();
    }

    /**
     * The 16 bytes of an IPv6 address in any text form; null if it is not IPv6. An IPv4-mapped
     * address ("::ffff:1.2.3.4") keeps its 16-byte form.
     */
    public static byte[] getIPv6AsByteArray(String ipv6) {
        if (!IPUtil.isValidIPv6(ipv6)) {
            return null;
        }
        InetAddress address = InetAddresses.forString(ipv6);
        byte[] bytes = address.getAddress();
        if (bytes.length == 16) {
            return bytes;
        }
        // The JDK turns an IPv4-mapped IPv6 literal into an Inet4Address; rebuild ::ffff:a.b.c.d.
        byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xFF;
        mapped[11] = (byte) 0xFF;
        System.arraycopy(bytes, 0, mapped, 12, 4);
        return mapped;
    }

    /** The 16-byte canonical XXH3 128-bit hash (seed 0) of the UTF-8 text; null for null. */
    public static byte[] getXXHashAsByteArray(String value) {
        if (value == null) {
            return null;
        }
        // xx128 answers {low 64 bits, high 64 bits}.
        long[] hash = XX128.hashBytes(value.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(16).putLong(hash[1]).putLong(hash[0]).array();
    }
}
