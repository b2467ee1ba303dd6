/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ccb.hsmpool.entity.HSMConfigInfo;
import com.ccb.hsmpool.entity.HSMPoolAndHSMRelation;
import com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation;
import com.ccb.hsmpool.service.HSMPoolManagerService;

/**
 * Keeps the configuration in memory for the whole process: every instance sees the same data.
 * Entities are copied in and out, so a caller never holds the stored objects.
 */
public class HSMPoolManagerServiceImpl implements HSMPoolManagerService {

	private static final Object LOCK = new Object();

	/** HSM ID → its configuration */
	private static final Map<String, HSMConfigInfo> HSMS = new LinkedHashMap<String, HSMConfigInfo>();

	/** pool ID → the IDs of its HSMs, in the order they were added */
	private static final Map<String, List<String>> POOL_HSMS = new LinkedHashMap<String, List<String>>();

	/** security node ID → pool ID */
	private static final Map<String, String> NODE_POOL = new LinkedHashMap<String, String>();

	public void addHSMConfigInfo(HSMConfigInfo hsmConfigInfo) {
		if (hsmConfigInfo == null || hsmConfigInfo.getHsmID() == null) {
			throw new IllegalArgumentException("HSM ID is null");
		}
		synchronized (LOCK) {
			HSMS.put(hsmConfigInfo.getHsmID(), copy(hsmConfigInfo));
		}
	}

	public void deleteHSMConfigInfo(HSMConfigInfo hsmConfigInfo) {
		if (hsmConfigInfo == null || hsmConfigInfo.getHsmID() == null) {
			throw new IllegalArgumentException("HSM ID is null");
		}
		synchronized (LOCK) {
			HSMS.remove(hsmConfigInfo.getHsmID());
		}
	}

	public HSMConfigInfo getHSMConfigInfo(String hsmID) {
		synchronized (LOCK) {
			HSMConfigInfo stored = HSMS.get(hsmID);
			return stored == null ? new HSMConfigInfo() : copy(stored);
		}
	}

	public void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) {
		String poolID = hsmPoolAndHSMRelation.getHsmPoolID();
		String hsmID = hsmPoolAndHSMRelation.getHsmID();
		if (poolID == null || hsmID == null) {
			throw new IllegalArgumentException("HSM pool ID or HSM ID is null");
		}
		synchronized (LOCK) {
			List<String> hsms = POOL_HSMS.get(poolID);
			if (hsms == null) {
				hsms = new ArrayList<String>();
				POOL_HSMS.put(poolID, hsms);
			}
			if (!hsms.contains(hsmID)) {
				hsms.add(hsmID);
			}
		}
	}

	public void deleteHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) {
		String poolID = hsmPoolAndHSMRelation.getHsmPoolID();
		synchronized (LOCK) {
			List<String> hsms = POOL_HSMS.get(poolID);
			if (hsms != null) {
				hsms.remove(hsmPoolAndHSMRelation.getHsmID());
				if (hsms.isEmpty()) {
					POOL_HSMS.remove(poolID);
				}
			}
		}
	}

	public List<HSMPoolAndHSMRelation> getHSMPoolAndHSMRelation(String hsmPoolID) {
		List<HSMPoolAndHSMRelation> ret = new ArrayList<HSMPoolAndHSMRelation>();
		synchronized (LOCK) {
			List<String> hsms = POOL_HSMS.get(hsmPoolID);
			if (hsms != null) {
				for (String hsmID : hsms) {
					HSMPoolAndHSMRelation rel = new HSMPoolAndHSMRelation();
					rel.setHsmPoolID(hsmPoolID);
					rel.setHsmID(hsmID);
					ret.add(rel);
				}
			}
		}
		return ret;
	}

	public void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) {
		String nodeID = secNodeAndHSMPoolRelation.getSecNodeID();
		String poolID = secNodeAndHSMPoolRelation.getHsmPoolID();
		if (nodeID == null || poolID == null) {
			throw new IllegalArgumentException("security node ID or HSM pool ID is null");
		}
		synchronized (LOCK) {
			NODE_POOL.put(nodeID, poolID);
		}
	}

	public void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) {
		String nodeID = secNodeAndHSMPoolRelation.getSecNodeID();
		synchronized (LOCK) {
			String poolID = NODE_POOL.get(nodeID);
			if (poolID != null && poolID.equals(secNodeAndHSMPoolRelation.getHsmPoolID())) {
				NODE_POOL.remove(nodeID);
			}
		}
	}

	public SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID) {
		SecNodeAndHSMPoolRelation ret = new SecNodeAndHSMPoolRelation();
		synchronized (LOCK) {
			String poolID = NODE_POOL.get(secNodeID);
			if (poolID != null) {
				ret.setSecNodeID(secNodeID);
				ret.setHsmPoolID(poolID);
			}
		}
		return ret;
	}

	private static HSMConfigInfo copy(HSMConfigInfo from) {
		HSMConfigInfo to = new HSMConfigInfo();
		to.setHsmID(from.getHsmID());
		to.setIp(from.getIp());
		to.setLibrary(from.getLibrary());
		to.setProvider(from.getProvider());
		to.setType(from.getType());
		to.setMaxConnectionNum(from.getMaxConnectionNum());
		to.setOperationCapability(from.getOperationCapability());
		to.setPort(from.getPort());
		to.setTimeout(from.getTimeout());
		return to;
	}
}
