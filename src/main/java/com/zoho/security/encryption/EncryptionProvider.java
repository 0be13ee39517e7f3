/*
 * Encrypts and decrypts streams with a symmetric key and IV, as described by a cipher metadata
 * object {algorithm, mode, tagLength (bytes), provider} such as EncryptUtil's
 * {AES, AES/GCM/NoPadding, 16, BC}. encryptStream wraps the destination so that what is written to
 * it leaves encrypted, with the GCM tag appended when the wrapper is closed; decryptStream wraps
 * the source so that reading gives the plain bytes, and a wrong key, IV or a changed byte makes the
 * read fail with an IOException once the tag is checked. The named JCE provider is used when it is
 * installed, otherwise the default one. Subclass it to plug in another crypto library.
 */
package com.zoho.security.encryption;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncryptionProvider {

    private static final String DEFAULT_ALGORITHM = "AES";
    private static final String DEFAULT_MODE = "AES/GCM/NoPadding";
    private static final int DEFAULT_TAG_LENGTH_BYTES = 16;

    /**
     * @return the stream to write the plain bytes to; closing it writes the tag and closes out
     */
    public OutputStream encryptStream(OutputStream out, byte[] key, byte[] iv, JSONObject cipherMetadata) throws GeneralSecurityException {
        return new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, key, iv, cipherMetadata));
    }

    /**
     * @return the stream to read the plain bytes from
     */
    public InputStream decryptStream(InputStream in, byte[] key, byte[] iv, JSONObject cipherMetadata) throws GeneralSecurityException {
        return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, key, iv, cipherMetadata));
    }

    private static Cipher getCipher(int mode, byte[] key, byte[] iv, JSONObject cipherMetadata) throws GeneralSecurityException {
        JSONObject meta = cipherMetadata != null ? cipherMetadata : new JSONObject();
        String transformation = meta.optString("mode", DEFAULT_MODE);
        String algorithm = meta.optString("algorithm", DEFAULT_ALGORITHM);
        int tagLengthBits = meta.optInt("tagLength", DEFAULT_TAG_LENGTH_BYTES) * 8;

        Provider provider = meta.has("provider") ? Security.getProvider(meta.getString("provider")) : null;
        Cipher cipher = provider != null ? Cipher.getInstance(transformation, provider) : Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, algorithm), new GCMParameterSpec(tagLengthBits, iv));
        return cipher;
    }
}
