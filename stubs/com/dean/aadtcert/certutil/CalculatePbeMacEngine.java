// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here.
package com.dean.aadtcert.certutil;

/** The PKCS#12 store's callback that computes the PFX integrity MAC (oid: the MAC's digest). */
public interface CalculatePbeMacEngine {
	byte[] calculatePbeMac(String oid, byte[] salt, int itCount, char[] password, boolean wrongPkcs12Zero,
			byte[] data) throws Exception;
}
