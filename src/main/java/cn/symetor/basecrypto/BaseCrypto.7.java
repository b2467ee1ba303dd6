package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.SM2Cipher;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2PublicKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public operation takes one device handle per attempt and always gives it back. Another
 * attempt is made only when the device is reported disconnected.
 */
public class BaseCrypto {

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

	/**
	 * SM2公钥加密，结果按 c1 c2 c3 顺序拼接返回
	 * 
	 * @param KeyNum
	 * @param pubKey
	 * @param plainData
	 * @return
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */

	private byte[] mySM2pubKeyEncrypt(int KeyNum, byte[] pubKey,
			byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
		// SM2 public-key encryption. The result is c1 || c2 || c3, with c1 always 64 bytes and no
		// 0x04 prefix.
		byte[] EncData = null;
		SM2PublicKey CSSPPubKey = null;
		
		CipherInterfaceAndHandle ui= myGetCipherInterfaceAndHandle();
		
		// Only KeyNum 0 builds a key from pubKey. Any other value passes a null key, and the
		// device selects the key by index.
		if (KeyNum == 0) {
			CSSPPubKey = Convert.makeSM2PublicKey(pubKey);
		}
		try {
			SM2Cipher TmpEncData = ui.getCipherInterface()
					.sm2PublicKeyEncrypt(ui.getDeviceHandle(), KeyNum, CSSPPubKey,plainData);

			// A 65-byte c1 is an uncompressed point and must start with 0x04. Any other first byte
			// is rejected before output is built.
			if(TmpEncData.getc1().length == 65
					&& (TmpEncData.getc1())[0] != 0x04){
				logger.error("----->SM2公钥加密时：加密返回的密文c1的第一个字节不是04");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,"SM2公钥加密时：加密返回的密文c1的第一个字节不是04");
			}
			
			/** c1为65字节且首字节为04时，需剔除首字节后拼接 **/
			
			if(TmpEncData.getc1().length == 65
					&& (TmpEncData.getc1())[0] == 0x04){
				
				// Dropping the 0x04 leaves a 64-byte c1. Example: c1 65, c2 10 and c3 32 give 64 +
				// 10 + 32 = 106 bytes.
				int Len = (TmpEncData.getc1().length - 1) + TmpEncData.getc2().length + TmpEncData.getc3().length;
				EncData = new byte[Len];
				//剔除第一个字节 "04"
				System.arraycopy(TmpEncData.getc1(), 1, EncData, 0, TmpEncData.getc1().length - 1);
				System.arraycopy(TmpEncData.getc2(), 0, EncData, TmpEncData.getc1().length - 1, TmpEncData.getc2().length);
				System.arraycopy(TmpEncData.getc3(), 0, EncData, TmpEncData.getc1().length - 1 + TmpEncData.getc2().length, TmpEncData.getc3().length);
			}
			
			/** c1为64字节时直接拼接，不需要进行特殊处理 **/
			
			if(TmpEncData.getc1().length == 64){
				int Len = TmpEncData.getc1().length  + TmpEncData.getc2().length + TmpEncData.getc3().length;
				EncData = new byte[Len];	
				
				System.arraycopy(TmpEncData.getc1(), 0, EncData, 0, TmpEncData.getc1().length);
				System.arraycopy(TmpEncData.getc2(), 0, EncData, TmpEncData.getc1().length, TmpEncData.getc2().length);
				System.arraycopy(TmpEncData.getc3(), 0, EncData, TmpEncData.getc1().length + TmpEncData.getc2().length, TmpEncData.getc3().length);
			}
			
			// The value for this device is raised by 1 only after a successful call. The SM2 paths
			// use the same method as the RSA paths.
			if(ui.getHSMHandle() != null){
				UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		} catch (CryptoException e) {
			//判断加密机运行状态
			try {
				// Decides whether the failure is a device outage. If so, the handle is released
				// with false and ui is cleared so the finally block does not release it a second
				// time. The DisconnectHSMException then reaches the retry loop.
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			
			// The device is still available, so this is reported as an ordinary error and not
			// retried.
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,e.getMessage(),e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		// Reached when c1 is neither 64 nor 65 bytes, since neither branch fills EncData.
		if (EncData == null) {
			logger.error("----->SM2公钥加密时：加密返回的密文为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"SM2公钥加密时：加密返回的密文为空");
		}
		return EncData;
	}
	
	public byte[] pubKeyEncrypt(int alg, int KeyNum, byte[] pubKey,
			byte[] plainData) throws BaseCryptoException {

		checkInterfaceInit();
		
		byte [] encData = null;
		
		// 如果加密机不可用重试5次
		int i = 0;
		// Only DisconnectHSMException is retried, at most 5 times, and any BaseCryptoException
		// ends the loop at once. i reaches 5 only when every attempt was disconnected, because a
		// success breaks with i below 5.
		for (i = 0; i < 5; i++) {
			try {
				encData = pubKeyEncrypt0(alg, KeyNum, pubKey, plainData);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,e.getMessage(),e);
			}
		}
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"pubKeyEncrypt 重试[" + i + "]次，没有可用加密机");
		}
		return encData;
	}

