/*
 * Stand-in for the vendor's JNI crypto library's Base64 (com.ccb.jnisoftcrypto), a library that
 * cannot be had here. The JDK's Base64 does the work.
 */
package com.ccb.jnisoftcrypto;

import com.ccb.crypto.CryptoException;

import java.io.ByteArrayOutputStream;

/**
 * Plain RFC 4648 Base64 without line breaks; decoding passes over line breaks.
 */
public class Base64 {
	public static byte[] encodeBase64(byte[] data) throws CryptoException {
		if (data == null) {
			throw new CryptoException("encodeBase64: no data");
		}
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBase64(byte[] data) throws CryptoException {
		if (data == null) {
			throw new CryptoException("decodeBase64: no data");
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream(data.length);
		for (byte b : data) {
			if (b != '\r' && b != '\n') {
				text.write(b);
			}
		}
		try {
			return java.util.Base64.getDecoder().decode(text.toByteArray());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("decodeBase64: " + e.getMessage());
		}
	}
}
