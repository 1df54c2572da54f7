package dtv.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES-GCM under a key derived from a salt and a key name. The result is Base64 of the
 * random IV followed by the cipher text; {@link DtvDecrypter} reverses it.
 */
public class DtvEncrypter {

	static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey _key;
	private final byte[] _associatedData;


	/**
	 * @param argSalt secret from which the key is derived
	 * @param argAssociatedData text that is authenticated but not encrypted: decrypting needs the same; may be
	 *        null
	 * @param argKeyName name that, with the salt, derives the key
	 */
	public static DtvEncrypter getInstance(String argSalt, String argAssociatedData, String argKeyName)
		throws GeneralSecurityException {
		return new DtvEncrypter(argSalt, argAssociatedData, argKeyName);
	}


	private DtvEncrypter(String argSalt, String argAssociatedData, String argKeyName) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(argSalt.toCharArray(), argKeyName.getBytes(StandardCharsets.UTF_8),
				ITERATIONS, 256);
		_key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
			.getEncoded(), "AES");
		_associatedData = argAssociatedData == null ? null : argAssociatedData.getBytes(StandardCharsets.UTF_8);
	}


	public String encrypt(String argPlainText) throws GeneralSecurityException {
		return encrypt(argPlainText.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * @return Base64 of the IV and the cipher text
	 */
	String encrypt(byte[] argPlain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, iv).doFinal(argPlain);
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}


	/**
	 * @return a cipher of this key and associated data, in the given mode with the given IV
	 */
	Cipher newCipher(int argMode, byte[] argIv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(argMode, _key, new GCMParameterSpec(TAG_BITS, argIv));
		if (_associatedData != null) {
			cipher.updateAAD(_associatedData);
		}
		return cipher;
	}

}
