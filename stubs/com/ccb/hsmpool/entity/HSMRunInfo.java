/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.entity;

/**
 * The state of one HSM of a pool at the moment it was asked for: pressure is the number of
 * handles out, currentConnectionNum the number of sessions open, status 1 available / 0 not.
 */
public class HSMRunInfo {

	private String hsmID;
	private Integer pressure;
	private Integer currentConnectionNum;
	private Integer status;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public Integer getPressure() {
		return pressure;
	}

	public void setPressure(Integer pressure) {
		this.pressure = pressure;
	}

	public Integer getCurrentConnectionNum() {
		return currentConnectionNum;
	}

	public void setCurrentConnectionNum(Integer currentConnectionNum) {
		this.currentConnectionNum = currentConnectionNum;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
