// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here.
package com.dean.aadtcert.certutil;

/** The PKCS#12 store's callback that encrypts and decrypts bags (oid: a PKCS#12 PBE algorithm). */
public interface CryptDataEngine {
	byte[] cryptData(boolean forEncryption, String oid, byte[] salt, int itCount, char[] password,
			boolean wrongPkcs12Zero, byte[] data) throws Exception;
}
