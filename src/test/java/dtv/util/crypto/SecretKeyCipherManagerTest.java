/*
 * Checks that the salt property takes precedence over the customer id when the default encryption
 * seed is chosen.
 */
package dtv.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecretKeyCipherManagerTest {

	@AfterEach
	void clear() {
		// System properties are shared by the whole JVM, so both are cleared to keep them out of
		// other tests.
		System.clearProperty("dtv.CustomerId.salt");
		System.clearProperty("dtv.CustomerId");
	}


	@Test
	void defaultSeedIsTheSaltPropertyElseTheCustomerId() {
		System.setProperty("dtv.CustomerId", "customer");
		assertEquals("customer", SecretKeyCipherManager.getInstance().getDefaultEncryptionSeed());
		System.setProperty("dtv.CustomerId.salt", "oldsalt1");
		assertEquals("oldsalt1", SecretKeyCipherManager.getInstance().getDefaultEncryptionSeed());
	}

}
