/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/**
 * An SM2 ciphertext: c1 the point kG (65 bytes 04||x||y, or 64 without the 04), c2 the data XOR
 * KDF(x2||y2), c3 = SM3(x2||data||y2).
 */
public class SM2Cipher {
	private final byte[] c1;
	private final byte[] c2;
	private final byte[] c3;

	public SM2Cipher(byte[] c1, byte[] c2, byte[] c3) {
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}

	public byte[] getc1() {
		return c1;
	}

	public byte[] getc2() {
		return c2;
	}

	public byte[] getc3() {
		return c3;
	}
}
