/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

public class RSAKeyPair {
	private final RSAPublicKey pub;
	private final RSAPrivateKey pri;

	public RSAKeyPair(RSAPublicKey pub, RSAPrivateKey pri) {
		this.pub = pub;
		this.pri = pri;
	}

	public RSAPublicKey getRSAPubKey() {
		return pub;
	}

	public RSAPrivateKey getRsaPrivateKey() {
		return pri;
	}
}
