// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; the JDK and
// BouncyCastle do the work.
package com.dean.aadtcert.certutil;

import com.dean.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class DaCertificate {
	/** RSA: the JDK's RSAPublicKey; SM2 (an EC key): an EcPublicKey holding the point. */
	public static PublicKey BcAsn1PubKey2SunJcePubKey(SubjectPublicKeyInfo spki)
			throws IOException, GeneralSecurityException {
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
				.getInstance(spki);
		ASN1ObjectIdentifier alg = info.getAlgorithm().getAlgorithm();
		if (alg.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
		}
		if (alg.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
			return new EcPublicKey(info.getPublicKeyData().getBytes());
		}
		throw new NoSuchAlgorithmException("unsupported public key algorithm " + alg.getId());
	}
}
