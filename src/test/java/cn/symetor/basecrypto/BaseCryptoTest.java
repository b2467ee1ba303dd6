/*
 * Tests share one BaseCrypto instance, which init starts before any test and end stops after all
 * of them. Each operation's output is compared byte for byte with an independent computation, or
 * round-tripped. Helpers rebuild the library's fixed key layouts so that outside verifiers can use
 * them. RSA keys are a little-endian bit length followed by right-aligned modulus and exponent
 * slots; SM2 keys are bare x||y.
 */
package cn.symetor.basecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ccb.crypto.HashCtx;
import com.ccb.crypto.MacCtx;
import com.ccb.crypto.RSAKeyPair;
import com.ccb.crypto.SM2KeyPair;
import com.ccb.crypto.SymCtx;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the software library (mode 1), each checked against the JDK or BouncyCastle.
 */
public class BaseCryptoTest {

	/**
	 * Every test uses this instance. refusesBadInputAndCallsBeforeInit finalizes it and
	 * re-initializes mode 1 in its finally block, so it stays usable in whatever order JUnit runs
	 * the tests.
	 */
	static final BaseCrypto bc = new BaseCrypto();
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * This is 43 bytes: more than two 16-byte blocks and a multiple of neither 8 nor 16, so every
	 * block-cipher case needs padding.
	 */
	static final byte[] DATA = "BaseCrypto test data, longer than one block".getBytes();
	/**
	 * The 16-byte SM2 user ID. Its bit length, 16 × 8 = 128, is hashed first in sm3WithZ as the
	 * two bytes 0x00 0x80.
	 */
	static final byte[] ID = "1234567812345678".getBytes();

	@BeforeClass
	public static void init() throws Exception {
		// Required because jce and the SM3 digest check name the provider BC, and the JDK's
		// standard providers have no SM3, SM4 or IDEA.
		Security.addProvider(new BouncyCastleProvider());
		bc.cryptoInit("auth", null, 1);
	}

	@AfterClass
	public static void end() throws Exception {
		bc.cryptoFinal(null);
	}

	/**
	 * Key material rather than a final key: Convert derives the key, and for CBC the IV, from
	 * these 32 bytes.
	 */
	static byte[] key32() throws Exception {
		return bc.genRand(32);
	}

