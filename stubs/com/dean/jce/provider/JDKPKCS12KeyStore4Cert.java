// Stand-in for the vendor's PKCS#12 key store (com.dean), which cannot be had here; BouncyCastle's
// ASN.1 classes parse and build the structures.
package com.dean.jce.provider;

import com.dean.aadtcert.certutil.CalculatePbeMacEngine;
import com.dean.aadtcert.certutil.CryptDataEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

/**
 * A PKCS#12 store of private keys and their certificate chains. The PFX MAC is checked and made by
 * the CalculatePbeMacEngine, bags are decrypted and encrypted by the CryptDataEngine set on it (only
 * the PKCS#12 PBE algorithms, whose parameters are a salt and a count). Keys are decrypted on load.
 * It writes the keys in shrouded key bags and the certificates in encrypted data, both with
 * pbeWithSHAAnd3-KeyTripleDES-CBC unless other algorithms are given, under a SHA-1 MAC.
 */
public class JDKPKCS12KeyStore4Cert {
	private static final int SALT_SIZE = 20;
	private static final int ITERATIONS = 2048;

	private final Provider provider;
	private final ASN1ObjectIdentifier keyAlgorithm;
	private final ASN1ObjectIdentifier certAlgorithm;
	private CalculatePbeMacEngine macEngine;
	private CryptDataEngine cryptEngine;

	private final Map<String, PrivateKey> keys = new LinkedHashMap<String, PrivateKey>();
	private final Map<String, Certificate[]> chains = new HashMap<String, Certificate[]>();

	/** Null arguments take the defaults: BouncyCastle for keys and certificates, 3DES for both bags. */
	public JDKPKCS12KeyStore4Cert(Provider provider, com.dean.asn1.ASN1ObjectIdentifier keyAlgorithm,
			com.dean.asn1.ASN1ObjectIdentifier certAlgorithm) {
		this.provider = provider != null ? provider : SoftCrypt.BC;
		ASN1ObjectIdentifier des3 = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
		this.keyAlgorithm = keyAlgorithm != null ? keyAlgorithm : des3;
		this.certAlgorithm = certAlgorithm != null ? certAlgorithm : des3;
	}

	public void setPbeMacEngineCallBack(CalculatePbeMacEngine engine) {
		this.macEngine = engine;
	}

	public void setCryptDataEngineCallBack(CryptDataEngine engine) {
		this.cryptEngine = engine;
	}

	/** A null stream empties the store. */
	public void engineLoad(InputStream in, char[] password) throws IOException {
		keys.clear();
		chains.clear();
		if (in != null) {
			engineLoadForByte(Streams.readAll(in), password);
		}
	}

