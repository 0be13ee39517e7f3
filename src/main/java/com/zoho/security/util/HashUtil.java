/*
 * Computes the digest of a file's content as lower-case hex text, with the algorithm chosen from
 * HashType. The file is read in chunks, so large dataset files are not loaded into memory.
 */
package com.zoho.security.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public enum HashType {
		MD5("MD5"),
		SHA256("SHA-256");

		private final String algorithmName;

		HashType(String algorithmName) {
			this.algorithmName = algorithmName;
		}

		/**
		 * @return the standard JCA MessageDigest name, e.g. "SHA-256"
		 */
		public String getAlgorithmName() {
			return algorithmName;
		}
	}

	private HashUtil() {
	}

	/**
	 * @return the digest of the file's bytes as lower-case hex
	 * @throws IOException when the file cannot be read
	 */
	public static String getHash(File file, HashType type) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(type.getAlgorithmName());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and SHA-256.
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[8192];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		}
		byte[] hash = digest.digest();
		char[] hex = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			hex[2 * i] = HEX[(hash[i] >> 4) & 0xF];
			hex[2 * i + 1] = HEX[hash[i] & 0xF];
		}
		return new String(hex);
	}
}
