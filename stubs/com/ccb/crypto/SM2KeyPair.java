/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

public class SM2KeyPair {
	private final SM2PublicKey pub;
	private final SM2PrivateKey pri;

	public SM2KeyPair(SM2PublicKey pub, SM2PrivateKey pri) {
		this.pub = pub;
		this.pri = pri;
	}

	public SM2PublicKey getSM2PublicKey() {
		return pub;
	}

	public SM2PrivateKey getSM2PrivateKey() {
		return pri;
	}
}
