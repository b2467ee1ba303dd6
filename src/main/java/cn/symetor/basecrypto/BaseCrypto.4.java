package cn.symetor.basecrypto;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.DeviceHandle;
import com.ccb.cryptosoftdean.NisCrypto;
import com.ccb.hsmpool.entity.HSMHandle;
import com.ccb.hsmpool.service.HSMPoolOperationService;
import com.ccb.hsmpool.service.impl.HSMPoolOperationServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	private static int g_HsmFlag = 0;
	private static String HsmPoolID = "";

	/**
	 * 日志句柄
	 */
	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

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
		// The fixed offsets below read key bytes 32 to 95, and the 142-byte buffer size assumes
		// exactly 128 key bytes.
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

		// TempBuf is 142 bytes: both node IDs, the seed version, the work-key version, then the
		// 128-byte key. So the two IDs must total 12 bytes. Longer IDs make arraycopy throw, and
		// shorter ones leave zero bytes at the end that still get encrypted.
		boolean pLocalNodeIdMaxpDestNodeId = Convert.amax2b(pLocalNodeId, pDestNodeId);
		// The field order depends only on the Convert.amax2b result. When it returns true the
		// destination ID goes first. Either way the versions and key follow right after both IDs.
		if (pLocalNodeIdMaxpDestNodeId == false) {
			System.arraycopy(pLocalNodeId, 0, TempBuf, 0, pLocalNodeId.length);
			System.arraycopy(pDestNodeId, 0, TempBuf, pLocalNodeId.length, pDestNodeId.length);
			// The (byte) cast keeps the low 8 bits, so versions 128 to 255 are stored as negative
			// bytes with the same bit pattern.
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
		// Bytes 32 to 63 of workKey are the encryption key. The whole 128 bytes still go into the
		// data being encrypted.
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
		if (cipherBuf == null) {
			logger.error("----->离散工作密钥时：对数据进行对称加密，返回的数据为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散工作密钥时：对数据进行对称加密，返回的数据为空！");
		}

		// 设置对称密钥系统类型和密钥类型
		SymmetricKey symKeyMac = new SymmetricKey();

		byte[] TmpKeyMac = new byte[32];
		// Bytes 64 to 95 of workKey are the MAC key.
		System.arraycopy(workKey, 64, TmpKeyMac, 0, 32);
		symKeyMac.setkey(TmpKeyMac);

		// 设置算法标识
		symKeyMac.setalg(macAlgID);

		// 设置密钥下标
		symKeyMac.setkyeNum(0);

		// The MAC is taken over the ciphertext, so changing pkgAlgID or the encryption key also
		// changes the returned value.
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
		String errcode = null;

		// 参数合法性校验
		if (seedBuf == null) {
			logger.error("----->离散验证工作密钥时：参数[seedBuf]为空！");
			errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "离散验证工作密钥时：参数[seedBuf]为空！");
		}

		// 检查加密机是否已经初始化
		checkInterfaceInit();

		byte[] HashData = null;

		// 对数据做哈希运算
		byte[] RetData = null;
		RetData = digest(327683, seedBuf);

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

		HashData = RetData;
		return HashData;
	}

	/**
	 * 按加密机类型获取cipher接口及运算句柄 - 私有内部方法
	 *
	 * @return 接口及句柄信息
	 * @throws BaseCryptoException
	 *             Crypto操作异常
	 */
	private CipherInterfaceAndHandle myGetCipherInterfaceAndHandle() throws BaseCryptoException {
		checkInterfaceInit();
		CipherInterfaceAndHandle ret = new CipherInterfaceAndHandle();
		CipherInterface cipherui = null;
		DeviceHandle handle = null;

		// 1 is the software library, 2 is the JNI library and 3 is the device pool.
		switch (BaseCrypto.g_HsmFlag) {
		case 1:
			cipherui = new NisCrypto();
			try {
				handle = cipherui.openSession(null, 0, 0);
			} catch (CryptoException e) {
				logger.error("----->对称加密：获取软件库运算句柄错误！");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case 2:
			cipherui = new com.ccb.cryptojni.NisCrypto();
			try {
				handle = cipherui.openSession(null, 0, 0);
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case 3: {
			// 从加密机池中取可用加密机
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			HSMHandle hsmhandle = null;
			try {
				hsmhandle = hosi.getBestHSM(HsmPoolID);
			} catch (Exception e1) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e1.getMessage(), e1);
			}
			if (hsmhandle == null) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "获取加密机句柄信息为空hsmhandle == null");
			}
			cipherui = hsmhandle.getCipherInterface();
			handle = hsmhandle.getHandle();
			// Only pool mode records the HSMHandle. freeHandle and checkHsmAvailability read it
			// back to return or probe the device.
			ret.setHSMHandle(hsmhandle);
			break;
		}
		// Any other flag value leaves the interface and the handle null.
		default:
			break;
		}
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
		switch (BaseCrypto.g_HsmFlag) {
		case 1:
			try {
				ui.getCipherInterface().closeSession(ui.getDeviceHandle());
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case 2:
			try {
				ui.getCipherInterface().closeSession(ui.getDeviceHandle());
			} catch (CryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			break;
		case 3: {
			// 将加密机归还到加密机池
			HSMPoolOperationService hosi = new HSMPoolOperationServiceImpl();
			try {
				// The handle goes back to the same pool ID it was taken from, together with the
				// availability flag.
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
		// Only pool mode is probed. The other modes return without any check.
		if (BaseCrypto.g_HsmFlag == 3) {
			try {
				// This opens a fresh session to the pooled device's IP and port. A null handle or
				// a CryptoException becomes DisconnectHSMException, which symEncrypt treats as
				// retryable.
				DeviceHandle handle = ui.getCipherInterface().openSession(ui.getHSMHandle().getHsmIP(),
						ui.getHSMHandle().getHsmPort(), 1);
				// 检查连接是否异常
				if (handle == null) {
					logger.error("警告：加密机ID[" + ui.getHSMHandle().getHsmID() + "],加密机IP[" + ui.getHSMHandle().getHsmIP()
							+ "]打开会话出错,handle为null.");
					throw new DisconnectHSMException("open handle null");
				}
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
		int LoopNum = 0;

		// The data is processed in 4096-byte chunks, with the count rounded up. For example, 10000
		// bytes gives 3 chunks of 4096, 4096 and 1808 bytes. Empty input gives 0 chunks and
		// returns an empty array.
		if (plainDataPad.length % 4096 == 0) {
			LoopNum = plainDataPad.length / 4096;
		} else {
			LoopNum = plainDataPad.length / 4096 + 1;
		}
		byte[] encData = new byte[plainDataPad.length];
		byte[] Tmp = null;
		byte[] TmpPlain = new byte[4096];
		try {
			for (int i = 0; i < LoopNum; i++) {
				if (LoopNum == (i + 1)) {
					byte[] lastblock = new byte[plainDataPad.length - i * 4096];
					System.arraycopy(plainDataPad, i * 4096, lastblock, 0, (plainDataPad.length - i * 4096));
					// Every chunk is encrypted separately with the same key and iv.
					Tmp = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, lastblock);

				} else {
					System.arraycopy(plainDataPad, i * 4096, TmpPlain, 0, 4096);
					Tmp = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, TmpPlain);

				}
				// This assumes each ciphertext chunk is the same length as its input. Longer
				// output would overflow encData.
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

		// This makes at most 5 attempts. In pool mode each attempt can take a different device
		// from the pool.
		for (i = 0; i < 5; i++) {
			try {
				encData = symEncrypt0(symKey, plainData);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				// Any other failure stops the loop at once and is rethrown with error code 1.
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}

		// 判断循环结束的原因，是重试次数用完了，还是算法异常等其它原因
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "symEncrypt 重试[" + i + "]次，没有可用加密机");
		}
		return encData;
	}
}
