package dtv.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts what {@link DtvEncrypter} encrypted with the same salt, associated data and key name. Any other
 * salt fails as a {@link javax.crypto.AEADBadTagException}.
 */
public class DtvDecrypter {

	private final DtvEncrypter _keyHolder;


	/**
	 * @see DtvEncrypter#getInstance(String, String, String)
	 */
	public static DtvDecrypter getInstance(String argSalt, String argAssociatedData, String argKeyName)
		throws GeneralSecurityException {
		return new DtvDecrypter(DtvEncrypter.getInstance(argSalt, argAssociatedData, argKeyName));
	}


	private DtvDecrypter(DtvEncrypter argKeyHolder) {
		_keyHolder = argKeyHolder;
	}


	public String decrypt(String argEncrypted) throws GeneralSecurityException {
		return new String(decryptBytes(argEncrypted), StandardCharsets.UTF_8);
	}


	byte[] decryptBytes(String argEncrypted) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(argEncrypted.trim());
		byte[] iv = Arrays.copyOf(data, DtvEncrypter.IV_LENGTH);
		return _keyHolder.newCipher(Cipher.DECRYPT_MODE, iv)
			.doFinal(data, DtvEncrypter.IV_LENGTH, data.length - DtvEncrypter.IV_LENGTH);
	}

}
