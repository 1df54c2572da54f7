package dtv.util.crypto;

/**
 * Gives the encryption seed (salt) under which the CIP key store is encrypted. Its class name plus
 * ".keyStoreDirectory" names the system property of the key store folder.
 */
public class SecretKeyCipherManager {

	private static final SecretKeyCipherManager INSTANCE = new SecretKeyCipherManager();


	public static SecretKeyCipherManager getInstance() {
		return INSTANCE;
	}


	/**
	 * @return system property dtv.CustomerId.salt, else dtv.CustomerId, else null
	 */
	public String getDefaultEncryptionSeed() {
		return System.getProperty("dtv.CustomerId.salt", System.getProperty("dtv.CustomerId"));
	}

}
