/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.entity;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.DeviceHandle;

/**
 * One session on one HSM, lent out by HSMPoolOperationService.getBestHSM and given back with
 * putBestHSM.
 */
public class HSMHandle {

	private final String hsmID;
	private final String hsmIP;
	private final int hsmPort;
	private final CipherInterface cipherInterface;
	private final DeviceHandle handle;

	public HSMHandle(String hsmID, String hsmIP, int hsmPort, CipherInterface cipherInterface,
			DeviceHandle handle) {
		this.hsmID = hsmID;
		this.hsmIP = hsmIP;
		this.hsmPort = hsmPort;
		this.cipherInterface = cipherInterface;
		this.handle = handle;
	}

	public String getHsmID() {
		return hsmID;
	}

	public String getHsmIP() {
		return hsmIP;
	}

	public int getHsmPort() {
		return hsmPort;
	}

	public CipherInterface getCipherInterface() {
		return cipherInterface;
	}

	public DeviceHandle getHandle() {
		return handle;
	}
}
