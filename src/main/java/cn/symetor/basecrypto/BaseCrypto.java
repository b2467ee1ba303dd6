/*
 * Wraps cryptographic operations behind one facade that runs in one of three modes held in static
 * fields: a software library, a JNI library, or a pool of hardware security modules picked per
 * security node. cryptoInit records the mode. For the pool mode it also resolves the node's pool,
 * starts the pool and registers a load counter for each device, and checkInterfaceInit blocks most
 * calls until then. Most operations pair a public method, which retries up to RETRYNUM times on
 * DisconnectHSMException, with a private method ending in 0. That private method borrows an
 * interface and handle from myGetCipherInterfaceAndHandle, calls the device, probes it with
 * checkHsmAvailability when the call fails, and gives the handle back through freeHandle. Around
 * these sit key, padding and chunking helpers, certificate and PKCS#12 parsing, and thin wrappers
 * over the pool management service and the per-device load counters.
 */
package cn.symetor.basecrypto;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.DeviceHandle;
import com.ccb.crypto.HashCtx;
import com.ccb.crypto.MacCtx;
import com.ccb.crypto.RSAKeyPair;
import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.crypto.SM2Cipher;
import com.ccb.crypto.SM2KeyPair;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2PublicKey;
import com.ccb.crypto.SM2Sign;
import com.ccb.crypto.SM3Ctx;
import com.ccb.crypto.SymCtx;
import com.ccb.cryptosoftdean.NisCrypto;
import com.ccb.hsmpool.entity.HSMHandle;
import com.ccb.hsmpool.service.HSMPoolManagerService;
import com.ccb.hsmpool.service.HSMPoolOperationService;
import com.ccb.hsmpool.service.impl.HSMPoolManagerServiceImpl;
import com.ccb.hsmpool.service.impl.HSMPoolOperationServiceImpl;
import com.dean.aadtcert.certutil.DaKeyConverter;
import com.dean.jce.provider.JDKPKCS12KeyStore4Cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Symmetric encryption and decryption paths: the key and parameter checks, the padding and
 * cipher-interface calls, the chunked handling of large payloads, and the retry loops around the HSM.
 */
/**
 * @Title BaseCrypto.java
 * @Description 数据加解密封装程序包，实现满足应用系统加密业务需求
 *              提供Rsa密钥密钥的生成、对称密钥和随机数的生成，数据的加密、解密，签名、验签
 */
public class BaseCrypto {

	/**
	 * Mode chosen by cryptoInit. It is static, so every instance sees the same value, including
	 * the fresh instances some methods create for hashing. A value of 0 means no mode was ever
	 * set, and checkInterfaceInit rejects calls while it is 0.
	 */
	private static int g_HsmFlag = 0;
	/**
	 * Pool identifier resolved from the node in cryptoInit. myGetCipherInterfaceAndHandle borrows
	 * devices from this pool and freeHandle returns them to it, so the class serves one pool at a
	 * time.
	 */
	private static String HsmPoolID = "";
	/**
	 * Set true only at the end of a successful cryptoInit and cleared only by a successful
	 * cryptoFinal. Together with g_HsmFlag it is what checkInterfaceInit tests.
	 */
	private static boolean g_initFlag = false;
	private static final Log logger = LogFactory.getLog(BaseCrypto.class);
	/**
	 * Number of attempts the public wrappers make when their private step throws
	 * DisconnectHSMException. Once all five attempts have disconnected, the wrapper throws a
	 * BaseCryptoException that reports the count.
	 */
	public static final int RETRYNUM = 5;

	/**
	 * Has an empty body and changes no state. cryptoInit is still required before other
	 * operations.
	 */
	public void kmcInit() throws BaseCryptoException {}

	public void kmcEnd() throws BaseCryptoException {}

	/**
	 * Passes only when cryptoInit has completed and recorded a non-zero mode. Otherwise it throws
	 * with error code "1", the code this class uses for its failures.
	 */
	private void checkInterfaceInit() throws BaseCryptoException {
		if (g_initFlag && (g_HsmFlag != 0)) {
			return;
		}
		String errcode = String.valueOf(1);
		throw new BaseCryptoException(errcode, "BaseCrypto 接口没有被初始化，请先初始化该接口，再调用运算");
	}

	/**
	 * Rejects a null authCode. nodeID must be non-null only when modeFlag selects the HSM pool,
	 * because only that mode maps the node to a pool.
	 */
	public void cryptoInit(String authCode, String nodeID, int modeFlag) throws BaseCryptoException {
		if (authCode == null) {
			logger.error("----->cryptoInit：参数 [authCode]认证码 为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoInit：参数 [authCode]认证码 为空");
		}
		if ((modeFlag == Constant.Hsm) && (nodeID == null)) {
			logger.error("----->cryptoInit：参数 [nodeID] 安全节点号为空 ");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoInit：参数 [nodeID] 安全节点号为空");
		}

		// Once the interface is initialised the mode is fixed, and a second call that asks for a
		// different mode is refused. Moving to another mode needs cryptoFinal first, which clears
		// g_initFlag.
		if (g_initFlag && (g_HsmFlag != modeFlag)) {
			logger.error("----->接口已经初始化 , 且第一次初始化的策略与第二次不同，这样的操作是不允许的 , 请确认后在调用");

			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "接口已经初始化 , 且第一次初始化的策略与第二次不同，这样的操作是不允许的 , 请确认后在调用");
		}
		// A repeat call in HSM mode logs a warning and returns without touching the pool, so the
		// pool is started once. Repeat calls in Soft or Jni mode fall through and simply store the
		// same flag again.
		if (g_initFlag && (g_HsmFlag == Constant.Hsm)) {
			logger.error("----->警告：接口已经被初始化......！");
			return;
		}

