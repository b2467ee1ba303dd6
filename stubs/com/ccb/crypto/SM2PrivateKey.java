/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** The public point (x, y) and the private value d, unsigned big-endian, 32 bytes each. */
public class SM2PrivateKey {
	private final byte[] qx;
	private final byte[] qy;
	private final byte[] d;

	public SM2PrivateKey(byte[] qx, byte[] qy, byte[] d) {
		this.qx = qx;
		this.qy = qy;
		this.d = d;
	}

	public byte[] getqx() {
		return qx;
	}

	public byte[] getqy() {
		return qy;
	}

	public byte[] getD() {
		return d;
	}
}