	/**
	 * Checks run in the order key, alg, data, and the first failure is the one reported. A null
	 * key is accepted when KeyNum is positive, because the key is then selected in the device.
	 */
	private byte[] pubKeyEncrypt0(int alg, int KeyNum, byte[] pubKey,
			byte[] plainData) throws BaseCryptoException, DisconnectHSMException {

		if ((KeyNum <= 0) && (pubKey == null)) {
			logger.error("----->公钥加密时：输入参数[pubKey]公钥为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"公钥加密时：输入参数[pubKey]公钥为空");
		}
		
		if (alg <= 0) {
			logger.error("----->公钥加密时：输入参数[alg]： 对称算法小于或等于0");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder().append("公钥加密时：输入参数[alg]： 算法[").append(alg).append("]不合法").toString());
		}
		
		if (plainData == null) {
			logger.error("----->公钥加密时：输入参数[plainData]：明文数据信息为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"公钥加密时：输入参数[plainData]：明文数据信息为空");
		}
		
		byte[] EncData = null;
		// 131073：RSA，131074：SM2
		if (alg == 131073) {
			EncData = myRSApubKeyEncrypt(KeyNum, pubKey, plainData);
		} else if (alg == 131074) {
			EncData = mySM2pubKeyEncrypt(KeyNum, pubKey, plainData);
		} else {
			logger.error("----->公钥加密时：输入参数[alg]： 不是RSA 或 SM2 alg = " + alg);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"公钥加密时：输入参数[alg]： 不是RSA 或 SM2 alg = "+ alg);
		}

		return EncData;
	}
	
	// private加密
	
