/*
 * File locations the agent's core shares. The WAF file upload temp directory is where uploaded
 * files are kept while they are checked when file.upload.store is "temp" (its default):
 * "zsec_waf_uploads" under java.io.tmpdir, created on first use.
 */
package com.zoho.security.core.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CoreFileUtil {

	private static final Logger LOGGER = Logger.getLogger(CoreFileUtil.class.getName());

	static final String WAF_FILE_UPLOAD_TEMP_DIR_NAME = "zsec_waf_uploads";

	private CoreFileUtil() {
	}

	/**
	 * The directory, created when missing; a failure to create it is logged, and the path is
	 * returned all the same so the upload that needs it reports the failure.
	 */
	public static File getWAFFileUploadTempDirectory() {
		File directory = new File(System.getProperty("java.io.tmpdir"), WAF_FILE_UPLOAD_TEMP_DIR_NAME);
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			LOGGER.log(Level.WARNING, "Unable to create the WAF file upload temp directory {0}", directory);
		}
		return directory;
	}
}
