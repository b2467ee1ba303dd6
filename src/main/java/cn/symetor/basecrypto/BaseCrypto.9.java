package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.MacCtx;
import com.ccb.crypto.SM2PublicKey;
import com.ccb.crypto.SM2Sign;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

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

		boolean VerifySingData = false;
		SM2PublicKey CSSPPubKey = null;
		CipherInterfaceAndHandle ui = null;
		byte[] RData = new byte[32];
		byte[] SData = new byte[32];
		
		if(signData.length != 64){
			logger.error("----->SM2公钥验签时：待验证签名值长度不合法");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "SM2公钥验签时：待验证签名值长度["+signData.length+"]不合法");
		}
		
		System.arraycopy(signData, 0, RData, 0, 32);
		System.arraycopy(signData, 32, SData, 0, 32);

		SM2Sign TmpsignData = new SM2Sign(RData, SData);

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
			VerifySingData = ui.getCipherInterface().sm2Verify(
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

		return VerifySingData;
	}


	public boolean pubKeyVerify(int alg, int keyIndex, byte[] pubKey,
			byte[] plainData, byte[] signData) throws BaseCryptoException {
		checkInterfaceInit();
		boolean verify = false;
		int i = 0;
		for (; i < 5; i++) {
			try {
		verify =pubKeyVerify0(alg, keyIndex, pubKey,
				plainData, signData);
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(),e);
			}
			break;
		}

		if (i == 5) {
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
		case 196609: // MD5 + RSA
			head = Constant.MD5_DIGEST_INFO;
			headLen = head.length;
			HASHALG = 327681;
			break;
		case 196610: // SHA1 + RSA
			head = Constant.SHA1_DIGEST_INFO;
			headLen = head.length;
			HASHALG = 327682;
			break;
		case 196611: // SHA256 + RSA
			head = Constant.SHA256_DIGEST_INFO;
			headLen = head.length;
			HASHALG = 327683;
			break;
		case 196612: // SHA384 + RSA
			head = Constant.SHA384_DIGEST_INFO;
			headLen = head.length;
			HASHALG = 327684;
			break;
		case 196613: // SHA512 + RSA
			head = Constant.SHA512_DIGEST_INFO;
			headLen = head.length;
			HASHALG = 327685;
			break;
		case 196614: // SM2，直接对明文验签
			head = null;
			headLen = 0;
			HASHALG = 327686;
			SM2SignAlg = 32768;
			SM2SignAlg = 32;
			break;
		case 196615: // SM2，先做SM3杂凑再验签
			head = null;
			headLen = 0;
			HASHALG = 327686;
			SM2SignAlg = 8192;
			SM2SignAlg = 33;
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

		BaseCrypto BC = new BaseCrypto();
		HashValue = BC.digest(HASHALG, plainData);
		if (HashValue == null) {
			logger.error("----->公钥验签时：HASH值为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "公钥验签时：HASH值为空！");
		}

		if (HASHALG != 327686) {
			// Hash值有了之后，将ASN.1解码信息和散列值进行拼接得到一个明文消息M'
			signPlinData = new byte[headLen + HashValue.length];

			System.arraycopy(head, 0, signPlinData, 0, headLen);
			System.arraycopy(HashValue, 0, signPlinData, headLen,
					HashValue.length);

			VerifySingData = myRSApubKeyVerify(keyIndex, pubKey, signData);

			if (VerifySingData.length == signPlinData.length
					&& Arrays.equals(VerifySingData, signPlinData) == true) {
				VerifyValue = true;
			} else {
				VerifyValue = false;
			}
		} else if (alg != 196615) {

			VerifyValue = mySM2pubKeyVerify(SM2SignAlg, keyIndex, pubKey,
					plainData, signData);
		} else {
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

		
		byte[] encData = null;
		try {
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
	
	private byte[] myBigDataHmac(byte[] plainData,int alg, CipherInterfaceAndHandle ui, byte[] macKey,
			 byte[] maciv)throws BaseCryptoException {
		int LoopNum = 0;
		int i =0;
		if(plainData.length%4096==0){
			LoopNum = plainData.length/4096;
		}else{
			LoopNum = (plainData.length/4096)+1;
		}
			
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
		for (; i < 5; i++) {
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

		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "mac 重试["+i+"]次，没有可用加密机");
		}
		return macData;
	}

}