	public byte[] priKeyEncrypt(int alg, int KeyNum,
			byte[] priKey, byte[] PlainData) throws BaseCryptoException {

		// Same retry rule as pubKeyEncrypt: up to 5 attempts, retried only on disconnection.
		checkInterfaceInit();
		
		byte[] encData = null;
		int i = 0;
		// 如果加密机不可用重试5次
		for (i = 0; i < 5; i++) {
			try {
				encData = priKeyEncrypt0(alg, KeyNum , priKey, PlainData);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,e.getMessage(),e);
			}
		}
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"priKeyEncrypt 重试[" + i + "]次，没有可用加密机");
		}
		return encData;
	}
	
	/**
	 * 私钥加密，详细参数见注释
	 * 
	 * @param alg
	 *            （RSA或SM2）算法
	 * @param KeyNum
	 *            密钥索引号，如果传入正值，则认为是密钥在加密机中索引号，按索引号加密；
	 *            如果传入0，则以参数priKey按明文密钥加密
	 * @param priKey
	 *            私钥对象数据，如果KeyNum传入密钥索引，则此参数可以传入null；
	 *            如果KeyNum传入0，则根据此参数私钥加密
	 * @param PlainData
	 * @return
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */
	private byte[] priKeyEncrypt0(int alg, int KeyNum,
			byte[] priKey, byte[] PlainData) throws BaseCryptoException, DisconnectHSMException {
		
		// Only RSA reaches the device here; alg 131074 is refused with its own message.
		if ((KeyNum <= 0) && (priKey == null)) {
			logger.error("----->私钥加密时：输入参数[priKey]  私钥为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥加密时：输入参数[priKey]  私钥为空");
		}

		if (PlainData == null) {
			logger.error("----->私钥加密时：输入参数[PlainData]：明文数据信息为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥加密时：输入参数[PlainData]：明文数据信息为空");
		}

		byte[] EncData = null;
		if (alg == 131073) {
			EncData = myRSAPriKeyEncrypt(KeyNum,priKey, PlainData);
			if (EncData == null) {
				logger.error("----->私钥加密后密文数据为空");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,"私钥加密后密文数据为空");
			}
		} else if (alg == 131074) {
			logger.error("----->不支持SM2私钥加密");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"不支持SM2私钥加密");
		} else {
			logger.error("----->私钥加密时：输入参数[alg]：不是RSA或SM2  alg = " + alg);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥加密时：输入参数[alg]：不是RSA或SM2  alg = " + alg);
		}
		return EncData;
	}	

	/**
	 * 使用私钥解密，详细参数见注释
	 * 
	 * @param alg
	 *            （RSA或SM2）算法
	 * @param KeyNum
	 *            密钥索引号，如果传入正值，则认为是密钥在加密机中索引号，按索引号解密；
	 *            如果传入0，则以参数priKey按明文密钥解密
	 * @param priKey
	 *            私钥对象数据，如果KeyNum传入密钥索引，则此参数可以传入null
	 * @param cipherData
	 * @return
	 * @throws BaseCryptoException
	 */
	public byte[] priKeyDecrypt(int alg, int KeyNum,	byte[] priKey,
			byte[] cipherData) throws BaseCryptoException {
		// Same retry rule as pubKeyEncrypt: up to 5 attempts, retried only on disconnection.
		checkInterfaceInit();
		
		byte [] decData = null;
		int i = 0;
		// 如果加密机不可用重试5次
		for (i = 0; i < 5; i++) {
			try {
				decData = priKeyDecrypt0(alg, KeyNum, priKey, cipherData);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,e.getMessage(),e);
			}
		}
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"priKeyDecrypt 重试[" + i + "]次，没有可用加密机");
		}
		return decData;
	}

	/**
	 * Unlike pubKeyEncrypt0 there is no separate alg <= 0 check. Any value other than 131073 or
	 * 131074 is refused below.
	 */
	private byte[] priKeyDecrypt0(int alg, int KeyNum,
			byte[] priKey, byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
		
		if ((KeyNum <= 0) && (priKey == null)) {
			logger.error("----->私钥解密时：输入参数[priKey]私钥为空 ");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥解密时：输入参数[priKey]私钥为空 ");
		}
		
		if (cipherData == null) {
			logger.error("----->私钥解密时：输入参数[cipherData]：密文数据信息为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥解密时：输入参数[cipherData]：密文数据信息为空");
		}

		byte [] DecData = null;
		
		if (alg == 131073) {
			DecData = myRSApriKeyDecrypt(KeyNum,priKey, cipherData);
		} else if (alg == 131074) {
			DecData = mySM2priKeyDecrypt(KeyNum,priKey, cipherData);
		} else {
			logger.error("----->私钥解密时：输入参数[alg]： 不是SM2或RSA alg = " + alg);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"私钥解密时：输入参数[alg]：  不是SM2或RSA alg = " + alg);
		}
		return DecData;
	}
	
	/**
	 * RSA私钥解密
	 * 
	 * @param KeyNum
	 *            密钥索引号
	 * @param priKey
	 *            密钥
	 * @param cipherData
	 *            密文
	 * @return
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */
	private byte[] myRSApriKeyDecrypt(int KeyNum,byte[] priKey,
			byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
		// The device returning null is turned into an error after the handle has been released.
		byte[] DecData = null;
		RSAPrivateKey CSSPPriKey = null;

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		
		/* 按明文密钥解密时 */
		if (KeyNum == 0) {
			CSSPPriKey = Convert.makePrivateKey(priKey);
		}
		try {
			DecData = ui.getCipherInterface().rsaPrivateKeyDecrypt(ui.getDeviceHandle(), KeyNum,
					CSSPPriKey, cipherData);
			if(ui.getHSMHandle() != null){
				UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		} catch (CryptoException e) {
			//判断加密机运行状态
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,e.getMessage(),e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		if (DecData == null) {
			logger.error("----->RSA私钥解密时：解密出的数据为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"RSA私钥解密时：解密出的数据为空");
		}
		return DecData;
	}

	/**
	 * SM2私钥解密
	 * 
	 * @param KeyNum
	 *            密钥索引号
	 * @param priKey
	 *            密钥
	 * @param cipherData
	 *            密文
	 * @return
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */

	private byte[] mySM2priKeyDecrypt(int KeyNum, byte[] priKey,byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
		
		byte[] DecData = null;
		SM2PrivateKey CSSPPriKey = null;
		byte[] c1 = new byte[64];
		byte[] c3 = new byte[32];
		// Input must be c1 || c2 || c3 with a 64-byte c1 (no 0x04 prefix) and a 32-byte c3, the
		// layout mySM2pubKeyEncrypt returns. Example: 106 bytes split into 64, 10 and 32. Input
		// shorter than 96 bytes gives a negative array size and throws before a handle is taken.
		byte[] c2 = new byte[cipherData.length - 96];

		/** 密文顺序：c1 c2 c3 **/
		System.arraycopy(cipherData, 0, c1, 0, 64);
		System.arraycopy(cipherData, 64, c2, 0, cipherData.length - 96);
		System.arraycopy(cipherData, cipherData.length - 32, c3, 0, 32);

		// The split is done before the handle is taken, so a malformed length never holds a device
		// handle.
		SM2Cipher TmpcipherData = new SM2Cipher(c1, c2, c3);

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		/* 按明文密钥解密时 */
		if (KeyNum == 0) {
			CSSPPriKey = Convert.makeSM2PrivateKey(priKey);
		}
		try {
			DecData = ui.getCipherInterface().sm2PrivateKeyDecrypt(ui.getDeviceHandle(), KeyNum, CSSPPriKey, TmpcipherData);
			if(ui.getHSMHandle() != null){
				UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		} catch (CryptoException e) {
			
			//判断加密机运行状态
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,e.getMessage(),e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		if (DecData == null) {
			logger.error("----->SM2私钥解密时：解密出的数据为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"SM2私钥解密时：解密出的数据为空");
		}
		return DecData;
	}
	

	/**
	 * RSA私钥加密
	 * 
	 * @param KeyNum
	 * @param priKey
	 * @param PlainData
	 * @return
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */

	private byte[] myRSAPriKeyEncrypt(int KeyNum,byte[] priKey, byte[] PlainData)
			throws BaseCryptoException, DisconnectHSMException {
		// RSA private-key encryption, with the same handle release and disconnect handling as the
		// other device calls.
		byte[] EncData = null;
		RSAPrivateKey CSSPPriKey = null;

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		
		/* 按明文密钥加密时 */
		if (KeyNum == 0) {
			CSSPPriKey = Convert.makePrivateKey(priKey);
		}
		try {
			EncData = ui.getCipherInterface().rsaPrivateKeyEncrypt(ui.getDeviceHandle(), KeyNum,
					CSSPPriKey, PlainData);
			if(ui.getHSMHandle() != null){
				UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		} catch (CryptoException e) {
			//判断加密机运行状态
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,e.getMessage(),e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		if (EncData == null) {
			logger.error("----->RSA私钥加密时：解密出的数据为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"RSA私钥加密时：解密出的数据为空");
		}
		return EncData;
	}
			
}
