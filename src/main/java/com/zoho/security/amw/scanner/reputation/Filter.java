/*
 * A set of string keys that can answer membership, be written to a file and name the file it is
 * written to. BloomFilter is the implementation: it may answer true for a key never inserted, at a
 * bounded rate, but never false for one that was.
 */
package com.zoho.security.amw.scanner.reputation;

import java.io.File;

public interface Filter {

    void insert(String key);

    boolean contains(String key);

    void exportFilter(File file);

    /**
     * @return the base file name that tells filters of different accuracy apart, e.g. "99-9"
     */
    String filterFileName();
}
