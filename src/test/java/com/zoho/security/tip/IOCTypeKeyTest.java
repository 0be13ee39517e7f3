package com.zoho.security.tip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class IOCTypeKeyTest {

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    @Test
    void ipKeysAreAddressBytesAndInvalidTextGivesNoKey() {
        assertArrayEquals(hex("c0000201"), IOCType.IPV4.toKey("192.0.2.1"));
        assertNull(IOCType.IPV4.toKey("192.0.2"));
        assertNull(IOCType.IPV4.toKey("2001:db8::1"));

        assertArrayEquals(hex("20010db8000000000000000000000001"), IOCType.IPV6.toKey("2001:db8::1"));
        // The JDK reads an IPv4-mapped literal as IPv4; the key keeps all 16 bytes.
        assertArrayEquals(hex("00000000000000000000ffffc0000201"), IOCType.IPV6.toKey("::ffff:192.0.2.1"));
        assertNull(IOCType.IPV6.toKey("192.0.2.1"));
    }

    @Test
    void domainAndUrlKeysAreCanonicalXxh3Of128Bits() {
        // XXH3-128 digests (seed 0) of "" and "a" in canonical form, high half first, as xxhsum prints them.
        assertArrayEquals(hex("99aa06d3014798d86001c324468d497f"), IOCType.DOMAIN.toKey(""));
        assertArrayEquals(hex("a96faf705af16834e6c632b61e964e1f"), IOCType.URL.toKey("a"));
        // The same text gives the same key under both types, hashed as UTF-8.
        assertArrayEquals(IOCType.DOMAIN.toKey("bücher.example"), IOCType.URL.toKey("bücher.example"));
        assertNull(IOCType.DOMAIN.toKey(null));
    }
}
