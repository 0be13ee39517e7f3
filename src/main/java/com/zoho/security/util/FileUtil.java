/*
 * File helpers for the agent's local stores: the user home directory, recursive deletion, quiet
 * single-file deletion and writing a whole file from text (UTF-8) or bytes.
 */
package com.zoho.security.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtil {

	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

	/**
	 * The JVM's "user.home" property, read once when the class loads.
	 */
	public static final String USER_HOME = System.getProperty("user.home");

	private FileUtil() {
	}

	/**
	 * @return the user home directory as given by "user.home", without a trailing separator
	 *         unless it is the file-system root
	 */
	public static String getUserHomeDir() {
		String home = USER_HOME;
		if (home != null && home.length() > 1 && home.endsWith(File.separator)) {
			home = home.substring(0, home.length() - 1);
		}
		return home;
	}

	/**
	 * Deletes a directory with everything below it, or a single file. Symbolic links are removed,
	 * not followed.
	 * @return true when nothing remains at the path (also when it did not exist)
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		try {
			Files.deleteIfExists(dir.toPath());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete {0}: {1}", new Object[] {dir, e.getMessage()});
		}
		return !Files.exists(dir.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Deletes one file, logging instead of throwing when that fails.
	 * @return true when the file no longer exists
	 */
	public static boolean deleteFile(File file) {
		if (file == null) {
			return false;
		}
		try {
			Files.deleteIfExists(file.toPath());
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete {0}: {1}", new Object[] {file, e.getMessage()});
			return false;
		}
	}

	/**
	 * Writes the text as UTF-8, replacing any previous content.
	 */
	public static void writeFile(File file, String data) throws IOException {
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the bytes, replacing any previous content.
	 */
	public static void writeFile(byte[] data, File file) throws IOException {
		Files.write(file.toPath(), data);
	}
}
