// Stand-in for the vendor's certificate toolkit (com.dean), which cannot be had here.
package com.dean.aadtcert.certutil;

import java.security.PublicKey;

/** Checks a certificate's signature: 0 when it verifies. */
public interface DaCertVerifyEngineIF {
	int Verfiy(byte[] plain, byte[] signature, PublicKey pubKey, String algOid, Object param) throws Exception;
}
