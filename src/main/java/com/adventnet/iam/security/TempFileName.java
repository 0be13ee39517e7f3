/*
 * Name of the temp file an upload is streamed into: a fixed prefix, the action rule's path made
 * file-name safe, and a random part so two uploads never share a file.
 */
package com.adventnet.iam.security;

import java.util.UUID;

public class TempFileName {

	private final String name;

	public TempFileName(ActionRule actionRule) {
		String path = actionRule != null && actionRule.getPath() != null ? actionRule.getPath() : "";
		String safe = path.replaceAll("[^A-Za-z0-9_-]", "_");
		if (safe.length() > 40) {
			safe = safe.substring(0, 40);
		}
		this.name = SecurityUtil.UPLOAD_TEMP_FILE_PREFIX + safe + "_" + UUID.randomUUID().toString().replace("-", "") + ".tmp";
	}

	@Override
	public String toString() {
		return name;
	}
}
