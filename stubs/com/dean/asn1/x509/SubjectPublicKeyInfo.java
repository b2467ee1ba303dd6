// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class SubjectPublicKeyInfo implements ASN1Encodable {
	private final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info) {
		this.info = info;
	}

	public ASN1Primitive toASN1Primitive() {
		return info.toASN1Primitive();
	}
}
