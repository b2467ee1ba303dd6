/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.entity;

/**
 * One HSM as the pool knows it: where it is, which library serves it and how many sessions it
 * may carry at once.
 */
public class HSMConfigInfo {

	private String hsmID;
	private String ip;
	private String library;
	private String provider;
	private String type;
	private int maxConnectionNum;
	private int operationCapability;
	private int port;
	private int timeout;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMaxConnectionNum() {
		return maxConnectionNum;
	}

	public void setMaxConnectionNum(int maxConnectionNum) {
		this.maxConnectionNum = maxConnectionNum;
	}

	public int getOperationCapability() {
		return operationCapability;
	}

	public void setOperationCapability(int operationCapability) {
		this.operationCapability = operationCapability;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
