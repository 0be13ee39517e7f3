/*
 * Seals what a challenge token carries (challenge id, expiry time, profile) with AES-GCM under a
 * key derived (SHA-256) from the challenge token encryption key, so that users can neither read nor
 * alter a token: a token that was changed, or sealed under another key, does not open.
 */
package com.zoho.security.captcha;

import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CaptchaTokenCipher {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	private static final byte[] ASSOCIATED_DATA = "zoho.security.captcha.token.v1".getBytes(StandardCharsets.US_ASCII);

	private final SecureRandom random = new SecureRandom();

	private final SecretKey key;

	CaptchaTokenCipher(byte[] secret) throws CaptchaException {
		try {
			this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
		} catch (GeneralSecurityException e) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_CONFIGURATION, e);
		}
	}

	String seal(String payload) throws CaptchaException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(ASSOCIATED_DATA);
			byte[] sealed = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN, e);
		}
	}

	/**
	 * @throws CaptchaException INVALID_CAPTCHA_TOKEN when the token is malformed, altered or sealed
	 *         under another key
	 */
	String open(String token) throws CaptchaException {
		try {
			byte[] raw = Base64.getUrlDecoder().decode(token);
			if (raw.length <= IV_LENGTH + TAG_BITS / 8) {
				throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN);
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, raw, 0, IV_LENGTH));
			cipher.updateAAD(ASSOCIATED_DATA);
			return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN, e);
		}
	}
}
