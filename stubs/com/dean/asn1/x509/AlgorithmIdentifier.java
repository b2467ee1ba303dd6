// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1.x509;

import com.dean.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier {
	private final ASN1ObjectIdentifier oid;

	AlgorithmIdentifier(String oid) {
		this.oid = new ASN1ObjectIdentifier(oid);
	}

	public ASN1ObjectIdentifier getObjectId() {
		return oid;
	}
}
