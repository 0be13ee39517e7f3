/*
 * Where the captcha module keeps its pool of prepared challenges: a directory of the agent's data
 * cache, or memory when the agent runs without file access (no directory).
 */
package com.zoho.security.captcha;

import java.io.File;

public class CaptchaStore {

	/**
	 * Null when the pool is kept in memory.
	 */
	private final File poolDirectory;

	public CaptchaStore(File poolDirectory) {
		this.poolDirectory = poolDirectory;
	}

	public File getPoolDirectory() {
		return poolDirectory;
	}
}
