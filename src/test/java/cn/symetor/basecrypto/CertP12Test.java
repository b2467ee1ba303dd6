/*
 * All material is built at runtime: RSA and SM2 key pairs, a self-signed root and a user
 * certificate per algorithm, CRLs and PKCS#12 files. The BouncyCastle provider is passed
 * explicitly to each builder instead of being registered. Tests feed the DER or PEM bytes to
 * BaseCrypto and compare the parsed fields, key layouts and signatures with what BouncyCastle
 * produced. The refusal tests expect BaseCryptoException. Every certificate carries the same
 * issuer DN, including the unrelated root, so the issuer name alone cannot tell the two RSA roots
 * apart.
 */
package cn.symetor.basecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * getCertInfo, verifyCert, getP12Info and modifyP12CertPasswd in mode 1, on RSA and SM2 certificates
 * and PKCS#12 files made here with BouncyCastle.
 */
public class CertP12Test {

	static final BaseCrypto bc = new BaseCrypto();
	/**
	 * Passed to each builder rather than registered with Security, so nothing here changes global
	 * providers.
	 */
	static final Provider BC = new BouncyCastleProvider();
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	static final long DAY = 86400000L;
	/**
	 * Used as the issuer of every certificate built by cert, whichever key signs it.
	 */
	static final String ROOT_DN = "C=CN,O=Test,CN=Root";

	/**
	 * Built once in init and shared read-only by the tests.
	 */
	static KeyPair rsaRoot, rsaUser, sm2Root, sm2User;
	static X509Certificate rsaRootCert, rsaUserCert, sm2RootCert, sm2UserCert;

	@BeforeClass
	public static void init() throws Exception {
		bc.cryptoInit("auth", null, 1);
		rsaRoot = keyPair("RSA");
		rsaUser = keyPair("RSA");
		sm2Root = keyPair("SM2");
		sm2User = keyPair("SM2");
		// Valid from one day before now to one day after now.
		rsaRootCert = cert(ROOT_DN, rsaRoot, rsaRoot, "SHA256withRSA", -DAY, DAY);
		rsaUserCert = cert("C=CN,O=Test,CN=RSA User", rsaUser, rsaRoot, "SHA256withRSA", -DAY, DAY);
		sm2RootCert = cert(ROOT_DN, sm2Root, sm2Root, "SM3withSM2", -DAY, DAY);
		sm2UserCert = cert("C=CN,O=Test,CN=SM2 User", sm2User, sm2Root, "SM3withSM2", -DAY, DAY);
	}

	@AfterClass
	public static void end() throws Exception {
		bc.cryptoFinal(null);
	}

