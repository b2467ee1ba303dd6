/*
 * Checks that a BaseCrypto started with mode 2 produces Base64 that matches the JDK encoder and
 * decodes back, a SHA-256 digest equal to the JDK's, and 300 random bytes. It ends the session in
 * finally, so cryptoFinal runs even when an assertion fails.
 */
package cn.symetor.basecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

/**
 * Mode 2 runs through the JNI library and its own Base64.
 */
public class JniModeTest {

	@Test
	public void jniModeServesBase64AndDigests() throws Exception {
		BaseCrypto bc = new BaseCrypto();
		bc.cryptoInit("auth", null, 2);
		try {
			byte[] data = "jni mode".getBytes();
			byte[] enc = bc.base64Encode(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(enc));
			assertArrayEquals(data, bc.base64Decode(enc));
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), bc.digest(Constant.HASH_SHA256, data));
			assertEquals(300, bc.genRand(300).length);
		} finally {
			bc.cryptoFinal(null);
		}
	}
}
