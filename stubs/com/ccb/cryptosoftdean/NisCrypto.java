/*
 * Stand-in for the vendor's software crypto library com.ccb.cryptosoftdean, a library that cannot
 * be had here. BouncyCastle and the JDK do the work. Keys stored by index last as long as the JVM
 * and are shared by every session and every instance.
 */
package com.ccb.cryptosoftdean;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.DeviceHandle;
import com.ccb.crypto.HashCtx;
import com.ccb.crypto.MacCtx;
import com.ccb.crypto.RSAKeyPair;
import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.crypto.SM2Cipher;
import com.ccb.crypto.SM2KeyPair;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2PublicKey;
import com.ccb.crypto.SM2Sign;
import com.ccb.crypto.SM3Ctx;
import com.ccb.crypto.SymCtx;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

/**
 * The software library: every operation of the device interface, done in this process.
 */
public class NisCrypto implements CipherInterface {
	// Constant.NIS_ALGO_*: symmetric ciphers (each CBC code is twice its ECB code)
	private static final int DES_ECB = 1;
	private static final int DES_CBC = 2;
	private static final int DES3_ECB = 16;
	private static final int DES3_CBC = 32;
	private static final int AES_ECB = 256;
	private static final int AES_CBC = 512;
	private static final int IDEA_ECB = 65536;
	private static final int IDEA_CBC = 131072;
	private static final int SM4_ECB = 1048576;
	private static final int SM4_CBC = 2097152;
	// Constant.NIS_ALGO_HASH_*
	private static final int HASH_MD5 = 1;
	private static final int HASH_SHA1 = 2;
	private static final int HASH_SHA256 = 4;
	private static final int HASH_SHA384 = 8;
	private static final int HASH_SHA512 = 16;
	private static final int HASH_SM3 = 32;
	private static final int HASH_SM3_PID = 33;
	// Constant.NIS_ALGO_MAC_* (HMAC)
	private static final int MAC_MD5 = 1;
	private static final int MAC_SHA1 = 2;
	private static final int MAC_SHA256 = 64;
	private static final int MAC_SHA384 = 128;
	private static final int MAC_SHA512 = 256;
	private static final int MAC_SM3 = 512;

	private static final Map<Integer, byte[]> SYM_KEYS = new ConcurrentHashMap<Integer, byte[]>();
	/** An index holds one asymmetric key: an RSAKeyPair or an SM2KeyPair. */
	private static final Map<Integer, Object> ASYM_KEYS = new ConcurrentHashMap<Integer, Object>();
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class Sym extends SymCtx {
		final BlockCipher cipher;
		byte[] rest = new byte[0];

		Sym(BlockCipher cipher) {
			this.cipher = cipher;
		}
	}

	private static final class Hash extends HashCtx {
		final Digest digest;

		Hash(Digest digest) {
			this.digest = digest;
		}
	}

	private static final class Sm3 extends SM3Ctx {
		final SM3Digest digest = new SM3Digest();
	}

	private static final class Mac extends MacCtx {
		final HMac mac;

		Mac(HMac mac) {
			this.mac = mac;
		}
	}

	private interface Op<T> {
		T run() throws Exception;
	}

	/** Runs op, reporting any failure as CryptoException. */
	private static <T> T call(String name, Op<T> op) throws CryptoException {
		try {
			return op.run();
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			CryptoException ce = new CryptoException(name + ": " + e);
			ce.initCause(e);
			throw ce;
		}
	}

	public DeviceHandle openSession(String ip, int port, int timeout) throws CryptoException {
		return new DeviceHandle();
	}

	public void closeSession(DeviceHandle h) throws CryptoException {
	}

	public byte[] generateTrueRandData(DeviceHandle h, int len) throws CryptoException {
		if (len <= 0 || len > 256) {
			throw new CryptoException("generateTrueRandData: length " + len + " is not 1 to 256");
		}
		byte[] out = new byte[len];
		RANDOM.nextBytes(out);
		return out;
	}

	public byte[] symEncrypt(DeviceHandle h, int keyType, int alg, int keyIndex, byte[] key, byte[] iv,
			byte[] data) throws CryptoException {
		return call("symEncrypt", () -> whole(cipher(true, keyType, alg, keyIndex, key, iv), data));
	}

	public byte[] symDerypt(DeviceHandle h, int keyType, int alg, int keyIndex, byte[] key, byte[] iv,
			byte[] data) throws CryptoException {
		return call("symDerypt", () -> whole(cipher(false, keyType, alg, keyIndex, key, iv), data));
	}

