/*
 * Wraps a Guava BloomFilter over raw byte-array keys for approximate IOC membership checks. A
 * filter is either built fresh through create, which fixes its capacity and target false-positive
 * rate, or read back with loadFromDisk. loadFromDisk reads Guava's serialized form, which must
 * have been written with the same byte-array funnel.
 */
package com.zoho.security.tip;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * A bloom filter for IOC lookups backed by Guava's BloomFilter.
 */
public class IOCBloomFilter {

	private static final Logger LOGGER = Logger.getLogger(IOCBloomFilter.class.getName());

	/**
	 * One percent, used by create when no rate is given.
	 */
	private static final double DEFAULT_FPR = 0.01;

	private final BloomFilter<byte[]> filter;

	private IOCBloomFilter(BloomFilter<byte[]> filter) {
		this.filter = filter;
	}

	/**
	 * Creates a new bloom filter with the given parameters.
	 *
	 * @param expectedInsertions expected number of items
	 * @param fpr                desired false positive rate (e.g., 0.01 for 1%)
	 */
	public static IOCBloomFilter create(long expectedInsertions, double fpr) {
		// Guava rejects a negative expected count, or a rate outside the open range from zero to
		// one, with IllegalArgumentException.
		BloomFilter<byte[]> bf = BloomFilter.create(Funnels.byteArrayFunnel(), expectedInsertions, fpr);
		return new IOCBloomFilter(bf);
	}

	/**
	 * Creates bloom filter with default 1% FPR.
	 */
	public static IOCBloomFilter create(long expectedInsertions) {
		return create(expectedInsertions, DEFAULT_FPR);
	}

	/**
	 * Adds a key to the bloom filter.
	 *
	 * @param key the key bytes
	 */
	public void put(byte[] key) {
		filter.put(key);
	}

	/**
	 * Checks if a key might be in the bloom filter.
	 *
	 * @param key the key bytes
	 * @return true if the key might be present (or is a false positive), false if
	 *         definitely not present
	 */
	public boolean mightContain(byte[] key) {
		return filter.mightContain(key);
	}

	/**
	 * Returns the expected false positive probability.
	 */
	public double expectedFpp() {
		// Rises above the requested rate once more keys than expectedInsertions have been put.
		return filter.expectedFpp();
	}

	/**
	 * Loads a bloom filter of byte arrays from a file on disk, in Guava's serialized
	 * BloomFilter format.
	 *
	 * @param path the path of the file to load
	 * @return the loaded IOCBloomFilter
	 * @throws IOException if the file cannot be read
	 */
	public static IOCBloomFilter loadFromDisk(Path path) throws IOException {
		// Try-with-resources closes the stream even if reading fails.
		try (InputStream in = new BufferedInputStream(new FileInputStream(path.toFile()))) {
			BloomFilter<byte[]> bf = BloomFilter.readFrom(in, Funnels.byteArrayFunnel());
			return new IOCBloomFilter(bf);
		}
	}
}
