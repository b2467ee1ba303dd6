/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.service;

import java.util.List;

import com.ccb.hsmpool.entity.HSMConfigInfo;
import com.ccb.hsmpool.entity.HSMPoolAndHSMRelation;
import com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation;

/**
 * The pool's configuration: the HSMs, which pool each belongs to, and which pool serves each
 * security node. A get of something unknown gives an empty entity (or an empty list), never null.
 */
public interface HSMPoolManagerService {

	/** Adds an HSM, or replaces the one with the same ID. */
	void addHSMConfigInfo(HSMConfigInfo hsmConfigInfo);

	/** Removes the HSM with the argument's ID; the other fields are not looked at. */
	void deleteHSMConfigInfo(HSMConfigInfo hsmConfigInfo);

	HSMConfigInfo getHSMConfigInfo(String hsmID);

	void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation);

	void deleteHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation);

	/** The HSMs of one pool, in the order they were added. */
	List<HSMPoolAndHSMRelation> getHSMPoolAndHSMRelation(String hsmPoolID);

	/** Sets the pool of a node; a node has one pool, so this replaces any earlier one. */
	void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation);

	/** Removes the node's relation when it names that pool. */
	void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation);

	SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID);
}
