// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.aadtcert.certutil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.BigIntegers;

public class DaKeyConverter {
	/** The SM2 point 04||x||y (65 bytes) of an EcPublicKey or an X.509-encoded EC key. */
	public static byte[] PublicJceKeyToSm2Key(PublicKey key) throws IOException {
		if (key instanceof EcPublicKey) {
			return key.getEncoded();
		}
		try {
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(key.getEncoded());
			if (!info.getAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
				throw new IOException("not an SM2 public key: " + key.getAlgorithm());
			}
			return info.getPublicKeyData().getBytes();
		} catch (IllegalArgumentException e) {
			throw new IOException("cannot read public key: " + e.getMessage(), e);
		}
	}

	/** The SM2 private value d (32 bytes) of a PKCS#8-encoded EC key. */
	public static byte[] PriKeyJceKeyToSm2Key(PrivateKey key) throws IOException {
		try {
			PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getEncoded());
			if (!info.getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
				throw new IOException("not an SM2 private key: " + key.getAlgorithm());
			}
			return BigIntegers.asUnsignedByteArray(32,
					org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey()).getKey());
		} catch (IllegalArgumentException e) {
			throw new IOException("cannot read private key: " + e.getMessage(), e);
		}
	}
}
