package dtv.util.crypto;

import java.io.File;
import java.util.Date;

/**
 * A format of CIP files.
 */
public interface IDtvCipherVersion {

	/**
	 * Writes one key as a CIP file of this version into the directory, its key info encrypted under the salt.
	 * The file is named after the key's name, its effective date and the sequence number, so keys of one
	 * name differing in either do not overwrite each other.
	 * @param argSequence number that tells apart keys of one name and effective date
	 */
	void storeCipher(File argDirectory, String argName, String argAlgorithm, byte[] argKeyData, byte[] argIv,
			Date argEffectiveDate, Date argExpirationDate, int argSequence, String argSalt)
		throws SecretKeyCipherStoreException;

}
