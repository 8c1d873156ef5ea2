/*
 * Plain JUnit test of SimpleCrypto, run without Robolectric. The output is lowercase hex, the same
 * seed decrypts it, and a different seed or non-hex input throws.
 */
package map.safelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleCryptoTest {

	/**
	 * The seed joins a password with SharedFunctions.nonce, the same way the other tests build
	 * seeds when they write entries.
	 */
	static final String KEY = "S3cret!" + SharedFunctions.nonce;

	@Test
	public void encryptsToHexThatOnlyTheSameSeedDecrypts() throws Exception {
		String note = "PIN 1234, card\nsecond line: äöü €";
		String encrypted = SimpleCrypto.encrypt(KEY, note);
		assertTrue(encrypted.matches("[0-9a-f]+"));
		assertEquals(note, SimpleCrypto.decrypt(KEY, encrypted));
		assertThrows(Exception.class, () -> SimpleCrypto.decrypt("S3cret?" + SharedFunctions.nonce, encrypted));
		assertThrows(Exception.class, () -> SimpleCrypto.decrypt(KEY, "Welcome, not hex"));
		// written by an earlier run: the key must come from the seed alone
		assertEquals("Welcome to SafeList!", SimpleCrypto.decrypt(KEY,
				"34fb9c2c4b89a32a98c2985e38d52d877e0485f3a82316a255a5c7f029527323a68cd025ef52655ceed2f3b7a60c7ffd"));
	}
}
