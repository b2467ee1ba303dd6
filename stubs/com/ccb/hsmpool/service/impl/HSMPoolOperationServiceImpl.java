/*
 * Stand-in for the vendor HSM-pool library (com.ccb.hsmpool), which cannot be had here.
 * Written from BaseCrypto's calls only. The HSMs are served by the software
 * library com.ccb.cryptosoftdean.NisCrypto; no network is used.
 */
package com.ccb.hsmpool.service.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.DeviceHandle;
import com.ccb.cryptosoftdean.NisCrypto;
import com.ccb.hsmpool.entity.HSMConfigInfo;
import com.ccb.hsmpool.entity.HSMHandle;
import com.ccb.hsmpool.entity.HSMPoolAndHSMRelation;
import com.ccb.hsmpool.entity.HSMRunInfo;
import com.ccb.hsmpool.service.HSMPoolManagerService;
import com.ccb.hsmpool.service.HSMPoolOperationService;

/**
 * The running pools, kept in memory for the whole process: every instance sees the same pools.
 * Each HSM of a running pool keeps the sessions that are not lent out for the next borrower, and
 * opens a new one when none is left, up to its maxConnectionNum. Among the HSMs with the fewest
 * handles out, the one that lent least recently goes first. Which HSMs belong to a pool is
 * the manager service's pool-HSM relation; addHSM2Pool and deleteHSMFromPool change that relation
 * too, so the two never disagree.
 */
public class HSMPoolOperationServiceImpl implements HSMPoolOperationService {

	private static final Object LOCK = new Object();

	/** running pool ID → its HSMs, by HSM ID, in relation order */
	private static final Map<String, Map<String, Hsm>> POOLS = new HashMap<String, Map<String, Hsm>>();

	/** each handle lent out now → the HSM it came from */
	private static final Map<HSMHandle, Hsm> OUT = new IdentityHashMap<HSMHandle, Hsm>();

	/** handles lent so far, by every pool */
	private static long lendings;

	private final HSMPoolManagerService manager = new HSMPoolManagerServiceImpl();

	/** One HSM of one running pool. */
	private static final class Hsm {
		final String poolID;
		final String id;
		final String ip;
		final int port;
		final int timeout;
		final int max;
		final CipherInterface lib = new NisCrypto();
		final Deque<DeviceHandle> idle = new ArrayDeque<DeviceHandle>();
		int out;
		/** when it last lent a handle (a count of all lendings), so that ties go round in turn */
		long lastLent;
		boolean available;

		Hsm(String poolID, HSMConfigInfo config) {
			this.poolID = poolID;
			this.id = config.getHsmID();
			this.ip = config.getIp();
			this.port = config.getPort();
			this.timeout = config.getTimeout();
			this.max = config.getMaxConnectionNum();
		}

		DeviceHandle open() throws CryptoException {
			DeviceHandle h = lib.openSession(ip, port, timeout);
			if (h == null) {
				throw new CryptoException("HSM [" + id + "] at " + ip + ":" + port + " gave no session");
			}
			return h;
		}

		/** Closes the sessions not lent out; returns the first failure, or null. */
		CryptoException closeIdle() {
			CryptoException first = null;
			while (!idle.isEmpty()) {
				try {
					lib.closeSession(idle.pop());
				} catch (CryptoException e) {
					if (first == null) {
						first = e;
					}
				}
			}
			return first;
		}

		void disable() {
			available = false;
			closeIdle();
		}
	}

	public void initHSMPool(String hsmPoolID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		synchronized (LOCK) {
			if (POOLS.containsKey(hsmPoolID)) {
				return;
			}
			List<HSMPoolAndHSMRelation> rels = manager.getHSMPoolAndHSMRelation(hsmPoolID);
			if (rels.isEmpty()) {
				throw new CryptoException("no HSM is configured in HSM pool [" + hsmPoolID + "]");
			}
			Map<String, Hsm> pool = new LinkedHashMap<String, Hsm>();
			for (HSMPoolAndHSMRelation rel : rels) {
				pool.put(rel.getHsmID(), newHsm(hsmPoolID, rel.getHsmID()));
			}
			CryptoException last = null;
			boolean anyOpen = false;
			for (Hsm h : pool.values()) {
				try {
					h.idle.push(h.open());
					h.available = true;
					anyOpen = true;
				} catch (CryptoException e) {
					last = e;
				}
			}
			if (!anyOpen) {
				throw new CryptoException("no HSM of HSM pool [" + hsmPoolID + "] could be opened: "
						+ last.getMessage());
			}
			POOLS.put(hsmPoolID, pool);
		}
	}

