// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1InputStream {
	private final org.bouncycastle.asn1.ASN1InputStream in;

	public ASN1InputStream(InputStream is) {
		this.in = new org.bouncycastle.asn1.ASN1InputStream(is);
	}

	/** A SEQUENCE comes back as an ASN1Sequence; any other object as BouncyCastle parsed it. */
	public Object readObject() throws IOException {
		org.bouncycastle.asn1.ASN1Primitive obj = in.readObject();
		if (obj instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new ASN1Sequence((org.bouncycastle.asn1.ASN1Sequence) obj);
		}
		return obj;
	}
}
