/*
 * Quiet closing of streams and other resources: null is ignored and a failure to close is only
 * logged, so cleanup code never throws.
 */
package com.zoho.security.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IOUtil {

	private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

	private IOUtil() {
	}

	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "Ignoring a failure to close a resource: {0}", e.getMessage());
		}
	}
}
