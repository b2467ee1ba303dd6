// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here.
package com.dean.aadtcert.certutil;

import java.security.PublicKey;

/** An SM2 public key: getAlgorithm() is "ECC", getEncoded() the 65-byte point 04||x||y. */
public class EcPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;

	private final byte[] point;

	EcPublicKey(byte[] point) {
		this.point = point.clone();
	}

	public String getAlgorithm() {
		return "ECC";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return point.clone();
	}
}
