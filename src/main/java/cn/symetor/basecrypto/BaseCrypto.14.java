package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.hsmpool.service.HSMPoolManagerService;
import com.ccb.hsmpool.service.HSMPoolOperationService;
import com.ccb.hsmpool.service.impl.HSMPoolManagerServiceImpl;
import com.ccb.hsmpool.service.impl.HSMPoolOperationServiceImpl;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

	// 删除加密机池与加密机的对应关系
	public void deleteHSMPoolAndHSMRelation(
			HSMPoolAndHSMRelation hsmPoolAndHSMRelation)
			throws BaseCryptoException {
		// The pool ID is checked before the HSM ID, so when both are null the error names the
		// pool.
		if (hsmPoolAndHSMRelation.getHsmPoolID() == null) {
			logger.error("----->删除加密机池与加密机对应关系:  加密机池的ID为空  ！");
			// Every failure in this class, including wrapped service errors, uses error code "1".
			// Callers can tell causes apart only by the message.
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
		// The service takes its own entity type, so only the two IDs are copied across.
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
		HSMPoolManagerService hmsi = null;
		hmsi = new HSMPoolManagerServiceImpl();

		// Each returned entity is converted to this package's type. An empty result gives an empty
		// list.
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

		com.ccb.hsmpool.entity.HSMConfigInfo ret2 = new com.ccb.hsmpool.entity.HSMConfigInfo();
		// The instance created above is replaced by the service's return value.
		ret2 = hmsi.getHSMConfigInfo(hsmID);
		HSMConfigInfo ret = new HSMConfigInfo();
		ret.setHsmID(ret2.getHsmID());
		ret.setIp(ret2.getIp());
		ret.setLibrary(ret2.getLibrary());
		ret.setMaxConnectionNum(ret2.getMaxConnectionNum());
		ret.setOperationCapability(ret2.getOperationCapability());
		ret.setPort(ret2.getPort());
		ret.setProvider(ret2.getProvider());
		ret.setType(ret2.getType());
		return ret;
	}

	// 添加加密机
	public void addHSM(HSMConfigInfo hsmConfigInfo) throws BaseCryptoException {

		// Each check rejects only null, so an empty ID, IP or library passes. The first failing
		// field decides which message is thrown.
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
		// Runs before the range check, so that check always has a positive upper bound.
		if (hsmConfigInfo.getMaxConnectionNum() <= 0) {
			logger.error("----->添加加密机信息:  加密机的最大连接数小于等于0  ！");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"添加加密机信息:  加密机的最大连接数小于等于0 ！");
		}
		// Accepts operationCapability from 0 up to and including maxConnectionNum, so a max of 10
		// allows 0 to 10 and rejects 11 or -1. The empty if-branch is the passing case.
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
		// Deletion passes only the HSM ID. The other fields of the argument are ignored.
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

		// A CryptoException is rethrown as BaseCryptoException, keeping its message and cause.
		try {
			hosi.addHSM2Pool(hsmPoolID, hsmID);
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
			hosi.deleteHSMFromPool(hsmPoolID, hsmID);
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
		// Only ID, pressure, connection count and status are copied into the result.
		HSMRunInfo myret = new HSMRunInfo();
		myret.setHsmID(ret.getHsmID());
		myret.setPressure(ret.getPressure());
		myret.setCurrentConnectionNum(ret.getCurrentConnectionNum());
		myret.setStatus(ret.getStatus());

		return myret;
	}

	/**
	 * Static, so one collector and one flag are shared by every BaseCrypto instance.
	 */
	private static RunTimeInfoImpl rtii = new RunTimeInfoImpl();
	private static boolean RunTimeInfoFlag = false;

	public void getRunTimeHsminfoStart() throws BaseCryptoException {

		// Turns on recording of pressure values until getRunTimeHsminfoEnd is called.
		RunTimeInfoFlag = true;
	}

	// 获取运行时加密机信息
	public List<RunTimeInfo> getRunTimeHsminfoEnd() throws BaseCryptoException {

		// The flag is cleared only after the list is taken, so updates arriving meanwhile may
		// still be recorded.
		List<RunTimeInfo> list = rtii.getAndCleanAllRunTimeInfo();
		for (RunTimeInfo runti : list) {
			logger.debug("start" + runti.getId() + runti.getSymPress()
					+ runti.getRsaPress());
		}
		RunTimeInfoFlag = false;
		return list;
	}

	private static void UpdateSymPressValue(String HsmId, int value)
			throws BaseCryptoException {
		// Updates outside a start/end window are dropped without error.
		if (RunTimeInfoFlag) {
			rtii.updateSymPressValue(HsmId, value);
		}
	}

	private static void UpdateRsaPressValue(String HsmId, int value)
			throws BaseCryptoException {
		if (RunTimeInfoFlag) {
			rtii.updateSymPressValue(HsmId, value);
		}
	}
}