	public SymCtx symmetricInit(DeviceHandle h, int encFlag, int keyType, int alg, int keyIndex,
			byte[] key, byte[] iv) throws CryptoException {
		return call("symmetricInit", () -> new Sym(cipher(encFlag == 1, keyType, alg, keyIndex, key, iv)));
	}

	public byte[] symmetricUpdate(DeviceHandle h, SymCtx ctx, byte[] data) throws CryptoException {
		return call("symmetricUpdate", () -> {
			Sym s = (Sym) ctx;
			byte[] all = concat(s.rest, data);
			int n = all.length - all.length % s.cipher.getBlockSize();
			s.rest = Arrays.copyOfRange(all, n, all.length);
			return blocks(s.cipher, all, n);
		});
	}

	public byte[] symmetricFinal(DeviceHandle h, SymCtx ctx, byte[] data) throws CryptoException {
		return call("symmetricFinal", () -> {
			Sym s = (Sym) ctx;
			byte[] all = concat(s.rest, data);
			s.rest = new byte[0];
			return whole(s.cipher, all);
		});
	}

	public byte[] digest(DeviceHandle h, int alg, byte[] data) throws CryptoException {
		return call("digest", () -> {
			Digest d = digestOf(alg);
			d.update(data, 0, data.length);
			return finish(d);
		});
	}

	public HashCtx digestInit(DeviceHandle h, int alg) throws CryptoException {
		return call("digestInit", () -> new Hash(digestOf(alg)));
	}

	public void digestUpdate(DeviceHandle h, HashCtx ctx, byte[] data) throws CryptoException {
		call("digestUpdate", () -> {
			((Hash) ctx).digest.update(data, 0, data.length);
			return null;
		});
	}

	public byte[] digestFinal(DeviceHandle h, HashCtx ctx) throws CryptoException {
		return call("digestFinal", () -> finish(((Hash) ctx).digest));
	}

	/**
	 * idFlag 33: SM3 over Z || data, Z (GM/T 0003) made from id and pub, or from the SM2 key stored
	 * at keyIndex when pub is null. Any other idFlag: plain SM3. n is not used.
	 */
	public SM3Ctx sm3Init(DeviceHandle h, int idFlag, byte[] id, int keyIndex, int n, SM2PublicKey pub)
			throws CryptoException {
		return call("sm3Init", () -> {
			Sm3 ctx = new Sm3();
			if (idFlag == HASH_SM3_PID) {
				byte[] z = z(id, pub != null ? point(pub) : sm2Point(keyIndex, null));
				ctx.digest.update(z, 0, z.length);
			}
			return ctx;
		});
	}

	public void sm3Update(DeviceHandle h, SM3Ctx ctx, byte[] data) throws CryptoException {
		call("sm3Update", () -> {
			((Sm3) ctx).digest.update(data, 0, data.length);
			return null;
		});
	}

	public byte[] sm3Final(DeviceHandle h, SM3Ctx ctx) throws CryptoException {
		return call("sm3Final", () -> finish(((Sm3) ctx).digest));
	}

	/** HMAC; iv is not used. */
	public byte[] mac(DeviceHandle h, int alg, byte[] key, byte[] iv, byte[] data) throws CryptoException {
		return call("mac", () -> {
			HMac m = hmac(alg, key);
			m.update(data, 0, data.length);
			byte[] out = new byte[m.getMacSize()];
			m.doFinal(out, 0);
			return out;
		});
	}

	public MacCtx macInit(DeviceHandle h, int alg, byte[] key, byte[] iv) throws CryptoException {
		return call("macInit", () -> new Mac(hmac(alg, key)));
	}

	public void macUpdate(DeviceHandle h, MacCtx ctx, byte[] data) throws CryptoException {
		call("macUpdate", () -> {
			((Mac) ctx).mac.update(data, 0, data.length);
			return null;
		});
	}

	public byte[] macFinal(DeviceHandle h, MacCtx ctx) throws CryptoException {
		return call("macFinal", () -> {
			HMac m = ((Mac) ctx).mac;
			byte[] out = new byte[m.getMacSize()];
			m.doFinal(out, 0);
			return out;
		});
	}

