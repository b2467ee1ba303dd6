// Stand-in for the vendor's JCE provider (com.dean), which cannot be had here; BouncyCastle does the work.
package com.dean.jcajce.provider.symmetric.util;

import org.bouncycastle.jcajce.PKCS12Key;

/**
 * A PKCS#12 password key. With setTryWrongPKCS12Zero(true) an empty password is encoded as two zero
 * bytes, as some writers encode it, instead of as nothing.
 */
public class DTPBEKey extends PKCS12Key {
	private static final long serialVersionUID = 1L;

	private boolean tryWrongPKCS12Zero;

	public DTPBEKey(char[] password) {
		super(password);
	}

	public void setTryWrongPKCS12Zero(boolean tryWrongPKCS12Zero) {
		this.tryWrongPKCS12Zero = tryWrongPKCS12Zero;
	}

	public byte[] getEncoded() {
		if (tryWrongPKCS12Zero && getPassword().length == 0) {
			return new byte[2];
		}
		return super.getEncoded();
	}
}
