package cn.symetor.basecrypto;

import com.ccb.crypto.CryptoException;
import com.ccb.hsmpool.service.HSMPoolOperationService;
import com.ccb.hsmpool.service.impl.HSMPoolOperationServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	private static int g_HsmFlag = 0;
	private static String HsmPoolID = "";
	private static boolean g_initFlag = false;
	private static final Log logger = LogFactory.getLog(BaseCrypto.class);
	public static final int RETRYNUM = 5;

	public void kmcInit() throws BaseCryptoException {}

	public void kmcEnd() throws BaseCryptoException {}

	private void checkInterfaceInit() throws BaseCryptoException {
		if (g_initFlag && (g_HsmFlag != 0)) {
			return;
		}
		String errcode = String.valueOf(1);
		throw new BaseCryptoException(errcode, "BaseCrypto 接口没有被初始化，请先初始化该接口，再调用运算");
	}

	public void cryptoInit(String authCode, String nodeID, int modeFlag) throws BaseCryptoException {
		if (authCode == null) {
			logger.error("----->cryptoInit：参数 [authCode]认证码 为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoInit：参数 [authCode]认证码 为空");
		}
		if ((modeFlag == 3) && (nodeID == null)) {
			logger.error("----->cryptoInit：参数 [nodeID] 安全节点号为空 ");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoInit：参数 [nodeID] 安全节点号为空");
		}

		if (g_initFlag && (g_HsmFlag != modeFlag)) {
			logger.error("----->接口已经初始化 , 且第一次初始化的策略与第二次不同，这样的操作是不允许的 , 请确认后在调用");

			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "接口已经初始化 , 且第一次初始化的策略与第二次不同，这样的操作是不允许的 , 请确认后在调用");
		}
		if (g_initFlag && (g_HsmFlag == 3)) {
			logger.error("----->警告：接口已经被初始化......！");
			return;
		}

		switch (modeFlag) {
		case 1:
			g_HsmFlag = 1;
			break;
		case 2:
			g_HsmFlag = 2;
			break;
		case 3:
			g_HsmFlag = 3;
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();

			SecNodeAndHSMPoolRelation HsmPool = new SecNodeAndHSMPoolRelation();
			HsmPool = getSecNodeAndHSMPoolRelation(nodeID);

			HsmPoolID = HsmPool.getHsmPoolID();
			try {
				hosi.initHSMPool(HsmPoolID);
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
		g_initFlag = true;
	}

	public void cryptoFinal(String nodeID) throws BaseCryptoException {
		if ((g_HsmFlag == 3) && (nodeID == null)) {
			logger.error("----->cryptoFinal：参数[nodeID]安全节点号为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "cryptoFinal：参数[nodeID]安全节点号为空");
		}
		if (!(g_initFlag)) {
			logger.error("----->接口没有初始化，不允许单独调用Final操作 ，请确认后再调用 谢谢！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "接口没有初始化，不允许单独调用Final操作");
		}

		switch (g_HsmFlag) {
		case 1:

			break;
		case 2:

			break;

		case 3:
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			SecNodeAndHSMPoolRelation HsmPool = new SecNodeAndHSMPoolRelation();

			HsmPool = getSecNodeAndHSMPoolRelation(nodeID);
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
		g_initFlag = false;
	}

	public byte[] base64Encode(byte[] binData) throws BaseCryptoException {
		if (binData == null) {
			logger.error("----->base64编码时：参数[binData]待编码数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "base64编码时：参数[binData]待编码数据为空");
		}

		checkInterfaceInit();

		byte[] retEnc = null;

		if ((g_HsmFlag == 3) || (g_HsmFlag == 1)) {
			retEnc = Base64.encode(binData);
			if (retEnc == null) {
				logger.error("----->Base64编码返回的数据为空！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "调用加密机或软件库Base64编码返回的数据为空, 待编码的数据长度为=[" + binData.length + "]");
			}
		} else if (g_HsmFlag == 2) {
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

	public byte[] base64Decode(byte[] base64Data) throws BaseCryptoException {
		if (base64Data == null) {
			logger.error("----->base64解码时：参数[base64Data]待解码数据为空！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "base64解码时：参数[base64Data]待解码数据为空");
		}
		checkInterfaceInit();

		byte[] retDec = null;

		if ((g_HsmFlag == 3) || (g_HsmFlag == 1)) {
			retDec = Base64.decode(base64Data);
			if (retDec == null) {
				logger.error("----->Base64解码返回的数据为空！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "运算模式为=[" + g_HsmFlag + "]" + "Base64解码返回的数据为空" + "待解码的数据长度为=[" + base64Data.length + "]");
			}
		} else if (g_HsmFlag == 2) {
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

	public byte[] SymKeyEncrypt(SymmetricKey key) throws BaseCryptoException {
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
		byte[] Local_Key = Convert.getKey(key.getalg(), key.getkey());
		SymmetricKey symKey = new SymmetricKey();
		symKey.setalg(key.getalg());
		symKey.setkyeNum(key.getkeyNum());
		symKey.setkey("12345678123456781234567812345678".getBytes());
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

}
