/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** A point on sm2p256v1: x and y, unsigned big-endian, 32 bytes each. */
public class SM2PublicKey {
	private final byte[] qx;
	private final byte[] qy;

	public SM2PublicKey(byte[] qx, byte[] qy) {
		this.qx = qx;
		this.qy = qy;
	}

	public byte[] getqx() {
		return qx;
	}

	public byte[] getqy() {
		return qy;
	}
}
