/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.entity;

/**
 * One HSM belonging to one pool.
 */
public class HSMPoolAndHSMRelation {

	private String hsmPoolID;
	private String hsmID;

	public String getHsmPoolID() {
		return hsmPoolID;
	}

	public void setHsmPoolID(String hsmPoolID) {
		this.hsmPoolID = hsmPoolID;
	}

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}
}
