/*
 * Delegates to the JDK codecs: the basic encoder produces output, and the MIME decoder ignores
 * characters outside the alphabet.
 */
package cn.symetor.basecrypto;

/**
 * Base64编码和解码（RFC 4648），解码时跳过换行
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
