/*
 * Stand-in for the vendor's device API com.ccb.crypto, a library that cannot be had here.
 */
package com.ccb.crypto;

/** Thrown by every device operation that fails. */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
