// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1;

public class ASN1ObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier {
	public ASN1ObjectIdentifier(String identifier) {
		super(identifier);
	}
}