	public void engineLoadForByte(byte[] pfxBytes, char[] password) throws IOException {
		keys.clear();
		chains.clear();
		try {
			Pfx pfx = Pfx.getInstance(ASN1Primitive.fromByteArray(pfxBytes));
			byte[] authSafe = ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
			boolean wrongZero = checkMac(pfx.getMacData(), password, authSafe);

			Map<String, PrivateKey> keysById = new LinkedHashMap<String, PrivateKey>();
			Map<String, String> aliasById = new HashMap<String, String>();
			Map<String, X509Certificate> certsById = new HashMap<String, X509Certificate>();
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);

			for (ContentInfo ci : AuthenticatedSafe.getInstance(ASN1Primitive.fromByteArray(authSafe)).getContentInfo()) {
				byte[] contents;
				if (ci.getContentType().equals(PKCSObjectIdentifiers.data)) {
					contents = ASN1OctetString.getInstance(ci.getContent()).getOctets();
				} else if (ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
					EncryptedData ed = EncryptedData.getInstance(ci.getContent());
					contents = crypt(false, ed.getEncryptionAlgorithm(), password, wrongZero, ed.getContent().getOctets());
				} else {
					throw new IOException("unsupported PKCS#12 content type " + ci.getContentType().getId());
				}
				for (ASN1Encodable element : ASN1Sequence.getInstance(contents)) {
					SafeBag bag = SafeBag.getInstance(element);
					String id = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
					String name = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
					byte[] pkcs8 = null;
					if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
						EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(bag.getBagValue());
						pkcs8 = crypt(false, info.getEncryptionAlgorithm(), password, wrongZero, info.getEncryptedData());
					} else if (bag.getBagId().equals(PKCSObjectIdentifiers.keyBag)) {
						pkcs8 = PrivateKeyInfo.getInstance(bag.getBagValue()).getEncoded();
					} else if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
						byte[] der = ASN1OctetString.getInstance(CertBag.getInstance(bag.getBagValue()).getCertValue()).getOctets();
						X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
						certs.add(cert);
						if (id != null) {
							certsById.put(id, cert);
						}
					}
					if (pkcs8 != null) {
						String key = id != null ? id : "key" + keysById.size();
						keysById.put(key, toPrivateKey(pkcs8));
						aliasById.put(key, name != null ? name : key);
					}
				}
			}

			for (Map.Entry<String, PrivateKey> entry : keysById.entrySet()) {
				String alias = aliasById.get(entry.getKey());
				keys.put(alias, entry.getValue());
				X509Certificate cert = certsById.get(entry.getKey());
				if (cert == null && keysById.size() == 1) {
					cert = leaf(certs);
				}
				if (cert != null) {
					chains.put(alias, chain(cert, certs));
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot read PKCS#12 data - " + e.toString(), e);
		}
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(keys.keySet());
	}

	public boolean engineIsKeyEntry(String alias) {
		return keys.containsKey(alias);
	}

	/** The key was decrypted on load under the store password; the password here is not used. */
	public Key engineGetKey(String alias, char[] password) {
		return keys.get(alias);
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] chain = chains.get(alias);
		return chain == null ? null : chain.clone();
	}

	/** The key is stored under the store password; its own password is not used. */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("PKCS12 store holds private keys only");
		}
		if (chain == null || chain.length == 0) {
			throw new KeyStoreException("no certificate chain for private key");
		}
		keys.put(alias, (PrivateKey) key);
		chains.put(alias, chain.clone());
	}

	public void engineStore(OutputStream out, char[] password) throws IOException {
		try {
			SecureRandom random = new SecureRandom();
			ASN1EncodableVector keyBags = new ASN1EncodableVector();
			ASN1EncodableVector certBags = new ASN1EncodableVector();
			for (Map.Entry<String, PrivateKey> entry : keys.entrySet()) {
				Certificate[] chain = chains.get(entry.getKey());
				byte[] id = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
				ASN1Set attributes = new DERSet(new ASN1Encodable[] {
						new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(entry.getKey()))),
						new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(id))) });

				AlgorithmIdentifier keyAlg = pbeAlgorithm(keyAlgorithm, random);
				byte[] encKey = crypt(true, keyAlg, password, false, entry.getValue().getEncoded());
				keyBags.add(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, new EncryptedPrivateKeyInfo(keyAlg, encKey), attributes));
				for (int i = 0; i < chain.length; i++) {
					CertBag cert = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(chain[i].getEncoded()));
					certBags.add(i == 0 ? new SafeBag(PKCSObjectIdentifiers.certBag, cert, attributes)
							: new SafeBag(PKCSObjectIdentifiers.certBag, cert));
				}
			}
			AlgorithmIdentifier certAlg = pbeAlgorithm(certAlgorithm, random);
			byte[] encCerts = crypt(true, certAlg, password, false, new DERSequence(certBags).getEncoded());
			ContentInfo[] contents = {
					new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(keyBags).getEncoded())),
					new ContentInfo(PKCSObjectIdentifiers.encryptedData,
							new EncryptedData(PKCSObjectIdentifiers.data, certAlg, new DEROctetString(encCerts))) };
			byte[] authSafe = new AuthenticatedSafe(contents).getEncoded(ASN1Encoding.DER);

			byte[] salt = new byte[SALT_SIZE];
			random.nextBytes(salt);
			byte[] mac = macEngine.calculatePbeMac(X509ObjectIdentifiers.id_SHA1.getId(), salt, ITERATIONS, password, false, authSafe);
			MacData macData = new MacData(new DigestInfo(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE), mac),
					salt, ITERATIONS);
			out.write(new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafe)), macData)
					.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot write PKCS#12 data - " + e.toString(), e);
		}
	}

	/** Returns whether the MAC matched only with the other encoding of an empty password. */
	private boolean checkMac(MacData macData, char[] password, byte[] data) throws Exception {
		if (macData == null) {
			return false;
		}
		String oid = macData.getMac().getAlgorithmId().getAlgorithm().getId();
		byte[] salt = macData.getSalt();
		int itCount = macData.getIterationCount().intValue();
		byte[] expected = macData.getMac().getDigest();
		if (Arrays.constantTimeAreEqual(macEngine.calculatePbeMac(oid, salt, itCount, password, false, data), expected)) {
			return false;
		}
		if (password.length == 0
				&& Arrays.constantTimeAreEqual(macEngine.calculatePbeMac(oid, salt, itCount, password, true, data), expected)) {
			return true;
		}
		throw new IOException("PKCS12 key store mac invalid - wrong password or corrupted file.");
	}

	private byte[] crypt(boolean forEncryption, AlgorithmIdentifier alg, char[] password, boolean wrongZero, byte[] data)
			throws Exception {
		if (!alg.getAlgorithm().on(PKCSObjectIdentifiers.pkcs_12PbeIds)) {
			throw new IOException("unsupported PKCS#12 encryption algorithm " + alg.getAlgorithm().getId());
		}
		PKCS12PBEParams params = PKCS12PBEParams.getInstance(alg.getParameters());
		return cryptEngine.cryptData(forEncryption, alg.getAlgorithm().getId(), params.getIV(),
				params.getIterations().intValue(), password, wrongZero, data);
	}

	private static AlgorithmIdentifier pbeAlgorithm(ASN1ObjectIdentifier oid, SecureRandom random) {
		byte[] salt = new byte[SALT_SIZE];
		random.nextBytes(salt);
		return new AlgorithmIdentifier(oid, new PKCS12PBEParams(salt, ITERATIONS));
	}

	private PrivateKey toPrivateKey(byte[] pkcs8) throws Exception {
		String oid = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().getId();
		return KeyFactory.getInstance(oid, provider).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	/** The bag's attribute of that type (an octet string in hex, a name as text); null when absent. */
	private static String attribute(SafeBag bag, ASN1ObjectIdentifier type) {
		if (bag.getBagAttributes() != null) {
			for (ASN1Encodable element : bag.getBagAttributes()) {
				Attribute attr = Attribute.getInstance(element);
				if (attr.getAttrType().equals(type)) {
					ASN1Encodable value = attr.getAttrValues().getObjectAt(0);
					return value instanceof ASN1OctetString ? Hex.toHexString(((ASN1OctetString) value).getOctets())
							: value.toString();
				}
			}
		}
		return null;
	}

	/** For a lone key without a localKeyId: the certificate that issued none of the others. */
	private static X509Certificate leaf(List<X509Certificate> certs) {
		for (X509Certificate cert : certs) {
			boolean issuer = false;
			for (X509Certificate c : certs) {
				issuer |= c != cert && c.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
			}
			if (!issuer) {
				return cert;
			}
		}
		return null;
	}

	/** The certificate, then each issuer found among the store's certificates. */
	private static Certificate[] chain(X509Certificate cert, List<X509Certificate> certs) {
		List<Certificate> chain = new ArrayList<Certificate>();
		chain.add(cert);
		while (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (X509Certificate c : certs) {
				if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !chain.contains(c)) {
					issuer = c;
				}
			}
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			cert = issuer;
		}
		return chain.toArray(new Certificate[0]);
	}
}