	public void finalHSMPool(String hsmPoolID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		CryptoException first = null;
		synchronized (LOCK) {
			Map<String, Hsm> pool = POOLS.remove(hsmPoolID);
			if (pool == null) {
				throw new CryptoException("HSM pool [" + hsmPoolID + "] is not initialised");
			}
			for (Hsm h : pool.values()) {
				h.available = false;
				CryptoException e = h.closeIdle();
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw new CryptoException("closing the sessions of HSM pool [" + hsmPoolID + "]: "
					+ first.getMessage());
		}
	}

	public HSMHandle getBestHSM(String hsmPoolID) throws CryptoException {
		synchronized (LOCK) {
			Map<String, Hsm> pool = running(hsmPoolID);
			while (true) {
				Hsm best = null;
				for (Hsm h : pool.values()) {
					if (h.available && h.out < h.max && (best == null || h.out < best.out
							|| (h.out == best.out && h.lastLent < best.lastLent))) {
						best = h;
					}
				}
				if (best == null) {
					throw new CryptoException("HSM pool [" + hsmPoolID + "] has no available HSM");
				}
				DeviceHandle session = best.idle.poll();
				if (session == null) {
					try {
						session = best.open();
					} catch (CryptoException e) {
						best.disable();
						continue;
					}
				}
				best.out++;
				best.lastLent = ++lendings;
				HSMHandle handle = new HSMHandle(best.id, best.ip, best.port, best.lib, session);
				OUT.put(handle, best);
				return handle;
			}
		}
	}

	public void putBestHSM(String hsmPoolID, HSMHandle hsmHandle, boolean available) throws CryptoException {
		if (hsmHandle == null) {
			throw new CryptoException("HSM handle is null");
		}
		synchronized (LOCK) {
			Hsm h = OUT.get(hsmHandle);
			if (h == null) {
				throw new CryptoException("the handle on HSM [" + hsmHandle.getHsmID()
						+ "] is not lent out by the pool (given back already?)");
			}
			if (!h.poolID.equals(hsmPoolID)) {
				throw new CryptoException("the handle on HSM [" + h.id + "] belongs to HSM pool ["
						+ h.poolID + "], not [" + hsmPoolID + "]");
			}
			OUT.remove(hsmHandle);
			h.out--;
			Map<String, Hsm> pool = POOLS.get(h.poolID);
			boolean inPool = pool != null && pool.get(h.id) == h;
			if (available && inPool && h.available) {
				h.idle.push(hsmHandle.getHandle());
				return;
			}
			// The pool was finalised, the HSM left it, or the device is down: the session is
			// not kept. Closing a session on a device that is gone may fail; that is no news.
			try {
				h.lib.closeSession(hsmHandle.getHandle());
			} catch (CryptoException e) {
				// nothing more to do with it
			}
			if (!available && inPool) {
				h.disable();
			}
		}
	}

	public void addHSM2Pool(String hsmPoolID, String hsmID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		checkID("HSM ID", hsmID);
		synchronized (LOCK) {
			Hsm h = newHsm(hsmPoolID, hsmID);
			Map<String, Hsm> pool = POOLS.get(hsmPoolID);
			if (pool != null && !pool.containsKey(hsmID)) {
				h.idle.push(h.open());
				h.available = true;
				pool.put(hsmID, h);
			}
			if (!related(hsmPoolID, hsmID)) {
				manager.addHSMPoolAndHSMRelation(relation(hsmPoolID, hsmID));
			}
		}
	}

	public void deleteHSMFromPool(String hsmPoolID, String hsmID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		checkID("HSM ID", hsmID);
		synchronized (LOCK) {
			boolean related = related(hsmPoolID, hsmID);
			Map<String, Hsm> pool = POOLS.get(hsmPoolID);
			Hsm h = pool == null ? null : pool.remove(hsmID);
			if (!related && h == null) {
				throw new CryptoException("HSM [" + hsmID + "] is not in HSM pool [" + hsmPoolID + "]");
			}
			if (h != null) {
				// Handles still lent out are closed when they come back.
				h.disable();
			}
			if (related) {
				manager.deleteHSMPoolAndHSMRelation(relation(hsmPoolID, hsmID));
			}
		}
	}

	public HSMRunInfo getHSMRunInfo(String hsmPoolID, String hsmID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		checkID("HSM ID", hsmID);
		HSMRunInfo info = new HSMRunInfo();
		info.setHsmID(hsmID);
		synchronized (LOCK) {
			Map<String, Hsm> pool = POOLS.get(hsmPoolID);
			Hsm h = pool == null ? null : pool.get(hsmID);
			if (h != null) {
				info.setPressure(h.out);
				info.setCurrentConnectionNum(h.out + h.idle.size());
				info.setStatus(h.available ? 1 : 0);
			} else if (related(hsmPoolID, hsmID)) {
				// In the pool, but the pool is not running: nothing open, nothing to lend.
				info.setPressure(0);
				info.setCurrentConnectionNum(0);
				info.setStatus(0);
			} else {
				throw new CryptoException("HSM [" + hsmID + "] is not in HSM pool [" + hsmPoolID + "]");
			}
		}
		return info;
	}

	private static Map<String, Hsm> running(String hsmPoolID) throws CryptoException {
		checkID("HSM pool ID", hsmPoolID);
		Map<String, Hsm> pool = POOLS.get(hsmPoolID);
		if (pool == null) {
			throw new CryptoException("HSM pool [" + hsmPoolID + "] is not initialised");
		}
		return pool;
	}

	private Hsm newHsm(String hsmPoolID, String hsmID) throws CryptoException {
		HSMConfigInfo config = manager.getHSMConfigInfo(hsmID);
		if (config.getHsmID() == null) {
			throw new CryptoException("HSM [" + hsmID + "] of HSM pool [" + hsmPoolID + "] is not configured");
		}
		return new Hsm(hsmPoolID, config);
	}

	private boolean related(String hsmPoolID, String hsmID) {
		for (HSMPoolAndHSMRelation rel : manager.getHSMPoolAndHSMRelation(hsmPoolID)) {
			if (hsmID.equals(rel.getHsmID())) {
				return true;
			}
		}
		return false;
	}

	private static HSMPoolAndHSMRelation relation(String hsmPoolID, String hsmID) {
		HSMPoolAndHSMRelation rel = new HSMPoolAndHSMRelation();
		rel.setHsmPoolID(hsmPoolID);
		rel.setHsmID(hsmID);
		return rel;
	}

	private static void checkID(String what, String id) throws CryptoException {
		if (id == null) {
			throw new CryptoException(what + " is null");
		}
	}
}
