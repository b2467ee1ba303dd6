// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1.x509;

import com.dean.asn1.ASN1Sequence;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;

public class X509CertificateStructure {
	private final Certificate cert;

	public X509CertificateStructure(ASN1Sequence seq) {
		this.cert = Certificate.getInstance(seq);
	}

	public X500Name getIssuer() {
		return cert.getIssuer();
	}

	public X500Name getSubject() {
		return cert.getSubject();
	}

	/** 1, 2 or 3 (the encoded version plus one). */
	public int getVersion() {
		return cert.getVersionNumber();
	}

	public ASN1Integer getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Time getStartDate() {
		return cert.getStartDate();
	}

	public Time getEndDate() {
		return cert.getEndDate();
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return new AlgorithmIdentifier(cert.getSignatureAlgorithm().getAlgorithm().getId());
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return new SubjectPublicKeyInfo(cert.getSubjectPublicKeyInfo());
	}

	public ASN1BitString getSignature() {
		return cert.getSignature();
	}

	public TBSCertificate getTBSCertificate() {
		return cert.getTBSCertificate();
	}
}