	/** e = 65537; modulus, e and d bits/8 bytes, p, q and the CRT values bits/16 bytes. */
	public RSAKeyPair generateRSAKey(DeviceHandle h, int bits) throws CryptoException {
		if (bits != 1024 && bits != 2048) {
			throw new CryptoException("generateRSAKey: " + bits + " bits is not 1024 or 2048");
		}
		return call("generateRSAKey", () -> {
			RSAKeyPairGenerator g = new RSAKeyPairGenerator();
			g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits, 100));
			RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) g.generateKeyPair().getPrivate();
			int full = bits / 8;
			int half = bits / 16;
			byte[] n = BigIntegers.asUnsignedByteArray(full, k.getModulus());
			byte[] e = BigIntegers.asUnsignedByteArray(full, k.getPublicExponent());
			return new RSAKeyPair(new RSAPublicKey(bits, n, e), new RSAPrivateKey(bits, n, e,
					BigIntegers.asUnsignedByteArray(full, k.getExponent()),
					BigIntegers.asUnsignedByteArray(half, k.getP()),
					BigIntegers.asUnsignedByteArray(half, k.getQ()),
					BigIntegers.asUnsignedByteArray(half, k.getDP()),
					BigIntegers.asUnsignedByteArray(half, k.getDQ()),
					BigIntegers.asUnsignedByteArray(half, k.getQInv())));
		});
	}

	/** PKCS#1 v1.5 type 2. */
	public byte[] rsaPublicKeyEncrypt(DeviceHandle h, int keyIndex, RSAPublicKey key, byte[] data)
			throws CryptoException {
		return call("rsaPublicKeyEncrypt", () -> rsa(true, rsaPublic(keyIndex, key), data));
	}

	/** PKCS#1 v1.5 type 2. */
	public byte[] rsaPrivateKeyDecrypt(DeviceHandle h, int keyIndex, RSAPrivateKey key, byte[] data)
			throws CryptoException {
		return call("rsaPrivateKeyDecrypt", () -> rsa(false, rsaPrivate(keyIndex, key), data));
	}

	/** PKCS#1 v1.5 type 1: over DigestInfo || hash this is a standard RSA signature. */
	public byte[] rsaPrivateKeyEncrypt(DeviceHandle h, int keyIndex, RSAPrivateKey key, byte[] data)
			throws CryptoException {
		return call("rsaPrivateKeyEncrypt", () -> rsa(true, rsaPrivate(keyIndex, key), data));
	}

	/** PKCS#1 v1.5 type 1. */
	public byte[] rsaPublicKeyDecrypt(DeviceHandle h, int keyIndex, RSAPublicKey key, byte[] data)
			throws CryptoException {
		return call("rsaPublicKeyDecrypt", () -> rsa(false, rsaPublic(keyIndex, key), data));
	}

	/** Hashes data with the NIS_ALGO_HASH_* digestAlg and signs it (PKCS#1 v1.5). */
	public byte[] rsaSign(DeviceHandle h, int keyIndex, int digestAlg, RSAPrivateKey key, byte[] data)
			throws CryptoException {
		return call("rsaSign", () -> {
			RSADigestSigner s = new RSADigestSigner(digestOf(digestAlg));
			s.init(true, rsaPrivate(keyIndex, key));
			s.update(data, 0, data.length);
			return s.generateSignature();
		});
	}

	public SM2KeyPair generateSM2Key(DeviceHandle h) throws CryptoException {
		return call("generateSM2Key", () -> {
			ECKeyPairGenerator g = new ECKeyPairGenerator();
			g.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
			AsymmetricCipherKeyPair kp = g.generateKeyPair();
			ECPoint q = ((ECPublicKeyParameters) kp.getPublic()).getQ().normalize();
			byte[] x = q.getAffineXCoord().getEncoded();
			byte[] y = q.getAffineYCoord().getEncoded();
			byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) kp.getPrivate()).getD());
			return new SM2KeyPair(new SM2PublicKey(x, y), new SM2PrivateKey(x, y, d));
		});
	}

	/** c1 = kG (65 bytes 04||x||y), c2 = data XOR KDF(x2||y2), c3 = SM3(x2||data||y2). */
	public SM2Cipher sm2PublicKeyEncrypt(DeviceHandle h, int keyIndex, SM2PublicKey key, byte[] data)
			throws CryptoException {
		return call("sm2PublicKeyEncrypt", () -> {
			SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C2C3);
			e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(keyIndex, key), DOMAIN),
					RANDOM));
			byte[] out = e.processBlock(data, 0, data.length);
			return new SM2Cipher(Arrays.copyOfRange(out, 0, 65), Arrays.copyOfRange(out, 65, out.length - 32),
					Arrays.copyOfRange(out, out.length - 32, out.length));
		});
	}

	/** c1 may be 65 bytes (04||x||y) or 64 (x||y). */
	public byte[] sm2PrivateKeyDecrypt(DeviceHandle h, int keyIndex, SM2PrivateKey key, SM2Cipher cipher)
			throws CryptoException {
		return call("sm2PrivateKeyDecrypt", () -> {
			byte[] c1 = cipher.getc1();
			if (c1.length == 64) {
				c1 = concat(new byte[] { 4 }, c1);
			}
			byte[] in = concat(concat(c1, cipher.getc2()), cipher.getc3());
			SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C2C3);
			e.init(false, new ECPrivateKeyParameters(sm2D(keyIndex, key), DOMAIN));
			return e.processBlock(in, 0, in.length);
		});
	}

	/** alg 32: e = SM3(data); alg 33: data is e. r and s are 32 bytes each. */
	public SM2Sign sm2Sign(DeviceHandle h, int alg, int keyIndex, SM2PrivateKey key, byte[] data)
			throws CryptoException {
		return call("sm2Sign", () -> {
			BigInteger e = new BigInteger(1, sm2E(alg, data));
			BigInteger d = sm2D(keyIndex, key);
			BigInteger n = DOMAIN.getN();
			FixedPointCombMultiplier m = new FixedPointCombMultiplier();
			while (true) {
				BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE),
						RANDOM);
				BigInteger x1 = m.multiply(DOMAIN.getG(), k).normalize().getAffineXCoord().toBigInteger();
				BigInteger r = e.add(x1).mod(n);
				if (r.signum() == 0 || r.add(k).equals(n)) {
					continue;
				}
				BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
				if (s.signum() != 0) {
					return new SM2Sign(BigIntegers.asUnsignedByteArray(32, r),
							BigIntegers.asUnsignedByteArray(32, s));
				}
			}
		});
	}

	/** alg as for sm2Sign; a signature that does not verify gives false. */
	public boolean sm2Verify(DeviceHandle h, int alg, int keyIndex, SM2PublicKey key, byte[] data,
			SM2Sign sign) throws CryptoException {
		return call("sm2Verify", () -> {
			BigInteger e = new BigInteger(1, sm2E(alg, data));
			ECPoint q = sm2Point(keyIndex, key);
			BigInteger n = DOMAIN.getN();
			BigInteger r = new BigInteger(1, sign.getRdata());
			BigInteger s = new BigInteger(1, sign.getSdata());
			if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
				return false;
			}
			BigInteger t = r.add(s).mod(n);
			if (t.signum() == 0) {
				return false;
			}
			ECPoint p = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, q, t).normalize();
			return !p.isInfinity() && e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
		});
	}

	/** Stored as given: the stand-in has no master key. keyType is not used. */
	public void importSymmetricKey(DeviceHandle h, int keyIndex, byte[] key, int keyType)
			throws CryptoException {
		checkIndex(keyIndex);
		if (key == null) {
			throw new CryptoException("importSymmetricKey: no key");
		}
		SYM_KEYS.put(keyIndex, key.clone());
	}

	public void importRSAKey(DeviceHandle h, int keyIndex, RSAPublicKey pub, RSAPrivateKey pri)
			throws CryptoException {
		checkIndex(keyIndex);
		ASYM_KEYS.put(keyIndex, new RSAKeyPair(pub, pri));
	}

	public void importSM2Key(DeviceHandle h, int keyIndex, SM2PublicKey pub, SM2PrivateKey pri)
			throws CryptoException {
		checkIndex(keyIndex);
		ASYM_KEYS.put(keyIndex, new SM2KeyPair(pub, pri));
	}

	public RSAPublicKey exportRSAPublicKey(DeviceHandle h, int keyIndex) throws CryptoException {
		return rsaAt(keyIndex, true).getRSAPubKey();
	}

	public SM2PublicKey exportSM2PublicKey(DeviceHandle h, int keyIndex) throws CryptoException {
		return sm2At(keyIndex, true).getSM2PublicKey();
	}

	private static void checkIndex(int keyIndex) throws CryptoException {
		if (keyIndex <= 0) {
			throw new CryptoException("key index " + keyIndex + " is not positive");
		}
	}

	/**
	 * The block cipher for one operation. keyType 0: key and iv as given, or with keyIndex > 0 the
	 * key stored there in the ECB form of alg. keyType 1: key is a cipher key, the padded key
	 * ECB-encrypted under the key stored at keyIndex (as SymKeyEncrypt makes it).
	 */
	private static BlockCipher cipher(boolean enc, int keyType, int alg, int keyIndex, byte[] key, byte[] iv)
			throws CryptoException {
		if (keyType == 1) {
			BlockCipher k = init(false, ecb(alg), storedKey(keyIndex), null);
			byte[] padded = whole(k, key);
			int pad = padded.length == 0 ? 0 : padded[padded.length - 1];
			if (pad < 1 || pad > k.getBlockSize()) {
				throw new CryptoException("the cipher key under key index " + keyIndex
						+ " has no valid padding");
			}
			return init(enc, alg, Arrays.copyOf(padded, padded.length - pad), iv);
		}
		if (keyType != 0) {
			throw new CryptoException("keyType " + keyType + " is not 0 or 1");
		}
		if (keyIndex > 0) {
			return init(enc, ecb(alg), storedKey(keyIndex), null);
		}
		return init(enc, alg, key, iv);
	}

	private static boolean cbc(int alg) {
		return alg == DES_CBC || alg == DES3_CBC || alg == AES_CBC || alg == IDEA_CBC || alg == SM4_CBC;
	}

	private static int ecb(int alg) {
		return cbc(alg) ? alg / 2 : alg;
	}

	private static BlockCipher init(boolean enc, int alg, byte[] key, byte[] iv) throws CryptoException {
		BlockCipher c;
		switch (ecb(alg)) {
		case DES_ECB:
			c = new DESEngine();
			break;
		case DES3_ECB:
			c = new DESedeEngine();
			break;
		case AES_ECB:
			c = AESEngine.newInstance();
			break;
		case IDEA_ECB:
			c = new IDEAEngine();
			break;
		case SM4_ECB:
			c = new SM4Engine();
			break;
		default:
			throw new CryptoException("symmetric algorithm " + alg + " is unknown");
		}
		CipherParameters p = new KeyParameter(key);
		if (cbc(alg)) {
			c = CBCBlockCipher.newInstance(c);
			p = new ParametersWithIV(p, iv);
		}
		c.init(enc, p);
		return c;
	}

	private static byte[] storedKey(int keyIndex) throws CryptoException {
		byte[] k = SYM_KEYS.get(keyIndex);
		if (k == null) {
			throw new CryptoException("no symmetric key at key index " + keyIndex);
		}
		return k;
	}

	/** Runs data, whose length must be a whole number of blocks (no padding), through c. */
	private static byte[] whole(BlockCipher c, byte[] data) throws CryptoException {
		if (data.length % c.getBlockSize() != 0) {
			throw new CryptoException("data length " + data.length + " is not a multiple of "
					+ c.getBlockSize());
		}
		return blocks(c, data, data.length);
	}

	private static byte[] blocks(BlockCipher c, byte[] in, int len) {
		byte[] out = new byte[len];
		for (int i = 0; i < len; i += c.getBlockSize()) {
			c.processBlock(in, i, out, i);
		}
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static Digest digestOf(int alg) throws CryptoException {
		switch (alg) {
		case HASH_MD5:
			return new MD5Digest();
		case HASH_SHA1:
			return new SHA1Digest();
		case HASH_SHA256:
			return new SHA256Digest();
		case HASH_SHA384:
			return new SHA384Digest();
		case HASH_SHA512:
			return new SHA512Digest();
		case HASH_SM3:
			return new SM3Digest();
		default:
			throw new CryptoException("hash algorithm " + alg + " is unknown");
		}
	}

	private static byte[] finish(Digest d) {
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	private static HMac hmac(int alg, byte[] key) throws CryptoException {
		int hash;
		switch (alg) {
		case MAC_MD5:
			hash = HASH_MD5;
			break;
		case MAC_SHA1:
			hash = HASH_SHA1;
			break;
		case MAC_SHA256:
			hash = HASH_SHA256;
			break;
		case MAC_SHA384:
			hash = HASH_SHA384;
			break;
		case MAC_SHA512:
			hash = HASH_SHA512;
			break;
		case MAC_SM3:
			hash = HASH_SM3;
			break;
		default:
			throw new CryptoException("MAC algorithm " + alg + " is unknown");
		}
		HMac m = new HMac(digestOf(hash));
		m.init(new KeyParameter(key));
		return m;
	}

	private static byte[] rsa(boolean enc, AsymmetricKeyParameter key, byte[] data) throws Exception {
		AsymmetricBlockCipher c = new PKCS1Encoding(new RSABlindedEngine());
		c.init(enc, enc ? new ParametersWithRandom(key, RANDOM) : key);
		return c.processBlock(data, 0, data.length);
	}

	private static RSAKeyPair rsaAt(int keyIndex, boolean pub) throws CryptoException {
		Object k = ASYM_KEYS.get(keyIndex);
		if (!(k instanceof RSAKeyPair)
				|| (pub ? ((RSAKeyPair) k).getRSAPubKey() : ((RSAKeyPair) k).getRsaPrivateKey()) == null) {
			throw new CryptoException("no RSA " + (pub ? "public" : "private") + " key at key index "
					+ keyIndex);
		}
		return (RSAKeyPair) k;
	}

	private static RSAKeyParameters rsaPublic(int keyIndex, RSAPublicKey k) throws CryptoException {
		if (keyIndex > 0) {
			k = rsaAt(keyIndex, true).getRSAPubKey();
		} else if (k == null) {
			throw new CryptoException("no RSA public key");
		}
		return new RSAKeyParameters(false, new BigInteger(1, k.getmodulus()), new BigInteger(1, k.getE()));
	}

	private static RSAKeyParameters rsaPrivate(int keyIndex, RSAPrivateKey k) throws CryptoException {
		if (keyIndex > 0) {
			k = rsaAt(keyIndex, false).getRsaPrivateKey();
		} else if (k == null) {
			throw new CryptoException("no RSA private key");
		}
		return new RSAPrivateCrtKeyParameters(new BigInteger(1, k.getModulus()), new BigInteger(1, k.getE()),
				new BigInteger(1, k.getprivateExponentEncrypted()), new BigInteger(1, k.getprime1Encrypted()),
				new BigInteger(1, k.getprime2Encrypted()), new BigInteger(1, k.getexponent1Encrypted()),
				new BigInteger(1, k.getexponent2Encrypted()), new BigInteger(1, k.getcoefficientEncrypted()));
	}

	private static SM2KeyPair sm2At(int keyIndex, boolean pub) throws CryptoException {
		Object k = ASYM_KEYS.get(keyIndex);
		if (!(k instanceof SM2KeyPair)
				|| (pub ? ((SM2KeyPair) k).getSM2PublicKey() : ((SM2KeyPair) k).getSM2PrivateKey()) == null) {
			throw new CryptoException("no SM2 " + (pub ? "public" : "private") + " key at key index "
					+ keyIndex);
		}
		return (SM2KeyPair) k;
	}

	/** The public point: of the SM2 key stored at keyIndex > 0, else of k. */
	private static ECPoint sm2Point(int keyIndex, SM2PublicKey k) throws CryptoException {
		if (keyIndex > 0) {
			k = sm2At(keyIndex, true).getSM2PublicKey();
		} else if (k == null) {
			throw new CryptoException("no SM2 public key");
		}
		return point(k);
	}

	private static ECPoint point(SM2PublicKey k) {
		return SM2.getCurve().validatePoint(new BigInteger(1, k.getqx()), new BigInteger(1, k.getqy()));
	}

	private static BigInteger sm2D(int keyIndex, SM2PrivateKey k) throws CryptoException {
		if (keyIndex > 0) {
			k = sm2At(keyIndex, false).getSM2PrivateKey();
		} else if (k == null) {
			throw new CryptoException("no SM2 private key");
		}
		return new BigInteger(1, k.getD());
	}

	private static byte[] sm2E(int alg, byte[] data) throws CryptoException {
		if (alg == HASH_SM3) {
			Digest d = new SM3Digest();
			d.update(data, 0, data.length);
			return finish(d);
		}
		if (alg == HASH_SM3_PID) {
			return data;
		}
		throw new CryptoException("SM2 signature algorithm " + alg + " is not 32 or 33");
	}

	/** Z = SM3(ENTL || id || a || b || xG || yG || xA || yA) (GM/T 0003). */
	private static byte[] z(byte[] id, ECPoint q) {
		Digest d = new SM3Digest();
		int bits = id.length * 8;
		d.update((byte) (bits >> 8));
		d.update((byte) bits);
		d.update(id, 0, id.length);
		ECPoint g = DOMAIN.getG();
		q = q.normalize();
		byte[][] parts = { SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
				g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
				q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded() };
		for (byte[] p : parts) {
			d.update(p, 0, p.length);
		}
		return finish(d);
	}
}