	/**
	 * Deterministic filler where each byte is i × 7 cut to 8 bits; for example, i = 37 gives 259,
	 * which is stored as 3.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	static SymmetricKey symKey(int alg, byte[] key) {
		SymmetricKey k = new SymmetricKey();
		k.setalg(alg);
		k.setkey(key);
		return k;
	}

	/** The JCE cipher with the key, iv and padding that Convert derives for alg. */
	static byte[] jce(String transformation, String keyAlg, int alg, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "BC");
		// Keys the reference cipher from the same material and algorithm tag that BaseCrypto
		// receives.
		SecretKeySpec k = new SecretKeySpec(Convert.getKey(alg, key), keyAlg);
		if (transformation.contains("CBC")) {
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(Convert.getiv(alg, key)));
		} else {
			c.init(Cipher.ENCRYPT_MODE, k);
		}
		// Convert's padding rule for the algorithm is applied here while the cipher runs
		// NoPadding, so equality checks BaseCrypto's padding as well as its encryption.
		return c.doFinal(Convert.dataPadAdd(Convert.getPadTag(Convert.getCSSPSymmAlg(alg)), data));
	}

	static PublicKey rsaPublicKey(byte[] layout) throws Exception {
		// The first four bytes are the modulus length in bits, little-endian; for 1024 bits, len =
		// 128.
		int len = Convert.LitEnd_bytesToInt(layout, 0) / 8;
		// The modulus is right-aligned in a 256-byte slot ending at offset 260, so for len = 128
		// it fills 132 to 259.
		BigInteger n = new BigInteger(1, Arrays.copyOfRange(layout, 260 - len, 260));
		// The exponent sits the same way in the next 256-byte slot, ending at 516.
		BigInteger e = new BigInteger(1, Arrays.copyOfRange(layout, 516 - len, 516));
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
	}

	static ECPublicKeyParameters sm2PublicKey(byte[] xy) {
		byte[] point = new byte[65];
		// The 0x04 prefix turns the bare 64-byte x||y into an uncompressed point that decodePoint
		// accepts.
		point[0] = 4;
		System.arraycopy(xy, 0, point, 1, 64);
		return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point),
				new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN()));
	}

	/** SM3(Z || M), Z as GM/T 0003 defines it for the default ID. */
	static byte[] sm3WithZ(byte[] xy, byte[] m) {
		SM3Digest d = new SM3Digest();
		d.update((byte) 0);
		d.update((byte) 128);
		d.update(ID, 0, ID.length);
		for (BigInteger v : new BigInteger[] { SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
				SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger() }) {
			// Each curve constant is hashed as exactly 32 bytes, left-padded with zeros.
			byte[] b = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v);
			d.update(b, 0, 32);
		}
		d.update(xy, 0, 64);
		byte[] z = new byte[32];
		// doFinal also resets the digest, so the same object then hashes Z followed by the
		// message.
		d.doFinal(z, 0);
		d.update(z, 0, 32);
		d.update(m, 0, m.length);
		byte[] e = new byte[32];
		d.doFinal(e, 0);
		return e;
	}

	@Test
	public void base64RoundTripsAndSkipsLineBreaks() throws Exception {
		byte[] enc = bc.base64Encode(DATA);
		assertEquals(java.util.Base64.getEncoder().encodeToString(DATA), new String(enc));
		// Breaks the encoding with CRLF after 20 characters; decoding must skip the break and
		// still return all 43 bytes.
		String folded = new String(enc, 0, 20) + "\r\n" + new String(enc, 20, enc.length - 20);
		assertArrayEquals(DATA, bc.base64Decode(folded.getBytes()));
	}

	@Test
	public void genRandGivesFreshBytesOfAnyLength() throws Exception {
		byte[] a = bc.genRand(600);
		assertEquals(600, a.length);
		assertFalse(Arrays.equals(a, bc.genRand(600)));
	}

	@Test
	public void digestMatchesTheJdkAndSm3() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), bc.digest(Constant.HASH_MD5, DATA));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), bc.digest(Constant.HASH_SHA1, DATA));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), bc.digest(Constant.HASH_SHA256, DATA));
		assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(DATA), bc.digest(Constant.HASH_SHA384, DATA));
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(DATA), bc.digest(Constant.HASH_SHA512, DATA));
		assertArrayEquals(MessageDigest.getInstance("SM3", "BC").digest(DATA), bc.digest(Constant.HASH_SM3, DATA));
	}

	@Test
	public void multiPartDigestEqualsOneShot() throws Exception {
		HashCtx ctx = bc.digsetInit(Constant.HASH_SHA256);
		bc.digsetUpdate(ctx, Arrays.copyOf(DATA, 10));
		bc.digsetUpdate(ctx, Arrays.copyOfRange(DATA, 10, DATA.length));
		assertArrayEquals(bc.digest(Constant.HASH_SHA256, DATA), bc.digsetFinal(ctx));
	}

	@Test
	public void digestSM3IsTheSm2MessageDigest() throws Exception {
		byte[] pub = bc.getSM2PubKey(bc.generateSM2KeyPair());
		// digestSM3 with the signer's public key must equal the locally computed hash for the
		// default ID.
		assertArrayEquals(sm3WithZ(pub, DATA), bc.digestSM3(Constant.HASH_SM3, 33, 0, pub, DATA));
	}

	@Test
	public void symEncryptMatchesJceForEveryFamily() throws Exception {
		byte[] key = key32();
		// Each row gives an algorithm tag, a reference transformation without padding (jce adds
		// the padding), and the JCE key algorithm name.
		Object[][] cases = { { Constant.DES_64_CBC, "DES/CBC/NoPadding", "DES" },
				{ Constant.DES3_128_ECB, "DESede/ECB/NoPadding", "DESede" },
				{ Constant.DES3_192_CBC, "DESede/CBC/NoPadding", "DESede" },
				{ Constant.AES_128_ECB, "AES/ECB/NoPadding", "AES" },
				{ Constant.AES_256_CBC, "AES/CBC/NoPadding", "AES" },
				{ Constant.IDEA_128_CBC, "IDEA/CBC/NoPadding", "IDEA" },
				{ Constant.SM1_128_CBC, "AES/CBC/NoPadding", "AES" },
				{ Constant.SM4_128_CBC, "SM4/CBC/NoPadding", "SM4" } };
		for (Object[] c : cases) {
			int alg = (Integer) c[0];
			byte[] enc = bc.symEncrypt(symKey(alg, key), DATA);
			assertArrayEquals(String.valueOf(alg), jce((String) c[1], (String) c[2], alg, key, DATA), enc);
			assertArrayEquals(DATA, bc.symDecrypt(symKey(alg, key), enc));
		}
	}

	@Test
	public void symEncryptAndCbcMacChainDataOver4096Bytes() throws Exception {
		byte[] key = key32();
		// 10000 bytes passes 4096 twice; a single one-shot JCE call is the reference, so the CBC
		// chain must run unbroken across the whole input.
		byte[] big = bytes(10000);
		byte[] enc = bc.symEncrypt(symKey(Constant.SM4_128_CBC, key), big);
		assertArrayEquals(jce("SM4/CBC/NoPadding", "SM4", Constant.SM4_128_CBC, key, big), enc);
		assertArrayEquals(big, bc.symDecrypt(symKey(Constant.SM4_128_CBC, key), enc));
		enc = jce("AES/CBC/NoPadding", "AES", Constant.AES_128_CBC, key, big);
		// A CBC-MAC is the last 16-byte block of the CBC ciphertext, so this holds only if the MAC
		// tag derives the same key, IV and padding as AES_128_CBC.
		assertArrayEquals(Arrays.copyOfRange(enc, enc.length - 16, enc.length), bc.mac(symKey(Constant.MAC_AES128_CBC, key), big));
	}

	@Test
	public void multiPartSymmetricChainsAcrossCalls() throws Exception {
		byte[] key = key32();
		// Multi-part init takes the final key and IV rather than key material, so they are derived
		// here first.
		byte[] k = Convert.getKey(Constant.AES_128_CBC, key);
		byte[] iv = Convert.getiv(Constant.AES_128_CBC, key);
		byte[] plain = bytes(64);
		SymCtx enc = bc.symEncOrDecInit(Constant.AES_128_CBC, 0, k, iv, Constant.ENC);
		// 32 bytes is two whole AES blocks; the final call must return its two blocks unpadded to
		// match the 64-byte NoPadding reference.
		byte[] c1 = bc.symEncOrDecUpdate(enc, Arrays.copyOf(plain, 32));
		byte[] c2 = bc.symEncOrDecFinal(enc, Arrays.copyOfRange(plain, 32, 64));
		byte[] cipher = new byte[64];
		System.arraycopy(c1, 0, cipher, 0, 32);
		System.arraycopy(c2, 0, cipher, 32, 32);
		Cipher jce = Cipher.getInstance("AES/CBC/NoPadding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(jce.doFinal(plain), cipher);
		SymCtx dec = bc.symEncOrDecInit(Constant.AES_128_CBC, 0, k, iv, Constant.DEC);
		assertArrayEquals(plain, bc.symEncOrDecFinal(dec, cipher));
	}

	@Test
	public void cbcMacAndHmacMatchJceAndVerify() throws Exception {
		byte[] key = key32();
		SymmetricKey cbc = symKey(Constant.MAC_AES128_CBC, key);
		byte[] enc = jce("AES/CBC/NoPadding", "AES", Constant.AES_128_CBC, key, DATA);
		byte[] mac = bc.mac(cbc, DATA);
		assertArrayEquals(Arrays.copyOfRange(enc, enc.length - 16, enc.length), mac);
		assertTrue(bc.verifyMac(cbc, DATA, mac));
		assertFalse(bc.verifyMac(cbc, bytes(20), mac));

		SymmetricKey hmac = symKey(Constant.HMAC_SHA1, key);
		Mac jceMac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the first 16 bytes of the 32-byte material.
		jceMac.init(new SecretKeySpec(Arrays.copyOf(key, 16), "HmacSHA1"));
		byte[] h = bc.mac(hmac, DATA);
		assertArrayEquals(jceMac.doFinal(DATA), h);
		assertTrue(bc.verifyMac(hmac, DATA, h));
		h[0] ^= 1;
		assertFalse(bc.verifyMac(hmac, DATA, h));
	}

	@Test
	public void multiPartHmacEqualsOneShot() throws Exception {
		byte[] key = Arrays.copyOf(key32(), 16);
		// Uses a 16-byte raw key with null as the third argument, and splits the data at byte 5.
		MacCtx ctx = bc.macInit(Constant.HMAC_MD5, key, null);
		bc.macUpdate(ctx, Arrays.copyOf(DATA, 5));
		bc.macUpdate(ctx, Arrays.copyOfRange(DATA, 5, DATA.length));
		Mac jceMac = Mac.getInstance("HmacMD5");
		jceMac.init(new SecretKeySpec(key, "HmacMD5"));
		assertArrayEquals(jceMac.doFinal(DATA), bc.macFinal(ctx));
	}

	@Test
	public void rsaKeyPairEncryptsSignsAndVerifies() throws Exception {
		RSAKeyPair pair = bc.generateRSAKeyPair(1024);
		byte[] pub = bc.getRSAPubKey(pair);
		byte[] pri = bc.getRSAPriKey(pair);
		// 516 = 4 + 256 + 256: the length field and two right-aligned slots.
		assertEquals(516, pub.length);
		assertEquals(1412, pri.length);

		byte[] enc = bc.pubKeyEncrypt(Constant.RSA_KEY, 0, pub, DATA);
		assertArrayEquals(DATA, bc.priKeyDecrypt(Constant.RSA_KEY, 0, pri, enc));
		// Standard PKCS#1 v1.5 ciphertext from the JDK must decrypt as well, not only BaseCrypto's
		// own.
		Cipher jce = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jce.init(Cipher.ENCRYPT_MODE, rsaPublicKey(pub));
		assertArrayEquals(DATA, bc.priKeyDecrypt(Constant.RSA_KEY, 0, pri, jce.doFinal(DATA)));
		assertArrayEquals(DATA, bc.pubKeyDecrypt(Constant.RSA_KEY, 0, pub, bc.priKeyEncrypt(Constant.RSA_KEY, 0, pri, DATA)));

		String[] names = { "MD5withRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA" };
		for (int i = 0; i < names.length; i++) {
			// Relies on the five RSA signature tags running consecutively from RSA_KEY_WITH_MD5,
			// in the order of names.
			int alg = Constant.RSA_KEY_WITH_MD5 + i;
			byte[] sign = bc.priKeySign(alg, 0, pri, DATA);
			Signature s = Signature.getInstance(names[i]);
			s.initVerify(rsaPublicKey(pub));
			s.update(DATA);
			assertTrue(names[i], s.verify(sign));
			assertTrue(bc.pubKeyVerify(alg, 0, pub, DATA, sign));
			assertFalse(bc.pubKeyVerify(alg, 0, pub, bytes(10), sign));
		}
	}

	@Test
	public void sm2KeyPairEncryptsSignsAndVerifies() throws Exception {
		SM2KeyPair pair = bc.generateSM2KeyPair();
		byte[] pub = bc.getSM2PubKey(pair);
		byte[] pri = bc.getSM2PriKey(pair);
		// 64 bytes is x||y. 96 bytes is the same point followed by the 32-byte private scalar,
		// which is read from bytes 64 to 96 below.
		assertEquals(64, pub.length);
		assertEquals(96, pri.length);

		byte[] enc = bc.pubKeyEncrypt(Constant.SM2_KEY, 0, pub, DATA);
		assertArrayEquals(DATA, bc.priKeyDecrypt(Constant.SM2_KEY, 0, pri, enc));
		// BaseCrypto's ciphertext is laid out as C1, C2, C3 without the 0x04 point tag, so the tag
		// is prepended before BouncyCastle decrypts.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, new org.bouncycastle.crypto.params.ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(pri, 64, 96)),
				sm2PublicKey(pub).getParameters()));
		byte[] withTag = new byte[enc.length + 1];
		withTag[0] = 4;
		System.arraycopy(enc, 0, withTag, 1, enc.length);
		assertArrayEquals(DATA, engine.processBlock(withTag, 0, withTag.length));

		byte[] sign = bc.priKeySign(Constant.SM2_KEY_WITH_SM3_PID, 0, pri, DATA);
		SM2Signer signer = new SM2Signer();
		signer.init(false, new ParametersWithID(sm2PublicKey(pub), ID));
		signer.update(DATA, 0, DATA.length);
		// BaseCrypto returns r||s as raw 32-byte halves, while BouncyCastle verifies only the DER
		// sequence of two integers built here.
		byte[] der = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOf(sign, 32))),
				new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 32, 64))) }).getEncoded();
		assertTrue(signer.verifySignature(der));
		assertTrue(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 0, pub, DATA, sign));
		assertFalse(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 0, pub, bytes(10), sign));

		byte[] plainSign = bc.priKeySign(Constant.SM2_KEY_WITH_SM3, 0, pri, DATA);
		assertTrue(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3, 0, pub, DATA, plainSign));
		// A PID-variant signature must fail under SM2_KEY_WITH_SM3, which shows the two variants
		// hash the message differently.
		assertFalse(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3, 0, pub, DATA, sign));
	}

	@Test
	public void importedKeysServeByIndex() throws Exception {
		RSAKeyPair rsa = bc.generateRSAKeyPair(2048);
		byte[] rsaPub = bc.getRSAPubKey(rsa);
		// Stores the pair under index 11. Later calls pass index 11 with null key bytes to use it,
		// while index 0 takes the key inline.
		bc.importPubKey(11, rsaPub, bc.getRSAPriKey(rsa));
		byte[] enc = bc.pubKeyEncrypt(Constant.RSA_KEY, 11, null, DATA);
		assertArrayEquals(DATA, bc.priKeyDecrypt(Constant.RSA_KEY, 11, null, enc));
		byte[] sign = bc.priKeySign(Constant.RSA_KEY_WITH_SHA256, 11, null, DATA);
		assertTrue(bc.pubKeyVerify(Constant.RSA_KEY_WITH_SHA256, 0, rsaPub, DATA, sign));
		assertTrue(bc.pubKeyVerify(Constant.RSA_KEY_WITH_SHA256, 11, null, DATA, sign));

		SM2KeyPair sm2 = bc.generateSM2KeyPair();
		byte[] sm2Pub = bc.getSM2PubKey(sm2);
		bc.importPubKey(12, sm2Pub, bc.getSM2PriKey(sm2));
		enc = bc.pubKeyEncrypt(Constant.SM2_KEY, 12, null, DATA);
		assertArrayEquals(DATA, bc.priKeyDecrypt(Constant.SM2_KEY, 12, null, enc));
		sign = bc.priKeySign(Constant.SM2_KEY_WITH_SM3_PID, 12, null, DATA);
		assertTrue(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 0, sm2Pub, DATA, sign));
		assertTrue(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 12, null, DATA, sign));
	}

	@Test
	public void workKeysAreDigestsOfTheSeed() throws Exception {
		byte[] seed = bytes(128);
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// Block i of the work key is SHA-256 of the i-th 32 seed bytes XOR 1, followed by the same
		// bytes XOR 2. Seed byte 0 therefore becomes 1 and 2.
		byte[] work = bc.genWorkKey(seed, 1, 2);
		for (int i = 0; i < 4; i++) {
			byte[] block = new byte[64];
			for (int j = 0; j < 32; j++) {
				block[j] = (byte) (seed[i * 32 + j] ^ 1);
				block[32 + j] = (byte) (seed[i * 32 + j] ^ 2);
			}
			assertArrayEquals(sha.digest(block), Arrays.copyOfRange(work, i * 32, i * 32 + 32));
		}
		assertArrayEquals(sha.digest(seed), bc.genVerifyKey(seed));

		byte[] mac = bc.checkGenWKAlgKMC("NODE01".getBytes(), "NODE02".getBytes(), (char) 1, (char) 2, work,
				Constant.AES_128_CBC, Constant.MAC_AES128_CBC);
		// 142 = 6 + 6 bytes of node IDs, one byte each at 12 and 13 for the two chars, and the
		// 128-byte work key from 14.
		byte[] buf = new byte[142];
		System.arraycopy("NODE01NODE02".getBytes(), 0, buf, 0, 12);
		buf[12] = 1;
		buf[13] = 2;
		System.arraycopy(work, 0, buf, 14, 128);
		// Work bytes 32 to 64 are the encryption key material, and bytes 64 to 96 are the MAC key
		// material over the ciphertext.
		byte[] cipher = bc.symEncrypt(symKey(Constant.AES_128_CBC, Arrays.copyOfRange(work, 32, 64)), buf);
		assertArrayEquals(bc.mac(symKey(Constant.MAC_AES128_CBC, Arrays.copyOfRange(work, 64, 96)), cipher), mac);
	}

	@Test
	public void refusesBadInputAndCallsBeforeInit() throws Exception {
		try {
			// A zero length is refused with the error code "1".
			bc.genRand(0);
			fail();
		} catch (BaseCryptoException e) {
			assertEquals("1", e.getCode());
		}
		try {
			// 16 bytes of key material is too short for AES_128_CBC.
			bc.symEncrypt(symKey(Constant.AES_128_CBC, new byte[16]), DATA);
			fail();
		} catch (BaseCryptoException e) {
		}
		try {
			bc.symEncrypt(symKey(12345, new byte[32]), DATA);
			fail();
		} catch (BaseCryptoException e) {
		}
		try {
			bc.priKeySign(99, 0, new byte[96], DATA);
			fail();
		} catch (BaseCryptoException e) {
		}
		try {
			bc.cryptoInit("auth", null, 2);
			fail("a second mode without cryptoFinal");
		} catch (BaseCryptoException e) {
		}
		SymmetricKey badAlg = symKey(12345, bytes(56));
		badAlg.setkyeNum(1);
		try {
			bc.CsymEncrypt(badAlg, DATA);
			fail();
		} catch (BaseCryptoException e) {
			// The error text for a rejected key must not echo the 56 key bytes in hex.
			assertFalse("no key bytes in the message", e.getMessage().contains(Convert.byteToHexString(bytes(56))));
		}
		// Both calls are refused outside HSM mode.
		for (String op : new String[] { "CsymEncrypt", "exportPubKey" }) {
			try {
				if (op.equals("CsymEncrypt")) {
					SymmetricKey k = symKey(Constant.AES_128_CBC, new byte[56]);
					k.setkyeNum(1);
					bc.CsymEncrypt(k, DATA);
				} else {
					bc.exportPubKey(1);
				}
				fail(op + " outside the HSM mode");
			} catch (BaseCryptoException e) {
			}
		}
		// After finalizing, operations are refused until cryptoInit runs again.
		bc.cryptoFinal(null);
		try {
			bc.genRand(8);
			fail();
		} catch (BaseCryptoException e) {
		}
		try {
			// Mode 4 is refused; the finally block restores mode 1 for the tests that run
			// afterwards.
			bc.cryptoInit("auth", null, 4);
			fail();
		} catch (BaseCryptoException e) {
		} finally {
			bc.cryptoInit("auth", null, 1);
		}
	}
}
