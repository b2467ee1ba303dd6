/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** Byte arrays are unsigned big-endian and may carry leading zero bytes. */
public class RSAPrivateKey {
	private final int bits;
	private final byte[] modulus;
	private final byte[] e;
	private final byte[] d;
	private final byte[] p;
	private final byte[] q;
	private final byte[] dp;
	private final byte[] dq;
	private final byte[] qinv;

	public RSAPrivateKey(int bits, byte[] modulus, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dp,
			byte[] dq, byte[] qinv) {
		this.bits = bits;
		this.modulus = modulus;
		this.e = e;
		this.d = d;
		this.p = p;
		this.q = q;
		this.dp = dp;
		this.dq = dq;
		this.qinv = qinv;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public byte[] getE() {
		return e;
	}

	public byte[] getprivateExponentEncrypted() {
		return d;
	}

	public byte[] getprime1Encrypted() {
		return p;
	}

	public byte[] getprime2Encrypted() {
		return q;
	}

	public byte[] getexponent1Encrypted() {
		return dp;
	}

	public byte[] getexponent2Encrypted() {
		return dq;
	}

	public byte[] getcoefficientEncrypted() {
		return qinv;
	}
}
