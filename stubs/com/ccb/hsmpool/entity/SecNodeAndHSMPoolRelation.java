/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.entity;

/**
 * The pool that serves one security node.
 */
public class SecNodeAndHSMPoolRelation {

	private String secNodeID;
	private String hsmPoolID;

	public String getSecNodeID() {
		return secNodeID;
	}

	public void setSecNodeID(String secNodeID) {
		this.secNodeID = secNodeID;
	}

	public String getHsmPoolID() {
		return hsmPoolID;
	}

	public void setHsmPoolID(String hsmPoolID) {
		this.hsmPoolID = hsmPoolID;
	}
}
