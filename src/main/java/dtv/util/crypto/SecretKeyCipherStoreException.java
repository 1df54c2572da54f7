package dtv.util.crypto;

import java.security.GeneralSecurityException;

/**
 * A key could not be stored as a CIP file.
 */
public class SecretKeyCipherStoreException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;


	public SecretKeyCipherStoreException(String argMessage, Throwable argCause) {
		super(argMessage, argCause);
	}

}
