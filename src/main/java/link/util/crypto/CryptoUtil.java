/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding and encodes the ciphertext
 * as Base64 text. The single instance derives its key and IV once from the SHA-256 digest of a
 * secret taken from a system property or a built-in default. Each call builds a new Cipher, so
 * calls share no cipher state.
 */
package link.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// encrypts the program's local settings (AES, Base64 text)
public class CryptoUtil {
	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	private static final String SECRET = System.getProperty("orbitshare.secret", "OrbitSharePC.local.settings");
	private static CryptoUtil instance = null;

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	private CryptoUtil() {
		try {
			// SHA-256 yields 32 bytes: the first 16 become the AES-128 key and the last 16 the IV.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes("UTF-8"));
			byte[] k = new byte[16];
			byte[] v = new byte[16];
			System.arraycopy(digest, 0, k, 0, 16);
			System.arraycopy(digest, 16, v, 0, 16);
			key = new SecretKeySpec(k, "AES");
			iv = new IvParameterSpec(v);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized CryptoUtil getInstance() {
		if (instance == null) {
			instance = new CryptoUtil();
		}
		return instance;
	}

	private Cipher cipher(int mode) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, key, iv);
			return c;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plain) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		if (plain == null) {
			return null;
		}
		// A null input returns null, and an empty string encrypts to one padding block, which is
		// 24 Base64 characters.
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")));
	}

	public String decrypt(String encoded) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		// Null and empty inputs come back unchanged, so an empty result of encrypt cannot occur
		// but is still accepted here.
		if (encoded == null || encoded.isEmpty()) {
			return encoded;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encoded.trim());
		} catch (IllegalArgumentException e) {
			// Text that is not Base64 is reported as BadPaddingException, the same exception as a
			// wrong key, so callers handle one failure type.
			throw new BadPaddingException("not an encrypted value");
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
	}
}
