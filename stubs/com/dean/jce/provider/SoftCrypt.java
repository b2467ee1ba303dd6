// Stand-in for the vendor's JCE provider (com.dean), which cannot be had here; BouncyCastle's
// implementations do the work.
package com.dean.jce.provider;

import com.dean.jcajce.provider.symmetric.util.DTPBEKey;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

/**
 * The provider "SoftCrypt", by OID: the PKCS#12 password key factories (giving DTPBEKey), the PKCS#12
 * SHA-1 MAC, the two PKCS#12 PBE ciphers, and the RSA certificate signatures.
 */
public class SoftCrypt extends Provider {
	private static final long serialVersionUID = 1L;

	static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

	private static final String SHA1 = "1.3.14.3.2.26";
	private static final String PBE_3DES = "1.2.840.113549.1.12.1.3";
	private static final String PBE_RC2_40 = "1.2.840.113549.1.12.1.6";

	private static final String[][] FROM_BC = {
		{ "Mac", SHA1 },
		{ "Cipher", PBE_3DES },
		{ "Cipher", PBE_RC2_40 },
		{ "Signature", "1.2.840.113549.1.1.4" },
		{ "Signature", "1.2.840.113549.1.1.5" },
		{ "Signature", "1.2.840.113549.1.1.11" },
		{ "Signature", "1.2.840.113549.1.1.12" },
		{ "Signature", "1.2.840.113549.1.1.13" },
	};

	public SoftCrypt() {
		super("SoftCrypt", 1.0, "SoftCrypt stand-in on BouncyCastle");
		for (String[] s : FROM_BC) {
			putService(new Service(this, s[0], s[1], BC.getService(s[0], s[1]).getClassName(), null, null));
		}
		for (String oid : new String[] { SHA1, PBE_3DES, PBE_RC2_40 }) {
			putService(new Service(this, "SecretKeyFactory", oid, PKCS12KeyFactory.class.getName(), null, null));
		}
	}

	/** Turns a PBEKeySpec's password into a DTPBEKey; salt and count come later, with the cipher or MAC. */
	public static class PKCS12KeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof PBEKeySpec)) {
				throw new InvalidKeySpecException("PBEKeySpec required");
			}
			return new DTPBEKey(((PBEKeySpec) spec).getPassword());
		}

		@SuppressWarnings("rawtypes")
		protected KeySpec engineGetKeySpec(SecretKey key, Class spec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("not supported");
		}

		protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
			throw new InvalidKeyException("not supported");
		}
	}
}