		switch (modeFlag) {
		case Constant.Soft:
			g_HsmFlag = Constant.Soft;
			break;
		case Constant.Jni:
			g_HsmFlag = Constant.Jni;
			break;
		case Constant.Hsm:
			g_HsmFlag = Constant.Hsm;
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();

			// Resolves which pool serves this node. HsmPoolID is stored before initHSMPool runs,
			// so a failing pool start leaves the pool ID and the HSM mode recorded while
			// g_initFlag stays false.
			SecNodeAndHSMPoolRelation HsmPool = getSecNodeAndHSMPoolRelation(nodeID);

			HsmPoolID = HsmPool.getHsmPoolID();
			try {
				hosi.initHSMPool(HsmPoolID);
				// Registers a load counter for each device listed for the pool. addRunTimeInfo
				// skips devices that already have an entry, so repeated initialisation does not
				// create duplicates.
				for (HSMPoolAndHSMRelation relation : getHSMPoolAndHSMRelation(HsmPoolID)) {
					addRunTimeInfo(relation.getHsmID());
				}
			} catch (CryptoException e) {
				logger.error("----->初始化加密机池出错！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "initHSMPool 错误 " + e.getMessage() + "加密机池ID=[" + HsmPoolID + "]" + "安全节点SecNode=[" + nodeID + "]", e);
			}
			break;
		default:
			logger.error("----->初始化BaseCryto接口时参数 [modeFlag] 不合法  modeFlag = " + modeFlag);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "初始化BaseCryto接口时参数 [modeFlag] 不合法modeFlag = " + modeFlag);
		}
		// Reached only after the chosen mode has been set up. An unknown modeFlag throws in the
		// default branch and leaves the flag unchanged.
		g_initFlag = true;
	}

	/**
	 * nodeID is tested before the init flag. In HSM mode a null nodeID is therefore reported even
	 * when the interface was already finalised.
	 */
	public void cryptoFinal(String nodeID) throws BaseCryptoException {
		if ((g_HsmFlag == Constant.Hsm) && (nodeID == null)) {
			logger.error("----->cryptoFinal：参数[nodeID]安全节点号为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoFinal：参数[nodeID]安全节点号为空");
		}
		if (!(g_initFlag)) {
			logger.error("----->接口没有初始化，不允许单独调用Final操作 ，请确认后再调用 谢谢！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "接口没有初始化，不允许单独调用Final操作");
		}

		// Soft and Jni modes hold no shared resource here, so only the HSM branch does work: it
		// resolves the node's pool again and finalises it. g_HsmFlag keeps its value, and
		// cryptoInit will accept any mode afterwards because g_initFlag becomes false.
		switch (g_HsmFlag) {
		case Constant.Soft:

			break;
		case Constant.Jni:

			break;

		case Constant.Hsm:
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			SecNodeAndHSMPoolRelation HsmPool = getSecNodeAndHSMPoolRelation(nodeID);
			try {
				hosi.finalHSMPool(HsmPool.getHsmPoolID());
			} catch (CryptoException e) {

				logger.error("----->结束加密机池出错！");

				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage() + "安全节点=[" + nodeID + "]" + "加密机池=[" + HsmPool.getHsmPoolID() + "]", e);
			}
			break;
		default:
			return;
		}
		// Cleared only when finalisation succeeded. A CryptoException from finalHSMPool leaves the
		// interface marked as initialised.
		g_initFlag = false;
	}

	/**
	 * A null input is rejected before the init check, so that error appears even on an
	 * uninitialised interface. HSM and Soft modes use the package's Base64 class, and Jni mode
	 * uses the JNI library's encoder, whose CryptoException is wrapped with the mode and input
	 * length.
	 */
	public byte[] base64Encode(byte[] binData) throws BaseCryptoException {
		if (binData == null) {
			logger.error("----->base64编码时：参数[binData]待编码数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "base64编码时：参数[binData]待编码数据为空");
		}

		checkInterfaceInit();

		byte[] retEnc = null;

		if ((g_HsmFlag == Constant.Hsm) || (g_HsmFlag == Constant.Soft)) {
			retEnc = Base64.encode(binData);
			if (retEnc == null) {
				logger.error("----->Base64编码返回的数据为空！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "调用加密机或软件库Base64编码返回的数据为空, 待编码的数据长度为=[" + binData.length + "]");
			}
		} else if (g_HsmFlag == Constant.Jni) {
			try {
				retEnc = com.ccb.jnisoftcrypto.Base64.encodeBase64(binData);
				if (retEnc == null) {
					logger.error("----->Base64编码返回的数据为空！");
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "调用JNI库Base64编码返回的数据为空, 待编码的数据长度为=[" + binData.length + "]");
				}
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "运算模式为=[" + g_HsmFlag + "]" + e.getMessage() + "待编码的数据长度为=[" + binData.length + "]", e);
			}
		}
		return retEnc;
	}

	/**
	 * Mirrors base64Encode: the same mode split, with a null result from either decoder turned
	 * into an exception that carries the mode and the input length.
	 */
	public byte[] base64Decode(byte[] base64Data) throws BaseCryptoException {
		if (base64Data == null) {
			logger.error("----->base64解码时：参数[base64Data]待解码数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "base64解码时：参数[base64Data]待解码数据为空");
		}
		checkInterfaceInit();

		byte[] retDec = null;

		if ((g_HsmFlag == Constant.Hsm) || (g_HsmFlag == Constant.Soft)) {
			retDec = Base64.decode(base64Data);
			if (retDec == null) {
				logger.error("----->Base64解码返回的数据为空！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "运算模式为=[" + g_HsmFlag + "]" + "Base64解码返回的数据为空" + "待解码的数据长度为=[" + base64Data.length + "]");
			}
		} else if (g_HsmFlag == Constant.Jni) {
			try {
				retDec = com.ccb.jnisoftcrypto.Base64.decodeBase64(base64Data);
				if (retDec == null) {
					logger.error("----->Base64解码返回的数据为空！");
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "运算模式为=[" + g_HsmFlag + "]" + "Base64解码返回的数据为空" + "待解码的数据长度为=[" + base64Data.length + "]");
				}

			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "运算模式为=[" + g_HsmFlag + "]" + e.getMessage() + "待解码的数据长度为=[" + base64Data.length + "]", e);
			}
		}
		return retDec;
	}

	/**
	 * Encrypts the key material of a SymmetricKey under the device key at key.getkeyNum(). The
	 * result is the encrypted key followed by the last 24 bytes of the input key field, the layout
	 * that CsymEncrypt0 and CsymDecrypt0 later split, taking the iv from its tail. An input key
	 * shorter than 24 bytes makes the final copy throw.
	 */
	public byte[] SymKeyEncrypt(SymmetricKey key) throws BaseCryptoException {
		// Checks run in this order: key content, then algorithm, then index. The index must be
		// positive here, whereas symEncrypt0 also accepts 0.
		if (key.getkey() == null) {
			logger.error("----->加密对称密钥时：输入参数  对称密钥为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加密对称密钥时： 输入参数：对称密钥内容为空");
		} else if (key.getalg() <= 0) {
			logger.error("----->加密对称密钥时：输入参数： 对称算法alg=[" + key.getalg() + "]小于或等于0");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加密对称密钥时：输入参数 ： 对称算法alg=[" + key.getalg() + "]小于或等于0");
		} else if (key.getkeyNum() <= 0) {
			logger.error("----->加密对称密钥时：输入参数：密钥索引号keyIndex=[" + key.getkeyNum() + "]小于等于0");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加密对称密钥时：输入参数：密钥索引号keyIndex=[" + key.getkeyNum() + "]小于等于0");
		}
		checkInterfaceInit();
		// Derives the raw key bytes for the algorithm from the key field. Those bytes, not the
		// whole field, become the plaintext that is encrypted below.
		byte[] Local_Key = Convert.getKey(key.getalg(), key.getkey());
		SymmetricKey symKey = new SymmetricKey();
		symKey.setalg(key.getalg());
		symKey.setkyeNum(key.getkeyNum());
		symKey.setkey("12345678123456781234567812345678".getBytes());
		// Goes through the public symEncrypt, so this call gets the disconnect retries and the
		// 32-byte key-field check of symEncrypt0. The index copied from the caller's key travels
		// with the request.
		byte[] CipherKey = BaseCrypto.this.symEncrypt(symKey, Local_Key);
		if (CipherKey == null) {
			logger.error("----->加密对称密钥时：返回的密文密钥为空，算法alg=[" + key.getalg() + "]，密钥索引号keyIndex=[" + key.getkeyNum()
					+ "]");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "加密对称密钥时：返回的密文密钥为空，算法alg=[" + key.getalg() + "]，密钥索引号keyIndex=[" + key.getkeyNum()
					+ "]");
		}
		// result: encrypted key followed by the last 24 bytes of the input key
		byte[] ret = new byte[CipherKey.length + 24];
		System.arraycopy(CipherKey, 0, ret, 0, CipherKey.length);
		System.arraycopy(key.getkey(), key.getkey().length - 24, ret, CipherKey.length, 24);
		return ret;
	}



	 
	 /**
	  * Reverses SymKeyEncrypt. It decrypts everything except the last 24 bytes, then rebuilds a
	  * 32-byte key field by appending as many trailer bytes as the recovered key is short of 32.
	  */
	 public byte[] SymKeyDecrypt(SymmetricKey key) throws BaseCryptoException{
	        if (key.getkey() == null) {
	            logger.error("----->解密对称密钥时：输入参数  对称密钥为空 ");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时： 输入参数：对称密钥内容为空");
	        }
	        if (key.getalg() <= 0) {
	            logger.error("----->解密对称密钥时：输入参数： 对称算法alg=[" + key.getalg() + "]小于或等于0");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：输入参数 ：对称算法alg=[" + key.getalg() + "]小于或等于0");
	        }
	        if (key.getkeyNum() <= 0) {
	            logger.error("----->解密对称密钥时：输入参数：密钥索引号 keyIndex=[" + key.getkeyNum() + "]小于等于0");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：输入参数：密钥索引号 keyIndex=[" + key.getkeyNum() + "]小于等于0");
	        }

	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        /*    截取需要解密的对称密钥字节流  */
	        byte[] Local_Key = new byte[key.getkey().length - 24];
	        // Keeps everything before the 24-byte trailer. An input shorter than 24 bytes has
	        // already failed on the array size just above.
	        System.arraycopy(key.getkey(), 0, Local_Key, 0, key.getkey().length - 24);

	        /*        二次解密        */
	        SymmetricKey symKey = new SymmetricKey();
	        symKey.setalg(key.getalg());
	        symKey.setkyeNum(key.getkeyNum());
	        symKey.setkey("12345678123456781234567812345678".getBytes());
	        // Uses the public symDecrypt, so padding is removed and disconnects are retried before
	        // the length test below.
	        byte[] PlainKey = this.symDecrypt(symKey, Local_Key);
	        if (PlainKey == null) {
	            logger.error("----->解密对称密钥时：返回的明文密钥为空，密钥索引号keyIndex=[" + key.getkeyNum() + "]，算法alg=[" + key.getalg() + "]");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：返回的明文密钥为空，密钥索引号keyIndex=[" + key.getkeyNum() + "]，算法alg=[" + key.getalg() + "]");
	        }
	        // The result is always 32 bytes: the recovered key first, then the tail of the input
	        // filling the rest. For a 16-byte recovered key, bytes 16 to 31 are the last 16 bytes
	        // of the input, which are also the last 16 of its 24-byte trailer.
	        byte[] ret = new byte[32];
	        switch (PlainKey.length) {
	            // An 8-byte key takes the whole 24-byte trailer, so bytes 8 to 31 are that
	            // trailer.
	            case 8:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 24, ret, PlainKey.length, 24);
	                break;
	            case 16:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 16, ret, PlainKey.length, 16);
	                break;
	            // A 24-byte key leaves room for 8 bytes, the last 8 of the trailer.
	            case 24:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 8, ret, PlainKey.length, 8);
	                break;
	            // A 32-byte key fills the result on its own, and no trailer bytes are copied.
	            case 32:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                break;
	            // Any other length is rejected, and the message lists 8, 16, 24 and 32 as the
	            // accepted sizes.
	            default: {
	                logger.error("----->解密对称密钥时：解密出的明文密钥长度plainKey.length=[" + PlainKey.length + "]不合法(合法值应该是8/16/24/32)，算法alg=[" + key.getalg() + "]");
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode, "解密对称密钥时：解密出的明文密钥长度plainKey.length=[" + PlainKey.length + "]不合法(合法值应该是8/16/24/32)，算法alg=[" + key.getalg() + "]");
	            }
	        }
	        return ret;
	    }
	 
	 
	 /**
	  * Fills randLen bytes by asking the device for 256 bytes at a time, with a shorter final
	  * request. For randLen 600, LoopNum is 3: two 256-byte requests fill bytes 0 to 511 and the
	  * last asks for 88 bytes for 512 to 599. The caller owns ui and returns it to the pool.
	  */
	 private byte[] myGenBigRandData(int randLen, CipherInterfaceAndHandle ui) throws BaseCryptoException {
	        byte[] ranData = new byte[randLen];
	        byte[] TmpBuff = new byte[256];
	        int LoopNum = 0;
	        // Ceiling division. An exact multiple of 256, such as 512, gives two full requests and
	        // no short one.
	        if (randLen % 256 == 0) {
	            LoopNum = randLen / 256;
	        } else {
	            LoopNum = randLen / 256 + 1;
	        }
	        int i = 0;
	        try {
	            for (i = 0; i < LoopNum; i++) {
	                // The last iteration asks only for the remainder, so the output is exactly
	                // randLen bytes and no extra random data is discarded.
	                if (LoopNum == i + 1) {
	                    TmpBuff = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), randLen - i * 256);
	                    if (TmpBuff == null) {
	                        logger.error("----->生成大随机数(大于256)时：返回的随机数为空，要生成的随机数长度randLen=[" + randLen + "]，最后一个分组长度为[" + (randLen - i * 256) + "]");
	                        String errcode = String.valueOf(1);
	                        throw new BaseCryptoException(errcode, "生成大随机数(大于256)时：返回的随机数为空，要生成的随机数长度randLen=[" + randLen + "]，最后一个分组长度为[" + (randLen - i * 256) + "]");
	                    }
	                    System.arraycopy(TmpBuff, 0, ranData, i * 256, randLen - i * 256);
	                } else {
	                    TmpBuff = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), 256);
	                    if (TmpBuff == null) {
	                        logger.error("----->生成大随机数(大于256)时：要生成的随机数长度randLen=[" + randLen + "]，i=[" + i + "]");
	                        String errcode = String.valueOf(1);
	                        throw new BaseCryptoException(errcode, "生成大随机数(大于256)时：要生成的随机数长度randLen=[" + randLen + "]，i=[" + i + "]");
	                    }
	                    System.arraycopy(TmpBuff, 0, ranData, i * 256, 256);
	                }
	            }
	        } catch (CryptoException e) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, e.getMessage() + "要生成的随机数长度randLen=[" + randLen + "]", e);
	        }
	        return ranData;
	    }

	    /**
	     * Retries genRand0 on DisconnectHSMException. Any other BaseCryptoException is rethrown as
	     * it is, unlike most wrappers here, which wrap it once more.
	     */
	    public byte[] genRand(int randLen) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        byte[] randData = null;

	        int i = 0;
	        for (i = 0; i < RETRYNUM; i++) {
	            try {
	                randData = genRand0(randLen);
	                break;
	            } catch (DisconnectHSMException e) {
	                continue;
	            } catch (BaseCryptoException e) {
	                throw e;
	            }
	        }
	        // i reaches RETRYNUM only when every attempt disconnected, because a success breaks
	        // out of the loop with i below RETRYNUM.
	        if (i == RETRYNUM) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
	        }
	        return randData;
	    }

	    /**
	     * Requests up to 256 bytes in one device call and larger amounts through myGenBigRandData,
	     * using one borrowed handle for the whole request.
	     */
	    private byte[] genRand0(int randLen) throws BaseCryptoException, DisconnectHSMException {
	        // Checked before a handle is borrowed, so a non-positive length fails on the first
	        // attempt without touching a device.
	        if (randLen <= 0) {
	            logger.error("----->生成随机数时：参数[randLen]随机数长度小于等于0 "
	                    + "随机数长度：" + randLen);
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "生成随机数时：参数[randLen]随机数长度小于等于0 "
	                    + "随机数长度：" + randLen);
	        }
	        byte[] ranData = null;
	        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
	        try {
	            if (randLen <= 256) {
	                ranData = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), randLen);
	                if (ranData == null) {
	                    logger.error("----->生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                    String errcode = String.valueOf(1);
	                    throw new BaseCryptoException(errcode, "生成随机数时：返回的随机数为空随机数长度：" + randLen);
	                }
	            } else {
	                ranData = this.myGenBigRandData(randLen, ui);
	                if (ranData == null) {
	                    logger.error("----->生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                    String errcode = String.valueOf(1);
	                    throw new BaseCryptoException(errcode, "生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                }
	            }
	        } catch (CryptoException e) {
	            // On a device error, a fresh connection probe decides what happens next. If the
	            // device no longer answers, the handle goes back marked unavailable and ui is
	            // nulled so the finally block does not return it again. The DisconnectHSMException
	            // then lets genRand try again with another device from the pool.
	            try {
	                this.checkHsmAvailability(ui);
	            } catch (DisconnectHSMException e1) {
	                this.freeHandle(ui, false);
	                ui = null;
	                throw e1;
	            }
	            // The device still answers, so the error is treated as a real failure and is not
	            // retried.
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, e.getMessage() + "要生成随机数的长度randLen=[" + randLen + "]", e);
	        } finally {
	            // On success, and on failures that are not disconnects, the handle goes back to
	            // the pool marked available.
	            if (ui != null) {
	                this.freeHandle(ui, true);
	                ui = null;
	            }
	        }
	        return ranData;
	    }
	 
	    /**
	     * Imports a key into device slot symKeyNum only in HSM mode; in Soft and Jni modes the
	     * call returns without doing anything. There is no retry and no availability probe, so a
	     * CryptoException is wrapped with the index, key length and type and reported at once.
	     */
	    public void putSymKey(int symKeyNum, byte[] cipherKey, int keyType) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        if (g_HsmFlag == Constant.Hsm) {
	            CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
	            try {
	                ui.getCipherInterface().importSymmetricKey(ui.getDeviceHandle(), symKeyNum, cipherKey, keyType);
	            } catch (CryptoException e) {
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode,
	                        "putSymKey:" + e.getMessage() + "密钥索引号keyIndex=[" + symKeyNum + "]," + "要导入的密钥的长度=[" + cipherKey.length + "]," + "密钥类型keyType=[" + keyType + "]", e);
	            } finally {
	                if (ui != null) {
	                    freeHandle(ui, true);
	                    ui = null;
	                }
	            }
	        }
	    }

	    /**
	     * Retries on disconnect. Other failures are wrapped again with the key index added to the
	     * message.
	     */
	    public byte[] exportPubKey(int keyNum) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        byte[] encData = null;

	        int i = 0;
	        for (i = 0; i < RETRYNUM; i++) {
	            try {
	                encData = exportPubKey0(keyNum);
	                break;
	            } catch (DisconnectHSMException e) {
	                continue;
	            } catch (BaseCryptoException e) {
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode,
	                        "exportPubKey:" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
	            }
	        }
	        if (i == RETRYNUM) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
	        }
	        return encData;
	    }

	 
	 



    /**
     * Reads the slot as an RSA public key first and, if the device rejects that, as an SM2 public
     * key, returning whichever serialised form succeeds. The availability probe runs only after
     * both reads have failed.
     */
    private byte[] exportPubKey0(int keyNum) throws BaseCryptoException, DisconnectHSMException {
    checkInterfaceInit();
    if (keyNum <= 0) {
        logger.error("----->从加密机中导出公钥时：参数密钥索引号keyNum=[" + keyNum + "]小于等于0");
        String errcode = String.valueOf(1);
        throw new BaseCryptoException(errcode, "exportPubKey0：参数密钥索引号keyNum=[" + keyNum + "]小于等于0");
    }
    // Key slots belong to the pooled devices, so Soft and Jni modes are refused before a handle is
    // borrowed.
    if (g_HsmFlag != Constant.Hsm) {
        logger.error("----->从加密机中导出公钥时：初始化类型[" + g_HsmFlag + "]不是加密机");
        String errcode = String.valueOf(1);
        throw new BaseCryptoException(errcode, "从加密机中导出公钥时：初始化类型[" + g_HsmFlag + "]不是加密机");
    }
    /*
     *获取加密机的句柄和对象
     */
    CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
    byte[] BpubKey = null;
    try {
        RSAPublicKey PubKey = ui.getCipherInterface().exportRSAPublicKey(ui.getDeviceHandle(), keyNum);
        // A null RSA key raises BaseCryptoException, which the CryptoException handlers do not
        // catch. It skips the SM2 attempt and the handle still goes back as available.
        if (PubKey == null) {
            logger.error("----->从加密机中导出公钥时：从加密机中获取的RSA密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "从加密机中导出公钥时：从加密机中获取的RSA密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
        }
        BpubKey = Convert.RSAPublicKey2Byte(PubKey);
    } catch (CryptoException e) {
        // 不是RSA密钥时按SM2密钥导出
        try {
            // The SM2 read reuses the handle of the failed RSA read, so no second checkout from
            // the pool happens.
            SM2PublicKey sm2PublicKey = ui.getCipherInterface().exportSM2PublicKey(ui.getDeviceHandle(), keyNum);
            if (sm2PublicKey == null) {
                logger.error("----->从加密机中导出公钥时：从加密机中获取的SM2密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "从加密机中导出公钥时：从加密机中获取的SM2密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
            }
            BpubKey = Convert.makeSM2PublicKey2byte(sm2PublicKey);
        } catch (CryptoException e2) {
            /*
             *检查加密机的可用性
             */
            try {
                // Reached only when both the RSA and the SM2 read failed. Only an unreachable
                // device turns into a retryable disconnect; otherwise the SM2 error is reported
                // with the index.
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "exportPubKey0:" + e2.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e2);
        }
    } finally {
        if (ui != null) {
            freeHandle(ui, true);
            ui = null;
        }
    }
    return BpubKey;
}
    /**
     * Writes a key pair into slot keyNum and chooses SM2 when the public key is exactly 64 bytes,
     * the X||Y length getCertInfo returns for SM2, and RSA otherwise. There is no retry loop or
     * availability probe. A CryptoException is wrapped with the algorithm name and the index.
     */
    public void importPubKey(int keyNum, byte[] pubKey, byte[] priKey)
            throws BaseCryptoException {
        checkInterfaceInit();
        /*
         * 获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        if (pubKey.length != 64) {
            // 根据公私钥数据构造RSA密钥对象
            RSAPublicKey rsaPublicKey = Convert.makePublicKey(pubKey);
            RSAPrivateKey rsaPrivateKey = Convert.makePrivateKey(priKey);
            try {
                // The public and private key objects are built from the caller's bytes by Convert
                // before the import call.
                ui.getCipherInterface().importRSAKey(ui.getDeviceHandle(), keyNum, rsaPublicKey, rsaPrivateKey);
            } catch (CryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "importPubKey:(RSA)" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
            } finally {
                if (ui != null) {
                    freeHandle(ui, true);
                    ui = null;
                }
            }
        } else {
            // 64字节公钥按SM2处理，根据公私钥数据构造SM2密钥对象
            SM2PublicKey sm2PublicKey = Convert.makeSM2PublicKey(pubKey);
            SM2PrivateKey sm2PrivateKey = Convert.makeSM2PrivateKey(priKey);
            try {
                ui.getCipherInterface().importSM2Key(ui.getDeviceHandle(), keyNum, sm2PublicKey, sm2PrivateKey);
            } catch (CryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "importPubKey:(SM2)" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
            } finally {
                if (ui != null) {
                    freeHandle(ui, true);
                    ui = null;
                }
            }
        }
    }


    /**
     * Returns from inside the loop on success. The code after the loop therefore runs only when
     * all RETRYNUM attempts ended in DisconnectHSMException.
     */
    public RSAKeyPair generateRSAKeyPair(int bits) throws BaseCryptoException {
        checkInterfaceInit();
        RSAKeyPair Data = null;
        int i = 0;
        for (i = 0; i < RETRYNUM; i++) {
            try {

                Data = generateRSAKeyPair0(bits);
                return Data;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateRSAKeyPair:" + e.getMessage() + "bits=[" + bits + "]", e);
            }
        }
        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
        }
        return Data;
    }
    /**
     * 内部函数生成RSA密钥对
     *
     * @param bits 密钥长度
     * @return RSA密钥对
     * @throws BaseCryptoException
     * @throws DisconnectHSMException
     */
    private RSAKeyPair generateRSAKeyPair0(int bits)
            throws BaseCryptoException, DisconnectHSMException {
        // bits is checked only for being positive. Which key sizes work is left to the device's
        // generateRSAKey.
        checkInterfaceInit();
        if (bits <= 0) {
            logger.error("----->生成RSA密钥对称时：参数[bits] = " + bits + "不合法");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "生成RSA密钥对称时：参数[bits] = " + bits + "不合法");
        }
        /*
         *获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        RSAKeyPair ret = null;
        try {
            // The key pair is produced on the device and returned to the caller. getRSAPubKey and
            // getRSAPriKey then serialise its parts.
            ret = ui.getCipherInterface().generateRSAKey(ui.getDeviceHandle(), bits);
        } catch (CryptoException e) {
            /*
             *检查加密机的可用性
             */
            try {
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            logger.error("----->生成RSA密钥对称时：" + e.getMessage() + "bits=[" + bits + "]");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateRSAKeyPair0:" + e.getMessage() + "bits=[" + bits + "]", e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }
        return ret;
    }
    /**
     * 从生成的RSA密钥对称中获取公钥部分
     *
     * @param rsaKeyPair 对象
     * @return 公钥数据
     * @throws BaseCryptoException
     */
    public byte[] getRSAPubKey(RSAKeyPair rsaKeyPair) throws BaseCryptoException {
        // rsaKeyPair must not be null. A pair without a public key is rejected, not converted.
        RSAPublicKey rsaPublicKey = rsaKeyPair.getRSAPubKey();
        if (rsaPublicKey == null) {
            logger.error("----->getRSAPubKey：从RSA密钥对中获取RSA公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getRSAPubKey：从RSA密钥对中获取RSA公钥为空");
        }
        // Serialises with Convert.RSAPublicKey2Byte, the same conversion exportPubKey0 uses for
        // keys read from a device slot.
        return Convert.RSAPublicKey2Byte(rsaPublicKey);
    }

    /**
     * 从生成的RSA密钥对称中获取私钥部分
     *
     * @param rsaKeyPair 对象
     * @return 私钥数据
     * @throws BaseCryptoException
     */
    public byte[] getRSAPriKey(RSAKeyPair rsaKeyPair) throws BaseCryptoException {
        // rsaKeyPair must not be null. A pair without a private key is rejected.
        RSAPrivateKey rsaPrivateKey = rsaKeyPair.getRsaPrivateKey();
        if (rsaPrivateKey == null) {
            logger.error("----->getRSAPriKey：从RSA密钥对中获取RSA私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getRSAPriKey：从RSA密钥对中获取RSA私钥为空");
        }
        // Serialises the private part with Convert.RSAPrivateKey2Byte, the conversion
        // myGetRSAP12Info also uses for keys taken from PKCS#12 stores.
        return Convert.RSAPrivateKey2Byte(rsaPrivateKey);
    }

    /**
     * 产生SM2密钥对
     *
     * @return SM2密钥对
     * @throws BaseCryptoException
     */
    public SM2KeyPair generateSM2KeyPair() throws BaseCryptoException {
        // Same retry shape as generateRSAKeyPair. There is no argument to validate, so only device
        // availability and a null pair can make it fail.
        checkInterfaceInit();
        SM2KeyPair Data = null;
        int i = 0;
        for (i = 0; i < RETRYNUM; i++) {
            try {

                Data = generateSM2KeyPair0();
                return Data;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateSM2KeyPair:" + e.getMessage(), e);
            }
        }
        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateSM2KeyPair重试[" + i + "]次，没有可用加密机");
        }
        return Data;
    }
    private SM2KeyPair generateSM2KeyPair0()
            throws BaseCryptoException, DisconnectHSMException {
        checkInterfaceInit();
        /*
         *获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        SM2KeyPair sm2KeyPair = null;
        try {
            sm2KeyPair = ui.getCipherInterface().generateSM2Key(ui.getDeviceHandle());
            // A null pair is thrown inside the try as BaseCryptoException, which the
            // CryptoException handler does not catch. The handle therefore still goes back as
            // available, and the wrapper does not retry.
            if (sm2KeyPair == null) {
                logger.error("----->generateSM2KeyPair0：返回的SM2密钥对为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateSM2KeyPair0：返回的SM2密钥对为空");
            }
        } catch (CryptoException e) {
            /*
             *检查加密机的可用性
             */
            try {
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            logger.error("----->generateSM2KeyPair0：" + e.getMessage());
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateSM2KeyPair0:" + e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        return sm2KeyPair;
    }

    /**
     * 从生成的SM2密钥对中获取公钥部分
     *
     * @param sm2KeyPair
     * @return 公钥数据 byte[]
     * @throws BaseCryptoException
     */
    public byte[] getSM2PubKey(SM2KeyPair sm2KeyPair) throws BaseCryptoException {
        // Converts with Convert.makeSM2PublicKey2byte, the conversion exportPubKey0 applies to SM2
        // keys read from a device slot.
        SM2PublicKey sm2publicKey = sm2KeyPair.getSM2PublicKey();
        if (sm2publicKey == null) {
            logger.error("----->getSM2PubKey：从SM2密钥对中获取公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getSM2PubKey：从SM2密钥对中获取公钥为空");
        }
        byte[] ret = Convert.makeSM2PublicKey2byte(sm2publicKey);
        return ret;
    }

    /**
     * 从生成的SM2密钥对中获取私钥部分
     *
     * @param sm2KeyPair
     * @return 私钥数据 byte[]
     * @throws BaseCryptoException
     */
    public byte[] getSM2PriKey(SM2KeyPair sm2KeyPair) throws BaseCryptoException {
        // Converts with Convert.makeSM2PrivateKey2byte. A pair without a private key is rejected,
        // not converted.
        SM2PrivateKey sm2privateKey = sm2KeyPair.getSM2PrivateKey();
        if (sm2privateKey == null) {
            logger.error("----->getSM2PriKey：从SM2密钥对中获取私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getSM2PriKey：从SM2密钥对中获取私钥为空");
        }
        byte[] ret = Convert.makeSM2PrivateKey2byte(sm2privateKey);
        return ret;
    }
    /**
     * 离散工作密钥
     *
     * @param seedBuf 种子，128字节
     * @param sdVersion 种子版本号，0到255
     * @param keyVersion 密钥版本号，0到255
     * @return 128字节长的工作密钥
     * @throws BaseCryptoException 参数不合法或摘要结果不合法时抛出
     */
    public byte[] genWorkKey(byte[] seedBuf, int sdVersion, int keyVersion)
            throws BaseCryptoException {
        // The argument checks run before the init check, so bad input is reported even on an
        // uninitialised interface.
        if (seedBuf == null) {
            logger.error("----->离散工作密钥时：参数[seedBuf]为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[seedBuf]为空");
        }
        if (seedBuf.length != 128) {
            logger.error("----->离散工作密钥时：参数[seedBuf]长度=[" + seedBuf.length + "]不合法");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[seedBuf]长度=[" + seedBuf.length + "]不合法");
        }
        if (sdVersion < 0 || sdVersion > 255) {
            logger.error("----->离散工作密钥时：参数[sdVersion] = ["+sdVersion+"]不在0到255之间！");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[sdVersion] = ["+sdVersion+"]不在0到255之间");
        }
        if (keyVersion < 0 || keyVersion > 255) {
            logger.error("----->离散工作密钥时：参数[keyVersion] = ["+keyVersion+"]不在0到255之间！");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[keyVersion] = ["+keyVersion+"]不在0到255之间");
        }
        checkInterfaceInit();

        // TmpBuff is reused across the four rounds. Every byte of it is overwritten in each round,
        // so nothing carries over from one round to the next.
        byte[] TmpBuff = new byte[64];
        byte[] workBuf = new byte[128];
        // A fresh instance is used for hashing. It shares the static mode and pool state, so it
        // needs no initialisation of its own.
        BaseCrypto BC = new BaseCrypto();
        // 每32字节种子分别与两个版本号异或后做摘要，得到32字节工作密钥片段
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 32; j++) {
                // The XOR uses the low 8 bits of each version, which the range checks keep equal
                // to the whole value. For example, seed byte 0x5A with sdVersion 3 gives 0x59 in
                // the first half, and with keyVersion 0 it stays 0x5A in the second half.
                TmpBuff[j] = (byte) (seedBuf[i * 32 + j] ^ sdVersion);
                TmpBuff[32 + j] = (byte) (seedBuf[i * 32 + j] ^ keyVersion);
            }

            // Goes through digest, which has its own retry loop. A SHA-256 output is 32 bytes, the
            // size of the slot each round fills, and any other length is rejected.
            byte[] HashData = BC.digest(Constant.HASH_SHA256, TmpBuff);
            if (HashData == null || HashData.length != 32) {
                logger.error("----->离散工作密钥时：对数据进行HASH值长度不是32或HASH出来的值为空 ");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "离散工作密钥时：对数据进行HASH值长度不是32或HASH出来的值为空");
            }
            // Round i writes bytes i*32 to i*32+31. Round 2, for example, hashes seed bytes 64 to
            // 95 and fills workBuf bytes 64 to 95, so each quarter of the work key depends only on
            // the matching quarter of the seed and on both versions.
            System.arraycopy(HashData, 0, workBuf, i * 32, HashData.length);
        }
        return workBuf;
    }




	/*
	 * ========================================================================
	 * .功能：校验工作密钥散列时计算数据的MAC值 . 输入：pLocalNodeId --本地节点号
	 * pDestNodeId --对端节点号, seedVersion --根密钥版本号 wkVersion --工作密钥版本号 workKey --工作密钥 32
	 * 工作密钥加密 64 工作密钥MAC . pkgAlgID --数据包加密算法标识 macAlgID --MAC算法标识
	 * ========================================================================
	 */
	public byte[] checkGenWKAlgKMC(byte[] pLocalNodeId, byte[] pDestNodeId, char seedVersion, char wkVersion,
			byte[] workKey, int pkgAlgID, int macAlgID) throws BaseCryptoException {
		String errcode = null;

		if (pLocalNodeId == null) {
			logger.error("----->校验工作密钥散列时：参数[pLocalNodeId]本地节点号为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[pLocalNodeId]本地节点号为空");
		}
		if (pDestNodeId == null) {
			logger.error("----->校验工作密钥散列时：参数[pDestNodeId]对端节点号为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[pLocalNodeId]对端节点号为空");
		}
		if (workKey == null) {
			logger.error("----->校验工作密钥散列时：参数[workKey]工作密钥为空  ");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[workKey]工作密钥为空  ");
		}
		// The work key is read below in 32-byte fields: bytes 32 to 63 become the encryption key
		// and bytes 64 to 95 the MAC key, so exactly 128 bytes are required.
		if (workKey.length != 128) {
			logger.error("----->校验工作密钥散列时：参数[workKey]工作密钥长度=[" + workKey.length + "]不合法  ");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[workKey]工作密钥=[" + workKey.length + "]长度不合法  ");
		}
		if (seedVersion < 0 || seedVersion > 255) {
			logger.error("----->校验工作密钥散列时：参数[seedVersion] = [" + seedVersion + "]不在0到255之间！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[seedVersion] = [" + seedVersion + "]不在0到255之间！");
		}
		if (wkVersion < 0 || wkVersion > 255) {
			logger.error("----->校验工作密钥散列时：参数[wkVersion] = [" + wkVersion + "]不在0到255之间！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "校验工作密钥散列时：参数[wkVersion] = [" + wkVersion + "]不在0到255之间！");
		}

		// 检查底层加密机是否已经连接
		checkInterfaceInit();

		// 根据节点号大小决定字段排列顺序
		byte[] TempBuf = new byte[142];

		// TempBuf holds both node IDs, then two version bytes, then the 128-byte work key. 142
		// bytes leave room for 12 bytes of node IDs; two 6-byte IDs fill it exactly, and longer
		// IDs make the work-key copy throw. Shorter IDs leave trailing zero bytes, which are
		// encrypted too. A false result from Convert.amax2b puts the local ID first, and true puts
		// the destination ID first.
		boolean pLocalNodeIdMaxpDestNodeId = Convert.amax2b(pLocalNodeId, pDestNodeId);
		if (pLocalNodeIdMaxpDestNodeId == false) {
			System.arraycopy(pLocalNodeId, 0, TempBuf, 0, pLocalNodeId.length);
			System.arraycopy(pDestNodeId, 0, TempBuf, pLocalNodeId.length, pDestNodeId.length);
			// The version bytes follow the two IDs whichever order was chosen, because their
			// position depends only on the combined length.
			TempBuf[pLocalNodeId.length + pDestNodeId.length] = (byte) seedVersion;
			TempBuf[pLocalNodeId.length + pDestNodeId.length + 1] = (byte) wkVersion;
			System.arraycopy(workKey, 0, TempBuf, pLocalNodeId.length + pDestNodeId.length + 2, workKey.length);
		} else {
			System.arraycopy(pDestNodeId, 0, TempBuf, 0, pDestNodeId.length);
			System.arraycopy(pLocalNodeId, 0, TempBuf, pDestNodeId.length, pLocalNodeId.length);
			TempBuf[pLocalNodeId.length + pDestNodeId.length] = (byte) seedVersion;
			TempBuf[pLocalNodeId.length + pDestNodeId.length + 1] = (byte) wkVersion;
			System.arraycopy(workKey, 0, TempBuf, pLocalNodeId.length + pDestNodeId.length + 2, workKey.length);
		}

		// 设置对称密钥系统类型和密钥类型
		SymmetricKey symKey = new SymmetricKey();

		// 设置对称密钥
		byte[] TmpKey = new byte[32];
		// Encryption uses work-key bytes 32 to 63 as the 32-byte key field that symEncrypt0
		// requires.
		System.arraycopy(workKey, 32, TmpKey, 0, 32);
		symKey.setkey(TmpKey);

		// 设置算法标识
		symKey.setalg(pkgAlgID);

		// 设置密钥下标
		symKey.setkyeNum(0);

		// 构建BaseCrypto对象
		BaseCrypto BC = new BaseCrypto();

		// 加密数据
		byte[] cipherBuf = BC.symEncrypt(symKey, TempBuf);
		// symEncrypt0 accepts key index 0, because it checks only that the index is not negative.
		// It pads TempBuf to the algorithm's block size, so the MAC input below is the whole
		// padded ciphertext.
		if (cipherBuf == null) {
			logger.error("----->离散工作密钥时：对数据进行对称加密，返回的数据为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散工作密钥时：对数据进行对称加密，返回的数据为空！");
		}

		// 设置对称密钥系统类型和密钥类型
		SymmetricKey symKeyMac = new SymmetricKey();

		byte[] TmpKeyMac = new byte[32];
		// The MAC key comes from work-key bytes 64 to 95. The MAC covers the ciphertext, not
		// TempBuf.
		System.arraycopy(workKey, 64, TmpKeyMac, 0, 32);
		symKeyMac.setkey(TmpKeyMac);

		// 设置算法标识
		symKeyMac.setalg(macAlgID);

		// 设置密钥下标
		symKeyMac.setkyeNum(0);

		// Goes through mac, which retries on disconnect and checks the MAC algorithm ID through
		// Convert.getMacAlg.
		byte[] MacDataValue = BC.mac(symKeyMac, cipherBuf);
		if (MacDataValue == null) {
			logger.error("----->离散工作密钥时：对数据进行Mac运算，返回的数据为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散工作密钥时：对数据进行Mac运算，返回的数据为空！");
		}
		return MacDataValue;
	}

	// 离散验证工作密钥
	public byte[] genVerifyKey(byte[] seedBuf) throws BaseCryptoException {
		// Unlike genWorkKey, seedBuf may be any length here. The result is its SHA-256 digest,
		// checked to be 32 bytes long.
		String errcode = null;

		// 参数合法性校验
		if (seedBuf == null) {
			logger.error("----->离散验证工作密钥时：参数[seedBuf]为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散验证工作密钥时：参数[seedBuf]为空！");
		}

		// 检查加密机是否已经初始化
		checkInterfaceInit();

		// 对数据做哈希运算
		byte[] RetData = digest(Constant.HASH_SHA256, seedBuf);

		// 判断哈希结果是否是32字节长度
		if (RetData == null) {
			logger.error("----->离散验证工作密钥时：对数据进行HASH值为空");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散验证工作密钥时：对数据进行HASH值为空");
		} else if (RetData.length != 32) {
			logger.error("----->离散验证工作密钥时：对数据进行HASH值长度不是32 HASH值长度:" + RetData.length);
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散验证工作密钥时：对数据进行HASH值长度不是32 HASH值长度:" + RetData.length);
		}

		return RetData;
	}

	/**
	 * 按加密机类型获取cipher接口及运算句柄 - 私有内部方法
	 *
	 * @return 接口及句柄信息
	 * @throws BaseCryptoException
	 *             Crypto操作异常
	 */
	private CipherInterfaceAndHandle myGetCipherInterfaceAndHandle() throws BaseCryptoException {
		// Checked again here so a handle is never built while the mode is unset.
		checkInterfaceInit();
		CipherInterfaceAndHandle ret = new CipherInterfaceAndHandle();
		CipherInterface cipherui = null;
		DeviceHandle handle = null;

		// Soft and Jni modes open a new local session on each call. HSM mode instead borrows the
		// device chosen by the pool's getBestHSM and keeps its HSMHandle. freeHandle needs that
		// handle to return the device, and callers test it before updating load counters.
		switch (BaseCrypto.g_HsmFlag) {
		case Constant.Soft:
			cipherui = new NisCrypto();
			try {
				handle = cipherui.openSession(null, 0, 0);
			} catch (CryptoException e) {
				logger.error("----->对称加密：获取软件库运算句柄错误！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case Constant.Jni:
			cipherui = new com.ccb.cryptojni.NisCrypto();
			try {
				handle = cipherui.openSession(null, 0, 0);
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case Constant.Hsm: {
			// 从加密机池中取可用加密机
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			HSMHandle hsmhandle = null;
			try {
				hsmhandle = hosi.getBestHSM(HsmPoolID);
			} catch (Exception e1) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e1.getMessage(), e1);
			}
			// No device was handed out, which is reported as an ordinary failure and not retried.
			if (hsmhandle == null) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "获取加密机句柄信息为空hsmhandle == null");
			}
			cipherui = hsmhandle.getCipherInterface();
			handle = hsmhandle.getHandle();
			ret.setHSMHandle(hsmhandle);
			break;
		}
		// An unrecognised mode leaves both the interface and the handle null in the result.
		default:
			break;
		}
		// In Soft and Jni modes no HSMHandle is set, which is why callers test getHSMHandle() for
		// null before recording load.
		ret.setCipherInterface(cipherui);
		ret.setDeviceHandle(handle);
		return ret;
	}

	/**
	 * 释放运算句柄 - 私有内部方法
	 *
	 * @param ui
	 *            接口及句柄信息
	 * @param HsmavailFlag
	 *            加密机是否可用
	 * @throws BaseCryptoException
	 *             Crypto操作异常
	 */
	private void freeHandle(CipherInterfaceAndHandle ui, boolean HsmavailFlag) throws BaseCryptoException {
		// Soft and Jni sessions are closed. HSM handles go back to the pool together with
		// HsmavailFlag, which the callers set to false only after the availability probe found the
		// device unreachable.
		switch (BaseCrypto.g_HsmFlag) {
		case Constant.Soft:
			try {
				ui.getCipherInterface().closeSession(ui.getDeviceHandle());
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case Constant.Jni:
			try {
				ui.getCipherInterface().closeSession(ui.getDeviceHandle());
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case Constant.Hsm: {
			// 将加密机归还到加密机池
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			try {
				hosi.putBestHSM(HsmPoolID, ui.getHSMHandle(), HsmavailFlag);
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		}
		default:
			break;
		}
		ui = null;
	}

	/**
	 * 后置处理连接异常 - 私有内部方法
	 *
	 * @param ui
	 *            接口及句柄信息
	 * @throws DisconnectHSMException
	 *             连接异常
	 */
	private void checkHsmAvailability(CipherInterfaceAndHandle ui) throws DisconnectHSMException {
		// In Soft and Jni modes the method returns normally. Callers then report every device
		// error as final, and their wrappers never retry in those modes.
		if (BaseCrypto.g_HsmFlag == Constant.Hsm) {
			try {
				// This opens a fresh session to the pooled device's IP and port and closes it
				// again. A null handle or a CryptoException becomes DisconnectHSMException, which
				// symEncrypt treats as retryable.
				DeviceHandle handle = ui.getCipherInterface().openSession(ui.getHSMHandle().getHsmIP(),
						ui.getHSMHandle().getHsmPort(), 1);
				// 检查连接是否异常
				if (handle == null) {
					logger.error("警告：加密机ID[" + ui.getHSMHandle().getHsmID() + "],加密机IP[" + ui.getHSMHandle().getHsmIP()
							+ "]打开会话出错,handle为null.");
					throw new DisconnectHSMException("open handle null");
				}
				// The probe session is closed again straight away; it exists only to test the
				// connection.
				ui.getCipherInterface().closeSession(handle);
			} catch (CryptoException e) {
				logger.error("警告：加密机ID[" + ui.getHSMHandle().getHsmID() + "],加密机IP[" + ui.getHSMHandle().getHsmIP()
						+ "]打开会话出错.");
				throw new DisconnectHSMException(e.getMessage());

			}
		}
	}

	/**
	 * 大数据量加密接口 - 本地方法
	 *
	 * @param plainDataPad
	 *            已填充的待加密数据
	 * @param ui
	 *            - cipher接口
	 * @param alg
	 *            - 加密算法标识
	 * @param keyIndex
	 *            - 密钥存储下标
	 * @param key
	 *            - 密钥
	 * @param iv
	 *            - 密钥初始化向量
	 * @return 已加密的数据
	 * @throws BaseCryptoException
	 *             Crypto基础异常
	 */
	private byte[] myBigDataSymEncrypt(byte[] plainDataPad, CipherInterfaceAndHandle ui, int alg, int keyIndex,
			byte[] key, byte[] iv) throws BaseCryptoException {
		// Ceiling division into 4096-byte chunks. A 9000-byte padded input gives LoopNum 3, with
		// chunks of 4096, 4096 and 808 bytes.
		int LoopNum = 0;

		if (plainDataPad.length % 4096 == 0) {
			LoopNum = plainDataPad.length / 4096;
		} else {
			LoopNum = plainDataPad.length / 4096 + 1;
		}
		// The output has the padded input's length, and each chunk's ciphertext is copied to the
		// offset its plaintext came from.
		byte[] encData = new byte[plainDataPad.length];
		byte[] Tmp = null;
		byte[] TmpPlain = new byte[4096];
		try {
			for (int i = 0; i < LoopNum; i++) {
				if (LoopNum == (i + 1)) {
					byte[] lastblock = new byte[plainDataPad.length - i * 4096];
					System.arraycopy(plainDataPad, i * 4096, lastblock, 0, (plainDataPad.length - i * 4096));
					// In CBC each chunk goes on from the last cipher block of the chunk before.
					Tmp = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, lastblock);

				} else {
					System.arraycopy(plainDataPad, i * 4096, TmpPlain, 0, 4096);
					Tmp = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, TmpPlain);
					// With a null iv, no chaining value is carried, and each chunk is encrypted on
					// its own with the same arguments.
					if (iv != null) {
						// The next iv is the last iv.length bytes of this chunk's ciphertext. For
						// a 16-byte iv that is ciphertext bytes 4080 to 4095 of the chunk.
						iv = Arrays.copyOfRange(Tmp, 4096 - iv.length, 4096);
					}

				}
				// Chunk i lands at offset i*4096. A CryptoException from any chunk abandons the
				// whole result and is wrapped as BaseCryptoException.
				System.arraycopy(Tmp, 0, encData, i * 4096, Tmp.length);
			}
			return encData;
		} catch (CryptoException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
	}

	/**
	 * 使用密钥加密数据
	 *
	 * @param symKey
	 *            - 对称密钥
	 * @param plainData
	 *            - 待加密明文
	 * @return 加密后的密文
	 * @throws BaseCryptoException
	 *             Crypto操作异常
	 */
	public byte[] symEncrypt(SymmetricKey symKey, byte[] plainData) throws BaseCryptoException {
		// 加密机是否初始化
		this.checkInterfaceInit();
		byte[] encData = null;
		int i;

		// Only DisconnectHSMException leads to another attempt. Validation and device errors are
		// wrapped once more and thrown at once.
		for (i = 0; i < RETRYNUM; i++) {
			try {
				encData = symEncrypt0(symKey, plainData);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}

		// 判断循环结束的原因，是重试次数用完了，还是算法异常等其它原因
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "symEncrypt 重试[" + i + "]次，没有可用加密机");
		}
		return encData;
	}


    /**
     * Checks the key field, then derives the device algorithm, iv and raw key from it through
     * Convert. It pads the plaintext to the algorithm's block size and encrypts it with mode flag
     * 0, in one call or in 4096-byte chunks when the padded data is larger. Error messages show
     * the key as asterisks.
     */
    private byte[] symEncrypt0(SymmetricKey symKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        // These checks repeat on each retry attempt, but their inputs do not change between
        // attempts, so a bad argument fails on the first one.
        if (symKey.getkey() == null) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a  ");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a ");
        }
        // The key field must be exactly 32 bytes, because Convert derives both the raw key and the
        // iv from it.
        if (symKey.getkey().length != 32) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\u4e0d\u5408\u6cd5  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\uff1a" + symKey.getkey().length);
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a \u8f93\u5165\u53c2\u6570\uff1a\u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\u4e0d\u5408\u6cd5  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\uff1a" + symKey.getkey().length);
        }
        if (symKey.getalg() <= 0) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a \u5bf9\u79f0\u7b97\u6cd5\u5c0f\u4e8e\u6216\u7b49\u4e8e0 \u7b97\u6cd5\u503c\uff1a" + symKey.getalg());
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bf9\u79f0\u7b97\u6cd5\u5c0f\u4e8e\u6216\u7b49\u4e8e0 \u7b97\u6cd5\u503c\uff1a" + symKey.getalg());
        }
        // Index 0 is allowed here, unlike SymKeyEncrypt and CsymEncrypt0, which require a positive
        // index.
        if (symKey.getkeyNum() < 0) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7 \u5c0f\u4e8e0 \u5bc6\u94a5\u7d22\u5f15\u53f7\uff1a" + symKey.getkeyNum());
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7 \u5c0f\u4e8e0 \u5bc6\u94a5\u7d22\u5f15\u53f7\uff1a" + symKey.getkeyNum());
        }
        if (plainData == null) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a\uff01");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a\uff01");
        }
        int alg = 0;
        byte[] iv = null;
        byte[] key = null;
        int PadTag = 0;
        byte[] plainDataPad = null;
        try {
            alg = Convert.getCSSPSymmAlg(symKey.getalg());
            iv = Convert.getiv(symKey.getalg(), symKey.getkey());
            key = Convert.getKey(symKey.getalg(), symKey.getkey());
            // Block size in bytes for the device algorithm. Only 8 and 16 are handled, and
            // symDecrypt0 uses the same value to strip the padding again.
            PadTag = Convert.getPadTag(alg);
            if (PadTag != 8 && PadTag != 16) {
                BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616) PAD\u7684\u6807\u5fd7\uff1a" + PadTag);
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616) PAD\u7684\u6807\u5fd7\uff1a" + PadTag);
            }
            // Padding comes first, so the 4096-byte limit below applies to the padded length.
            plainDataPad = Convert.dataPadAdd(PadTag, plainData);
        } catch (BaseCryptoException e) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f6c\u6362\u7b97\u6cd5\u6216iv\u6216key\u6216PAD\u9519\u8bef\uff01");
            final String errcode = String.valueOf(1);
            // Wraps conversion or padding failures with the algorithm. alg still reads 0 in the
            // message if getCSSPSymmAlg itself failed.
            throw new BaseCryptoException(errcode, "symEncrypt0:" + e.getMessage() + "\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]", e);
        }
        byte[] encData = null;
        // The handle is borrowed only after all local preparation has succeeded, so argument and
        // padding errors never tie up a pooled device.
        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
        try {
            // Exactly 4096 padded bytes still go in one call. From 4097 bytes on, the chunked path
            // is used.
            if (plainDataPad.length <= 4096) {
                encData = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, symKey.getkeyNum(), key, iv, plainDataPad);
            } else {
                encData = myBigDataSymEncrypt(plainDataPad, ui, alg, symKey.getkeyNum(), key, iv);
            }
            if (encData == null) {
                BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]");
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]");
            }
            // The load count is the padded byte count and is kept only for pooled devices.
            // UpdateSymPressValue records it only while collection is switched on.
            if (ui.getHSMHandle() != null) {
                UpdateSymPressValue(ui.getHSMHandle().getHsmID(), plainDataPad.length);
            }
        } catch (CryptoException e) {
            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e2) {
                this.freeHandle(ui, false);
                ui = null;
                throw e2;
            }
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symEncrypt0:" + e.getMessage() + "\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]", e);
        } finally {
            if (ui != null) {
                this.freeHandle(ui, true);
                ui = null;
            }
        }
        return encData;
    }

    /**
     * Same retry contract as symEncrypt, written as a while loop. i advances only on
     * DisconnectHSMException, and the break after a successful call leaves it below RETRYNUM.
     */
    public byte[] CsymEncrypt(final SymmetricKey symKey, final byte[] plainData) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] encData = null;
        int i = 0;
        while (i < RETRYNUM) {
            try {
                encData = this.CsymEncrypt0(symKey, plainData);
            } catch (DisconnectHSMException e) {
                ++i;
                continue;
            } catch (BaseCryptoException e2) {
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e2.getMessage(), e2);
            }
            break;
        }
        if (i == RETRYNUM) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "CsymEncrypt \u91cd\u8bd5[" + i + "]\u6b21\uff0c\u6ca1\u6709\u53ef\u7528\u52a0\u5bc6\u673a");
        }
        return encData;
    }

    /**
     * Encrypts data with a key field in the layout SymKeyEncrypt produces: an encrypted key
     * followed by a 24-byte trailer. The encrypted key goes to the device with mode flag 1 instead
     * of 0, and the iv comes from the last 16 trailer bytes. It runs only in HSM mode, in a single
     * call with no chunking.
     */
    private byte[] CsymEncrypt0(final SymmetricKey symKey, final byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        if (symKey.getkey() == null) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a ");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a \u8f93\u5165\u53c2\u6570\uff1a\u5bf9\u79f0\u5bc6\u94a5\u5185\u5bb9\u4e3a\u7a7a");
        }
        if (symKey.getalg() <= 0) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a \u5bf9\u79f0\u7b97\u6cd5=[" + symKey.getalg() + "]\u5c0f\u4e8e\u6216\u7b49\u4e8e0");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bf9\u79f0\u7b97\u6cd5[" + symKey.getalg() + "]" + "\u4e0d\u5408\u6cd5");
        }
        // The index must be positive here, whereas CsymDecrypt0 also accepts 0.
        if (symKey.getkeyNum() <= 0) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "] \u5c0f\u4e8e0");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7[" + symKey.getkeyNum() + "]" + "\u4e0d\u5408\u6cd5");
        }
        if (plainData == null) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a");
        }
        int alg = 0;
        byte[] iv = null;
        // Key field length minus 24. A field shorter than 24 bytes makes this allocation throw
        // before the try block.
        final byte[] key = new byte[symKey.getkey().length - 24];
        int PadTag = 0;
        byte[] plainDataPad = null;
        try {
            alg = Convert.getCSSPSymmAlg(symKey.getalg());
            final byte[] Local_iv = new byte[16];
            // The iv material is the last 16 bytes. For a 40-byte field, bytes 0 to 15 are the
            // encrypted key, bytes 16 to 39 the trailer, and the iv is derived from bytes 24 to
            // 39.
            System.arraycopy(symKey.getkey(), symKey.getkey().length - 16, Local_iv, 0, 16);
            iv = Convert.getiv(symKey.getalg(), Local_iv);
            System.arraycopy(symKey.getkey(), 0, key, 0, symKey.getkey().length - 24);
            PadTag = Convert.getPadTag(alg);
            if (PadTag != 8 && PadTag != 16) {
                BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616),PadTag=[" + PadTag + "]");
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616),PadTag=[" + PadTag + "]");
            }
            plainDataPad = Convert.dataPadAdd(PadTag, plainData);
        } catch (BaseCryptoException e) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f6c\u6362\u7b97\u6cd5\u6216iv\u6216key\u6216PAD\u9519\u8bef\uff01");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "CsymEncrypt0:" + e.getMessage() + "keyIndex=[" + symKey.getkeyNum() + "],alg=[" + symKey.getalg() + "]", e);
        }
        byte[] encData = null;
        // The mode test comes after padding, so in Soft or Jni mode argument and padding errors
        // are reported before the mode error.
        if (BaseCrypto.g_HsmFlag != Constant.Hsm) {
            BaseCrypto.logger.error("----->\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6\u673a\uff0c \u4e0d\u80fd\u8fdb\u884c\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6\u673a\uff0c \u4e0d\u80fd\u8fdb\u884c\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6");
        }
        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
        try {
            // The whole padded input goes in one call whatever its size, unlike symEncrypt0.
            encData = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 1, alg, symKey.getkeyNum(), key, iv, plainDataPad);
            if (encData == null) {
                BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09");
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09");
            }
            if (ui.getHSMHandle() != null) {
                UpdateSymPressValue(ui.getHSMHandle().getHsmID(), plainDataPad.length);
            }
        } catch (CryptoException e) {
            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e2) {
                this.freeHandle(ui, false);
                ui = null;
                throw e2;
            }
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "CsymEncrypt0:" + e.getMessage() + "keyIndex=[" + symKey.getkeyNum() + "],alg=[" + symKey.getalg() + "]", e);
        } finally {
            if (ui != null) {
                this.freeHandle(ui, true);
                ui = null;
            }
        }
        return encData;
    }

    /**
     * Decrypts in 4096-byte chunks with the same ceiling division as encryption. When an iv is
     * given, the next iv is taken from the ciphertext chunk just decrypted, not from its output,
     * which is how CBC decryption continues across a chunk boundary.
     */
    private byte[] myBigDataSymDecrypt(final byte[] cipherData, final CipherInterfaceAndHandle ui, final int alg, final int keyIndex, final byte[] key, byte[] iv) throws BaseCryptoException {
        int LoopNum = 0;
        if (cipherData.length % 4096 == 0) {
            LoopNum = cipherData.length / 4096;
        } else {
            LoopNum = cipherData.length / 4096 + 1;
        }
        // Sized to the ciphertext. Padding is still present here and symDecrypt0 removes it
        // afterwards.
        final byte[] DecData = new byte[cipherData.length];
        byte[] Tmp = null;
        try {
            for (int i = 0; i < LoopNum; ++i) {
                if (LoopNum == i + 1) {
                    final byte[] lastBlock = new byte[cipherData.length - i * 4096];
                    System.arraycopy(cipherData, i * 4096, lastBlock, 0, cipherData.length - i * 4096);
                    Tmp = ui.getCipherInterface().symDerypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, lastBlock);
                } else {
                    final byte[] block = new byte[4096];
                    System.arraycopy(cipherData, i * 4096, block, 0, 4096);
                    Tmp = ui.getCipherInterface().symDerypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, block);
                    if (iv != null) {
                        // For a 16-byte iv this is ciphertext bytes 4080 to 4095 of the chunk, the
                        // same iv myBigDataSymEncrypt used for the following chunk.
                        iv = Arrays.copyOfRange(block, 4096 - iv.length, 4096);
                    }
                }
                System.arraycopy(Tmp, 0, DecData, i * 4096, Tmp.length);
            }
        } catch (CryptoException e) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        }
        return DecData;
    }

    /**
     * Retry wrapper for symDecrypt0, in the same while-loop form as CsymEncrypt.
     */
    public byte[] symDecrypt(final SymmetricKey symKey, final byte[] cipherData) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] decData = null;
        int i = 0;
        while (i < RETRYNUM) {
            try {
                decData = this.symDecrypt0(symKey, cipherData);
            } catch (DisconnectHSMException e) {
                ++i;
                continue;
            } catch (BaseCryptoException e2) {
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e2.getMessage(), e2);
            }
            break;
        }
        if (i == RETRYNUM) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symDecrypt \u91cd\u8bd5[" + i + "]\u6b21\uff0c\u6ca1\u6709\u53ef\u7528\u52a0\u5bc6\u673a");
        }
        return decData;
    }

	
	

			
	/**
	 * private symDecrypt0
	 * 使用加密机对一段数据进行数据类型的对称解密
	 *@param symKey  对称密钥结构<br>
	 *                                     1.对称密钥内容  k  obligate<br>
	 *                                     2.对称密钥算法代码  alg  obligate<br>
	 *                                     3.对称密钥索引号  keyNum  obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *@return                       返回解密后的明文
	 *@throws  BaseCryptoException
	 */
	private byte[] symDecrypt0(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException, DisconnectHSMException {
		
		   /*检查对称密钥的键值，不能为null*/   
				if(symKey.getkey() == null){  
				    logger.error("----->对称解密时：输入参数  对称密钥为空 ");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "对称加密时： "+
							"输入参数：对称密钥内容为空");
				}
				else{     
					/*程序使用的用户密钥长度是32个字节*/ 
					if(symKey.getkey().length !=32){  
				        logger.error("----->对称解密时：输入参数  对称密钥长度=["+symKey.getkey().length+"]不合法");       //打印错误日志
						String errcode = String.valueOf(1);
						throw new BaseCryptoException(errcode, 
								"对称加密时： 输入参数：对称密钥长度=["+symKey.getkey().length+"]不合法");
					}
				}
				/*检查对称密钥的算法代码*/
				if((symKey.getalg() <= 0) ){
			        logger.error("----->对称解密时：输入参数： 对称算法小于或等于0");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "对称加密时："+
							"输入参数 ："+"对称算法["+symKey.getalg()+"]不合法");
				}
				/*检查对称密钥的索引号*/
				if(symKey.getkeyNum() <0){  
			        logger.error("----->对称解密时：输入参数：密钥索引号 小于0");       //打印错误日志
					String errcode = String.valueOf(1);                         
					throw new BaseCryptoException(errcode, "对称加密时："+
						"输入参数 ："+"密钥索引号["+symKey.getkeyNum()+"]不合法");
				}
				/*检查待解密数据*/
				if(cipherData == null){
			        logger.error("对称解密时：输入参数：密文信息为空");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, 
							"对称加密时："+"输入参数：密文信息为空");
				}
				
