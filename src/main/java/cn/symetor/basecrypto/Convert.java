/*
 * Static helpers that turn algorithm constants into NIS_ALGO codes and move key material and
 * integers between Java objects and flat byte buffers. On the symmetric path, getCSSPSymmAlg or
 * getMacAlg picks a cipher code, getKey and getiv cut the key and IV from one caller buffer, and
 * getPadTag picks the 8- or 16-byte block that dataPadAdd and dataPadDel use. RSA keys are written
 * into fixed slot layouts by RSAPublicKey2Byte and RSAPrivateKey2Byte and read back by
 * makePublicKey and makePrivateKey at the same offsets. SM2 keys are plain 32-byte coordinate
 * concatenations. The only shared state is the slot-size constants and the logger.
 */
package cn.symetor.basecrypto;

import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2PublicKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Convert {
	/**
	 * Width of each modulus-sized slot in the serialized RSA layouts, which holds up to a 2048-bit
	 * value. Every hard-coded offset in makePublicKey and makePrivateKey (260, 516, 772) assumes
	 * this is 256.
	 */
	private static int MAX_RSA_MODULUS_LEN = 256;
	/**
	 * Width of each CRT-component slot in the private-key layout. makePrivateKey's offsets 900 to
	 * 1412 step by this 128.
	 */
	private static int MAX_RSA_PRIME_LEN = 128;
	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

	/**
	 * Decodes the whole buffer as UTF-8. buf.length is read inside the try, so a null buffer
	 * returns null, just as a decoding failure does.
	 */
	public static String cByteToStr(byte[] buf) {
		String ret = null;
		try {
			ret = new String(buf, 0, buf.length, "UTF-8");
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Reads a 4-byte little-endian length prefix and returns that many bytes taken from offset 4.
	 * For example, 03 00 00 00 41 42 43 returns {41,42,43}. A buffer shorter than 4 plus the
	 * length makes arraycopy throw IndexOutOfBoundsException.
	 */
	public static byte[] cByteToByte(byte[] binBuf) {
		// Adding 256 and taking the remainder by 256 turns each signed byte into 0..255, so 0xFF
		// counts as 255, not -1. A top byte of 0x80 or more makes the last product overflow int
		// into a negative length, and the array allocation then throws NegativeArraySizeException.
		int outdatalen = (binBuf[0] + 256) % 256
				+ ((binBuf[1] + 256) % 256) * 256
				+ ((binBuf[2] + 256) % 256) * 256 * 256
				+ ((binBuf[3] + 256) % 256) * 256 * 256 * 256;
		byte[] output = new byte[outdatalen];
		System.arraycopy(binBuf, 4, output, 0, outdatalen);
		return output;
	}

	/**
	 * Same little-endian decoding as cByteToByte, but it returns only the length. It gives the
	 * same value as LitEnd_bytesToInt(binBuf, 0).
	 */
	public static int ByteToint(byte[] binBuf) {
		int outdatalen = (binBuf[0] + 256) % 256
				+ ((binBuf[1] + 256) % 256) * 256
				+ ((binBuf[2] + 256) % 256) * 256 * 256
				+ ((binBuf[3] + 256) % 256) * 256 * 256 * 256;
		return outdatalen;
	}

	/**
	 * Builds two uppercase hex digits per byte, so {0x0A, 0xFF} gives "0AFF". A null array is
	 * caught by the empty catch and yields "".
	 */
	public static String byteToHexString(byte[] b) {
		String ret = "";
		try {
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xFF stops a negative byte from widening to eight hex digits
				// ("ffffffff") and keeps the value at 0..255.
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				ret += hex.toUpperCase();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Returns a hash code only for private-key encryption (signing) or public-key decryption
	 * (verifying). Every other flag pairing, and the SM2_KEY_WITH_SM3 case, returns 0. An unknown
	 * alg is only logged and also returns 0, so callers must treat 0 as "no RSA hash".
	 */
	public static int getCSSPSignAlg(int alg, int DecOrEncFlag,
			int PubOrPriFlag) throws BaseCryptoException {
		int Local_alg = 0;
		switch (alg) {
		case Constant.RSA_KEY_WITH_MD5:
			if (DecOrEncFlag == Constant.ENC && PubOrPriFlag == Constant.PriOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_MD5;
			}
			if (DecOrEncFlag == Constant.DEC && PubOrPriFlag == Constant.PubOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_MD5;
			}
			break;
		case Constant.RSA_KEY_WITH_SHA1:
			if (DecOrEncFlag == Constant.ENC && PubOrPriFlag == Constant.PriOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA1;
			}
			if (DecOrEncFlag == Constant.DEC && PubOrPriFlag == Constant.PubOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA1;
			}
			break;
		case Constant.RSA_KEY_WITH_SHA256:
			if (DecOrEncFlag == Constant.ENC && PubOrPriFlag == Constant.PriOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA256;
			}
			if (DecOrEncFlag == Constant.DEC && PubOrPriFlag == Constant.PubOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA256;
			}
			break;
		case Constant.RSA_KEY_WITH_SHA384:
			if (DecOrEncFlag == Constant.ENC && PubOrPriFlag == Constant.PriOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA384;
			}
			if (DecOrEncFlag == Constant.DEC && PubOrPriFlag == Constant.PubOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA384;
			}
			break;
		case Constant.RSA_KEY_WITH_SHA512:
			if (DecOrEncFlag == Constant.ENC && PubOrPriFlag == Constant.PriOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA512;
			}
			if (DecOrEncFlag == Constant.DEC && PubOrPriFlag == Constant.PubOperation) {
				Local_alg = Constant.NIS_ALGO_HASH_SHA512;
			}
			break;
		case Constant.SM2_KEY_WITH_SM3:
			break;
		default:
			logger.info("====>getCSSPAymmAlg 输入的算法与现有算法不匹配！");
			break;
		}
		return Local_alg;
	}

	/**
	 * Maps a hash constant to its NIS_ALGO code. An unknown value returns 0 rather than throwing,
	 * even though BaseCryptoException is declared.
	 */
	public static int getCSSPHashAlg(int alg) throws BaseCryptoException {
		int Local_alg;
		switch (alg) {
		case Constant.HASH_MD5:
			Local_alg = Constant.NIS_ALGO_HASH_MD5;
			break;
		case Constant.HASH_SHA1:
			Local_alg = Constant.NIS_ALGO_HASH_SHA1;
			break;
		case Constant.HASH_SHA256:
			Local_alg = Constant.NIS_ALGO_HASH_SHA256;
			break;
		case Constant.HASH_SHA384:
			Local_alg = Constant.NIS_ALGO_HASH_SHA384;
			break;
		case Constant.HASH_SHA512:
			Local_alg = Constant.NIS_ALGO_HASH_SHA512;
			break;
		case Constant.HASH_SM3:
			Local_alg = Constant.NIS_ALGO_HASH_SM3;
			break;
		default:
			Local_alg = 0;
		}
		return Local_alg;

	}

	/**
	 * Several key sizes share one code, for example AES_128, AES_192 and AES_256 in ECB mode all
	 * map to NIS_ALGO_AES_ECB, so the key length is carried only by the key that getKey cuts. Any
	 * value outside the listed modes throws BaseCryptoException with code "1".
	 */
	public static int getCSSPSymmAlg(int alg) throws BaseCryptoException {
		int Local_alg = 0;
		switch (alg) {
		case Constant.DES_64_ECB:
			Local_alg = Constant.NIS_ALGO_DES_ECB;
			break;
		case Constant.DES3_128_ECB:
			Local_alg = Constant.NIS_ALGO_3DES_ECB;
			break;
		case Constant.DES3_192_ECB:
			Local_alg = Constant.NIS_ALGO_3DES_ECB;
			break;
		case Constant.AES_128_ECB:
			Local_alg = Constant.NIS_ALGO_AES_ECB;
			break;
		case Constant.AES_192_ECB:
			Local_alg = Constant.NIS_ALGO_AES_ECB;
			break;
		case Constant.AES_256_ECB:
			Local_alg = Constant.NIS_ALGO_AES_ECB;
			break;
		case Constant.IDEA_128_ECB:
			Local_alg = Constant.NIS_ALGO_IDEA_ECB;
			break;
		case Constant.SM1_128_ECB:
			// SM1_128_ECB gets the same code as AES_128_ECB.
			logger.info("SM1算法暂不支持,默认使用AES128算法");
			Local_alg = Constant.NIS_ALGO_AES_ECB;
			break;
		case Constant.SM4_128_ECB:
			Local_alg = Constant.NIS_ALGO_SMS4_ECB;
			break;
		case Constant.DES_64_CBC:
			Local_alg = Constant.NIS_ALGO_DES_CBC;
			break;
		case Constant.DES3_128_CBC:
			Local_alg = Constant.NIS_ALGO_3DES_CBC;
			break;
		case Constant.DES3_192_CBC:
			Local_alg = Constant.NIS_ALGO_3DES_CBC;
			break;
		case Constant.AES_128_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.AES_192_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.AES_256_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.IDEA_128_CBC:
			Local_alg = Constant.NIS_ALGO_IDEA_CBC;
			break;
		case Constant.SM1_128_CBC:
			// SM1_128_CBC gets the same code as AES_128_CBC.
			logger.info("SM1算法暂不支持,默认使用AES128算法");
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.SM4_128_CBC:
			Local_alg = Constant.NIS_ALGO_SMS4_CBC;
			break;
		default:
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "对称运算时：输入的算法不是对称算法类型 "
					+ " 算法值为：" + alg);
		}
		return Local_alg;
	}

	/**
	 * The CBC-MAC variants map to the same cipher codes that getCSSPSymmAlg returns for CBC
	 * encryption. Only the two HMAC cases get MAC-specific codes. An unknown alg returns 0 instead
	 * of throwing.
	 */
	public static int getMacAlg(int alg) throws BaseCryptoException {
		int Local_alg = 0;
		switch (alg) {
		case Constant.HMAC_MD5:
			Local_alg = Constant.NIS_ALGO_MAC_MD5;
			break;
		case Constant.HMAC_SHA1:
			Local_alg = Constant.NIS_ALGO_MAC_SHA1;
			break;
		case Constant.MAC_DES_CBC:
			Local_alg = Constant.NIS_ALGO_DES_CBC;
			break;
		case Constant.MAC_3DES128_CBC:
			Local_alg = Constant.NIS_ALGO_3DES_CBC;
			break;
		case Constant.MAC_3DES192_CBC:
			Local_alg = Constant.NIS_ALGO_3DES_CBC;
			break;
		case Constant.MAC_AES128_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.MAC_AES192_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.MAC_AES256_CBC:
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.MAC_SM1_CBC:
			logger.info("SM1算法暂不支持,默认使用AES128算法");
			Local_alg = Constant.NIS_ALGO_AES_CBC;
			break;
		case Constant.MAC_SM4_CBC:
			Local_alg = Constant.NIS_ALGO_SMS4_CBC;
			break;
		default:
			Local_alg = 0;
			break;
		}
		return Local_alg;
	}

	/**
	 * Cuts the IV from the tail of the supplied key buffer, with the block size decided by alg.
	 * Only 16- and 32-byte buffers are accepted. Any other length, or an alg not listed (including
	 * every ECB mode), returns null, so callers must check for null.
	 */
	public static byte[] getiv(int alg, byte[] key) throws BaseCryptoException {
		byte[] iv = null;
		if (key == null) {
			logger.error("获取iv时：输入的待截取iv为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "获取iv时：输入的待截取iv为空 ！");
		}
		switch (alg) {
		case Constant.DES_64_CBC:
		case Constant.DES3_128_CBC:
		case Constant.DES3_192_CBC:
		case Constant.IDEA_128_CBC:
		case Constant.MAC_DES_CBC:
		case Constant.MAC_3DES128_CBC:
		case Constant.MAC_3DES192_CBC: {
			// 8-byte block ciphers take the last 8 bytes: bytes 24..31 of a 32-byte buffer, or
			// bytes 8..15 of a 16-byte buffer.
			iv = new byte[8];
			if (key.length == 32) {
				System.arraycopy(key, 24, iv, 0, 8);
			} else if (key.length == 16) {
				System.arraycopy(key, 8, iv, 0, 8);
			} else {
				return null;
			}
			return iv;
		}

		case Constant.AES_128_CBC:
		case Constant.AES_192_CBC:
		case Constant.AES_256_CBC:
		case Constant.SM1_128_CBC:
		case Constant.SM4_128_CBC:
		case Constant.HMAC_MD5:
		case Constant.HMAC_SHA1:
		case Constant.MAC_AES128_CBC:
		case Constant.MAC_AES192_CBC:
		case Constant.MAC_AES256_CBC:
		case Constant.MAC_SM1_CBC:
		case Constant.MAC_SM4_CBC: {
			// 16-byte block cases take bytes 16..31 of a 32-byte buffer. With a 16-byte buffer the
			// IV is the whole buffer, which is also the entire key that getKey returns.
			iv = new byte[16];
			if (key.length == 32) {
				System.arraycopy(key, 16, iv, 0, 16);
			} else if (key.length == 16) {
				System.arraycopy(key, 0, iv, 0, 16);
			} else {
				return null;
			}
			return iv;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns a fresh copy of the leading 8, 16, 24 or 32 bytes of key, sized by alg. For example,
	 * AES_192_CBC with a 32-byte buffer gives bytes 0..23. A buffer shorter than the required size
	 * makes arraycopy throw IndexOutOfBoundsException.
	 */
	public static byte[] getKey(int alg, byte[] key) throws BaseCryptoException {
		if (key == null) {
			logger.error("根据算法截取对称密钥时：输入的待截取对称密钥为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"根据算法截取对称密钥时：输入的待截取对称密钥为空 ");
		}
		switch (alg) {
		case Constant.DES_64_ECB:
		case Constant.DES_64_CBC:
		case Constant.MAC_DES_CBC: {
			byte[] Key = new byte[8];
			System.arraycopy(key, 0, Key, 0, 8);
			return Key;
		}
		case Constant.DES3_128_ECB:
		case Constant.AES_128_ECB:
		case Constant.IDEA_128_ECB:
		case Constant.SM1_128_ECB:
		case Constant.SM4_128_ECB:
		case Constant.DES3_128_CBC:
		case Constant.AES_128_CBC:
		case Constant.IDEA_128_CBC:
		case Constant.SM1_128_CBC:
		case Constant.SM4_128_CBC:
		case Constant.MAC_3DES128_CBC:
		case Constant.MAC_AES128_CBC:
		case Constant.MAC_SM1_CBC:
		case Constant.MAC_SM4_CBC: {
			byte[] Key = new byte[16];
			System.arraycopy(key, 0, Key, 0, 16);
			return Key;
		}
		case Constant.DES3_192_ECB:
		case Constant.AES_192_ECB:
		case Constant.DES3_192_CBC:
		case Constant.AES_192_CBC:
		case Constant.MAC_3DES192_CBC:
		case Constant.MAC_AES192_CBC: {
			byte[] Key = new byte[24];
			System.arraycopy(key, 0, Key, 0, 24);
			return Key;
		}
		case Constant.AES_256_ECB:
		case Constant.AES_256_CBC:
		case Constant.MAC_AES256_CBC: {
			byte[] Key = new byte[32];
			System.arraycopy(key, 0, Key, 0, 32);
			return Key;
		}
		case Constant.HMAC_MD5:
		case Constant.HMAC_SHA1: {
			byte[] Key = new byte[16];
			System.arraycopy(key, 0, Key, 0, 16);
			return Key;
		}
		// An unknown alg throws with code "1". The HMAC cases above always use a fixed 16-byte
		// key.
		default:
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "根据算法类型 截取密钥错误, 算法值为=["
					+ alg + "]" + "不合法  ");
		}
	}

	/**
	 * Takes a code returned by getCSSPSymmAlg, not a Constant algorithm value. DES, 3DES and IDEA
	 * codes give 8. Every other code, including unknown ones, gives 16. The result is the tag that
	 * dataPadAdd and dataPadDel expect.
	 */
	public static int getPadTag(int csspAlg) throws BaseCryptoException {
		int pad8or16 = 16;
		if (csspAlg == Constant.NIS_ALGO_DES_ECB
				|| csspAlg == Constant.NIS_ALGO_3DES_ECB
				|| csspAlg == Constant.NIS_ALGO_IDEA_ECB
				|| csspAlg == Constant.NIS_ALGO_DES_CBC
				|| csspAlg == Constant.NIS_ALGO_3DES_CBC
				|| csspAlg == Constant.NIS_ALGO_IDEA_CBC) {
			pad8or16 = 8;
		}
		return pad8or16;
	}

	/**
	 * Adds padding in which every pad byte equals the pad count, and the output length is always a
	 * multiple of tag. Only tag values 8 and 16 are accepted.
	 */
	public static byte[] dataPadAdd(int tag, byte[] inData)
			throws BaseCryptoException {
		if (inData == null) {
			logger.error("加Pad时：待加Pad的数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加Pad时：待加Pad的数据为空 ！");
		}
		if (tag != 8 && tag != 16) {
			logger.error("加Pad时：加Pad的标志错误！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加Pad时：加Pad的标志错误！");
		}
		int inDataLen = inData.length;
		byte[] PadData = null;
		int padLen = 0;
		if (tag == 8) {
			// padLen is always 1..tag, so whole-block input still gets a full block of padding: 13
			// bytes with tag 8 gives padLen 3 and 16 bytes, while 16 bytes gives padLen 8 and 24
			// bytes. An empty array becomes eight 0x08 bytes.
			padLen = 8 - inDataLen % 8;
			PadData = new byte[inDataLen + padLen];
			System.arraycopy(inData, 0, PadData, 0, inData.length);
			for (int i = 0; i < padLen; i++) {
				PadData[inDataLen + i] = (byte) padLen;
			}
		} else if (tag == 16) {
			padLen = 16 - inDataLen % 16;
			PadData = new byte[inDataLen + padLen];
			System.arraycopy(inData, 0, PadData, 0, inData.length);
			for (int i = 0; i < padLen; i++) {
				PadData[inDataLen + i] = (byte) padLen;
			}
		}

		if (PadData == null) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加Pad后：padData 内容为空");
		}
		return PadData;
	}

	/**
	 * Reverses dataPadAdd by dropping as many trailing bytes as the final byte says. An empty
	 * array throws ArrayIndexOutOfBoundsException at the last-byte read.
	 */
	public static byte[] dataPadDel(int tag, byte[] padData)
			throws BaseCryptoException {
		if (padData == null) {
			logger.error("去Pad时：待去Pad的数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "去Pad时：待去Pad的数据为空 ！");
		}
		if (tag != 8 && tag != 16) {
			logger.error("去Pad时：去Pad的标志错误！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "去Pad时：去Pad的标志错误！");
		}
		int padDataLen = padData.length;

		// Only this final byte decides the count. The bytes before it are not compared with it.
		byte padbyte = padData[padDataLen - 1];
		if (tag == 8) {
			if (padbyte <= 0 || padbyte > 8) {
				logger.error("pad的标志为8，但是最后pad的数据却不是0到8之间的数据  错误！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,
						"在 dataPadDel pad的标志为8，但是最后pad的数据却不是0到8之间的数据  ！");
			}
		} else if (tag == 16) {
			if (padbyte <= 0 || padbyte > 16) {
				logger.error("pad的标志为16，但是最后pad的数据却不是0到16之间的数据  错误！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,
						"在 dataPadDel pad的标志为16，但是最后pad的数据却不是0到16之间的数据 ！");
			}
		}
		// For example, 16 bytes ending in 0x03 give 13 bytes. A pad value larger than the array
		// length makes this negative, and the allocation throws NegativeArraySizeException.
		int DelPadDataLen = padDataLen - padbyte;
		byte[] DelPadData = new byte[DelPadDataLen];
		System.arraycopy(padData, 0, DelPadData, 0, DelPadDataLen);
		return DelPadData;
	}

	/**
	 * True only when both arrays have the same length and a is strictly greater at the first index
	 * where they differ. Equal arrays, or arrays of different length, give false. The comparison
	 * uses signed bytes, so 0x80 (-128) counts as less than 0x7F.
	 */
	public static boolean amax2b(byte[] a, byte[] b) {
		if (a.length == b.length) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] < b[i])
					return false;
				else if (a[i] > b[i])
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Big-endian: the most significant byte goes to index 0, so 258 becomes 00 00 01 02.
	 */
	public static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Inverse of intToBytes. It reads b[0..3] big-endian, and masking each byte with 0xFF stops
	 * sign extension from corrupting the higher bytes.
	 */
	public static int bytesToInt(byte[] b) {
		return b[3] & 0xff | (b[2] & 0xff) << 8 | (b[1] & 0xff) << 16
				| (b[0] & 0xff) << 24;
	}

	/**
	 * Produces exactly the same big-endian bytes as intToBytes.
	 */
	public static byte[] BigEnd_intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Big-endian read of the four bytes starting at offSet. The array must hold offSet + 4 bytes.
	 */
	public static int BigEnd_bytesToInt(byte[] b, int offSet) {
		return b[3 + offSet] & 0xff | (b[2 + offSet] & 0xff) << 8
				| (b[1 + offSet] & 0xff) << 16 | (b[0 + offSet] & 0xff) << 24;
	}

	/**
	 * Little-endian: the least significant byte first, so 1024 becomes 00 04 00 00. This is the
	 * bit-count prefix format used by the RSA key layouts.
	 */
	public static byte[] LitEnd_intToBytes(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Little-endian read of the four bytes at offSet. makePublicKey and makePrivateKey use it at
	 * offset 0 to recover the bit count.
	 */
	public static int LitEnd_bytesToInt(byte[] b, int offSet) {
		return b[0 + offSet] & 0xff | (b[1 + offSet] & 0xff) << 8
				| (b[2 + offSet] & 0xff) << 16 | (b[3 + offSet] & 0xff) << 24;
	}

	public static byte[] RSAPublicKey2Byte(RSAPublicKey pubKey)
			throws BaseCryptoException {
		// Layout is 516 bytes: a 4-byte little-endian bit count, then the modulus and then the
		// exponent, each right-aligned in a 256-byte slot. The new array's zero bytes supply the
		// left padding.
		byte[] retByte = new byte[4 + MAX_RSA_MODULUS_LEN * 2];
		byte[] tmpByte = null;
		int pos = 0;

		// A null key returns an empty array, not an exception.
		if (pubKey == null) {

			return new byte[0];
		}

		pos = 0;
		tmpByte = LitEnd_intToBytes(pubKey.getbits());
		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);

		tmpByte = pubKey.getmodulus();

		// A 128-byte (1024-bit) modulus starts at 4 + 256 - 128 = 132 and ends at byte 259. A
		// value longer than 256 bytes would give a negative position, and arraycopy would throw.
		pos = 4 + MAX_RSA_MODULUS_LEN - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = pubKey.getE();

		// The exponent ends at byte 515. A 3-byte exponent starts at 513, and bytes 260..512 stay
		// zero.
		pos = 4 + MAX_RSA_MODULUS_LEN * 2 - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);

		return retByte;
	}

	/**
	 * Extends the public layout to 1412 bytes. After the count, modulus and e come d in a third
	 * 256-byte slot, then five 128-byte slots for the values from getprime1Encrypted,
	 * getprime2Encrypted, getexponent1Encrypted, getexponent2Encrypted and
	 * getcoefficientEncrypted, each right-aligned with zero fill. makePrivateKey reads this layout
	 * back.
	 */
	public static byte[] RSAPrivateKey2Byte(RSAPrivateKey priKey)
			throws BaseCryptoException {
		// 4 + 256*3 + 128*5 = 1412. Slot ends fall at 260, 516, 772, 900, 1028, 1156, 1284 and
		// 1412.
		byte[] retByte = new byte[4 + MAX_RSA_MODULUS_LEN * 3
				+ MAX_RSA_PRIME_LEN * 5];
		byte[] tmpByte = null;
		int pos = 0;

		if (priKey == null) {

			return new byte[0];
		}

		pos = 0;
		tmpByte = LitEnd_intToBytes(priKey.getBits());
		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);

		tmpByte = priKey.getModulus();
		pos = 4 + MAX_RSA_MODULUS_LEN - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getE();

		pos = 4 + MAX_RSA_MODULUS_LEN * 2 - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getprivateExponentEncrypted();

		// d ends at byte 771. A 1024-bit key's 128-byte d starts at 644.
		pos = 4 + MAX_RSA_MODULUS_LEN * 3 - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getprime1Encrypted();

		// Each 128-byte slot's end is 772 plus a multiple of 128. Here a 64-byte value from a
		// 1024-bit key starts at 900 - 64 = 836.
		pos = 4 + MAX_RSA_MODULUS_LEN * 3 + MAX_RSA_PRIME_LEN - tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getprime2Encrypted();

		pos = 4 + MAX_RSA_MODULUS_LEN * 3 + MAX_RSA_PRIME_LEN * 2
				- tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getexponent1Encrypted();

		pos = 4 + MAX_RSA_MODULUS_LEN * 3 + MAX_RSA_PRIME_LEN * 3
				- tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getexponent2Encrypted();

		pos = 4 + MAX_RSA_MODULUS_LEN * 3 + MAX_RSA_PRIME_LEN * 4
				- tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);
		tmpByte = priKey.getcoefficientEncrypted();

		pos = 4 + MAX_RSA_MODULUS_LEN * 3 + MAX_RSA_PRIME_LEN * 5
				- tmpByte.length;

		System.arraycopy(tmpByte, 0, retByte, pos, tmpByte.length);

		return retByte;
	}

	/**
	 * Parses the 516-byte layout written by RSAPublicKey2Byte. Only a bit count of 1024 or 2048 is
	 * accepted, so other key sizes throw before any bytes are copied.
	 */
	public static RSAPublicKey makePublicKey(byte[] rsaPubKey)
			throws BaseCryptoException {
		if (rsaPubKey == null) {
			logger.error("将byte型公钥转换成RSA类型时：传入的byte型公钥为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"将byte型公钥转换成RSA类型时：传入的byte型公钥为空！");
		}

		int bits = LitEnd_bytesToInt(rsaPubKey, 0);

		if (bits != 1024 && bits != 2048) {
			logger.error("将byte型公钥转换成RSA类型时：传入的byte型公钥类型错误(bits不是1024或2048)！"
					+ bits);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"将byte型公钥转换成RSA类型时：传入的byte型公钥类型错误(bits不是1024或2048)！");
		}

		// The exponent is read as a full modulus-length field, so its leading zero padding from
		// the slot stays in place. For 1024 bits the modulus comes from bytes 132..259 and the
		// exponent from bytes 388..515.
		int modulusLen = bits / 8;
		byte[] modulus = new byte[modulusLen];
		byte[] publicExponent = new byte[modulusLen];

		System.arraycopy(rsaPubKey, 260 - modulusLen, modulus, 0, modulusLen);
		System.arraycopy(rsaPubKey, 516 - modulusLen, publicExponent, 0, modulusLen);

		return new RSAPublicKey(bits, modulus, publicExponent);
	}

	/**
	 * Builds a different, unpadded layout: a little-endian bit count, then the modulus and
	 * exponent back to back as given. The bit count skips leading zero bytes of the modulus. For
	 * example, a 129-byte modulus starting with 0x00 gives 128 * 8 = 1024 bits and an array of 4 +
	 * 129 + exponent-length bytes. An all-zero modulus gives 0 bits.
	 */
	public static byte[] makePublicKey(byte[] pModulus, byte[] pPubExponet) {
		int leadingZeros = 0;

		// count leading zero bytes of the modulus
		int i = 0;
		while (i < pModulus.length && pModulus[i] == 0) {
			leadingZeros ++;
			i++;
		}
		int modulusLen = pModulus.length - leadingZeros;
		byte[] tmpPubKey = new byte[pModulus.length + pPubExponet.length + 4];
		System.arraycopy(LitEnd_intToBytes(modulusLen * 8), 0, tmpPubKey, 0, 4);
		System.arraycopy(pModulus, 0, tmpPubKey, 4, pModulus.length);
		System.arraycopy(pPubExponet, 0, tmpPubKey, 4 + pModulus.length,
				pPubExponet.length);
		return tmpPubKey;
	}

	/**
	 * Parses the 1412-byte layout of RSAPrivateKey2Byte for 1024- or 2048-bit keys. Each field is
	 * read from the end of its slot backwards.
	 */
	public static RSAPrivateKey makePrivateKey(byte[] rsaPriKey)
			throws BaseCryptoException {
		if (rsaPriKey == null) {
			logger.error("将byte型私钥转换成RSA类型时：传入的byte型私钥为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"将byte型私钥转换成RSA类型时：传入的byte型私钥为空！");
		}

		int bits = LitEnd_bytesToInt(rsaPriKey, 0);

		if (bits != 1024 && bits != 2048) {
			logger.error("将byte型私钥转换成RSA类型时：传入的byte型私钥类型错误(bits不是1024或2048)！" + bits);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"将byte型私钥转换成RSA类型时：传入的byte型私钥类型错误(bits不是1024或2048)！" + bits);
		}

		// hbits is the modulus length in bytes: 128 for 1024 bits and 256 for 2048. The five CRT
		// fields are half that.
		int hbits = bits / 8;
		byte[] modulus = new byte[hbits];
		byte[] publicExponent = new byte[hbits];
		byte[] PrivateExponent = new byte[hbits];
		byte[] PrimeP = new byte[hbits / 2];
		byte[] PrimeQ = new byte[hbits / 2];
		byte[] ExponentP = new byte[hbits / 2];
		byte[] ExponentQ = new byte[hbits / 2];
		byte[] CrtCoefficient = new byte[hbits / 2];

		System.arraycopy(rsaPriKey, 260 - hbits, modulus, 0, hbits);
		System.arraycopy(rsaPriKey, 516 - hbits, publicExponent, 0, hbits);
		System.arraycopy(rsaPriKey, 772 - hbits, PrivateExponent, 0, hbits);

		// For 2048 bits the first prime is read from bytes 772..899, which fills its slot. For
		// 1024 bits it is read from bytes 836..899.
		System.arraycopy(rsaPriKey, 900 - hbits / 2, PrimeP, 0, hbits / 2);
		System.arraycopy(rsaPriKey, 1028 - hbits / 2, PrimeQ, 0, hbits / 2);
		System.arraycopy(rsaPriKey, 1156 - hbits / 2, ExponentP, 0, hbits / 2);
		System.arraycopy(rsaPriKey, 1284 - hbits / 2, ExponentQ, 0, hbits / 2);
		System.arraycopy(rsaPriKey, 1412 - hbits / 2, CrtCoefficient, 0,
				hbits / 2);

		return new RSAPrivateKey(bits, modulus, publicExponent,
				PrivateExponent, PrimeP, PrimeQ, ExponentP, ExponentQ,
				CrtCoefficient);
	}

	/**
	 * Always returns 128 bytes. A 65- or 129-byte term loses its first byte. A 128-byte term fills
	 * the whole result. A term of 130 bytes or more matches no branch and leaves the result all
	 * zeros.
	 */
	public static byte[] certTerm65To64Or129To128Conversion(byte[] term)
			throws BaseCryptoException {
		if (term == null) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"certTerm65To64Or129To128Conversion  传入参数值为空！");
		}
		int termLen = term.length;

		// 65 or 129 bytes lose their first byte. 64- and 65-byte terms land right-aligned in the
		// second half, and a shorter term (a value with leading zero bytes) right-aligned too.
		byte[] ret = new byte[128];

		if (termLen == 65)
			System.arraycopy(term, 1, ret, 64, termLen - 1);
		else if (termLen == 129) {
			System.arraycopy(term, 1, ret, 0, termLen - 1);
		}

		if (termLen == 64)
			System.arraycopy(term, 0, ret, 64, termLen);
		else if (termLen == 128) {
			System.arraycopy(term, 0, ret, 0, termLen);
		} else if (termLen < 64 || (termLen > 65 && termLen < 128)) {
			// For example, a 63-byte term lands at bytes 65..127. A 100-byte term lands at
			// 28..127.
			System.arraycopy(term, 0, ret, 128 - termLen, termLen);
		}
		return ret;
	}

	/**
	 * Same rules as the 128-byte conversion, scaled to a 256-byte result. A 129-byte term drops
	 * its first byte and fills bytes 128..255. A 257-byte term drops its first byte and fills all
	 * 256. Shorter terms are right-aligned. Terms of 258 bytes or more leave all zeros.
	 */
	public static byte[] certTerm129To128Or257To256Conversion(byte[] term)
			throws BaseCryptoException {
		if (term == null) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"certTerm129To128Or257To256Conversion  传入参数值为空！");
		}
		int termLen = term.length;

		byte[] ret = new byte[256];

		if (termLen == 129)
			System.arraycopy(term, 1, ret, 128, termLen - 1);
		else if (termLen == 257) {
			System.arraycopy(term, 1, ret, 0, termLen - 1);
		}

		if (termLen == 128)
			System.arraycopy(term, 0, ret, 128, termLen);
		else if (termLen == 256) {
			System.arraycopy(term, 0, ret, 0, termLen);
		} else if (termLen < 128 || (termLen > 129 && termLen < 256)) {
			System.arraycopy(term, 0, ret, 256 - termLen, termLen);
		}
		return ret;
	}

	/**
	 * Expects exactly 96 bytes: x at 0..31, y at 32..63 and d at 64..95. Any other length, or
	 * null, throws with code "1". This is the inverse of makeSM2PrivateKey2byte.
	 */
	public static SM2PrivateKey makeSM2PrivateKey(byte[] sm2PriKey)
			throws BaseCryptoException {
		if (sm2PriKey == null || sm2PriKey.length != 96) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"makeSM2PrivateKey  传入参数sm2PriKey为空 或长度不合法！");
		}
		byte[] qx = new byte[32];
		byte[] qy = new byte[32];
		byte[] d = new byte[32];

		System.arraycopy(sm2PriKey, 0, qx, 0, 32);
		System.arraycopy(sm2PriKey, 32, qy, 0, 32);
		System.arraycopy(sm2PriKey, 64, d, 0, 32);

		return new SM2PrivateKey(qx, qy, d);
	}

	/**
	 * Expects exactly 64 bytes, x then y, 32 each. Any other length, or null, throws. This is the
	 * inverse of makeSM2PublicKey2byte.
	 */
	public static SM2PublicKey makeSM2PublicKey(byte[] sm2PubKey)
			throws BaseCryptoException {
		if (sm2PubKey == null || sm2PubKey.length != 64) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"makeSM2PublicKey  传入参数sm2PriKey为空 或长度不合法！");
		}
		byte[] qx = new byte[32];
		byte[] qy = new byte[32];

		System.arraycopy(sm2PubKey, 0, qx, 0, 32);
		System.arraycopy(sm2PubKey, 32, qy, 0, 32);

		return new SM2PublicKey(qx, qy);
	}

	/**
	 * Writes x, y and d into 32-byte fields in that order. A component shorter than 32 bytes makes
	 * arraycopy throw. Only the first 32 bytes of a longer component are kept.
	 */
	public static byte[] makeSM2PrivateKey2byte(SM2PrivateKey sm2PriKey)
			throws BaseCryptoException {
		if (sm2PriKey == null) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"makeSM2PrivateKey2byte  传入参数sm2PriKey为空 ！");
		}
		byte[] byteSM2PrivateKey = new byte[96];

		System.arraycopy(sm2PriKey.getqx(), 0, byteSM2PrivateKey, 0, 32);
		System.arraycopy(sm2PriKey.getqy(), 0, byteSM2PrivateKey, 32, 32);
		System.arraycopy(sm2PriKey.getD(), 0, byteSM2PrivateKey, 64, 32);

		return byteSM2PrivateKey;
	}

	/**
	 * Writes x then y as 32-byte fields. The length rules are the same as for the private-key
	 * form.
	 */
	public static byte[] makeSM2PublicKey2byte(SM2PublicKey sm2PubKey)
			throws BaseCryptoException {
		if (sm2PubKey == null) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"makeSM2PublicKey2byte  传入参数sm2PriKey为空 ！");
		}
		byte[] byteSM2PublicKey = new byte[64];

		System.arraycopy(sm2PubKey.getqx(), 0, byteSM2PublicKey, 0, 32);
		System.arraycopy(sm2PubKey.getqy(), 0, byteSM2PublicKey, 32, 32);

		return byteSM2PublicKey;
	}

	/**
	 * Maps an X.509 signature-algorithm object identifier in dotted form (the PKCS#1 RSA-with-hash
	 * OIDs and the SM2-with-SM3 OID) to the matching Constant value. Any other string throws, and
	 * a null alg throws NullPointerException at the first equals call.
	 */
	public static int certSignAlg2BaseCryptoSignAlg(String alg)
			throws BaseCryptoException {
		int basecryptoSignAlg = 0;

		if (alg.equals("1.2.840.113549.1.1.4"))
			basecryptoSignAlg = Constant.RSA_KEY_WITH_MD5;
		else if (alg.equals("1.2.840.113549.1.1.5"))
			basecryptoSignAlg = Constant.RSA_KEY_WITH_SHA1;
		else if (alg.equals("1.2.840.113549.1.1.11"))
			basecryptoSignAlg = Constant.RSA_KEY_WITH_SHA256;
		else if (alg.equals("1.2.840.113549.1.1.12"))
			basecryptoSignAlg = Constant.RSA_KEY_WITH_SHA384;
		else if (alg.equals("1.2.840.113549.1.1.13"))
			basecryptoSignAlg = Constant.RSA_KEY_WITH_SHA512;
		else if (alg.equals("1.2.156.10197.1.501")) {
			basecryptoSignAlg = Constant.SM2_KEY_WITH_SM3;
		} else {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"certSignAlg2BaseCryptoSignAlg  传入参数alg = " + alg + "不合法");
		}
		return basecryptoSignAlg;
	}
}
