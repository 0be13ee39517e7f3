/*
 * Tests EncryptUtil's payload encryption. Symmetric key material is wrapped with an RSA public key
 * and unwrapped with the private key, and strings and streams round-trip through it. A wrong key
 * or a changed byte is refused, and a timed key is checked for its marker and its age. One RSA key
 * pair, made once in the static block, serves every test.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.zoho.security.encryption.EncryptionProvider;

class EncryptUtilTest {

	/**
	 * Holds the "publickey" and "privatekey" strings that the tests read.
	 */
	private static final JSONObject KEYS;
	static {
		try {
			KEYS = EncryptUtil.generateKeyPair("RSA", 2048);
		} catch (Exception e) {
			// Failing here stops the class from loading, so no test runs without keys.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	void payloadAndStreamRoundTripThroughWrappedKey() throws Exception {
		byte[] keyMat = EncryptUtil.generateEncryptionKey();
		String wrapped = EncryptUtil.encryptEncryptionKey(keyMat, KEYS.getString("publickey"));

		// The non-ASCII text checks that characters survive the round trip, decrypted through the
		// wrapped key and the private key.
		String cipherText = EncryptUtil.encrypt("{\"a\":\"ünï\"}", keyMat);
		assertEquals("{\"a\":\"ünï\"}", EncryptUtil.decrypt(cipherText, wrapped, KEYS.getString("privatekey")));

		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// The casts below show the result's layout: index 0 is the wrapped stream key and index 1
		// is the stream to write plain bytes into.
		Object[] result = EncryptUtil.encryptFilestream(sink, KEYS.getString("publickey"), new EncryptionProvider());
		byte[] body = new byte[100_000];
		Arrays.fill(body, (byte) 'x');
		// The sink is read only after this stream closes, so whatever it writes on closing is
		// included.
		try (OutputStream out = (OutputStream) result[1]) {
			out.write(body);
		}
		byte[] streamKey = EncryptUtil.decryptEncryptionKey((String) result[0], KEYS.getString("privatekey"));
		try (InputStream in = EncryptUtil.decryptFilestream(new ByteArrayInputStream(sink.toByteArray()), streamKey, new EncryptionProvider())) {
			assertArrayEquals(body, in.readAllBytes());
		}
	}

	@Test
	void wrongKeyOrChangedTagIsRefused() throws Exception {
		byte[] keyMat = EncryptUtil.generateEncryptionKey();
		byte[] cipherBytes = Base64.getDecoder().decode(EncryptUtil.encrypt("secret", keyMat));

		// A freshly generated key differs from keyMat, so the authentication tag check fails.
		assertThrows(AEADBadTagException.class, () -> EncryptUtil.decrypt(Base64.getEncoder().encodeToString(cipherBytes), EncryptUtil.generateEncryptionKey()));
		// Flipping the low bit of the last byte alters the ciphertext, which the tag then rejects.
		cipherBytes[cipherBytes.length - 1] ^= 1;
		assertThrows(AEADBadTagException.class, () -> EncryptUtil.decrypt(Base64.getEncoder().encodeToString(cipherBytes), keyMat));

		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		Object[] result = EncryptUtil.encryptFilestream(sink, KEYS.getString("publickey"), new EncryptionProvider());
		try (OutputStream out = (OutputStream) result[1]) {
			out.write("stream".getBytes(StandardCharsets.UTF_8));
		}
		InputStream wrong = EncryptUtil.decryptFilestream(new ByteArrayInputStream(sink.toByteArray()), EncryptUtil.generateEncryptionKey(), new EncryptionProvider());
		// Opening the stream with a wrong key does not throw; the failure surfaces as an
		// IOException while reading.
		assertThrows(IOException.class, wrong::readAllBytes);
	}

	@Test
	void timedKeyIsCheckedBeforeUse() {
		byte[] keyMat = EncryptUtil.generateEncryptionKey();
		// Appending the time and then checking it within 60 000 ms gives back the bare key
		// material.
		assertArrayEquals(keyMat, EncryptUtil.checkValidityAndGetEncryptionKey(EncryptUtil.appendTimeToEncryptionKey(keyMat), true, 60_000));

		keyMat[8] = 0; // not the '-' that marks a timed key
		IAMSecurityException noTime = assertThrows(IAMSecurityException.class, () -> EncryptUtil.checkValidityAndGetEncryptionKey(keyMat, true, 60_000));
		assertEquals("INVALID_PAYLOAD_ENCRYPTION_KEY", noTime.getErrorCode());

		byte[] old = EncryptUtil.appendTimeToEncryptionKey(keyMat);
		// The first 8 bytes take a timestamp from 120 000 ms ago, twice the 60 000 ms allowed, so
		// the check reports expiry.
		System.arraycopy(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() - 120_000).array(), 0, old, 0, 8);
		IAMSecurityException expired = assertThrows(IAMSecurityException.class, () -> EncryptUtil.checkValidityAndGetEncryptionKey(old, true, 60_000));
		assertEquals("PAYLOAD_ENCRYPTION_KEY_EXPIRED", expired.getErrorCode());
	}
}