//		对称解密 数据类型
		  int alg = 0;
		  byte[] DecData = null; 
		  byte[] iv = null;
		  byte[] key = null;
		  
		  try{
			  alg = Convert.getCSSPSymmAlg(symKey.getalg() );  
			  /*获取对称算法的初始化向量iv*/
			    iv = Convert.getiv(symKey.getalg(),symKey.getkey());
			  /*从用户密钥k中获取对称密钥key*/
	          key = Convert.getKey(symKey.getalg(),symKey.getkey());
  	          // A null derived key is reported inside the try and then wrapped by the catch below,
  	          // which adds the index and the algorithm.
  	          if(key == null){
			      logger.error("----->对称解密时：转换后的对称密钥为空" );       //打印错误日志
		          String errcode = String.valueOf(1);
			      throw new BaseCryptoException(errcode,  
					  "对称解密时：转换后的对称密钥为空");
		          }        
		  }
		  catch(BaseCryptoException e){    
       
			logger.error("对称解密时：转换算法，iv，key时错误！");       //打印错误日志
			String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode,  
	       			"symDecrypt0:" + e.getMessage()+ 
	       			"keyIndex=[" + symKey.getkeyNum() + 
      		        "],alg=[" + symKey.getalg()+"]",e);	
		    }
	    	    	 
	      // Placeholder only; the device result replaces it below.
	      DecData = new byte[cipherData.length];  //开辟与待解密数据长度相等的空间
	      int DelPadTag = 0;
		  byte[] DelDecData = null;
		  
		  // The handle is borrowed after key derivation, so conversion errors do not hold a pooled
		  // device.
		  CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
   	      try {
  		     /*对称数据解密，大数据分段处理*/
		  	  if (cipherData.length <=4096){
			     // Ciphertext up to 4096 bytes is decrypted in one call. Longer input goes through
			     // myBigDataSymDecrypt, which carries the iv from chunk to chunk.
			     DecData=ui.getCipherInterface().symDerypt(ui.getDeviceHandle(),0,
					alg,symKey.getkeyNum(),key,iv,cipherData);
      	      }
		      else{
		         DecData = myBigDataSymDecrypt(cipherData, ui, alg, symKey.getkeyNum(), key, iv);
		      }
		     /*检查解密有效性*/
		     if (DecData == null){
  		        logger.error("----->对称解密时：解密出的数据为空");       //打印错误日志
		        String errcode = String.valueOf(1);
		        throw new BaseCryptoException(errcode,  
		            "对称解密时：解密出的数据为空");			
    	     }
		     /*统计解密数据流量*/
		     if(ui.getHSMHandle() != null)
		     {
		        // Counts ciphertext bytes, the same amount symEncrypt0 recorded as padded
		        // plaintext.
		        UpdateSymPressValue(ui.getHSMHandle().getHsmID(),cipherData.length);
		     }
		     /*去除对称算法的Pad*/  
		     try {
		        // Padding is removed with the algorithm's block size after the device call. A
		        // BaseCryptoException from here is not a CryptoException, so it skips the
		        // availability probe and the handle still goes back as available.
		        DelPadTag = Convert.getPadTag(alg);
		        if (DelPadTag != 8 && DelPadTag !=16){
			     logger.error("----->对称解密时：去PAd的标志不是8或者16");       //打印错误日志
			     String errcode = String.valueOf(1);
		         throw new BaseCryptoException(errcode,
		        		"对称解密时："+"去PAd的标志不是8或者16"+ 
			            ",DelPadTag=["+DelPadTag +"]");
		        }
				DelDecData = Convert.dataPadDel(DelPadTag, DecData);//去掉Pad
			 /*检查去PAD的有效性*/ 
			    if (DelDecData == null){
		          logger.error("----->对称解密时：去PAd后的数据为空");       //打印错误日志
		          String errcode = String.valueOf(1);
		          throw new BaseCryptoException(errcode,
			        "对称解密时：去PAd后的数据为空");
			    }
		      } catch (BaseCryptoException e) {   /*错误处理*/
		        logger.error("----->对称解密：去Pad时错误！");     //打印错误日志
		        String errcode = String.valueOf(1);
		        throw new BaseCryptoException(errcode,
	 			"symDecrypt0"+"去Pad时:" + e.getMessage()+ 
	  			   "keyIndex=[" + symKey.getkeyNum() + 
	  		        "],alg=[" + symKey.getalg()+"]",e);	
		      }
            } catch (CryptoException ea) {  //加密机出现错误
    			try {
					checkHsmAvailability(ui);
				} catch (DisconnectHSMException e) {
				       freeHandle(ui,false);
				       ui = null;
				       throw e;
				}
            	String errcode = String.valueOf(1);
            	throw new BaseCryptoException(errcode,
    			   "symDecrypt0:" + ea.getMessage() + 
    			   "keyIndex=[" + symKey.getkeyNum() + 
    		        "],alg=[" + symKey.getalg()+"]",ea);					 
 			}
 			finally{
 				if(ui != null){
 				    freeHandle(ui,true);
 				    ui = null;
 				}
 			}
 		// Returns the unpadded plaintext, not DecData.
 		return DelDecData;      
	}
	
	/**
	 * CsymDecrypt
	 * 使用加密机对一段数据进行数据类型的对称解密(密文密钥解密)
	 * 加密机断开时重试，重试次数为5次
	 *@param symKey  对称密钥结构<br>
	 *					obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *					               obligate<br>
	 *@return    byte[]           返回解密后的明文<br>
	 *                                     obligate<br>
	 *@throws  BaseCryptoException
	 */
	public byte[] CsymDecrypt(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException {
		
		checkInterfaceInit(); /*检查加密机的初始化结果*/		
		
		byte []decData = null;
		int i = 0;
		// A for loop whose continue advances i. The break after a successful call leaves i below
		// RETRYNUM, so the test after the loop fails only when every attempt disconnected.
		for (i = 0; i < RETRYNUM; i++){
			try {
				decData = CsymDecrypt0(symKey,cipherData);
			}catch (DisconnectHSMException e) {
				continue;
			}catch(BaseCryptoException e){
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break; 
		}
		if (i == RETRYNUM){
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, 
					"CsymDecrypt "+"重试["+i+"]次，没有可用加密机");
		}
		return decData; 
	}

	/**
	 * CsymDecrypt0
	 * 使用加密机对一段数据进行数据类型的对称解密(密文密钥解密)
	 *@param symKey  对称密钥结构<br>
	 *                        1.对称密钥内容  k  obligate<br>
	 *                        2.对称密钥算法代码  alg  obligate<br>
	 *                        3.对称密钥索引号  keyNum  obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *					                                 obligate<br>
	 *@return                          返回解密后的明文，byte[]型<br>
	 *                                             obligate<br>
	 *@throws  BaseCryptoException
	 */
	private byte[] CsymDecrypt0(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException, DisconnectHSMException {
		
//	       检查对称密钥的键值，不能为null
			if(symKey.getkey() == null){  
			    logger.error("----->密文密钥对称解密时：输入参数  对称密钥为空");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "密文密钥对称加密时： "+
						"输入参数：对称密钥内容为空");
			}
			
//			检查对称密钥的算法代码
			if((symKey.getalg() <= 0) ){
		        logger.error("----->密文密钥对称解密时：输入参数： 对称算法小于或等于0");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "密文密钥对称加密时："+
						"输入参数 ："+"对称算法["+symKey.getalg()+"]不合法");
			}
			
//			检查对称密钥的索引号
			if(symKey.getkeyNum() <0){  
		        logger.error("----->密文密钥对称解密时：输入参数：密钥索引号 小于0");       //打印错误日志
				String errcode = String.valueOf(1);                         
				throw new BaseCryptoException(errcode, "密文密钥对称加密时："+
					"输入参数 ："+"密钥索引号 ["+symKey.getkeyNum()+"]不合法");
			}
//			检查待解密数据
			if(cipherData == null){
		        logger.error("密文密钥对称解密时：输入参数：密文信息为空");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, 
						"密文密钥对称加密时："+"输入参数：密文信息为空");
			}
			
			