	@Test
	public void getCertInfo() throws Exception {
		CertInfo rsa = bc.getCertInfo(rsaUserCert.getEncoded());
		assertEquals(131073, rsa.getasymmetricAlg());
		assertEquals(196611, rsa.getSingAlgorithm());
		// The DN comes back exactly as written, in the same attribute order.
		assertEquals(ROOT_DN, new String(rsa.getissuerDN()));
		assertEquals("C=CN,O=Test,CN=RSA User", new String(rsa.getsubjectDN()));
		// Compared with toByteArray, so the expected bytes include a leading zero whenever the top
		// bit of the serial is set.
		assertArrayEquals(rsaUserCert.getSerialNumber().toByteArray(), rsa.getsn());
		assertEquals(rsaUserCert.getNotAfter(), rsa.getendDate());
		byte[] modulus = BigIntegers.asUnsignedByteArray(((RSAPublicKey) rsaUser.getPublic()).getModulus());
		// The public key uses the 516-byte RSA layout; a 2048-bit modulus is 256 bytes, filling
		// its slot from 4 to 259.
		assertArrayEquals(modulus, Arrays.copyOfRange(rsa.getpubKey(), 260 - modulus.length, 260));
		KeyPairGenerator e3 = KeyPairGenerator.getInstance("RSA", BC);
		// F0 is the public exponent 3.
		e3.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0));
		X509Certificate e3Cert = cert("C=CN,O=Test,CN=E3", e3.generateKeyPair(), rsaRoot, "SHA256withRSA", -DAY, DAY);
		// The exponent is right-aligned to offset 516, so a value of 3 lands in the last byte,
		// 515.
		assertEquals(3, bc.getCertInfo(e3Cert.getEncoded()).getpubKey()[515]);

		// PEM input with a MIME-encoded body; getCertInfo must accept it as well as DER.
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(sm2UserCert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		CertInfo sm2 = bc.getCertInfo(pem.getBytes());
		assertEquals(131074, sm2.getasymmetricAlg());
		assertEquals(196614, sm2.getSingAlgorithm());
		assertEquals(sm2UserCert.getNotBefore(), sm2.getstartDate());
		// The SM2 public key comes back as 64 bytes, x||y.
		assertArrayEquals(sm2Point(sm2User), sm2.getpubKey());
	}

	@Test
	public void verifyCert() throws Exception {
		assertTrue(bc.verifyCert(rsaUserCert.getEncoded(), rsaRootCert.getEncoded(), null));
		// The CRL lists only serial 1, while user serials come from currentTimeMillis, so the
		// certificate still verifies.
		assertTrue(bc.verifyCert(rsaUserCert.getEncoded(), rsaRootCert.getEncoded(), crl(BigInteger.ONE)));
		assertTrue(bc.verifyCert(sm2UserCert.getEncoded(), sm2RootCert.getEncoded(), null));
	}

	@Test
	public void getP12Info() throws Exception {
		P12Info rsa = bc.getP12Info(p12(rsaUser.getPrivate(), rsaUserCert, "rsa-pw"), "rsa-pw".getBytes());
		assertEquals(131073, rsa.getasymmetricAlg());
		assertEquals(196611, rsa.getSingAlgorithm());
		assertArrayEquals(rsaUserCert.getEncoded(), rsa.getcertInfo());
		byte[] modulus = BigIntegers.asUnsignedByteArray(((RSAPublicKey) rsaUser.getPublic()).getModulus());
		// The private layout begins with the same modulus slot, ending at offset 260.
		assertArrayEquals(modulus, Arrays.copyOfRange(rsa.getpriKey(), 260 - modulus.length, 260));
		byte[] data = "signed with the P12 key".getBytes();
		// Signs with the key read from the P12 file and verifies with the certificate's public
		// key, so both must belong to one pair.
		byte[] sign = bc.priKeySign(196611, 0, rsa.getpriKey(), data);
		assertTrue(bc.pubKeyVerify(196611, 0, bc.getCertInfo(rsaUserCert.getEncoded()).getpubKey(), data, sign));

		P12Info sm2 = bc.getP12Info(p12(sm2User.getPrivate(), sm2UserCert, "sm2-pw"), "sm2-pw".getBytes());
		assertEquals(131074, sm2.getasymmetricAlg());
		// 96 bytes: the public point followed by the private scalar, as sm2PrivateKey builds it.
		assertArrayEquals(sm2PrivateKey(sm2User), sm2.getpriKey());
		sign = bc.priKeySign(196615, 0, sm2.getpriKey(), data);
		assertTrue(bc.pubKeyVerify(196615, 0, bc.getCertInfo(sm2UserCert.getEncoded()).getpubKey(), data, sign));
	}

	@Test
	public void keyTermsShorterThanTheirSlotStayRightAligned() throws Exception {
		// A 63-byte term is shorter than both 64 and 128; it lands right-aligned in a 128-byte
		// slot at 65 to 127, so byte 64 stays zero.
		byte[] term = new byte[63];
		Arrays.fill(term, (byte) 7);
		byte[] slot = Convert.certTerm65To64Or129To128Conversion(term);
		assertArrayEquals(term, Arrays.copyOfRange(slot, 65, 128));
		assertEquals(0, slot[64]);
		// A 255-byte term ends up at 1 to 255 of a 256-byte slot.
		term = new byte[255];
		Arrays.fill(term, (byte) 7);
		assertArrayEquals(term, Arrays.copyOfRange(Convert.certTerm129To128Or257To256Conversion(term), 1, 256));
	}

	@Test
	public void modifyP12CertPasswd() throws Exception {
		// Re-protects the file under the new password; reading it back must recover the same
		// certificate and key.
		byte[] changed = bc.modifyP12CertPasswd(p12(sm2User.getPrivate(), sm2UserCert, "old-pw"), "old-pw", "new-pw");
		P12Info info = bc.getP12Info(changed, "new-pw".getBytes());
		assertArrayEquals(sm2UserCert.getEncoded(), info.getcertInfo());
		assertArrayEquals(sm2PrivateKey(sm2User), info.getpriKey());
	}

	@Test(expected = BaseCryptoException.class)
	public void verifyCertRefusesAnotherRoot() throws Exception {
		KeyPair other = keyPair("RSA");
		// This root has the same DN as the real one but a different key, so only the signature
		// check can tell them apart.
		X509Certificate otherRoot = cert(ROOT_DN, other, other, "SHA256withRSA", -DAY, DAY);
		bc.verifyCert(rsaUserCert.getEncoded(), otherRoot.getEncoded(), null);
	}

	@Test(expected = BaseCryptoException.class)
	public void verifyCertRefusesExpiredCertificate() throws Exception {
		// Valid from three days ago until one day ago, so it has expired.
		X509Certificate expired = cert("C=CN,O=Test,CN=SM2 User", sm2User, sm2Root, "SM3withSM2", -3 * DAY, -DAY);
		bc.verifyCert(expired.getEncoded(), sm2RootCert.getEncoded(), null);
	}

	@Test(expected = BaseCryptoException.class)
	public void verifyCertRefusesChangedSignature() throws Exception {
		byte[] changed = sm2UserCert.getEncoded();
		// A byte this close to the end of the DER falls inside the signature value.
		changed[changed.length - 5] ^= 1;
		bc.verifyCert(changed, sm2RootCert.getEncoded(), null);
	}

	@Test(expected = BaseCryptoException.class)
	public void verifyCertRefusesRevokedCertificate() throws Exception {
		// This CRL lists the user certificate's own serial.
		bc.verifyCert(rsaUserCert.getEncoded(), rsaRootCert.getEncoded(), crl(rsaUserCert.getSerialNumber()));
	}

	@Test(expected = BaseCryptoException.class)
	public void getP12InfoRefusesWrongPassword() throws Exception {
		bc.getP12Info(p12(rsaUser.getPrivate(), rsaUserCert, "rsa-pw"), "wrong".getBytes());
	}

	static KeyPair keyPair(String alg) throws Exception {
		if (alg.equals("SM2")) {
			// SM2 keys are generated as EC keys on the named sm2p256v1 curve.
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
			return g.generateKeyPair();
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * MyVerfiyEngine reads SM2 r and s as 32 bytes each, so an SM2 certificate whose r or s is
	 * shorter is signed again.
	 */
	static X509Certificate cert(String subject, KeyPair subjectKeys, KeyPair issuerKeys, String sigAlg, long from, long to)
			throws Exception {
		long now = System.currentTimeMillis();
		// The loop repeats only for SM2 certificates whose r or s would be shorter than 32 bytes.
		while (true) {
			X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
					new JcaX509v3CertificateBuilder(new X500Name(ROOT_DN), BigInteger.valueOf(now), new Date(now + from),
							new Date(now + to), new X500Name(subject), subjectKeys.getPublic())
							.build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(issuerKeys.getPrivate())));
			if (!sigAlg.equals("SM3withSM2")) {
				return cert;
			}
			ASN1Sequence rs = ASN1Sequence.getInstance(cert.getSignature());
			// bitLength above 248 means 249 to 256 bits, which is exactly 32 unsigned bytes; a
			// value of 248 bits or fewer triggers another signature.
			if (ASN1Integer.getInstance(rs.getObjectAt(0)).getValue().bitLength() > 248
					&& ASN1Integer.getInstance(rs.getObjectAt(1)).getValue().bitLength() > 248) {
				return cert;
			}
		}
	}

	/** A CRL of the RSA root that lists the serial number. */
	static byte[] crl(BigInteger serial) throws Exception {
		// Issuer ROOT_DN with the current time, signed by the RSA root, so it only fits the RSA
		// chain.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(ROOT_DN), new Date());
		crl.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
		return crl.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(rsaRoot.getPrivate())).getEncoded();
	}

	/** Key in a shrouded bag (3DES), certificate in encrypted data (40-bit RC2), tied by localKeyId; SHA-1 MAC. */
	static byte[] p12(PrivateKey key, X509Certificate cert, String password) throws Exception {
		char[] pw = password.toCharArray();
		// The 20-byte SHA-1 of the certificate, set on both bags so the key can be matched to its
		// certificate.
		DEROctetString keyId = new DEROctetString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
		PKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(key, new BcPKCS12PBEOutputEncryptorBuilder(
				PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new CBCBlockCipher(new DESedeEngine())).build(pw));
		PKCS12SafeBagBuilder certBag = new JcaPKCS12SafeBagBuilder(cert);
		keyBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
		certBag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId);
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		pfx.addData(keyBag.build());
		// Only the certificate bag is password-encrypted here; the key bag is shrouded by its own
		// encryptor.
		pfx.addEncryptedData(new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
				new CBCBlockCipher(new RC2Engine())).build(pw), new PKCS12SafeBag[] { certBag.build() });
		return pfx.build(new BcPKCS12MacCalculatorBuilder(), pw).getEncoded();
	}

	static byte[] sm2Point(KeyPair keys) {
		ECPublicKey pub = (ECPublicKey) keys.getPublic();
		byte[] point = new byte[64];
		// x and y are each padded to exactly 32 bytes, so the point is always 64 bytes.
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, pub.getW().getAffineX()), 0, point, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, pub.getW().getAffineY()), 0, point, 32, 32);
		return point;
	}

	static byte[] sm2PrivateKey(KeyPair keys) {
		// Extends x||y to 96 bytes with zeros; the scalar then fills 64 to 95.
		byte[] key = Arrays.copyOf(sm2Point(keys), 96);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keys.getPrivate()).getS()), 0, key, 64, 32);
		return key;
	}
}
