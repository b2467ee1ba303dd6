/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only.
 */
package com.ccb.hsmpool.service;

import com.ccb.crypto.CryptoException;
import com.ccb.hsmpool.entity.HSMHandle;
import com.ccb.hsmpool.entity.HSMRunInfo;

/**
 * A running pool: sessions on its HSMs, lent out one at a time.
 */
public interface HSMPoolOperationService {

	/** Opens a session on each HSM of the pool. Does nothing when the pool already runs. */
	void initHSMPool(String hsmPoolID) throws CryptoException;

	/** Closes the pool's sessions; those still lent out are closed when they come back. */
	void finalHSMPool(String hsmPoolID) throws CryptoException;

	/** Lends a session on the available HSM with the fewest handles out, below its maximum. */
	HSMHandle getBestHSM(String hsmPoolID) throws CryptoException;

	/** Takes a session back; available false marks its HSM unavailable. */
	void putBestHSM(String hsmPoolID, HSMHandle hsmHandle, boolean available) throws CryptoException;

	/** Puts a configured HSM into the pool (and into the running pool, when it runs). */
	void addHSM2Pool(String hsmPoolID, String hsmID) throws CryptoException;

	/** Takes an HSM out of the pool (and out of the running pool, when it runs). */
	void deleteHSMFromPool(String hsmPoolID, String hsmID) throws CryptoException;

	HSMRunInfo getHSMRunInfo(String hsmPoolID, String hsmID) throws CryptoException;
}
