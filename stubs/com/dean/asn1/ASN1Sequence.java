// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Sequence implements ASN1Encodable {
	private final org.bouncycastle.asn1.ASN1Sequence seq;

	ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		this.seq = seq;
	}

	public ASN1Primitive toASN1Primitive() {
		return seq;
	}
}
