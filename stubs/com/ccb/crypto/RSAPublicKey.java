/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** Byte arrays are unsigned big-endian and may carry leading zero bytes. */
public class RSAPublicKey {
	private final int bits;
	private final byte[] modulus;
	private final byte[] e;

	public RSAPublicKey(int bits, byte[] modulus, byte[] e) {
		this.bits = bits;
		this.modulus = modulus;
		this.e = e;
	}

	public int getbits() {
		return bits;
	}

	public byte[] getmodulus() {
		return modulus;
	}

	public byte[] getE() {
		return e;
	}
}
