/*
 * Encrypts payloads and streams with AES-256-GCM using one key-material array: 32 key bytes
 * followed by the IV. That key material is wrapped with RSA-OAEP (SHA-256) so it can be sent along
 * with the data. String and byte callers go through encryptData/decryptData, which split the key
 * material and get a cipher from getCipherInstance, and the results are carried as Base64. Key
 * material can be prefixed with an 8-byte creation time and a '-' byte, which
 * checkValidityAndGetEncryptionKey verifies and strips before decryption. The file-stream helpers
 * hand the same key and IV, plus cipher metadata, to an EncryptionProvider.
 */
package com.adventnet.iam.security;

import com.zoho.security.encryption.EncryptionProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class EncryptUtil 
{
	private static final Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());
	
	// RSA Constants
	static final String RSA = "RSA";
	static final int KEYSIZE_2048 = 2048;
	static final String RSA_ECB_OAEP = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
	static final String SHA_256 = "SHA-256";
	static final String MGF1 = "MGF1";
	
	// AES Constants
	static final String AES = "AES";
	/**
	 * ENCRYPTMODE equals Cipher.ENCRYPT_MODE, while DECRYPTMODE is a local code of 0;
	 * getCipherInstance compares its mode argument against these two constants, so callers must
	 * pass one of them rather than the Cipher values.
	 */
	static final int ENCRYPTMODE = Cipher.ENCRYPT_MODE;
	static final int DECRYPTMODE = 0;
	static final String BC = "BC";
	static final String AES_GCM_MODE = "AES/GCM/NoPadding";
	/**
	 * Tag length in bytes; 16 bytes matches the 128-bit tag length given to GCMParameterSpec in
	 * getCipherInstance.
	 */
	static final int GCM_TAG_LENGTH = 16;
	static final String BASE64_ENCODING = "Base64";
	static final String UTF_8 = "UTF-8";
	
    static final String DEF_SERVER_KEY_ID = "3ff8ab8e30889ee7851eecad7809fea9";
	
	/**
	 * Returns null when SecurityUtil.isValid rejects the input; otherwise the UTF-8 bytes are
	 * encrypted and the ciphertext with its GCM tag is returned as Base64 text.
	 */
	public static String encrypt(String data, byte[] encryptionKey) throws Exception
	{
		if (SecurityUtil.isValid(data))
		{
			byte[] encryptedData = encryptData(data.getBytes(UTF_8), encryptionKey);
			return new String(base64Encode(encryptedData), UTF_8);
		}
		return null;
	}

	/**
	 * No validity check here: the raw bytes are encrypted and the Base64 encoding is returned as
	 * bytes, not text.
	 */
	public static byte[] encrypt(byte[] data, byte[] encryptionKey) throws Exception {
		byte[] encryptedData = encryptData(data, encryptionKey);
		return base64Encode(encryptedData);
	} 
	
	/**
	 * Unlike encrypt, an invalid input is returned unchanged rather than null. Valid input must be
	 * Base64 of ciphertext made with the same key material, or doFinal fails the GCM tag check.
	 */
	public static String decrypt(String data, byte[] encryptionKey) throws Exception
	{
		if (SecurityUtil.isValid(data))
		{
			byte[] decryptedData = decryptData(base64Decode(data), encryptionKey);
			return new String(decryptedData, UTF_8);
		}		
		return data;
	}
	
	/**
	 * encryptionKey here is the RSA-wrapped Base64 key material; it is unwrapped with the private
	 * key first, then used as in decrypt(String, byte[]).
	 */
	public static String decrypt(String data, String encryptionKey, String privateKey) throws Exception {
		byte[] encryptKey = decryptEncryptionKey(encryptionKey, privateKey);
		return decrypt(data,encryptKey);
	}
	
	/**
	 * Reads the whole stream into memory before Base64-decoding it; a null stream yields null.
	 */
	public static byte[] decrypt(InputStream data, byte[] encryptionKey) throws Exception {
		if (data != null) {
			return decryptData(base64Decode(IOUtils.toByteArray(data)), encryptionKey);
		}
		return null;
	}
	
	public static byte[] decrypt(InputStream data, String encryptionKey, String privateKey) throws Exception {
		byte[] encryptKey = decryptEncryptionKey(encryptionKey, privateKey);
		return decrypt(data,encryptKey);
	}
	
	public static byte[] decrypt(byte[] data, byte[] encryptionKey) throws Exception {
		return decryptData(base64Decode(data), encryptionKey);
	}
	
	
	/**
	 * Bytes 0-31 become the AES-256 key and the rest the IV, so 44-byte material from
	 * generateEncryptionKey gives a 12-byte IV. Material shorter than 32 bytes makes the second
	 * copyOfRange throw, because its start index exceeds the length.
	 */
	private static byte[] encryptData(byte[] data, byte[] encryptionKey) throws Exception {
		byte[] key = Arrays.copyOfRange(encryptionKey, 0, 32);
		byte[] iv = Arrays.copyOfRange(encryptionKey, 32, (encryptionKey.length));
		return encryptData(data, key, iv);
	}
	
	static byte[] encryptData(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = getCipherInstance(key, iv, ENCRYPTMODE);
		return cipher.doFinal(data, 0, data.length);
	}
	
	/**
	 * Uses the same split as encryptData, so the key material must be identical to the one used
	 * for encryption; GCM verifies the trailing tag and throws if the data or key does not match.
	 */
	private static byte[] decryptData(byte[] data, byte[] encryptionKey) throws Exception {
		byte[] key = Arrays.copyOfRange(encryptionKey, 0, 32);
		byte[] iv = Arrays.copyOfRange(encryptionKey, 32, (encryptionKey.length));
		Cipher cipher = getCipherInstance(key, iv, DECRYPTMODE);
		return cipher.doFinal(data, 0, data.length);
	}
	
	/**
	 * A new Cipher is created for every call. Any mode other than ENCRYPTMODE or DECRYPTMODE
	 * returns the cipher uninitialised, and doFinal on it would throw IllegalStateException.
	 */
	static Cipher getCipherInstance(byte[] key, byte[] iv, int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_GCM_MODE);
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, AES);
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
		if (mode == ENCRYPTMODE) {
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
		}else if (mode == DECRYPTMODE) {
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
		}
		return cipher;
	}
	
	static JSONObject getSymmetricCipherMetadata(){
		JSONObject metaObj = new JSONObject();
		metaObj.put("algorithm",AES);
		metaObj.put("mode",AES_GCM_MODE);
		metaObj.put("tagLength",GCM_TAG_LENGTH);
		metaObj.put("provider",BC);
		
		return metaObj;
	}
	
	/**
	 * Produces 44 bytes: a fresh 32-byte key followed by a fresh 12-byte IV, the layout that
	 * encryptData and decryptFilestream split.
	 */
	public static byte[] generateEncryptionKey() {
		byte[] key = getAESKey(); 
		byte[] iv = getAESGCMIV();
		byte[] keyIv = new byte[key.length + iv.length];
		ByteBuffer buffer = ByteBuffer.wrap(keyIv);
		buffer.put(key);
		buffer.put(iv);
		keyIv = buffer.array();
		return keyIv;
	}
	
	/**
	 * Result is 9 + keyIv.length bytes: the current time as an 8-byte big-endian long, a '-'
	 * delimiter at index 8, then the key material; for 44-byte material that is 53 bytes, the
	 * layout checkValidityAndGetEncryptionKey reads back.
	 */
	public static byte [] appendTimeToEncryptionKey(byte[] keyIv) {
		byte[] wafEncryption = new byte[8+1+keyIv.length];
		ByteBuffer buffer = ByteBuffer.wrap(wafEncryption);
		buffer.putLong(System.currentTimeMillis());
		buffer.put((byte) '-');	
		buffer.put(keyIv);
		wafEncryption=buffer.array();
		return wafEncryption;
	}
	
	public static byte[] getAESKey() {
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[32];
		secureRandom.nextBytes(bytes);
		return bytes;
	}
	
	public static byte[] getAESGCMIV() {
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[12];
		secureRandom.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * publicKeyStr must be Base64 of an X.509 encoding, the form generateKeyPair emits. OAEP with
	 * a 2048-bit key and SHA-256 can wrap at most 256 - 2*32 - 2 = 190 bytes, which covers 44- or
	 * 53-byte key material.
	 */
	public static String encryptEncryptionKey(byte[] encryptionKey, String publicKeyStr) throws Exception {
		byte[] publicKeyBytes = base64Decode(publicKeyStr);
		
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA);
		PublicKey publicKey = keyFactory.generatePublic(keySpec);

		Cipher encryptCipher = Cipher.getInstance(RSA_ECB_OAEP);
		
		// OAEP Parameters
		OAEPParameterSpec oaepParams = new OAEPParameterSpec(SHA_256, MGF1, new MGF1ParameterSpec(SHA_256), PSource.PSpecified.DEFAULT);
        
		// The OAEP spec is passed explicitly so MGF1 also uses SHA-256; decryptEncryptionKey
		// builds the identical spec, and any mismatch makes unwrapping fail.
		encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
		byte[] encryptedBytes = encryptCipher.doFinal(encryptionKey);
		
		return base64EncodeToString(encryptedBytes);
	}
	
	
	/**
	 * privateKeyStr must be Base64 of a PKCS#8 encoding, matching the privatekey field from
	 * generateKeyPair; the result is the raw key material bytes.
	 */
	public static byte[] decryptEncryptionKey(String encryptionKey, String privateKeyStr) throws Exception {
		byte[] privateKeyBytes = base64Decode(privateKeyStr);
		
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
		KeyFactory kf = KeyFactory.getInstance(RSA);
		
		PrivateKey privateKey = kf.generatePrivate(spec);
		Cipher decryptCipher = Cipher.getInstance(RSA_ECB_OAEP);
		
		// OAEP Parameters
		OAEPParameterSpec oaepParams = new OAEPParameterSpec(SHA_256, MGF1, new MGF1ParameterSpec(SHA_256), PSource.PSpecified.DEFAULT);
		
		decryptCipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
		return decryptCipher.doFinal(base64Decode(encryptionKey));
	}
	
	/**
	 * With the timeout off, the bytes are returned as given. With it on, byte 8 must be '-' and
	 * bytes 0-7 are read as the big-endian creation time; the absolute difference is used, so a
	 * future time counts too. Example: created at 1,000,000 ms, checked at 1,700,000 ms with
	 * keyExpiryTime 600,000 gives 700,000 > 600,000 and throws; at 1,500,000 it passes and the
	 * first 9 bytes are stripped.
	 */
	static byte[] checkValidityAndGetEncryptionKey(byte[] encryptionKey, boolean isEnablePayloadEncryptionKeyTimeout, long keyExpiryTime){
		
		if(isEnablePayloadEncryptionKeyTimeout) {
			int delimiterIndex = 8;
			
			if(encryptionKey[delimiterIndex]!='-' ) {
				LOGGER.log(Level.SEVERE, "Could not verify waf encryption key validity as time is missing.");
				throw new IAMSecurityException("INVALID_PAYLOAD_ENCRYPTION_KEY");
			}
			
			byte[] generatedTime = Arrays.copyOfRange(encryptionKey, 0, delimiterIndex);
			long generatedTimeAsLong = ByteBuffer.wrap(generatedTime).getLong();
			long diffTime = Math.abs(System.currentTimeMillis() - generatedTimeAsLong);
			
			if(diffTime>keyExpiryTime) {
				LOGGER.log(Level.SEVERE, "WAF Encryption key is expired. Generated Time : \"{0}\" Expiry Time : \"{1}\" Diff Time : \"{2}\"",new Object[] {generatedTimeAsLong,keyExpiryTime,diffTime});
				throw new IAMSecurityException("PAYLOAD_ENCRYPTION_KEY_EXPIRED");
			}
			
			encryptionKey = Arrays.copyOfRange(encryptionKey,delimiterIndex+1,encryptionKey.length);
		}
		
		return encryptionKey;
	}
	
	static String base64EncodeToString (byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
	
	static byte[] base64Encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	static byte[] base64Decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
	
	static byte[] base64Decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
	
	/**
	 * Builds the same key-then-IV layout as generateEncryptionKey and wraps it with the RSA public
	 * key. Returns the wrapped Base64 key material at index 0 and whatever encryptStream returns
	 * at index 1; the caller must keep the wrapped value to decrypt later.
	 */
	static Object[] encryptFilestream(OutputStream out, String publicKey, EncryptionProvider encryptionProvider) throws Exception {
		byte[] key = getAESKey(); 
		byte[] iv = getAESGCMIV();
		byte[] keyIv = new byte[key.length + iv.length];
		ByteBuffer buffer = ByteBuffer.wrap(keyIv);
		buffer.put(key);
		buffer.put(iv);
		keyIv = buffer.array();
		String encryptedKeyIv = encryptEncryptionKey(keyIv, publicKey);
		return new Object[] {encryptedKeyIv, encryptionProvider.encryptStream(out, key, iv, getSymmetricCipherMetadata())};
	}
	
	/**
	 * decryptedKeyIv is already unwrapped key material; it is split at byte 32 exactly as in
	 * decryptData.
	 */
	static InputStream decryptFilestream(InputStream in, byte[] decryptedKeyIv, EncryptionProvider encryptionProvider) throws Exception {
		byte[] key = Arrays.copyOfRange(decryptedKeyIv, 0, 32);
		byte[] iv = Arrays.copyOfRange(decryptedKeyIv, 32, (decryptedKeyIv.length));
		return encryptionProvider.decryptStream(in, key, iv, getSymmetricCipherMetadata());
	}
	
	/**
	 * The algorithm field becomes, for example, "RSA_2048". Both keys are Base64 of their
	 * getEncoded forms, which for RSA are PKCS#8 and X.509, the formats the key-wrapping methods
	 * parse.
	 */
	public static JSONObject generateKeyPair(String algorithm, int keySize) throws Exception {
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance(algorithm);
		kpGen.initialize(keySize);
		KeyPair rsaKeyPair = kpGen.generateKeyPair();
		String privateKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded());
		String publicKey = Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());
		algorithm = algorithm + "_" + keySize;

		JSONObject keyPairObject = new JSONObject();
		keyPairObject.put("publickey", publicKey);
		keyPairObject.put("privatekey", privateKey);
		keyPairObject.put("algorithm", algorithm);
		
		return keyPairObject;
	}
}
