/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** An SM2 signature: r and s, unsigned big-endian, 32 bytes each. */
public class SM2Sign {
	private final byte[] r;
	private final byte[] s;

	public SM2Sign(byte[] r, byte[] s) {
		this.r = r;
		this.s = s;
	}

	public byte[] getRdata() {
		return r;
	}

	public byte[] getSdata() {
		return s;
	}
}