//		对称解密 数据类型
	      int alg = 0;
		  byte[] DecData = null; 
		  byte[] iv = null;      
		  // Same split as CsymEncrypt0. All but the last 24 bytes are the encrypted key for the
		  // device, and a field shorter than 24 bytes throws here, before any check of the mode.
		  byte[] key = new byte[symKey.getkey().length-24];
		  
		  try{
			  alg = Convert.getCSSPSymmAlg(symKey.getalg() );  

			  /*密钥内容的最后16个字节用于生成iv，去掉最后24个字节为密文密钥*/
			  byte []Local_iv = new byte[16];
			  System.arraycopy(symKey.getkey(),symKey.getkey().length -16,Local_iv,0,16);
			  /*获取对称算法的初始化向量iv*/
			    iv = Convert.getiv(symKey.getalg(),Local_iv);
			    System.arraycopy(symKey.getkey(),0,key,0,symKey.getkey().length-24);
			   
		  }
		  catch(BaseCryptoException e){    
       
			logger.error("密文密钥对称解密时：转换算法，iv，key时错误");       //打印错误日志
			String errcode = String.valueOf(1);
	        throw new BaseCryptoException(errcode,  
			  "CsymDecrypt0:" + e.getMessage()+ 
	       	"keyIndex=[" + symKey.getkeyNum() + 
    		"],alg=[" + symKey.getalg()+"]",e);	
		  }
	    	    	 
	      DecData = new byte[cipherData.length];  //开辟与待解密数据长度相等的空间
	      int DelPadTag = 0;
		  byte[] DelDecData = null;
		  
	      // Unlike CsymEncrypt0, the mode is tested after key derivation. Outside HSM mode the
	      // else branch throws.
	      if (g_HsmFlag == Constant.Hsm){
	     	 // The whole ciphertext goes to the device in one call with mode flag 1. There is no
	     	 // 4096-byte chunking on this path.
	     	 CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
	   	     try {
	  		     /*对称数据解密*/
			     DecData=ui.getCipherInterface().symDerypt(ui.getDeviceHandle(),1,
					alg,symKey.getkeyNum(),key,iv,cipherData);
			      /*检查解密有效性*/
			     if (DecData == null){
	  		        logger.error("----->密文密钥对称解密时：解密出的数据为空");       //打印错误日志
			        String errcode = String.valueOf(1);
			        throw new BaseCryptoException(errcode,  
			            "密文密钥对称解密时：解密出的数据为空");			
	    	     }
			     /*统计解密数据流量*/
			     if(ui.getHSMHandle() != null)
			     {
			        UpdateSymPressValue(ui.getHSMHandle().getHsmID(),cipherData.length);
			     }
			     /*去除对称算法的Pad*/         
			     try {
			        DelPadTag = Convert.getPadTag(alg);
			        if (DelPadTag != 8 && DelPadTag !=16){
				     logger.error("----->密文密钥对称解密时：去PAd的标志不是8或者16");       //打印错误日志
				     String errcode = String.valueOf(1);
			         throw new BaseCryptoException(errcode,
			        	"密文密钥对称解密时：去PAd"+"["+DelPadTag+"]的标志不是8或者16");
			        }
					// Uses the same block size as CsymEncrypt0 padded with, taken from the
					// converted algorithm.
					DelDecData = Convert.dataPadDel(DelPadTag, DecData);//去掉Pad
				 /*检查去PAD的有效性*/ 
				    if (DelDecData == null){
			          logger.error("----->密文密钥对称解密时：去PAd后的数据为空");       //打印错误日志
			          String errcode = String.valueOf(1);
			          throw new BaseCryptoException(errcode,
				        "对称解密时：去PAd后的数据为空");
				    }
			      } catch (BaseCryptoException e) {   /*错误处理*/
			        logger.error("----->密文密钥对称解密：去Pad时错误！");     //打印错误日志
			        String errcode = String.valueOf(1);
			        throw new BaseCryptoException(errcode,
		 			"CsymDecrypt0"+":" + e.getMessage()+ 
		  			   "keyIndex=[" + symKey.getkeyNum() + 
		  		        "],alg=[" + symKey.getalg()+"]",e);	
			      }
	            } catch (CryptoException ea) {  //加密机出现错误
	    			try {
						checkHsmAvailability(ui);
					} catch (DisconnectHSMException e) {
					       freeHandle(ui,false);
					       ui = null;
					       throw e;
					}
	            	String errcode = String.valueOf(1);
	            	throw new BaseCryptoException(errcode,
	    			   "CsymDecrypt0:" + ea.getMessage() + 
	    			   "keyIndex=[" + symKey.getkeyNum() + 
	    		        "],alg=[" + symKey.getalg()+"]",ea);					 
	 			}
	 			finally{
	 				if(ui != null){
	 				    freeHandle(ui,true);
	 				    ui = null;
	 				}
	 			}
     	      return DelDecData;      
	      }
		   else{
			logger.error("----->没有初始化加密机，不能进行密文密钥对称解密");
		    String errcode = String.valueOf(1);
	        throw new BaseCryptoException(errcode,  
		       "没有初始化加密机，不能进行密文密钥对称解密");
		   }
	      	
	}
	
	 /**
     * myRSApubKeyEncrypt
     * 用RSA密钥对进行公钥加密
     *
     *------------------------------------------------------------------------------
     *      参数          | 是否必填  |           描述
     *-----------------------------------------------------------------------------
     *     KeyNum           true     密钥索引号，为0时使用传入的公钥
     *     pubKey           true     用户公钥信息格式 byte[]
     *     plainData        true     待加密信息格式 byte[]
     *------------------------------------------------------------------------------
     *@return              byte[]          返回加密后的密文信息
     *@throws  BaseCryptoException
     */
	
	private byte[] myRSApubKeyEncrypt(int KeyNum,byte[] pubKey, byte[] plainData) 
		throws BaseCryptoException, DisconnectHSMException{
        
		byte[] EncData = null;      //存储加密后的密文信息
		RSAPublicKey CSSPPubKey = null;
		
		CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
		
		/*转换公钥的存贮方式*/
		if(KeyNum == 0){
		   // Index 0 builds the key from the caller's bytes. For other indexes CSSPPubKey stays
		   // null and the device call receives only the index.
		   CSSPPubKey = Convert.makePublicKey(pubKey);
		}
		
		try {	
			/*用户公钥加密*/
			EncData=ui.getCipherInterface().rsaPublicKeyEncrypt(ui.getDeviceHandle(),KeyNum,CSSPPubKey,plainData);
		    /*检查加密有效性*/
			if (EncData == null){
				 logger.error("----->RSA公钥加密时：加密返回的密文为空");       //打印错误日志
			     String errcode = String.valueOf(1);
		         throw new BaseCryptoException(errcode,  
			        "RSA公钥加密时：加密返回的密文为空");
			}
			
			/*统计RSA运算次数*/
			if(ui.getHSMHandle() != null)
			{
			   // RSA and SM2 operations each add one unit to the asymmetric load counter, whatever
			   // the data size.
			   UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		}
		catch(CryptoException ea){    /*加密机出现错误*/
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e) {
			       freeHandle(ui,false);
			       ui = null;
			       throw e;
			}
		    String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, ea.getMessage(), ea);
		}
		
		finally{
			if(ui != null){
			    freeHandle(ui,true);
			    ui = null;
			}
		}
		
		return EncData; //如果没有发生异常，该语句就能被执行到
	}
	 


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
		byte[] EncData = null;
		SM2PublicKey CSSPPubKey = null;
		
		CipherInterfaceAndHandle ui= myGetCipherInterfaceAndHandle();
		
		// Index 0 builds the SM2 key from the caller's 64 key bytes. For other indexes the key
		// object stays null and only the index reaches the device.
		if (KeyNum == 0) {
			CSSPPubKey = Convert.makeSM2PublicKey(pubKey);
		}
		try {
			SM2Cipher TmpEncData = ui.getCipherInterface()
					.sm2PublicKeyEncrypt(ui.getDeviceHandle(), KeyNum, CSSPPubKey,plainData);

			// The device may return c1 as 65 bytes with a leading 04 byte or as 64 bytes. A
			// 65-byte c1 with any other first byte is rejected.
			if(TmpEncData.getc1().length == 65
					&& (TmpEncData.getc1())[0] != 0x04){
				logger.error("----->SM2公钥加密时：加密返回的密文c1的第一个字节不是04");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,"SM2公钥加密时：加密返回的密文c1的第一个字节不是04");
			}
			
			/** c1为65字节且首字节为04时，需剔除首字节后拼接 **/
			
			if(TmpEncData.getc1().length == 65
					&& (TmpEncData.getc1())[0] == 0x04){
				
				// The output is c1 without its first byte, then c2, then c3. For a 65-byte c1, a
				// 20-byte c2 and a 32-byte c3 the length is 64 + 20 + 32 = 116.
				int Len = (TmpEncData.getc1().length - 1) + TmpEncData.getc2().length + TmpEncData.getc3().length;
				EncData = new byte[Len];
				//剔除第一个字节 "04"
				System.arraycopy(TmpEncData.getc1(), 1, EncData, 0, TmpEncData.getc1().length - 1);
				System.arraycopy(TmpEncData.getc2(), 0, EncData, TmpEncData.getc1().length - 1, TmpEncData.getc2().length);
				System.arraycopy(TmpEncData.getc3(), 0, EncData, TmpEncData.getc1().length - 1 + TmpEncData.getc2().length, TmpEncData.getc3().length);
			}
			
			/** c1为64字节时直接拼接，不需要进行特殊处理 **/
			
			if(TmpEncData.getc1().length == 64){
				// A 64-byte c1 is copied as it is, which gives the same 64-byte prefix as the
				// stripped case.
				int Len = TmpEncData.getc1().length  + TmpEncData.getc2().length + TmpEncData.getc3().length;
				EncData = new byte[Len];	
				
				System.arraycopy(TmpEncData.getc1(), 0, EncData, 0, TmpEncData.getc1().length);
				System.arraycopy(TmpEncData.getc2(), 0, EncData, TmpEncData.getc1().length, TmpEncData.getc2().length);
				System.arraycopy(TmpEncData.getc3(), 0, EncData, TmpEncData.getc1().length + TmpEncData.getc2().length, TmpEncData.getc3().length);
			}
			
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

		// Any other c1 length leaves EncData null and ends here, after the handle has already gone
		// back as available.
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
		for (i = 0; i < RETRYNUM; i++) {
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
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"pubKeyEncrypt 重试[" + i + "]次，没有可用加密机");
		}
		return encData;
	}

	private byte[] pubKeyEncrypt0(int alg, int KeyNum, byte[] pubKey,
			byte[] plainData) throws BaseCryptoException, DisconnectHSMException {

		// A stored key, meaning a positive KeyNum, needs no key bytes. Otherwise pubKey is
		// mandatory.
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
		if (alg == Constant.RSA_KEY) {
			// The RSA and SM2 helpers borrow and return their own handles, so this dispatcher
			// holds no device itself.
			EncData = myRSApubKeyEncrypt(KeyNum, pubKey, plainData);
		} else if (alg == Constant.SM2_KEY) {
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

		checkInterfaceInit();
		
		byte[] encData = null;
		int i = 0;
		// 如果加密机不可用重试5次
		for (i = 0; i < RETRYNUM; i++) {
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
		if (i == RETRYNUM) {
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
		if (alg == Constant.RSA_KEY) {
			EncData = myRSAPriKeyEncrypt(KeyNum,priKey, PlainData);
			if (EncData == null) {
				logger.error("----->私钥加密后密文数据为空");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,"私钥加密后密文数据为空");
			}
		} else if (alg == Constant.SM2_KEY) {
			// SM2 private-key encryption is refused outright, before any handle is borrowed.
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
		checkInterfaceInit();
		
		byte [] decData = null;
		int i = 0;
		// 如果加密机不可用重试5次
		for (i = 0; i < RETRYNUM; i++) {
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
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"priKeyDecrypt 重试[" + i + "]次，没有可用加密机");
		}
		return decData;
	}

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
		
		// SM2 ciphertext must be in the c1||c2||c3 layout that mySM2pubKeyEncrypt writes, with c1
		// as 64 bytes.
		if (alg == Constant.RSA_KEY) {
			DecData = myRSApriKeyDecrypt(KeyNum,priKey, cipherData);
		} else if (alg == Constant.SM2_KEY) {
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
		byte[] DecData = null;
		RSAPrivateKey CSSPPriKey = null;

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		
		/* 按明文密钥解密时 */
		if (KeyNum == 0) {
			// Index 0 uses the caller's private key bytes. Any other index leaves the key null and
			// only the index reaches the device.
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

		// Tested after the finally block, so a null result still returns the handle as available
		// before the method fails.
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
		// Splits the ciphertext into a 64-byte c1, a variable c2 and a 32-byte c3. A 100-byte
		// input gives a 4-byte c2 at offsets 64 to 67, and an input shorter than 96 bytes makes
		// the c2 allocation throw.
		byte[] c1 = new byte[64];
		byte[] c3 = new byte[32];
		byte[] c2 = new byte[cipherData.length - 96];

		/** 密文顺序：c1 c2 c3 **/
		System.arraycopy(cipherData, 0, c1, 0, 64);
		System.arraycopy(cipherData, 64, c2, 0, cipherData.length - 96);
		System.arraycopy(cipherData, cipherData.length - 32, c3, 0, 32);

		// The SM2Cipher is built before a handle is borrowed, so malformed lengths fail without
		// taking a device.
		SM2Cipher TmpcipherData = new SM2Cipher(c1, c2, c3);

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		/* 按明文密钥解密时 */
		if (KeyNum == 0) {
			// Converted after the handle is borrowed and outside the try block.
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
		// Raw RSA private-key operation on PlainData. priKeySign0 reaches the same device call
		// through myRSApriKeySign, after building the DigestInfo block.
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
			


    /**
     * RSA公钥解密
     *
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    private byte[] myRSApubKeyDecrypt(int KeyNum, byte[] pubKey,
                                      byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
        // Raw public-key operation. myRSApubKeyVerify makes the same device call but adds a
        // signature-length check for supplied keys.
        byte[] DecData = null;
        RSAPublicKey CSSPPubKey = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        if (KeyNum == 0) // KeyNum=0 公钥字节串方式
        {
            CSSPPubKey = Convert.makePublicKey(pubKey);
        }

        try {
            DecData = ui.getCipherInterface().rsaPublicKeyDecrypt(
                    ui.getDeviceHandle(), KeyNum, CSSPPubKey, cipherData);
            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }
        if (DecData == null) {
            logger
                    .error("----->RSA公钥解密时：加密返回的密文为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA公钥解密时："
                            + "加密返回的密文为空");
        }
        return DecData;
    }

    /**
     * 公钥解密
     *
     * @param alg
     *            解密密钥类型（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    public byte[] pubKeyDecrypt(int alg, int KeyNum, byte[] pubKey,
                                byte[] cipherData) throws BaseCryptoException {

        checkInterfaceInit();
        byte[] decData = null;
        int i = 0;
        // 加密机连接不可用时重新获取加密机，最多重试5次
        for (i = 0; i < RETRYNUM; i++) {
            try {
                decData = pubKeyDecrypt0(alg, KeyNum, pubKey, cipherData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }
        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "pubKeyDecrypt 重试["
                    + i + "]次，没有可用加密机");
        }

        return decData;
    }

    /**
     * 公钥解密
     *
     * @param alg
     *            解密密钥类型（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    private byte[] pubKeyDecrypt0(int alg, int KeyNum, byte[] pubKey,
                                  byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
        // 参数合法性检查
        // 1. KeyNum<=0 pubKey == null
        if (KeyNum <= 0 && pubKey == null) {
            logger.error("----->公钥解密时：输入参数[pubKey]公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时：输入参数[pubKey]公钥为空");
        }

        // 2. cipherData == null
        if (cipherData == null) {
            logger
                    .error("----->公钥解密时：输入参数[cipherData]：密文数据信息为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时："
                            + "输入参数[cipherData]：密文数据信息为空");
        }

        // Only RSA is handled. SM2 public-key decryption is refused, and other alg values are
        // rejected.
        if (alg == Constant.RSA_KEY) {
            return myRSApubKeyDecrypt(KeyNum, pubKey, cipherData);
        }

        else if (alg == Constant.SM2_KEY) {
            logger
                    .error("----->不支持SM2公钥解密");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "不支持SM2公钥解密");
        }

        else {

            logger
                    .error("----->公钥解密时：输入参数[alg]： 不是SM2或RSA alg = "
                            + alg);
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时："
                            + "输入参数[alg]： 不是SM2或RSA alg = " + alg);
        }

    }

    /*--------------------------------------------------------------------------*
     * RSA私钥签名 参数： KeyNum 密钥编号 0：使用传入的私钥 >0：使用设备中指定的私钥
     *           priKey          转换后的RSA私钥
     *           plainData       待签名运算的数据（摘要编码与HASH值拼接后的数据）
     * 返回值：    签名后数据
     *--------------------------------------------------------------------------*/
    private byte[] myRSApriKeySign(int KeyNum, RSAPrivateKey priKey,
                                   byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        // Takes an already converted key, which is null when a stored key is used, and the
        // prefix-plus-hash block built by priKeySign0. This method only performs the private-key
        // operation and counts it.
        byte[] signCipherData = null; // 签名值的byte[]格式
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            signCipherData = ui.getCipherInterface().rsaPrivateKeyEncrypt(
                    ui.getDeviceHandle(), KeyNum, priKey, plainData);
            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (signCipherData == null) {
            logger
                    .error("----->RSA私钥签名时：签名值为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA私钥签名时："
                            + "签名值为空");
        }

        return signCipherData;
    }

    /**
     * SM2私钥签名运算
     *
     * @param PID
     *            签名机制编号
     * @param alg
     *            SM2签名算法标识
     * @param KeyNum
     *            密钥编号0代表传入的私钥，其他代表密钥表中下标
     * @param priKey
     *            转换后的SM2私钥
     * @param plainData
     *            待签名的数据信息
     * @exception BaseCryptoException
     * */
    private SM2Sign mySM2priKeySign(int PID, int alg, int KeyNum,
                                    SM2PrivateKey priKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException {

        SM2Sign signCipherData = null; // 签名值SM2Sign格式
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            // Both accepted PID values make the same sm2Sign call, and alg carries the hash
            // identifier priKeySign0 chose. Any other PID throws BaseCryptoException inside the
            // try; the CryptoException handler does not catch it, so the handle goes back as
            // available.
            if (PID == Constant.SM2_KEY_WITH_SM3) {
                signCipherData = ui.getCipherInterface().sm2Sign(
                        ui.getDeviceHandle(),
                        alg,
                        KeyNum, priKey, plainData);
            } else if (PID == Constant.SM2_KEY_WITH_SM3_PID) {
                signCipherData = ui.getCipherInterface().sm2Sign(
                        ui.getDeviceHandle(),
                        alg,
                        KeyNum, priKey, plainData);
            } else {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "SM2 " + "签名算法输入错误 alg = "
                        + PID);
            }

            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (signCipherData == null) {
            logger
                    .error("----->SM2私钥签名时：签名值为空 ");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "SM2私钥签名时："
                            + "签名值为空");
        }

        return signCipherData;
    }

    /**
     * 私钥签名
     *
     * @param alg
     *            签名机制编号（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的私钥， >0：使用设备中指定的私钥
     * @param priKey
     *            私钥
     * @param plainData
     *            待签名的明文数据
     * @return 签名结果
     * @exception BaseCryptoException
     * */
    public byte[] priKeySign(int alg, int KeyNum, byte[] priKey, byte[] plainData)
            throws BaseCryptoException {
        checkInterfaceInit();
        byte[] signData = null;
        int i = 0;
        for (i = 0; i < RETRYNUM; i++) {
            try {
                // Retries the whole signing step on disconnect, including the digest computed
                // inside it.
                signData = priKeySign0(alg, KeyNum, priKey, plainData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);

            }
        }
        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "priKeySign 重试["
                    + i + "]次，没有可用加密机");
        }
        return signData;
    }

    /**
     * 私钥签名
     *
     * @param alg
     *            签名机制编号（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的私钥， >0：使用设备中指定的私钥
     * @param priKey
     *            私钥
     * @param plainData
     *            待签名的明文数据
     * @return 签名结果
     * @exception BaseCryptoException
     * */
    private byte[] priKeySign0(int alg, int KeyNum, byte[] priKey,
                               byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        // 参数合法性检查
        // 1. KeyNum<=0 priKey == null
        byte[] signCipherData = null; // 签名值的byte[]格式
        if (KeyNum <= 0 && priKey == null) {
            logger.error("----->私钥签名时：输入参数[priKey]  私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "私钥签名时："
                            + "输入参数[priKey]  私钥为空");
        }

        // 2. plainData == null
        if (plainData == null) {
            logger
                    .error("----->私钥签名时：输入参数[plainData]：明文数据信息为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "私钥签名时："
                            + "输入参数[plainData]：明文数据信息为空");
        }

        // 变 量 声 明 与 初 始 化

        RSAPrivateKey CSSPPriKey = null; // 转换后的CSSP 格式的RSA私钥
        SM2PrivateKey SM2PriKey = null; // 转换后的CSSP 格式的SM2私钥

        byte[] head = null; // 摘要编号下对应的ASN1编码部分
        int headLen = 0; // head 的长度
        int HASHALG = 0; // Hash算法编号

        // SM2签名算法标识：0x20 / 0x21 = 密钥用途
        int SM2SignAlg = 0;

        // 中间变量声明与初始化
        byte[] signPlinData = null; // 待签名运算的明文数据信息
        byte[] HashValue = null; // 待签名的明文数据的HASH值

        // 根据签名机制 初始化 head , headLen, HASHALG 数据
        switch (alg) {
            // RSA mechanisms pair a digest with the DigestInfo prefix from Constant, and that
            // prefix is placed before the hash in the block that gets signed.
            case Constant.RSA_KEY_WITH_MD5: {
                head = Constant.MD5_DIGEST_INFO;
                headLen = head.length;
                HASHALG = Constant.HASH_MD5;
                break;
            }
            case Constant.RSA_KEY_WITH_SHA1: {
                head = Constant.SHA1_DIGEST_INFO;
                headLen = head.length;
                HASHALG = Constant.HASH_SHA1;
                break;
            }
            case Constant.RSA_KEY_WITH_SHA256: {
                head = Constant.SHA256_DIGEST_INFO;
                headLen = head.length;
                HASHALG = Constant.HASH_SHA256;
                break;
            }
            case Constant.RSA_KEY_WITH_SHA384: {
                head = Constant.SHA384_DIGEST_INFO;
                headLen = head.length;
                HASHALG = Constant.HASH_SHA384;
                break;
            }
            case Constant.RSA_KEY_WITH_SHA512: {
                head = Constant.SHA512_DIGEST_INFO;
                headLen = head.length;
                HASHALG = Constant.HASH_SHA512;
                break;
            }
            // SM2 mechanisms have no prefix. SM2SignAlg holds the hash identifier passed on to the
            // device.
            case Constant.SM2_KEY_WITH_SM3: {
                head = null;
                headLen = 0;
                HASHALG = Constant.HASH_SM3;
                SM2SignAlg = Constant.NIS_ALGO_HASH_SM3;
                break;
            }
            case Constant.SM2_KEY_WITH_SM3_PID: {
                head = null;
                headLen = 0;
                HASHALG = Constant.HASH_SM3;
                SM2SignAlg = Constant.NIS_ALGO_HASH_SM3_PID;
                break;
            }
            default: {
                logger
                        .error("----->私钥签名时：输入参数[alg]：不是签名算法 alg = "
                                + alg);
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(
                        errcode,
                        "私钥签名时：输入参数["
                                + "alg]： 不是签名算法 alg = "
                                + alg);

            }
        }
        // 明文数据信息HASH运算

        if (alg != Constant.SM2_KEY_WITH_SM3_PID) {
            // Runs for every mechanism except SM2_KEY_WITH_SM3_PID. The RSA branch below signs
            // this hash, while the SM2_KEY_WITH_SM3 branch passes plainData to the device.
            try {
                HashValue = digest(HASHALG, plainData);
                if (HashValue == null) {
                    logger
                            .error("----->私钥签名时：HASH值为空 ");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "HASH值为空");
                }
            } catch (Exception e) {
                // Catching Exception also catches the BaseCryptoException thrown just above, so
                // that message is wrapped one more time.
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }

        }

        else// 签名机制196615：使用公钥参与的SM3 HASH运算
        {
            // For the PID mechanism the digest includes the signer's public key. With KeyNum 0 it
            // is rebuilt as X||Y from the private key's qx and qy. With a stored key the 64 bytes
            // stay zero, and digestSM30 relies on keyIndex, since it builds a public key only for
            // index 0.
            byte sm2publicKey[] = new byte[64];
            SM2PrivateKey sm2PrivateKey = null;
            if (KeyNum == 0) {
                sm2PrivateKey = Convert.makeSM2PrivateKey(priKey);
                // 从私钥结构提取公钥值
                byte[] x = sm2PrivateKey.getqx();
                byte[] y = sm2PrivateKey.getqy();
                System.arraycopy(x, 0, sm2publicKey, 0, 32);
                System.arraycopy(y, 0, sm2publicKey, 32, 32);
            }

            HashValue = digestSM3(HASHALG, SM2SignAlg, KeyNum, sm2publicKey,
                    plainData);
            if (HashValue == null) {
                logger
                        .error("----->私钥签名时：SM3 HASH值为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "私钥签名时："
                        + "SM3 HASH值为空");
            }
        }

        // RSA path: the signed block is the prefix followed by the hash. For SHA-256 that is the
        // SHA-256 prefix plus 32 hash bytes.
        if (!(HASHALG == Constant.HASH_SM3)) {

            // 根据签名机制 拼接待签名运算的明文数据
            signPlinData = new byte[headLen + HashValue.length];
            System.arraycopy(head, 0, signPlinData, 0, headLen);
            System.arraycopy(HashValue, 0, signPlinData, headLen,
                    HashValue.length);

            // 0.需要密钥数据类型转换的
            if (KeyNum == 0) {
                CSSPPriKey = Convert.makePrivateKey(priKey);
                if (CSSPPriKey == null) {
                    logger
                            .error("----->私钥签名时：转换后的 私钥为空");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "转换后的 私钥为空");
                }
            }

            // 进行RSA私钥运算 获得 签名值
            signCipherData = myRSApriKeySign(KeyNum, CSSPPriKey, signPlinData);

        } else // 以下为进行SM2 签名运算
        {

            if (KeyNum == 0) {
                SM2PriKey = Convert
                        .makeSM2PrivateKey(priKey);
                if (SM2PriKey == null) {
                    logger
                            .error("----->私钥签名时：转换后的 私钥为空");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "转换后的 私钥为空");
                }
            }

            SM2Sign TmpsignCipherData = null;
            // The SM2 mechanism without PID passes the message itself, while the PID variant
            // passes the hash computed above. SM2PriKey is null when a stored key is used.
            if (alg != Constant.SM2_KEY_WITH_SM3_PID) {
                // 此处SM2PriKey可能为null（使用设备中指定的私钥）
                TmpsignCipherData = mySM2priKeySign(alg, SM2SignAlg, KeyNum,
                        SM2PriKey, plainData);

            } else {
                TmpsignCipherData = mySM2priKeySign(alg, SM2SignAlg, KeyNum,
                        SM2PriKey, HashValue);

            }

            // 合并R，S
            if (TmpsignCipherData == null
                    || TmpsignCipherData.getRdata().length != 32
                    || TmpsignCipherData.getSdata().length != 32) {
                logger
                        .error("----->私钥签名时：运算后的签名值为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "私钥签名时："
                        + "运算后的签名值为空");
            }
            // The signature is R followed by S, each exactly 32 bytes, 64 in total.
            // mySM2pubKeyVerify splits it back at offset 32.
            signCipherData = new byte[64];
            System.arraycopy(TmpsignCipherData.getRdata(), 0, signCipherData,
                    0, 32);
            System.arraycopy(TmpsignCipherData.getSdata(), 0, signCipherData,
                    32, 32);

        }

        return signCipherData;

    }

    /*--------------------------------------------------------------------------*
     *					RSA公钥验证签名
     * 参数： KeyNum 密钥编号 0：使用传入的公钥字节串 >0：使用设备中指定的公钥
     *      pubKey 公钥字节串
     *      signData 待验签的签名值 byte[]形式
     * 返回值：公钥运算后的数据
     *--------------------------------------------------------------------------*/
    private byte[] myRSApubKeyVerify(int KeyNum, byte[] pubKey,
                                     byte[] signData) throws BaseCryptoException, DisconnectHSMException {
        byte[] VerifySingData = null; // 解密后的数据
        RSAPublicKey CSSPPubKey = null; // 转换后的CSSPRSA 格式密钥

        if (KeyNum == 0) // KeyNum=0 公钥字节串方式
        {
            // 转换成公钥结构
            CSSPPubKey = Convert.makePublicKey(pubKey);
            // The length check applies only to supplied keys of 1024 or 2048 bits: the signature
            // must be 128 or 256 bytes, the modulus size in bytes. Other key sizes, and stored
            // keys, go to the device unchecked.
            if (CSSPPubKey == null) {
                logger
                        .error("----->RSA公钥验签时：转换后的公钥为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "RSA公钥验签时："
                        + "转换后的公钥为空");
            }
            // 判断签名值长度与公钥长度是否匹配
            if ((CSSPPubKey.getbits() == 1024 && signData.length != 128)
                    || (CSSPPubKey.getbits() == 2048 && signData.length != 256)) {
                logger
                        .error("----->RSA公钥验签时：待验证签名值长度["
                                + signData.length + "]不合法！" + "getbits = "
                                + CSSPPubKey.getbits() + "");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "RSA公钥验签时："
                        + "待验证签名值长度[" + signData.length + "]不合法！" + "getbits = "
                        + CSSPPubKey.getbits());
            }
        }
        // 获取加密机接口实例
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            // Recovers the signed block with a public-key operation. pubKeyVerify0 then compares
            // it with the expected prefix and hash.
            VerifySingData = ui.getCipherInterface().rsaPublicKeyDecrypt(
                    ui.getDeviceHandle(), KeyNum, CSSPPubKey, signData);

            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (VerifySingData == null) {
            logger
                    .error("----->RSA公钥验签时：验证签名值为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA公钥验签时："
                            + "验证签名值为空");
        }

        return VerifySingData;
    }



	/**
	 * SM2算法公钥验签
	 * 
	 * @param alg 密码算法标识
	 * @param KeyNum 公钥索引号
	 * @param pubKey 公钥数据
	 * @param plainData 被签名的数据
	 * @param signData 签名值，64字节
	 * @return true或false
	 * @throws BaseCryptoException
	 * @throws DisconnectHSMException 
	 */
	private boolean mySM2pubKeyVerify(int alg, int KeyNum, byte[] pubKey,
			byte[] plainData, byte[] signData) throws BaseCryptoException, DisconnectHSMException {

		boolean verified = false;
		SM2PublicKey CSSPPubKey = null;
		CipherInterfaceAndHandle ui = null;
		byte[] RData = new byte[32];
		byte[] SData = new byte[32];
		
		// The signature must be 64 bytes, split into R from bytes 0 to 31 and S from bytes 32 to
		// 63, the layout priKeySign0 produces.
		if(signData.length != 64){
			logger.error("----->SM2公钥验签时：待验证签名值长度不合法");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "SM2公钥验签时：待验证签名值长度["+signData.length+"]不合法");
		}
		
		System.arraycopy(signData, 0, RData, 0, 32);
		System.arraycopy(signData, 32, SData, 0, 32);

		SM2Sign TmpsignData = new SM2Sign(RData, SData);

		// Unlike the other steps, this method converts the key inside the try. Its
		// BaseCryptoException is not a CryptoException, so it propagates with the handle returned
		// as available.
		ui = myGetCipherInterfaceAndHandle();
		try {
			if (KeyNum == 0) {
				CSSPPubKey = Convert.makeSM2PublicKey(pubKey);
				if (CSSPPubKey == null) {
					logger.error("----->SM2公钥验签时：转换后的公钥为空");
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "SM2公钥验签时：转换后的公钥为空");
				}
			}
			// Returns the device's verdict. A false result is a normal outcome, so the wrapper
			// does not retry it.
			verified = ui.getCipherInterface().sm2Verify(
					ui.getDeviceHandle(), alg, KeyNum, CSSPPubKey, plainData,
					TmpsignData);
			
			if (ui.getHSMHandle() != null) {
				UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				// 加密机不可用时释放句柄并交由调用方重试
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return verified;
	}


	public boolean pubKeyVerify(int alg, int keyIndex, byte[] pubKey,
			byte[] plainData, byte[] signData) throws BaseCryptoException {
		checkInterfaceInit();
		boolean verify = false;
		int i = 0;
		for (; i < RETRYNUM; i++) {
			try {
		verify =pubKeyVerify0(alg, keyIndex, pubKey,
				plainData, signData);
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(),e);
			}
			// Reached only after pubKeyVerify0 returned, so a failed signature check ends the loop
			// like a successful one.
			break;
		}

		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "pubKeyVerify 重试["+i+"]次，没有可用加密机");
		}
		return verify;
	}
	
	/**
	 * 公钥验签
	 * 
	 * @param alg
	 *            签名算法标识
	 * @param keyIndex
	 *            公钥索引号
	 * @param pubKey
	 *            公钥
	 * @param plainData
	 *            明文消息
	 * @param signData
	 *            签名值
	 * @return true或false：true表示签名有效，false表示签名无效
	 * @throws BaseCryptoException
	 */
	private boolean pubKeyVerify0(int alg, int keyIndex, byte[] pubKey,
			byte[] plainData, byte[] signData) throws BaseCryptoException, DisconnectHSMException {
		if (keyIndex <= 0) {
			if (pubKey == null) {
				logger.error("----->公钥验签时：输入参数[pubKey]  公钥为空");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "公钥验签时：输入参数[pubKey]  公钥为空");
			}
		}

		if (plainData == null) {
			logger.error("----->公钥验签时：输入参数[plainData]：明文数据信息为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "公钥验签时：输入参数[plainData]：明文数据信息为空");
		}
		if (signData == null) {
			logger.error("----->公钥验签时：输入参数[signData]：签名数据信息为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "公钥验签时：输入参数[signData]：签名数据信息为空");
		}

		byte[] head = null;
		int headLen = 0;
		int HASHALG = 0;
		int SM2SignAlg = 0;
		switch (alg) {
		case Constant.RSA_KEY_WITH_MD5: // MD5 + RSA
			head = Constant.MD5_DIGEST_INFO;
			headLen = head.length;
			HASHALG = Constant.HASH_MD5;
			break;
		case Constant.RSA_KEY_WITH_SHA1: // SHA1 + RSA
			head = Constant.SHA1_DIGEST_INFO;
			headLen = head.length;
			HASHALG = Constant.HASH_SHA1;
			break;
		case Constant.RSA_KEY_WITH_SHA256: // SHA256 + RSA
			head = Constant.SHA256_DIGEST_INFO;
			headLen = head.length;
			HASHALG = Constant.HASH_SHA256;
			break;
		case Constant.RSA_KEY_WITH_SHA384: // SHA384 + RSA
			head = Constant.SHA384_DIGEST_INFO;
			headLen = head.length;
			HASHALG = Constant.HASH_SHA384;
			break;
		case Constant.RSA_KEY_WITH_SHA512: // SHA512 + RSA
			head = Constant.SHA512_DIGEST_INFO;
			headLen = head.length;
			HASHALG = Constant.HASH_SHA512;
			break;
		case Constant.SM2_KEY_WITH_SM3: // SM2，直接对明文验签
			head = null;
			headLen = 0;
			HASHALG = Constant.HASH_SM3;
			SM2SignAlg = Constant.NIS_ALGO_HASH_SM3;
			break;
		case Constant.SM2_KEY_WITH_SM3_PID: // SM2，先做SM3杂凑再验签
			head = null;
			headLen = 0;
			HASHALG = Constant.HASH_SM3;
			SM2SignAlg = Constant.NIS_ALGO_HASH_SM3_PID;
			break;
		default:
			logger.error("----->公钥验签时：输入参数[alg]： 不是签名算法 alg = "+ alg);
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "公钥验签时：输入参数[alg]： 不是签名算法 alg = "
					+ alg);
		}

		boolean VerifyValue = true;
		/** 存储中间状态变量 **/
		byte[] signPlinData = null;
		byte[] HashValue = null;
		byte[] VerifySingData = null;

		// A plain digest is computed for every mechanism through a fresh instance that shares the
		// static state. The RSA branch compares against it, and the PID branch replaces it with
		// digestSM3.
		BaseCrypto BC = new BaseCrypto();
		HashValue = BC.digest(HASHALG, plainData);
		if (HashValue == null) {
			logger.error("----->公钥验签时：HASH值为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "公钥验签时：HASH值为空！");
		}

		if (HASHALG != Constant.HASH_SM3) {
			// Hash值有了之后，将ASN.1解码信息和散列值进行拼接得到一个明文消息M'
			signPlinData = new byte[headLen + HashValue.length];

			// The expected block is the prefix followed by the hash. For SHA-1, for example, that
			// is the SHA-1 prefix followed by 20 hash bytes.
			System.arraycopy(head, 0, signPlinData, 0, headLen);
			System.arraycopy(HashValue, 0, signPlinData, headLen,
					HashValue.length);

			VerifySingData = myRSApubKeyVerify(keyIndex, pubKey, signData);

			// The check succeeds only if the recovered block equals the expected one byte for
			// byte. Arrays.equals already compares lengths, so the length test only repeats that.
			if (VerifySingData.length == signPlinData.length
					&& Arrays.equals(VerifySingData, signPlinData) == true) {
				VerifyValue = true;
			} else {
				VerifyValue = false;
			}
		} else if (alg != Constant.SM2_KEY_WITH_SM3_PID) {

			// SM2 without PID passes the message, with the hash identifier in SM2SignAlg, to the
			// device's verify call.
			VerifyValue = mySM2pubKeyVerify(SM2SignAlg, keyIndex, pubKey,
					plainData, signData);
		} else {
			// PID variant: the SM3 digest covers keyIndex or pubKey together with the data, and
			// that digest is what gets verified, mirroring priKeySign0.
			HashValue = digestSM3(HASHALG, SM2SignAlg, keyIndex, pubKey,
					plainData);
			if (HashValue == null) {
				logger.error("----->公钥验签时：SM3 HASH值为空 ");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "公钥验签时：SM3 HASH值为空");
			}
			VerifyValue = mySM2pubKeyVerify(SM2SignAlg, keyIndex, pubKey,
					HashValue, signData);

		}
		return VerifyValue;
	}

	/**
	 * CBC MAC运算
	 * 
	 * @param plainDataPad 补齐后数据
	 * @param ui 密码接口及设备句柄
	 * @param alg 密码算法标识
	 * @param keyIndex 密钥索引号
	 * @param key 密钥数据
	 * @param iv 初始向量
	 * @return MAC值，取密文最后一个分组
	 * @throws BaseCryptoException
	 */
	private byte[] myCBCMac(byte[] plainDataPad, CipherInterfaceAndHandle ui,
			int alg, int keyIndex, byte[] key, byte[] iv)
			throws BaseCryptoException {

		
		// The MAC is the last cipher block of an encryption of the padded data, returned as
		// iv.length bytes. For 48 padded bytes and a 16-byte iv it is ciphertext bytes 32 to 47.
		// iv must not be null, since its length sizes the result and the chaining.
		byte[] encData = null;
		try {
			// Over 4096 bytes the data is encrypted in chunks, and the last cipher block of each
			// full chunk becomes the next iv, so the final block is the one a single chained pass
			// would give.
			if(plainDataPad.length>4096){//4K数据分包 用CBC MAC
				int LoopNum = 0;
				if(plainDataPad.length%4096==0){
					LoopNum = plainDataPad.length/4096;
				}else{
					LoopNum = (plainDataPad.length/4096)+1;
				}
				encData = new byte[plainDataPad.length];
				byte[] Tmp =null;
				byte[] TmpPlain = new byte[4096];
				for(int i=0;i<LoopNum;i++){
					if(LoopNum == (i+1)){
						byte[] lastblock = new byte[plainDataPad.length-(i*4096)];
						System.arraycopy(plainDataPad, i*4096, lastblock, 0, plainDataPad.length-(i*4096));
						 Tmp = ui
								.getCipherInterface()
								.symEncrypt(
										ui.getDeviceHandle(),
										0,
										alg,
										keyIndex,
										key,
										iv,lastblock);
					}else{
						System.arraycopy(plainDataPad, i*4096, TmpPlain, 0, 4096);
						 Tmp = ui.
								 getCipherInterface().symEncrypt(
								 ui.getDeviceHandle(), 0,
								 alg, keyIndex, key, iv,TmpPlain);
						 iv = Arrays.copyOfRange(Tmp, 4096 - iv.length, 4096);
					 }
					System.arraycopy(Tmp, 0, encData,i*4096, Tmp.length);
					 
				}
			}else{
				encData = ui.getCipherInterface().symEncrypt(
						ui.getDeviceHandle(), 0,
						alg, keyIndex, key, iv,
						plainDataPad);
			}

			if (encData == null) {
				logger.error("----->CBC MAC运算时：对称加密出的数据为空");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,
						"CBC MAC运算时：对称加密出的数据为空");
			}
		} catch (CryptoException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		byte[] MacValue = new byte[iv.length];
		System.arraycopy(encData, encData.length - iv.length, MacValue, 0,
				iv.length);

		return MacValue;
	}
	
	/**
	 * Streams data over 4096 bytes through macInit, macUpdate and macFinal on one handle. For
	 * 10000 bytes that means updates of 4096, 4096 and 1808 bytes. The caller supplies the handle
	 * and returns it.
	 */
	private byte[] myBigDataHmac(byte[] plainData,int alg, CipherInterfaceAndHandle ui, byte[] macKey,
			 byte[] maciv)throws BaseCryptoException {
		int LoopNum = 0;
		int i =0;
		if(plainData.length%4096==0){
			LoopNum = plainData.length/4096;
		}else{
			LoopNum = (plainData.length/4096)+1;
		}
			
		// Reused buffer for the full chunks. The final chunk gets its own array of exact size, so
		// no stale bytes from an earlier chunk are included.
		byte[] TmpPlain = new byte[4096];

		byte[] macValue  = null;
		 MacCtx machandle =null;
		try {

			machandle = ui.getCipherInterface().macInit(
					ui.getDeviceHandle(), alg, macKey,maciv);
			for (i = 0; i < LoopNum; i++) {// HMAC
				
				if((i +1)==LoopNum){
					byte[] lastblock = new byte[plainData.length-(i*4096)];
					System.arraycopy(plainData, i*4096, lastblock, 0, plainData.length-(i*4096));
					ui.getCipherInterface().macUpdate(
							ui.getDeviceHandle(), machandle, lastblock);	
				}else{
					System.arraycopy(plainData, i*4096, TmpPlain, 0, 4096);
					ui.getCipherInterface().macUpdate(
							ui.getDeviceHandle(), machandle, TmpPlain);	
				}
				
			}
			macValue = ui.getCipherInterface().macFinal(
					ui.getDeviceHandle(),machandle);
		} catch (CryptoException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return macValue;
	}
	
	/**
	 * 生成Mac值。
	 * 
	 * @param symKey
	 *            对称密钥
	 * @param plainData
	 *            明文消息
	 * @return MAC值
	 * @throws BaseCryptoException
	 */
	public byte[] mac(SymmetricKey symKey, byte[] plainData)
			throws BaseCryptoException {
		checkInterfaceInit();
		byte[] macData = null;
		int i = 0;
		for (; i < RETRYNUM; i++) {
			try {
				macData = mac0(symKey, plainData);
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(),e);
			}
			break;
		}

		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "mac 重试["+i+"]次，没有可用加密机");
		}
		return macData;
	}



	/**
	 * 生成MAC值（单次尝试，加密机不可用时抛出DisconnectHSMException）
	 */
	private byte[] mac0(SymmetricKey symKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数完整性
		if (symKey.getalg() <= 0)
		{
			logger.error(new StringBuilder("----->MAC运算时：输入参数[").append("symKey.getalg()").append("]=[").append(symKey.getalg()).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：输入参数").append("Mac算法").append("[").append(symKey.getalg()).append("]不合法").toString());
		}
		if (symKey.getkey() == null)
		{
			logger.error("----->MAC运算时：输入参数[symKey.getkey()]  对称密钥为空  ！");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：输入参数Mac密钥为空");
		}
		if (plainData == null)
		{
			logger.error("----->MAC运算时：输入参数[plainData]：明文数据信息为空！");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：输入参数[plainData]：明文数据信息为空！");
		}
		
		int alg = 0;		//加密机接口算法
		byte[] iv = null;		//初始化向量
		byte[] key = null;		//密钥
		int PadTag = 0;			//补数填充标志
		byte[] plainDataPad = null;		//填充后的明文
		
		//获取初始化向量和密钥
		iv = Convert.getiv(symKey.getalg(), symKey.getkey());
		// The key and iv are derived before the branch, so both MAC families get them, and the
		// HMAC path passes the iv to the device as well.
		key = Convert.getKey(symKey.getalg(), symKey.getkey());
		if (key == null)
		{
			logger.error("----->MAC运算时：转换后的key为空");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：转换后的key为空");
		}
		
		//262145、262146为HMAC算法，直接计算；其余算法明文先补数，再进行CBC-MAC
		if ((symKey.getalg() != Constant.HMAC_MD5) && (symKey.getalg() != Constant.HMAC_SHA1))
		{
			try{
				// CBC-MAC path: converts the MAC algorithm, pads the data to its block size, and
				// later encrypts it through myCBCMac.
				alg = Convert.getMacAlg(symKey.getalg());	//获取对称加解密算法
				if (alg <= 0)
				{
					logger.error(new StringBuilder("----->MAC运算时：转换后的alg为[").append(alg).append("]小于等于0").toString());
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：转换后的算法alg[").append(alg).append("]不合法").toString());
				}
				PadTag = Convert.getPadTag(alg);	//根据加密算法获取填充标志字节长度
				if ((PadTag != 8) && (PadTag != 16))
				{
					logger.error("----->MAC运算时：PadTag不是8也不是16");
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：PadTag=[").append(PadTag).append("]不是8也不是16").toString());
				}
				
				plainDataPad = Convert.dataPadAdd(PadTag, plainData);
				if (plainDataPad == null)
				{
					logger.error("----->MAC运算时：PAD后的数据为空");
					throw new BaseCryptoException(String.valueOf(1), "MAC运算时：PAD后的数据为空");
				}
			}
			catch (BaseCryptoException e){
				// Wraps the error again, which adds one more layer around the message.
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
		}
		else{
			// The HMAC path only converts the algorithm; no padding is applied to the data.
			try{
				alg = Convert.getMacAlg(symKey.getalg());	//获取对称加解密算法
				if (alg <= 0)
				{
					logger.error(new StringBuilder("----->MAC运算时：转换后的alg为[").append(alg).append("]小于等于0").toString());
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：转换后的alg=[").append(alg).append("]不合法").toString());
				}
			}catch (BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
		}
		
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		byte[] MacValue = null;
		try{
			if ((symKey.getalg() != Constant.HMAC_MD5) && (symKey.getalg() != Constant.HMAC_SHA1))
			{
				// myCBCMac tests the ciphertext for null itself, so the test below covers only the
				// HMAC branch.
				MacValue = myCBCMac(plainDataPad, ui, alg, symKey.getkeyNum(), key, iv);
			}else{
				// 0x1000 is 4096. Up to that size the MAC takes one device call, and above it the
				// streaming helper is used.
				if(plainData.length <= 0x1000)
				{//明文<=4K字节
					MacValue = ui.getCipherInterface().mac(ui.getDeviceHandle(),alg,key,iv,plainData);	
				}
				else
				{//明文>4K字节,分段计算
					MacValue = myBigDataHmac(plainData, alg, ui, key, iv);
				}
				if (MacValue == null)
				{
					logger.error("----->MAC运算时：获取MAC值数据为空");
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：获取MAC值数据为空,算法alg=[").append(symKey.getalg()).append("]").toString());
				}
			}
		}
		catch(CryptoException e)
		{
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("算法alg=[").append(symKey.getalg()).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(MacValue);
	}
	
	/**
	 * MAC值验证
	 * @param symKey 对称密钥
	 * @param plainData  明文数据
	 * @param macData  MAC值信息
	 * @return 本地计算的MAC值与macData一致时为true
	 * @throws BaseCryptoException 
	 */
	public boolean verifyMac(SymmetricKey symKey,byte[] plainData,byte[] macData) throws BaseCryptoException
	{
		byte[] Local_MacValue = null; 		//本地计算的MAC值
		
		//check参数完整性
		if (symKey.getalg() <= 0)
		{
			logger.error(new StringBuilder("----->verifyMac运算时：输入参数[").append("symKey.getalg()").append("]=[").append(symKey.getalg()).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("verifyMac运算时：输入参数").append(",算法=[").append(symKey.getalg()).append("]不合法").toString());
		}
		if (symKey.getkey() == null)
		{
			logger.error("----->verifyMac运算时：输入参数[symKey.getkey()]  对称密钥为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[symKey.getkey()]  对称密钥为空");
		}
		if (plainData == null)
		{
			logger.error("----->verifyMac运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[plainData]：明文数据信息为空");
		}
		if (macData == null)
		{
			logger.error("----->verifyMac运算时：输入参数[macData]：Mac值信息为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[macData]：Mac值信息为空");
		}
		
		// The arguments are checked before the init check here, so input errors come first even on
		// an uninitialised interface.
		checkInterfaceInit();		//加密机接口初始化标志检查

		
		BaseCrypto BC = new BaseCrypto();
		// Recomputes through the public mac, with its retries, on a fresh instance that shares the
		// static state. A supplied MAC of a different length, for example a truncated one,
		// compares unequal.
		Local_MacValue = BC.mac(symKey,plainData);
		
		//校验
		return Arrays.equals(Local_MacValue,macData);
	}
	
	/**
	 * SM3摘要运算
	 * @param alg 算法
	 * @param idFlag  摘要ID标志
	 * @param keyIndex  密钥索引号  密钥索引不为0的情况，使用密钥索引号为固定ID，固定密钥保存在密码机。密钥索引为0时，传入公钥
	 * @param sm2publicKey 公钥
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 */
	public byte[] digestSM3(int alg, int idFlag, int keyIndex, byte[] sm2publicKey,byte[] plainData) throws BaseCryptoException{
		// Unlike most public wrappers, this one does not call checkInterfaceInit itself;
		// digestSM30 reaches that check through myGetCipherInterfaceAndHandle after its own
		// checks.
		byte[] digestData = null;
		int i=0;
		for(i=0; i<RETRYNUM; i++){
			try{
				digestData = digestSM30(alg, idFlag, keyIndex, sm2publicKey, plainData);
			}catch(DisconnectHSMException e){
				//加密机不可用，重试
				continue;
			}catch(BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
			break;	
		}
		if(i==RETRYNUM){
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("digestSM3 重试[").append(i).append("]次，没有可用加密机").toString());
		}
		return digestData;
	}
	/**
	 * SM3摘要运算
	 * @param alg 算法
	 * @param idFlag  摘要ID标志
	 * @param keyIndex  密钥索引号，为0时使用传入的公钥
	 * @param sm2publicKey  公钥
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 * @throws DisconnectHSMException 
	 */
	private byte[] digestSM30(int alg, int idFlag, int keyIndex, byte[] sm2publicKey,byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数
		if (alg <= 0)
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("alg").append("=[").append(alg).append("]不合法").toString());
		}
		// A positive index may come without key bytes. Otherwise sm2publicKey is required.
		if (keyIndex <= 0 && sm2publicKey==null )
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("keyIndex").append("]=[").append(keyIndex).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("密钥索引号").append("=[").append(keyIndex).append("]不合法").toString());
		}
		
		//idFlag只允许33
		if (idFlag != Constant.NIS_ALGO_HASH_SM3_PID)
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("idFlag").append("]  摘要ID标志=[").append(idFlag).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("摘要ID标志").append("=[").append(idFlag).append("]不合法").toString());
		}
		
		//数据check
		if (plainData == null)
		{
			logger.error("----->SM3摘要运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "SM3摘要运算时：输入参数[plainData]：明文数据信息为空");
		}
		
		//转换算法
		int CSSP_alg = 0;		//CSSP接口算法常量
		try{
			CSSP_alg = Convert.getCSSPHashAlg(alg);
			if(CSSP_alg <=0 )
			{
				logger.error("----->SM3摘要运算时：转换后的算法类型错误");
				throw new BaseCryptoException(String.valueOf(1), "SM3摘要运算时：转换后的算法类型错误");
			}
		}catch(BaseCryptoException e){
			throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
		}
		
		//Hash运算
		byte[] HashValue = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try{
			String pID="1234567812345678";
			SM2PublicKey sm2PublicKey = null;
            // Builds an SM2 key object only for index 0. Other indexes pass a null key, and the
            // device call receives the index.
            if (keyIndex == 0)
            {//公钥
            	sm2PublicKey = Convert.makeSM2PublicKey(sm2publicKey);
            }
            
			// Init, update and final all use the handle borrowed in this call, so the SM3 context
			// never passes from one device to another.
			SM3Ctx shCtx = ui.getCipherInterface().sm3Init(ui.getDeviceHandle(),idFlag,pID.getBytes(),keyIndex, 7, sm2PublicKey);
			if (shCtx == null)
			{
				logger.error("----->摘要运算时：shCtx为空");
				throw new BaseCryptoException(String.valueOf(1), "摘要运算时：shCtx为空");
			}
			ui.getCipherInterface().sm3Update(ui.getDeviceHandle(), shCtx, plainData);
			HashValue = ui.getCipherInterface().sm3Final(ui.getDeviceHandle(), shCtx);
		}catch(CryptoException e){
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("idFlag=[").append(idFlag).append("],keyIndex=[").append(keyIndex).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(HashValue);
	}
	
	/**
	 * 摘要运算
	 * @param alg 算法
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 */
	public byte[] digest(int alg,byte[] plainData) throws BaseCryptoException
	{
		byte[] digestData = null;
		int i=0;
		for(i=0; i<RETRYNUM; i++){
			try{
				digestData = digest0(alg, plainData);
			}catch(DisconnectHSMException e){
				//加密机不可用，重试
				continue;
			}catch(BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
			break;	
		}
		if(i==RETRYNUM){
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("digest 重试[").append(i).append("]次，没有可用加密机").toString());
		}
		return digestData;
	}
	/**
	 * 摘要运算
	 * @param alg 算法
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 * @throws DisconnectHSMException 
	 */
	private byte[] digest0(int alg,byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数
		if (alg <= 0)
		{
			logger.error(new StringBuilder("----->摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
		}
		//数据check
		if (plainData == null)
		{
			logger.error("----->摘要运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "摘要运算时：输入参数[plainData]：明文数据信息为空");
		}
		
		//转换算法
		int CSSP_alg = 0;		//CSSP接口算法常量
		try{
			CSSP_alg = Convert.getCSSPHashAlg(alg);
			if(CSSP_alg <= 0)
			{
				logger.error(new StringBuilder("----->摘要运算时：转换后的算法=[").append(CSSP_alg).append("]不合法！").toString());
				throw new BaseCryptoException(String.valueOf(1), new StringBuilder("摘要运算时：转换后的算法=[").append(CSSP_alg).append("]不合法！").toString());					
			}
		}catch(BaseCryptoException e){
			throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
		}
		
			
		//Hash运算
		byte[] HashValue = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try{
			// One-shot digest in a single device call. Large inputs are not chunked here, unlike
			// symmetric encryption.
			HashValue = ui.getCipherInterface().digest(ui.getDeviceHandle(), CSSP_alg, plainData);
			if (HashValue == null)
			{
				logger.error("----->摘要运算时：Hash值为空");
				throw new BaseCryptoException(String.valueOf(1), "摘要运算时：Hash值为空");
			}
		}catch(CryptoException e){
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("算法=[").append(alg).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(HashValue);
	}

	/**
	 * Start of a three-step stream: symEncOrDecInit returns a SymCtx that symEncOrDecUpdate and
	 * symEncOrDecFinal take back. Each step borrows and returns its own handle, so in HSM mode
	 * this class does not tie the three steps to one device.
	 */
	public SymCtx symEncOrDecInit(int alg, int keyNum, byte[] key, byte[] iv,
			int encFlag) throws BaseCryptoException {
		this.checkInterfaceInit();
		SymCtx symInitCtx = null;

		int i = 0;
		for (; i < RETRYNUM; ++i) {
			try {
				symInitCtx = symEncOrDecInit0(alg, keyNum, key, iv, encFlag);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}

		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "symEncOrDecInit 重试["
					+ i + "]次，没有可用加密机");
		}
		return symInitCtx;
	}

	private SymCtx symEncOrDecInit0(int alg, int keyNum, byte[] key, byte[] iv,
			int encFlag) throws BaseCryptoException, DisconnectHSMException {
		// 1、入参校验
		if (encFlag != Constant.ENC && encFlag != Constant.DEC) {
			String msg = "----->对称加解密Init：";
			msg += "输入参数encFlag=[" + encFlag + "]加解密标志非法";
			logger.error(msg);
			String errcode = String.valueOf(1);
			msg = "对称加解密Init：";
			msg += "输入参数[encFlag]=[" + encFlag + "]加解密标志非法";
			throw new BaseCryptoException(errcode, msg);
		}

		// A stored key, meaning a positive keyNum, may come without key bytes; otherwise key is
		// required. iv is passed through unchecked.
		if (keyNum <= 0 && key == null) {
			String msg = "----->对称加解密Init：输入参数 ";
			msg += " 对称密钥为空";
			logger.error(msg);

			String errcode = String.valueOf(1);
			msg = "对称加解密Init： ";
			msg += "输入参数：对称密钥内容为空";
			throw new BaseCryptoException(errcode, msg);
		}

		if (alg <= 0) {
			String msg = "----->对称加解密Init：输入参数： 对称算法=[" + alg + "]不合法";

			logger.error(msg);

			String errcode = String.valueOf(1);
			msg = "对称加解密Init：输入参数 ：对称算法=[" + alg + "]不合法";
			throw new BaseCryptoException(errcode, msg);
		}

		// 1.1 算法类型转换：BASECRYPTO ======> CSSP
		int Local_alg = 0;
		try {
			Local_alg = Convert.getCSSPSymmAlg(alg);

			if (Local_alg <= 0) {
				String msg = "-----对称加解密Init：转换出来的算法=[" + Local_alg + "]不合法";
				logger.error(msg);

				String errcode = String.valueOf(1);
				msg = "对称加解密Init：转换出来的算法=[" + Local_alg + "]不合法";
				throw new BaseCryptoException(errcode, msg);
			}
		} catch (BaseCryptoException e) {
			logger.error("----->对称加解密Init：转换算法错误");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		// Error code for this method's own failures. Its value is the same as the code used
		// elsewhere in the class.
		int BCInit_localError = 1;

		SymCtx initCtx = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		try {
			// the device expects the inverse of encFlag
			int localEncFlag = 0;
			if (encFlag == Constant.ENC)
				localEncFlag = 1;
			else
				localEncFlag = 0;

			// The context is created on whichever device this call borrowed, and the handle goes
			// back to the pool in the finally block.
			initCtx = ui.getCipherInterface().symmetricInit(
					ui.getDeviceHandle(), localEncFlag,
					0, Local_alg, keyNum,
					key, iv);

			if (initCtx == null) {
				logger.error("----->对称加解密Init：返回的对称加解密初始化句柄错误(为空)");
				String errcode = String.valueOf(BCInit_localError);
				throw new BaseCryptoException(errcode,
						"对称加解密Init：返回的对称加密初始化句柄错误(为空)");
			}

		} catch (CryptoException e) {

			try {
				this.checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}

			String errcode = String.valueOf(BCInit_localError);
			throw new BaseCryptoException(errcode, e.getMessage() + "alg=["
					+ alg + "],keyIndex=[" + keyNum + "]", e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return initCtx;
	}

    /**
     * Retries on disconnect by sending the same inData with the same context again.
     */
    public byte[] symEncOrDecUpdate(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] updateData = null;

        int i = 0;
        for (; i < RETRYNUM; ++i) {
            try {
                updateData = symEncOrDecUpdate0(initCtx, inData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }

        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symEncOrDecUpdate 重试["
                    + i + "]次，没有可用加密机");
        }

        return updateData;
    }

    private byte[] symEncOrDecUpdate0(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        // 1、入参校验
        if (initCtx == null) {
            String msg = "----->对称加解密Update：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Update：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            throw new BaseCryptoException(errcode, msg);
        }

        if (inData == null) {
            String msg = "----->对称加解密Update：";
            msg += "输入参数[inData]  待运算数据为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Update： ";
            msg += "输入参数[inData]  待运算数据为空";
            throw new BaseCryptoException(errcode, msg);
        }

        byte[] ret = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        try {
            ret = ui.getCipherInterface().symmetricUpdate(ui.getDeviceHandle(),
                    initCtx, inData);
            if (ret == null) {
                logger.error("----->对称加解密Update：返回的对称加解密数据错误(为空)");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode,
                        "对称加解密Update：返回的对称加解密数据错误(为空)");
            }
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;

                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        return ret;
    }
    
    /**
     * Final step of the symmetric stream. It takes one last piece of data, which must not be null.
     */
    public byte[] symEncOrDecFinal(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] finalData = null;

        int i = 0;
        for (; i < RETRYNUM; ++i) {
            try {
                finalData = symEncOrDecFinal0(initCtx, inData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }

        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symEncOrDecFinal 重试["
                    + i + "]次，没有可用加密机");
        }

        return finalData;
    }

    private byte[] symEncOrDecFinal0(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        // 1、入参校验
        if (initCtx == null) {
            String msg = "----->对称加解密Final：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Final：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            throw new BaseCryptoException(errcode, msg);
        }

        if (inData == null) {
            String msg = "----->对称加解密Final：";
            msg += "输入参数[inData]  待运算数据为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Final： ";
            msg += "输入参数[inData]  待运算数据为空 ";
            throw new BaseCryptoException(errcode, msg);
        }

        byte[] ret = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        try {
            ret = ui.getCipherInterface().symmetricFinal(ui.getDeviceHandle(),
                    initCtx, inData);

            if (ret == null) {
                logger.error("----->对称加解密Final：返回的对称加解密数据错误(为空)");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode,
                        "对称加解密Final：返回的对称加解密数据错误(为空)");
            }
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;

                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        return ret;
    }
    
    /**
     * Hash stream in the same three-step form as the symmetric one: digsetInit returns a HashCtx,
     * digsetUpdate feeds it, and digsetFinal completes it, each step with its own handle.
     */
    public HashCtx digsetInit(int alg) throws BaseCryptoException {
        this.checkInterfaceInit();

        HashCtx hashInitCtx = null;
        int i = 0;
        for (; i < RETRYNUM; ++i) {
            try {
                hashInitCtx = digsetInit0(alg);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }

        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "digsetInit 重试["
                    + i + "]次，没有可用加密机");
        }

        return hashInitCtx;
    }

    private HashCtx digsetInit0(int alg) throws BaseCryptoException,
            DisconnectHSMException {
        if (alg <= 0) {
            String msg = "----->摘要运算Init：输入参数[alg]=[" + alg + "]摘要算法非法";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "摘要运算Init：输入参数[alg]=[" + alg + "]摘要算法非法";
            throw new BaseCryptoException(errcode, msg);
        }

        int CSSP_alg = 0;
        try {
            // Converts the library's algorithm number to the device's, and a non-positive result
            // is rejected.
            CSSP_alg = Convert.getCSSPHashAlg(alg);
            if (CSSP_alg <= 0) {
                String msg = "----->摘要运算Init：转换后的算法类型错误";
                logger.error(msg);
                String errcode = String.valueOf(1);
                msg = "摘要运算Init：转换后的算法类型错误";
                throw new BaseCryptoException(errcode, msg);
            }
        } catch (BaseCryptoException e) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        }

        HashCtx hashCtx = null;

        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            hashCtx = ui.getCipherInterface().digestInit(
                    ui.getDeviceHandle(), CSSP_alg);
            if (hashCtx == null) {
                String msg = "----->摘要运算Init：Init返回的句柄为空";
                logger.error(msg);
                String errcode = String.valueOf(1);
                msg = "摘要运算Init：Hash返回的句柄为空";
                throw new BaseCryptoException(errcode, msg);
            }
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        return hashCtx;
    }

    public void digsetUpdate(HashCtx HashInit, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();

        int i = 0;
        for (; i < RETRYNUM; ++i) {
            try {
                digsetUpdate0(HashInit, inData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }

        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "digsetUpdate 重试["
                    + i + "]次，没有可用加密机");
        }
    }

    private void digsetUpdate0(HashCtx HashInit, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        // inData is not checked here; it goes to the device as it is.
        if (HashInit == null) {
            String msg = "----->摘要运算Update：输入参数[HashInit]：摘要运算初始化句柄非法";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "摘要运算Update：输入参数[HashInit]：摘要运算初始化句柄非法";
            throw new BaseCryptoException(errcode, msg);
        }

        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            ui.getCipherInterface()
                    .digestUpdate(ui.getDeviceHandle(), HashInit, inData);
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;

                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }
    }
    
    public byte[] digsetFinal(HashCtx HashInit) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] digestFinalData = null;

        int i = 0;
        for (; i < RETRYNUM; ++i) {
            try {
                digestFinalData = digsetFinal0(HashInit);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }

        if (i == RETRYNUM) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "digsetFinal 重试["
                    + i + "]次，没有可用加密机");
        }

        return digestFinalData;
    }


	private byte[] digsetFinal0(HashCtx HashInit)
			throws BaseCryptoException, DisconnectHSMException {
		if (HashInit == null) {
			logger.error("----->摘要运算Final：输入参数[HashInit]：摘要运算初始化句柄非法");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "摘要运算Final：输入参数[HashInit]：摘要运算初始化句柄非法");
		}

		byte[] ret = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().digestFinal(ui.getDeviceHandle(),
					HashInit);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return ret;

	}

	/**
	 * Mac 运算
	 * 
	 * */

	// Mac运算，自动重试
	public MacCtx macInit(int alg, byte[] macKey, byte[] maciv)
			throws BaseCryptoException {

		// MAC stream: macInit returns a MacCtx for macUpdate and macFinal, and each of the three
		// steps borrows its own handle.
		checkInterfaceInit();

		MacCtx macInitCtx = null;

		int i = 0;
		for (i = 0; i < RETRYNUM; i++) {
			try {
				macInitCtx = macInit0(alg, macKey, maciv);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);

			}
		}
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macInit 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return macInitCtx;
	}

	private MacCtx macInit0(int alg, byte[] macKey, byte[] maciv)
			throws BaseCryptoException, DisconnectHSMException {

		if (alg <= 0) {
			logger.error(new StringBuilder("----->Mac运算Init：输入参数[alg]=[")
					.append(alg).append("]Mac运算算法非法").toString());
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("Mac运算Init：输入参数[alg]=[").append(alg)
							.append("]Mac运算算法非法").toString());

		}
		MacCtx ret = null;
		// The conversion happens before the handle is borrowed. Its result is not range-checked
		// here, unlike in mac0.
		int cssp_alg = Convert.getMacAlg(alg);
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().macInit(ui.getDeviceHandle(),
					cssp_alg, macKey, maciv);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}
		return ret;
	}

	// mac 运算
	public void macUpdate(MacCtx context, byte[] inData)
			throws BaseCryptoException {

		checkInterfaceInit();

		int i = 0;
		for (i = 0; i < RETRYNUM; i++) {
			try {
				macUpdate0(context, inData);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macUpdate 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return;

	}

	private void macUpdate0(MacCtx context, byte[] inData)
			throws BaseCryptoException, DisconnectHSMException {
		if (context == null) {
			logger.error("----->Mac运算Update：输入参数[context]：Mac运算句柄为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Update：输入参数[context]：Mac运算句柄为空");
		}
		if (inData == null) {
			logger.error("----->Mac运算Update：输入参数[macKey]：待Mac运算数据为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Update：输入参数[HashInit]：待Mac运算数据为空");
		}

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		try {
			ui.getCipherInterface().macUpdate(ui.getDeviceHandle(), context,
					inData);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

	}

	// mac final
	public byte[] macFinal(MacCtx context) throws BaseCryptoException {
		// 检查提供者初始化状态
		checkInterfaceInit();

		byte[] macFinalData = null;

		int i = 0;
		for (i = 0; i < RETRYNUM; i++) {
			try {
				macFinalData = macFinal0(context);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}
		if (i == RETRYNUM) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macFinal 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return macFinalData;

	}

	private byte[] macFinal0(MacCtx context) throws BaseCryptoException,
			DisconnectHSMException {
		if (context == null) {
			logger.error("----->Mac运算Final：输入参数[context]：Mac运算句柄为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Final：输入参数[context]：Mac运算句柄为空");
		}

		byte[] ret = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().macFinal(ui.getDeviceHandle(),
					context);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return ret;

	}

	// 获取证书算法类型
	private String getCertKinds(byte[] PubCert) throws BaseCryptoException {
		// Returns the JCA algorithm name of the certificate's public key. getP12Info and
		// getCertInfo compare it with "ECC" to tell SM2 from RSA.
		if (PubCert == null) {
			logger.error("----->获取证书算法类型：参数[PubCert]证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取证书算法类型：参数[PubCert]证书内容为空");
		}
		PublicKey pubkey = null;
		try {
			CertDecode pubCertDecodeObj = new CertDecode(PubCert);
			pubkey = pubCertDecodeObj.getCertPublicKey();
		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		return pubkey.getAlgorithm();

	}

	private byte[] myGetSM2P12Info(PrivateKey prikey, Certificate PubCert)
			throws BaseCryptoException {
		// Builds the 96-byte SM2 private-key blob from a JCA key and its certificate: X and Y of
		// the public point taken from the certificate, followed by the 32-byte private scalar.
		byte[] SM2PriKey = null;
		try {
			// 公钥Q，私钥D；
			SM2PriKey = new byte[96];
			byte[] priD = DaKeyConverter.PriKeyJceKeyToSm2Key(prikey);
			// 如果SM2私钥D长度不合法
			if (priD.length != 32) {
				logger.error("----->解析SM2 P12证书时：获取的SM2私钥D长度不合法");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(
						errcode,
						new StringBuilder(
								"解析SM2 P12证书时： 获取的SM2私钥D长度=[")
								.append(priD.length).append("]不合法").toString());
			}
			CertDecode PubCertObj = null;
			PublicKey pubkey = null;
			try {
				PubCertObj = new CertDecode(PubCert.getEncoded());
				pubkey = PubCertObj.getCertPublicKey();
			} catch (Exception e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			byte[] SM2pubKey = DaKeyConverter.PublicJceKeyToSm2Key(pubkey);
			// The certificate key must be the 65-byte uncompressed point 04||X||Y. The 04 byte is
			// dropped when the coordinates are copied.
			int Len = SM2pubKey.length;
			// 如果SM2公钥长度不合法或格式错误
			if ((Len != 65) || (SM2pubKey[0] != 0x04)) {
				logger.error("----->解析SM2 P12证书时：获取的SM2公钥长度不合法或格式错误");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(
						errcode,
						"解析SM2 P12证书时： 获取的SM2公钥长度不合法或格式错误");
			}
			// Q 的 X 坐标
			System.arraycopy(SM2pubKey, 1, SM2PriKey, 0, 32);
			// Q 的 Y 坐标
			System.arraycopy(SM2pubKey, 33, SM2PriKey, 32, 32);
			// D
			System.arraycopy(priD, 0, SM2PriKey, 64, 32);
		} catch (IOException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		return SM2PriKey;
	}

	/**
	 * Returns the signature algorithm OID as a string. getP12Info and getCertInfo map it with
	 * Convert.certSignAlg2BaseCryptoSignAlg.
	 */
	private String myGetCertSignAlgorithm(Certificate PubCert)
			throws BaseCryptoException {
		CertDecode PubCertObj = null;
		String SignAlgorithm = "";
		try {
			PubCertObj = new CertDecode(PubCert.getEncoded());
			SignAlgorithm = PubCertObj.getCertAlgOID();
		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		return SignAlgorithm;
	}

	private byte[] myGetRSAP12Info(PrivateKey prikey)
			throws BaseCryptoException {

		// JCA私鑰object
		RSAPrivateCrtKey rsapk = (RSAPrivateCrtKey) prikey;
		
		// The key must be a CRT key, or the cast above throws ClassCastException.
		// BigInteger.toByteArray adds a leading zero byte when the top bit is set, so a 1024-bit
		// modulus comes out as 128 or 129 bytes and a 2048-bit one as 256 or 257. Other sizes are
		// refused.
		int bits = 0;
		byte[] mod = rsapk.getModulus().toByteArray();
		if (mod.length == 129 || mod.length == 128) {
			bits = 1024;
		} else if (mod.length == 257 || mod.length == 256) {
			bits = 2048;
		} else {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder(
							"myGetRSAP12Info 中私钥模长=[")
							.append(mod.length).append("]不合法").toString());
		}

		byte[] newmodulus = Convert.certTerm129To128Or257To256Conversion(mod);

		byte[] exponent = rsapk.getPublicExponent().toByteArray();
		byte[] newexponent = new byte[256];
		int exponentLen = rsapk.getPublicExponent().toByteArray().length;
		// The public exponent is right-aligned in 256 zero bytes. For example, 65537
		// (0x010001) fills bytes 253 to 255 and 3 fills byte 255.
		if (exponentLen <= newexponent.length) {
			System.arraycopy(exponent, 0, newexponent,newexponent.length-exponentLen, exponentLen);
		}

		// Each CRT component is passed through a Convert length conversion before it goes into the
		// device key object.
		byte[] PrivateExponent = rsapk.getPrivateExponent().toByteArray();
		byte[] newPrivateExponent = Convert.certTerm129To128Or257To256Conversion(PrivateExponent);

		byte[] PrimeP = rsapk.getPrimeP().toByteArray();
		byte[] newPrimeP = Convert.certTerm65To64Or129To128Conversion(PrimeP);

		byte[] PrimeQ = rsapk.getPrimeQ().toByteArray();
		byte[] newPrimeQ = Convert.certTerm65To64Or129To128Conversion(PrimeQ);

		byte[] PrimeExponentP = rsapk.getPrimeExponentP().toByteArray();
		byte[] newPrimeExponentP = Convert.certTerm65To64Or129To128Conversion(PrimeExponentP);

		byte[] PrimeExponentQ = rsapk.getPrimeExponentQ().toByteArray();
		byte[] newPrimeExponentQ = Convert.certTerm65To64Or129To128Conversion(PrimeExponentQ);

		byte[] CrtCoefficient = rsapk.getCrtCoefficient().toByteArray();
		byte[] newCrtCoefficient = Convert.certTerm65To64Or129To128Conversion(CrtCoefficient);
		
		// Assembled as the device library's RSAPrivateKey and then serialised. bits comes from the
		// modulus size test above.
		RSAPrivateKey hsmrpk = new RSAPrivateKey(bits, newmodulus, newexponent,
				newPrivateExponent, newPrimeP, newPrimeQ, newPrimeExponentP,
				newPrimeExponentQ, newCrtCoefficient);

		
		byte[] rsaPriKey = Convert.RSAPrivateKey2Byte(hsmrpk);

		if (rsaPriKey == null) {
			logger.error("----->解析RSA P12证书时：  将RSAPrivateKey转换成byte[] 出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析RSA P12证书时：  将RSAPrivateKey转换成byte[] 出错");
		}

		return rsaPriKey;
	}

	public P12Info getP12Info(byte[] p12Cert, byte[] p12Pw)
			throws BaseCryptoException {
		if (p12Cert == null) {
			logger.error("----->解析P12证书时：参数[p12Cert]证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析P12证书时：参数[p12Cert]证书内容为空");
		}
		if (p12Pw == null) {
			logger.error("----->解析P12证书时：参数[p12Pw]证书密码为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析P12证书时：参数[p12Pw]证书密码为空");
		}
		byte[] retPriKey = null;
		PrivateKey prikey = null;
		Certificate[] PubCert = null;

		JDKPKCS12KeyStore4Cert ks = null;
		// The password bytes become a String in the platform's default charset, and that String
		// opens both the key store and the private key.
		String password = new String(p12Pw);
		P12Info ret = new P12Info();
		PFXDecode pd = new PFXDecode();
		try {
			// Any failure while loading the store or reading its certificates or key is wrapped
			// with code "1".
			ks = pd.keyStoreLoad(p12Cert, password);
			PubCert = pd.getCertificate(ks);
			prikey = pd.getPrivateKey(ks, password);

		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		// 获取证书算法类型
		String ECC = "ECC";
		String Algorithm = "";
		try {
			// Only the first certificate decides the algorithm and the signature mechanism.
			Algorithm = getCertKinds(PubCert[0].getEncoded());
		} catch (CertificateEncodingException e1) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e1.getMessage(), e1);
		}

		// 证书签名算法
		String signAlg = myGetCertSignAlgorithm(PubCert[0]);
		int baseCryptoSignAlg = Convert.certSignAlg2BaseCryptoSignAlg(signAlg);
		ret.setSingAlgorithm(baseCryptoSignAlg);
		// 私钥
		if (Algorithm.equalsIgnoreCase(ECC)) {
			ret.setasymmetricAlg(Constant.SM2_KEY);
			retPriKey = myGetSM2P12Info(prikey, PubCert[0]);
		} else {
			retPriKey = myGetRSAP12Info(prikey);
			ret.setasymmetricAlg(Constant.RSA_KEY);

		}

		try {
			ret.setpriKey(retPriKey);
			// Stores with two or more certificates are refused, but only after the private key has
			// been converted. This throw is caught by the catch below and wrapped again.
			if (PubCert.length >= 2) {
				logger.error("----->解析P12证书时：  暂不支持解析两个公钥证书");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,
						"解析P12证书时： 暂不支持解析两个公钥证书");
			}
			ret.setcertInfo(PubCert[0].getEncoded());
		} catch (Exception e) {
			logger.error("----->解析P12证书时：  给P12Info赋值出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return ret;
	}


	
	
	public CertInfo getCertInfo(byte[] cert) throws BaseCryptoException
	{
		if (cert == null)
		{
			logger.error("----->解析公钥证书时： 参数[cert]公钥证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "解析公钥证书时： 参数[cert]公钥证书内容为空");
		}

		PublicKey pubkey = null;
		// 根据证书内容，构建证书解析对象
		CertDecode PubCertObj = null;
		try
		{
			PubCertObj = new CertDecode(cert);
			pubkey		=PubCertObj.getCertPublicKey();
		} catch (Exception e2)
		{
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e2.getMessage(), e2);
		}

		int asymmetricAlg = 0;
		byte[] sn = null;
		String issuerDN = null;
		String subjectDN = null;
		Date startDate = null;
		Date endDate = null;

		String ECC		="ECC";
		String Algorithm	="";
		// Parses the certificate a second time, through getCertKinds, to get the algorithm name.
		Algorithm			=this.getCertKinds(cert);
		
		// 证书签名算法OID
		String SignAlgorithm = "";
		
		// 获取签名算法OID，从证书中包含的映射表 读取签名算法
		// 转换成基础加密包输出的算法ID
		int baseCryptoSignAlg;

		// 证书信息内容

		CertInfo ret = new CertInfo();

		byte[] retPubKey = null;

		byte[] SM2pubKey = null;
		
		// 获取证书详细信息
		try
		{
			issuerDN = PubCertObj.getCertIssuer();
			subjectDN= PubCertObj.getCertSubject();
			startDate= PubCertObj.getCertStartDate();
			endDate  = PubCertObj.getCertEndDate();

			// 获取序列号
			BigInteger SNFromcert = PubCertObj.getCertSerialNumber();
			// toByteArray keeps the sign byte, so a serial number whose top bit is set starts with
			// an extra 0x00.
			sn = SNFromcert.toByteArray();
		} catch (Exception e)
		{
			logger.error("----->解析公钥证书时： 获取 公钥  出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		SignAlgorithm = PubCertObj.getCertAlgOID();
		baseCryptoSignAlg = Convert.certSignAlg2BaseCryptoSignAlg(SignAlgorithm);

		if (Algorithm.equalsIgnoreCase(ECC))
		{

			try
			{
				SM2pubKey = DaKeyConverter.PublicJceKeyToSm2Key(pubkey);
			} catch (IOException e1)
			{
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e1.getMessage(), e1);
			}
			
			// SM2 public keys are returned as 64 bytes X||Y after the 65-byte uncompressed form is
			// checked. That is the length importPubKey treats as SM2.
			int Len=SM2pubKey.length;
			if ( Len != 65 || SM2pubKey[0]!=0X04)
			{
				logger.error("----->解析公钥证书时：获取的SM2公钥长度不合法或格式错误");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "解析公钥证书时： 获取的SM2公钥长度不合法或格式错误");
			}

			retPubKey = new byte[64];
			
			System.arraycopy(SM2pubKey, 1, retPubKey, 0, 32);
			System.arraycopy(SM2pubKey, 33, retPubKey, 32, 32);

			// SM2
			asymmetricAlg = Constant.SM2_KEY;
		} else
		{
			// RSA
			java.security.interfaces.RSAPublicKey rsapk = (java.security.interfaces.RSAPublicKey) pubkey;
			
			int bits=0;
			// bits follows the signed encoding length: 129 bytes set 1024 and 257 bytes set 2048.
			byte[] mod = rsapk.getModulus().toByteArray();
			
			if ( mod.length==129 )
			{
				bits = 1024;
			}
			
			if ( mod.length==257 )
			{
				bits = 2048;
			}
			
			// 证书中的公钥模全部转换成 128/256字节
			// 1024模：129字节 -> 128字节
			// 2048模：257字节 -> 256字节
			byte[] newmodulus = Convert.certTerm129To128Or257To256Conversion(mod);

			byte[] exponent = rsapk.getPublicExponent().toByteArray();
			
			// 证书中的公钥指数全部转换成 256字节
			byte[] newexponent = new byte[256];
		    int exponentLen = rsapk.getPublicExponent().toByteArray().length;
		    // The exponent is right-aligned into 256 zero bytes, e.g. 65537 = 01 00 01 lands in
		    // bytes 253..255 and 3 in byte 255.
		    if ( exponentLen<=newexponent.length )
		    {
				System.arraycopy(exponent, 0, newexponent, newexponent.length-exponentLen, exponentLen);
		    }

			// The key object is built from bits, the converted modulus and the right-aligned
			// exponent, then serialised with Convert.RSAPublicKey2Byte, the same form
			// exportPubKey0 returns for RSA slots.
			RSAPublicKey PubKey = new RSAPublicKey(bits, newmodulus, newexponent);

			retPubKey = Convert.RSAPublicKey2Byte(PubKey);

			// RSA
			asymmetricAlg = Constant.RSA_KEY;
		}
		
		ret.setasymmetricAlg(asymmetricAlg);
		ret.setSingAlgorithm(baseCryptoSignAlg);
		ret.setpubKey(retPubKey);
		// The DN strings are stored as bytes in the platform's default charset.
		ret.setissuerDN(issuerDN.getBytes());
		ret.setsubjectDN(subjectDN.getBytes());
		ret.setendDate(endDate);
		ret.setstartDate(startDate);
		ret.setsn(sn);
		
		return ret;
	}
	
	/**
	 * Returns the verifier's result; false means the certificate did not verify against the root.
	 * Null certInfo or rootInfo and any verifier exception, a certificate that a non-null crl lists
	 * among them, become BaseCryptoException with code "1".
	 */
	public boolean verifyCert(byte[] certInfo, byte[] rootInfo, byte[] crl)
			throws BaseCryptoException
	{
		if (certInfo == null)
		{
			logger.error("----->验证证书有效性时： 参数[certInfo]公钥证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "验证证书有效性时： 参数[certInfo]公钥证书内容为空");
		}

		if (rootInfo == null)
		{
			logger.error("----->验证证书有效性时： 参数[rootInfo]根证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "验证证书有效性时： 参数[rootInfo]根证书内容为空");
		}

		boolean ret = false;
		try
		{
			MyVerfiyEngine myVerEngine = new MyVerfiyEngine();
			CertVerify cv = new CertVerify();
			ret = cv.verify(rootInfo, certInfo, myVerEngine, crl);
		} catch (Exception e)
		{
			logger.error("----->验证证书有效性时： 验证证书有效性  出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return ret;
	}

	public byte[] modifyP12CertPasswd(byte[] p12cert, String oldPasswd, String newPasswd)
			throws BaseCryptoException
	{
		if (p12cert == null)
		{
			logger.error("----->修改证书口令时： 参数[p12cert]P12证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[p12cert]P12证书内容为空");
		}

		if (oldPasswd == null)
		{
			logger.error("----->修改证书口令时： 参数[oldPasswd]原口令为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[oldPasswd]原口令为空");
		}

		if (newPasswd == null)
		{
			logger.error("----->修改证书口令时： 参数[newPasswd]新口令为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[newPasswd]新口令为空");
		}

		// An unchanged password is refused before the store is opened.
		if (oldPasswd.equals(newPasswd))
		{
			logger.error("----->修改证书口令时：原口令与新口令相同");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 原口令与新口令相同");
		}

		PFXDecode pd = new PFXDecode();
		byte[] newpfx = null;
		try
		{
			newpfx = pd.modifyPasswd(p12cert, oldPasswd, newPasswd);
		} catch (UnrecoverableKeyException e)
		{
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e)
		{
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (KeyStoreException e)
		{
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (IOException e)
		{
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return newpfx;
	}

	public void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) throws BaseCryptoException {
		if(secNodeAndHSMPoolRelation.getHsmPoolID()==null){
			logger.error ( "----->添加安全节点与加密机池的对应关系:  加密机池的ID为空" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"添加安全节点与加密机池的对应关系:  加密机池的ID为空" );
		}
		if(secNodeAndHSMPoolRelation.getSecNodeID()==null){
			logger.error ( "----->添加安全节点与加密机池的对应关系:  安全节点为空" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"添加安全节点与加密机池的对应关系:  安全节点为空" );
		}
		
		// Copies the package's relation object into the pool library's entity of the same name and
		// hands it to the manager service. Both IDs must be non-null.
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = new com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation();
		secNodeAndHSMPoolRelation2.setHsmPoolID(secNodeAndHSMPoolRelation.getHsmPoolID());
		secNodeAndHSMPoolRelation2.setSecNodeID(secNodeAndHSMPoolRelation.getSecNodeID());
		hmsi.addSecNodeAndHSMPoolRelation(secNodeAndHSMPoolRelation2);
	}

	public void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) throws BaseCryptoException {
		if(secNodeAndHSMPoolRelation.getHsmPoolID()==null){
			logger.error ( "----->删除安全节点与加密机池的对应关系:  加密机池的ID为空  ！" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"删除安全节点与加密机池的对应关系:  加密机池的ID为空 ！" );
		}
		if(secNodeAndHSMPoolRelation.getSecNodeID()==null){
			logger.error ( "----->删除安全节点与加密机池的对应关系:  安全节点为空  ！" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"删除安全节点与加密机池的对应关系:  安全节点为空！" );
		}
		// Same copy as the add method, handed to the library's delete call.
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = new com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation();
		secNodeAndHSMPoolRelation2.setHsmPoolID(secNodeAndHSMPoolRelation.getHsmPoolID());
		secNodeAndHSMPoolRelation2.setSecNodeID(secNodeAndHSMPoolRelation.getSecNodeID());
		hmsi.deleteSecNodeAndHSMPoolRelation(secNodeAndHSMPoolRelation2);

	}

	public SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID) throws BaseCryptoException
	{
		if(secNodeID==null){
			logger.error ( "----->获取安全节点与加密机池对应关系:  参数 [secNodeID]安全节点为空  ！" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"获取安全节点与加密机池对应关系:  参数 [secNodeID]安全节点为空  ！" );
		}
		// Copies the library's relation for this node into the package's own type. cryptoInit and
		// cryptoFinal use the result to find the node's pool.
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation = new SecNodeAndHSMPoolRelation();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = hmsi.getSecNodeAndHSMPoolRelation(secNodeID);
		secNodeAndHSMPoolRelation.setHsmPoolID(secNodeAndHSMPoolRelation2.getHsmPoolID());
		secNodeAndHSMPoolRelation.setSecNodeID(secNodeAndHSMPoolRelation2.getSecNodeID());
		return secNodeAndHSMPoolRelation;
	}
	public void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) throws BaseCryptoException
	{
		if(hsmPoolAndHSMRelation.getHsmPoolID()==null){
			logger.error ( "----->添加加密机池与加密机对应关系:  加密机池的ID为空  ！" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"添加加密机池与加密机对应关系:  加密机池的ID为空 ！" );
		}
		if(hsmPoolAndHSMRelation.getHsmID()==null){
			logger.error ( "----->添加加密机池与加密机对应关系:  加密机ID为空  ！" );
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,"添加加密机池与加密机对应关系:  加密机ID为空！" );
		}
		// Field-by-field copy into the library entity, then stored through the manager service.
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.HSMPoolAndHSMRelation hsmPoolAndHSMRelation2 = new com.ccb.hsmpool.entity.HSMPoolAndHSMRelation();
		hsmPoolAndHSMRelation2.setHsmID(hsmPoolAndHSMRelation.getHsmID());
		hsmPoolAndHSMRelation2.setHsmPoolID(hsmPoolAndHSMRelation.getHsmPoolID());
		hmsi.addHSMPoolAndHSMRelation(hsmPoolAndHSMRelation2);
	}



	// 删除加密机池与加密机的对应关系
	public void deleteHSMPoolAndHSMRelation(
			HSMPoolAndHSMRelation hsmPoolAndHSMRelation)
			throws BaseCryptoException {
		if (hsmPoolAndHSMRelation.getHsmPoolID() == null) {
			logger.error("----->删除加密机池与加密机对应关系:  加密机池的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"删除加密机池与加密机对应关系:  加密机池的ID为空 ！");
		}
		if (hsmPoolAndHSMRelation.getHsmID() == null) {
			logger.error("----->删除加密机池与加密机对应关系:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"删除加密机池与加密机对应关系:  加密机的ID为空 ！");
		}
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.HSMPoolAndHSMRelation hsmPoolAndHSMRelation2 = new com.ccb.hsmpool.entity.HSMPoolAndHSMRelation();
		hsmPoolAndHSMRelation2.setHsmID(hsmPoolAndHSMRelation.getHsmID());
		hsmPoolAndHSMRelation2.setHsmPoolID(hsmPoolAndHSMRelation
				.getHsmPoolID());
		hmsi.deleteHSMPoolAndHSMRelation(hsmPoolAndHSMRelation2);
	}

	// 获取与加密机池对应的加密机
	public List<HSMPoolAndHSMRelation> getHSMPoolAndHSMRelation(String hsmPoolID)
			throws BaseCryptoException {

		if (hsmPoolID == null) {
			logger.error("----->获取加密机池与加密机对应关系:  加密机池的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取加密机池与加密机对应关系:  加密机池的ID为空 ！");
		}
		// Converts each library relation into the package type, keeping the list order. cryptoInit
		// walks this list to register load counters.
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();

		List<com.ccb.hsmpool.entity.HSMPoolAndHSMRelation> lp = hmsi
				.getHSMPoolAndHSMRelation(hsmPoolID);

		List<HSMPoolAndHSMRelation> retlp = new ArrayList<HSMPoolAndHSMRelation>();
		for (int i = 0; i < lp.size(); i++) {
			HSMPoolAndHSMRelation tmp = new HSMPoolAndHSMRelation();
			tmp.setHsmID(lp.get(i).getHsmID());
			tmp.setHsmPoolID(lp.get(i).getHsmPoolID());
			retlp.add(tmp);
		}
		return retlp;
	}

	// 获取加密机信息
	public HSMConfigInfo getHSMConfigInfo(String hsmID)
			throws BaseCryptoException {
		if (hsmID == null) {
			logger.error("----->获取加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取加密机信息:  加密机的ID为空 ！");
		}
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();

		// Field-by-field copy of the library's configuration record into the package type.
		com.ccb.hsmpool.entity.HSMConfigInfo ret2 = hmsi.getHSMConfigInfo(hsmID);
		HSMConfigInfo ret = new HSMConfigInfo();
		ret.setHsmID(ret2.getHsmID());
		ret.setIp(ret2.getIp());
		ret.setLibrary(ret2.getLibrary());
		ret.setMaxConnectionNum(ret2.getMaxConnectionNum());
		ret.setOperationCapability(ret2.getOperationCapability());
		ret.setPort(ret2.getPort());
		ret.setProvider(ret2.getProvider());
		ret.setType(ret2.getType());
		ret.setTimeout(ret2.getTimeout());
		return ret;
	}

	// 添加加密机
	public void addHSM(HSMConfigInfo hsmConfigInfo) throws BaseCryptoException {

		if (hsmConfigInfo.getHsmID() == null) {
			logger.error("----->添加加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的ID为空！");
		}
		if (hsmConfigInfo.getIp() == null) {
			logger.error("----->添加加密机信息:  加密机的IP为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的IP为空！");
		}
		if (hsmConfigInfo.getLibrary() == null) {
			logger.error("----->添加加密机信息:  加密机的库文件为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的库文件为空！");
		}
		// The connection limit must be positive, and the operation capability must lie between 0
		// and that limit inclusive. For a limit of 10, values 0 to 10 pass.
		if (hsmConfigInfo.getMaxConnectionNum() <= 0) {
			logger.error("----->添加加密机信息:  加密机的最大连接数小于等于0  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的最大连接数小于等于0 ！");
		}
		if (hsmConfigInfo.getOperationCapability() >= 0
				&& hsmConfigInfo.getOperationCapability() <= hsmConfigInfo
						.getMaxConnectionNum()) {
		} else {
			logger.error("----->添加加密机信息:  加密机的压力值小于0或大于最大连接数  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的压力值小于0或大于最大连接数   ！");
		}
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();

		com.ccb.hsmpool.entity.HSMConfigInfo hsmConfigInfo2 = new com.ccb.hsmpool.entity.HSMConfigInfo();

		hsmConfigInfo2.setHsmID(hsmConfigInfo.getHsmID());
		hsmConfigInfo2.setIp(hsmConfigInfo.getIp());
		hsmConfigInfo2.setLibrary(hsmConfigInfo.getLibrary());
		hsmConfigInfo2.setMaxConnectionNum(hsmConfigInfo.getMaxConnectionNum());
		hsmConfigInfo2.setOperationCapability(hsmConfigInfo
				.getOperationCapability());
		hsmConfigInfo2.setPort(hsmConfigInfo.getPort());
		hsmConfigInfo2.setTimeout(hsmConfigInfo.getTimeout());
		hsmConfigInfo2.setProvider(hsmConfigInfo.getProvider());
		hsmConfigInfo2.setType(hsmConfigInfo.getType());
		hmsi.addHSMConfigInfo(hsmConfigInfo2);

	}

	public void delHSMConfigInfo(HSMConfigInfo hsmConfigInfo)
			throws BaseCryptoException {
		if (hsmConfigInfo.getHsmID() == null) {
			logger.error("----->删除加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"删除加密机信息:  加密机的ID为空  ！");
		}
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();
		// Only the ID is copied, and it is all the library's delete call receives.
		com.ccb.hsmpool.entity.HSMConfigInfo hsmConfigInfo2 = new com.ccb.hsmpool.entity.HSMConfigInfo();
		hsmConfigInfo2.setHsmID(hsmConfigInfo.getHsmID());
		hmsi.deleteHSMConfigInfo(hsmConfigInfo2);

		hmsi = null;
	}

	// 动态添加加密机
	public void addHsmToHsmpool(String hsmPoolID, String hsmID)
			throws BaseCryptoException {
		if (hsmPoolID == null) {
			logger.error("----->动态添加加密机信息:  加密机池的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"动态添加加密机信息:  加密机池的ID为空   ！");
		}
		if (hsmID == null) {
			logger.error("----->动态添加加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"动态添加加密机信息:  加密机的ID为空   ！");
		}

		HSMPoolOperationService hosi = null;
		hosi = new HSMPoolOperationServiceImpl();

		try {
			// After the pool accepts the device, a load counter entry is registered for it unless
			// one already exists.
			hosi.addHSM2Pool(hsmPoolID, hsmID);
			addRunTimeInfo(hsmID);
		} catch (CryptoException e) {
			logger.error("----->动态添加加密机信息错误 ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		hosi = null;
	}

	// 动态删除加密机
	public void delHsmToHsmpool(String hsmPoolID, String hsmID)
			throws BaseCryptoException {
		if (hsmPoolID == null) {
			logger.error("----->动态删除加密机信息:  加密机池的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"动态删除加密机信息:  加密机池的ID为空    ！");
		}
		if (hsmID == null) {
			logger.error("----->动态删除加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"动态删除加密机信息:  加密机的ID为空   ！");
		}
		HSMPoolOperationService hosi = null;
		hosi = new HSMPoolOperationServiceImpl();
		try {
			// Removes the device from the pool and then its load counter entry. If the pool call
			// fails, the counter entry stays.
			hosi.deleteHSMFromPool(hsmPoolID, hsmID);
			RunTimeInfo runTimeInfo = new RunTimeInfo();
			runTimeInfo.setId(hsmID);
			rtii.deleteRunTimeInfo(runTimeInfo);
		} catch (CryptoException e) {
			logger.error("----->动态删除加密机信息错误 ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		hosi = null;
	}

	// 获取运行时加密机信息
	public HSMRunInfo getRunHsmInfoToHsmpool(String hsmPoolID, String hsmID)
			throws BaseCryptoException {

		if (hsmPoolID == null) {
			logger.error("----->获取运行时加密机信息:  加密机池的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取运行时加密机信息:  加密机池的ID为空    ！");
		}
		if (hsmID == null) {
			logger.error("----->获取运行时加密机信息:  加密机的ID为空  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取运行时加密机信息:  加密机的ID为空    ！");
		}
		HSMPoolOperationService hosi = null;
		hosi = new HSMPoolOperationServiceImpl();
		com.ccb.hsmpool.entity.HSMRunInfo ret = null;
		try {
			ret = hosi.getHSMRunInfo(hsmPoolID, hsmID);
		} catch (CryptoException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		// Copies the pressure, connection count and status from the library's run-time record.
		HSMRunInfo myret = new HSMRunInfo();
		myret.setHsmID(ret.getHsmID());
		myret.setPressure(ret.getPressure());
		myret.setCurrentConnectionNum(ret.getCurrentConnectionNum());
		myret.setStatus(ret.getStatus());

		return myret;
	}

	/**
	 * Per-device load counters shared by all instances. Entries are added at init and when devices
	 * join a pool, and removed when they leave it.
	 */
	private static RunTimeInfoImpl rtii = new RunTimeInfoImpl();
	/**
	 * volatile, so a switch made in one thread is seen by threads doing crypto calls. While it is
	 * false, the two Update helpers record nothing.
	 */
	private static volatile boolean RunTimeInfoFlag = false;

	/**
	 * Turns recording on until getRunTimeHsminfoEnd is called.
	 */
	public void getRunTimeHsminfoStart() throws BaseCryptoException {

		RunTimeInfoFlag = true;
	}

	// 获取运行时加密机信息
	public List<RunTimeInfo> getRunTimeHsminfoEnd() throws BaseCryptoException {

		// Reads the counters through getAndCleanAllRunTimeInfo, logs each at debug level, and then
		// switches recording off.
		List<RunTimeInfo> list = rtii.getAndCleanAllRunTimeInfo();
		for (RunTimeInfo runti : list) {
			logger.debug("start" + runti.getId() + runti.getSymPress()
					+ runti.getRsaPress());
		}
		RunTimeInfoFlag = false;
		return list;
	}

	// 登记加密机的压力信息（已登记的不重复登记）
	private static void addRunTimeInfo(String HsmId) {
		// Tests first so that a device already present keeps its existing entry and counts.
		if (rtii.getRunTimeInfo(HsmId) == null) {
			RunTimeInfo runTimeInfo = new RunTimeInfo();
			runTimeInfo.setId(HsmId);
			rtii.addRunTimeInfo(runTimeInfo);
		}
	}

	/**
	 * Adds value, a byte count on the symmetric paths, to the device's counter while recording is
	 * on.
	 */
	private static void UpdateSymPressValue(String HsmId, int value)
			throws BaseCryptoException {
		if (RunTimeInfoFlag) {
			rtii.updateSymPressValue(HsmId, value);
		}
	}

	/**
	 * Adds value, 1 per call on the asymmetric paths, to the device's counter while recording is
	 * on.
	 */
	private static void UpdateRsaPressValue(String HsmId, int value)
			throws BaseCryptoException {
		if (RunTimeInfoFlag) {
			rtii.updateRsaPressValue(HsmId, value);
		}
	}
}
