/*
 * Stream helpers: copying an input stream to an output stream, and reading a whole stream into a
 * string in a given character set. Neither closes the streams it is given.
 */
package com.zoho.security.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public final class StreamUtil {

	private static final int BUFFER_SIZE = 8192;

	private StreamUtil() {
	}

	/**
	 * Copies until the end of the input.
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	/**
	 * Reads the stream to its end and decodes it; malformed input is replaced, not rejected.
	 * @throws UncheckedIOException when reading fails
	 */
	public static String convertInputStreamAsString(InputStream in, Charset charset) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			copy(in, bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new String(bytes.toByteArray(), charset);
	}
}
