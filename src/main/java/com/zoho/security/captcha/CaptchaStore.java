/*
 * Where the captcha module keeps its challenges: a pool of prepared (not yet issued) challenges per
 * challenge profile, and the issued challenges by id until they are redeemed, answered wrong,
 * reported or expired. Challenge images are PNG files in the pool directory (a directory of the
 * agent's data cache) or, when the agent runs without file access (no directory) or a file cannot
 * be written, bytes in memory. Texts, states and expiry times are always kept in memory, so image
 * files left from an earlier run are worthless and deleted when the store is created.
 */
package com.zoho.security.captcha;

import com.zoho.security.captcha.constants.CaptchaConstants.CAPTCHA_STATUS;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CaptchaStore {

	private static final Logger LOGGER = Logger.getLogger(CaptchaStore.class.getName());

	private static final String IMAGE_SUFFIX = ".png";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null when the pool is kept in memory.
	 */
	private final File poolDirectory;

	private final Map<String, Queue<Entry>> pool = new ConcurrentHashMap<>();

	private final Map<String, Entry> issued = new ConcurrentHashMap<>();

	public CaptchaStore(File poolDirectory) {
		this.poolDirectory = poolDirectory;
		File[] leftovers = poolDirectory != null ? poolDirectory.listFiles((dir, name) -> name.endsWith(IMAGE_SUFFIX)) : null;
		if (leftovers != null) {
			for (File leftover : leftovers) {
				deleteFile(leftover);
			}
		}
	}

	public File getPoolDirectory() {
		return poolDirectory;
	}

	/**
	 * A new challenge with a random id; its image goes to the pool directory when there is one.
	 */
	Entry newEntry(String profileName, String text, byte[] image) {
		byte[] idBytes = new byte[16];
		RANDOM.nextBytes(idBytes);
		StringBuilder id = new StringBuilder(32);
		for (byte b : idBytes) {
			id.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		File imageFile = null;
		if (poolDirectory != null) {
			File file = new File(poolDirectory, id + IMAGE_SUFFIX);
			try {
				Files.createDirectories(poolDirectory.toPath());
				Files.write(file.toPath(), image);
				imageFile = file;
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Captcha image could not be written to {0}; it is kept in memory: {1}", new Object[] { file, e.getMessage() });
			}
		}
		return new Entry(id.toString(), profileName, text, System.currentTimeMillis(), imageFile == null ? image : null, imageFile);
	}

	void addToPool(Entry entry) {
		pool.computeIfAbsent(entry.profileName, name -> new ConcurrentLinkedQueue<>()).add(entry);
	}

	/**
	 * @return a prepared challenge of the profile, removed from the pool, or null when none is left
	 */
	Entry takeFromPool(String profileName) {
		Queue<Entry> entries = pool.get(profileName);
		return entries != null ? entries.poll() : null;
	}

	int getPoolSize(String profileName) {
		Queue<Entry> entries = pool.get(profileName);
		return entries != null ? entries.size() : 0;
	}

	/**
	 * Drops (and deletes the images of) the prepared challenges the filter selects.
	 *
	 * @return how many were dropped
	 */
	int dropPooled(Predicate<Entry> filter) {
		int dropped = 0;
		for (Queue<Entry> entries : pool.values()) {
			for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
				Entry entry = it.next();
				if (filter.test(entry) && entries.remove(entry)) {
					entry.deleteImage();
					dropped++;
				}
			}
		}
		return dropped;
	}

	void putIssued(Entry entry, long expiresAtMillis) {
		entry.expiresAtMillis = expiresAtMillis;
		issued.put(entry.id, entry);
	}

	/**
	 * @return the issued challenge of that id, or null when it is unknown or was removed
	 */
	Entry getIssued(String id) {
		return id == null ? null : issued.get(id);
	}

	/**
	 * Forgets an issued challenge and deletes its image.
	 */
	void removeIssued(Entry entry) {
		if (issued.remove(entry.id, entry)) {
			entry.deleteImage();
		}
	}

	/**
	 * Removes the issued challenges whose time is up.
	 *
	 * @return how many were removed
	 */
	int removeExpired(long nowMillis) {
		int removed = 0;
		for (Entry entry : issued.values()) {
			if (entry.isExpired(nowMillis) && issued.remove(entry.id, entry)) {
				entry.deleteImage();
				removed++;
			}
		}
		return removed;
	}

	int getIssuedCount() {
		return issued.size();
	}

	byte[] readImage(Entry entry) throws CaptchaException {
		if (entry.image != null) {
			return entry.image;
		}
		try {
			return Files.readAllBytes(entry.imageFile.toPath());
		} catch (IOException e) {
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_POOL_STORE_FAILED, e);
		}
	}

	private static void deleteFile(File file) {
		try {
			Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Captcha image {0} could not be deleted: {1}", new Object[] { file, e.getMessage() });
		}
	}

	/**
	 * One challenge: its text, its image (bytes or file), when it was drawn and, once issued, when
	 * it expires and its status.
	 */
	static final class Entry {

		private final String id;
		private final String profileName;
		private final String text;
		private final long createdAtMillis;
		private final byte[] image;
		private final File imageFile;
		private volatile long expiresAtMillis;
		private final AtomicReference<CAPTCHA_STATUS> status = new AtomicReference<>(CAPTCHA_STATUS.CHALLENGED);

		private Entry(String id, String profileName, String text, long createdAtMillis, byte[] image, File imageFile) {
			this.id = id;
			this.profileName = profileName;
			this.text = text;
			this.createdAtMillis = createdAtMillis;
			this.image = image;
			this.imageFile = imageFile;
		}

		String getId() {
			return id;
		}

		String getProfileName() {
			return profileName;
		}

		String getText() {
			return text;
		}

		long getCreatedAtMillis() {
			return createdAtMillis;
		}

		CAPTCHA_STATUS getStatus() {
			return status.get();
		}

		/**
		 * Moves an unanswered challenge to its outcome; false when it was answered already.
		 */
		boolean answer(CAPTCHA_STATUS outcome) {
			return status.compareAndSet(CAPTCHA_STATUS.CHALLENGED, outcome);
		}

		boolean isExpired(long nowMillis) {
			return expiresAtMillis > 0 && nowMillis >= expiresAtMillis;
		}

		private void deleteImage() {
			if (imageFile != null) {
				deleteFile(imageFile);
			}
		}
	}
}
