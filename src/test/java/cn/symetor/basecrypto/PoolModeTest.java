/*
 * Exercises BaseCrypto in mode 3, where cryptoInit resolves a security node to an HSM pool through
 * relation records that must exist beforehand. One static instance is set up once: init registers
 * two HSM records, puts only hsmA in poolT, binds nodeT to poolT, and then initializes against
 * nodeT. end closes that session. Tests run crypto jobs through the pool, add, read and delete
 * admin records, and move hsmB in and out of the running pool. The instance and pool are shared,
 * so tests that change pool membership or reinitialize the node restore them in finally before
 * returning.
 */
package cn.symetor.basecrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ccb.crypto.RSAKeyPair;
import com.ccb.crypto.SM2KeyPair;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mode 3: the HSM pool found through a security node, and its administration.
 */
public class PoolModeTest {

	/**
	 * Shared by every test method and configured only in init. Tests should not rely on running
	 * order, so each must leave poolT and nodeT as it found them.
	 */
	static final BaseCrypto bc = new BaseCrypto();
	static final byte[] DATA = "pool mode data".getBytes();

	/**
	 * Builds an HSM record that addHSM accepts. Its operation capability of 2 stays within the
	 * connection maximum of 4; adminRecordsReadBackUntilDeleted shows that raising the capability
	 * to 5 is refused.
	 */
	static HSMConfigInfo hsm(String id) {
		HSMConfigInfo h = new HSMConfigInfo();
		h.setHsmID(id);
		h.setIp("127.0.0.1");
		h.setPort(8000);
		h.setTimeout(3);
		h.setLibrary("soft");
		h.setMaxConnectionNum(4);
		h.setOperationCapability(2);
		return h;
	}

	static HSMPoolAndHSMRelation poolRelation(String pool, String hsm) {
		HSMPoolAndHSMRelation r = new HSMPoolAndHSMRelation();
		r.setHsmPoolID(pool);
		r.setHsmID(hsm);
		return r;
	}

	static SecNodeAndHSMPoolRelation nodeRelation(String node, String pool) {
		SecNodeAndHSMPoolRelation r = new SecNodeAndHSMPoolRelation();
		r.setSecNodeID(node);
		r.setHsmPoolID(pool);
		return r;
	}

	/**
	 * cryptoInit comes last because mode 3 looks up nodeT's pool and that pool's HSMs. It fails
	 * for a node with no pool or a pool with no HSMs. hsmB is registered here but stays outside
	 * poolT until hsmsJoinAndLeaveTheRunningPool adds it.
	 */
	@BeforeClass
	public static void init() throws Exception {
		bc.addHSM(hsm("hsmA"));
		bc.addHSM(hsm("hsmB"));
		bc.addHSMPoolAndHSMRelation(poolRelation("poolT", "hsmA"));
		bc.addSecNodeAndHSMPoolRelation(nodeRelation("nodeT", "poolT"));
		bc.cryptoInit("auth", "nodeT", 3);
	}

	@AfterClass
	public static void end() throws Exception {
		bc.cryptoFinal("nodeT");
	}

	/**
	 * Index 0 pairs with plain key bytes for symEncrypt and symDecrypt. The cipher-key methods
	 * below pass 21, the index filled by putSymKey, and carry the cipher key in the key field.
	 */
	static SymmetricKey symKey(int alg, int index, byte[] key) {
		SymmetricKey k = new SymmetricKey();
		k.setalg(alg);
		k.setkyeNum(index);
		k.setkey(key);
		return k;
	}

	/**
	 * Each call has to be served by an HSM of poolT. Only the digest is checked against the JDK;
	 * the cipher and the signature are checked only against their own inverse operations.
	 */
	@Test
	public void jobsRunOnThePool() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), bc.digest(Constant.HASH_SHA256, DATA));
		byte[] key = bc.genRand(32);
		byte[] enc = bc.symEncrypt(symKey(Constant.AES_128_CBC, 0, key), DATA);
		assertArrayEquals(DATA, bc.symDecrypt(symKey(Constant.AES_128_CBC, 0, key), enc));
		SM2KeyPair sm2 = bc.generateSM2KeyPair();
		byte[] sign = bc.priKeySign(Constant.SM2_KEY_WITH_SM3_PID, 0, bc.getSM2PriKey(sm2), DATA);
		assertTrue(bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 0, bc.getSM2PubKey(sm2), DATA, sign));
	}

	/**
	 * Each record is read back, deleted, then read again. A lookup of a deleted record gives an
	 * object with null fields rather than null, so the checks test getHsmPoolID and getHsmID for
	 * null and the pool's relation list for emptiness.
	 */
	@Test
	public void adminRecordsReadBackUntilDeleted() throws Exception {
		bc.addHSM(hsm("hsmX"));
		HSMConfigInfo got = bc.getHSMConfigInfo("hsmX");
		assertEquals("127.0.0.1", got.getIp());
		assertEquals(8000, got.getPort());
		assertEquals(3, got.getTimeout());
		assertEquals(4, got.getMaxConnectionNum());
		bc.addHSMPoolAndHSMRelation(poolRelation("poolX", "hsmX"));
		assertEquals("hsmX", bc.getHSMPoolAndHSMRelation("poolX").get(0).getHsmID());
		bc.addSecNodeAndHSMPoolRelation(nodeRelation("nodeX", "poolX"));
		assertEquals("poolX", bc.getSecNodeAndHSMPoolRelation("nodeX").getHsmPoolID());

		bc.deleteSecNodeAndHSMPoolRelation(nodeRelation("nodeX", "poolX"));
		assertNull(bc.getSecNodeAndHSMPoolRelation("nodeX").getHsmPoolID());
		bc.deleteHSMPoolAndHSMRelation(poolRelation("poolX", "hsmX"));
		assertTrue(bc.getHSMPoolAndHSMRelation("poolX").isEmpty());
		bc.delHSMConfigInfo(hsm("hsmX"));
		assertNull(bc.getHSMConfigInfo("hsmX").getHsmID());

		// Capability 5 exceeds the maximum of 4 connections that hsm() sets, so addHSM must throw
		// BaseCryptoException. Reaching the empty catch is the passing path.
		HSMConfigInfo bad = hsm("hsmY");
		bad.setOperationCapability(5);
		try {
			bc.addHSM(bad);
			fail("capability above the connection maximum");
		} catch (BaseCryptoException e) {
		}
	}

	/**
	 * Stores a 16-byte key at index 21, then turns a 32-byte key into a cipher key under it, and
	 * checks that SymKeyDecrypt recovers the original key.
	 */
	@Test
	public void cipherKeysUnderAStoredKey() throws Exception {
		bc.putSymKey(21, bc.genRand(16), 0);
		byte[] key = bc.genRand(32);
		byte[] cipherKey = bc.SymKeyEncrypt(symKey(Constant.SM4_128_CBC, 21, key));
		assertArrayEquals(key, bc.SymKeyDecrypt(symKey(Constant.SM4_128_CBC, 21, cipherKey)));
		byte[] enc = bc.CsymEncrypt(symKey(Constant.SM4_128_CBC, 21, cipherKey), DATA);
		// Proves the cipher-key path really uses the recovered key: its ciphertext must equal
		// symEncrypt with the plain key at index 0.
		assertArrayEquals(bc.symEncrypt(symKey(Constant.SM4_128_CBC, 0, key), DATA), enc);
		assertArrayEquals(DATA, bc.CsymDecrypt(symKey(Constant.SM4_128_CBC, 21, cipherKey), enc));
		// Index 29 holds no key, so CsymEncrypt must fail. The exception text must not contain the
		// cipher key in hex, which keeps key bytes out of messages and logs.
		try {
			bc.CsymEncrypt(symKey(Constant.SM4_128_CBC, 29, cipherKey), DATA);
			fail("no key stored at 29");
		} catch (BaseCryptoException e) {
			assertFalse("no key bytes in the message", e.getMessage().contains(Convert.byteToHexString(cipherKey)));
		}
	}

	/**
	 * Indexes 22 and 23 receive one RSA pair and one SM2 pair. exportPubKey must give back exactly
	 * the bytes that getRSAPubKey and getSM2PubKey produced.
	 */
	@Test
	public void importedPublicKeysExportAgain() throws Exception {
		RSAKeyPair rsa = bc.generateRSAKeyPair(1024);
		bc.importPubKey(22, bc.getRSAPubKey(rsa), bc.getRSAPriKey(rsa));
		assertArrayEquals(bc.getRSAPubKey(rsa), bc.exportPubKey(22));
		SM2KeyPair sm2 = bc.generateSM2KeyPair();
		bc.importPubKey(23, bc.getSM2PubKey(sm2), bc.getSM2PriKey(sm2));
		assertArrayEquals(bc.getSM2PubKey(sm2), bc.exportPubKey(23));
	}

	@Test
	public void hsmsJoinAndLeaveTheRunningPool() throws Exception {
		// hsmB joins poolT only for this test. The finally removes it even after a failed
		// assertion, so later tests see poolT holding hsmA alone.
		bc.addHsmToHsmpool("poolT", "hsmB");
		try {
			assertEquals(Integer.valueOf(1), bc.getRunHsmInfoToHsmpool("poolT", "hsmB").getStatus());
			// getRunTimeHsminfoStart opens a counting window that getRunTimeHsminfoEnd closes; the
			// result is keyed by HSM id so the two HSMs' counts can be added.
			bc.getRunTimeHsminfoStart();
			for (int i = 0; i < 4; i++) {
				bc.symEncrypt(symKey(Constant.AES_128_ECB, 0, new byte[32]), new byte[20]);
				bc.pubKeyEncrypt(Constant.SM2_KEY, 0, bc.getSM2PubKey(bc.generateSM2KeyPair()), DATA);
			}
			Map<String, RunTimeInfo> byHsm = new HashMap<String, RunTimeInfo>();
			for (RunTimeInfo r : bc.getRunTimeHsminfoEnd()) {
				byHsm.put(r.getId(), r);
			}
			// Each of the four symmetric jobs counts 32 in sym press, so the two HSMs together
			// must show 4 * 32 = 128. Each SM2 public-key encryption counts 1 in rsa press, for a
			// total of 4. The next check requires that hsmB took part of the load.
			assertEquals(4 * 32, byHsm.get("hsmA").getSymPress() + byHsm.get("hsmB").getSymPress());
			assertEquals(4, byHsm.get("hsmA").getRsaPress() + byHsm.get("hsmB").getRsaPress());
			assertTrue(byHsm.get("hsmB").getSymPress() + byHsm.get("hsmB").getRsaPress() > 0);
			// An empty window opened straight afterwards must report zero for every HSM, so counts
			// cover only the jobs inside a window.
			bc.getRunTimeHsminfoStart();
			List<RunTimeInfo> again = bc.getRunTimeHsminfoEnd();
			for (RunTimeInfo r : again) {
				assertEquals(0, r.getSymPress() + r.getRsaPress());
			}
		} finally {
			bc.delHsmToHsmpool("poolT", "hsmB");
		}
		// After removal the pool's relation list is back to hsmA alone, and asking for hsmB's
		// running info must now throw.
		assertEquals(1, bc.getHSMPoolAndHSMRelation("poolT").size());
		try {
			bc.getRunHsmInfoToHsmpool("poolT", "hsmB");
			fail("hsmB has left the pool");
		} catch (BaseCryptoException e) {
		}
		// A window with jobs after the removal must list only hsmA, proving that no job is still
		// routed to hsmB.
		bc.getRunTimeHsminfoStart();
		bc.genRand(8);
		bc.symEncrypt(symKey(Constant.AES_128_ECB, 0, new byte[32]), new byte[20]);
		for (RunTimeInfo r : bc.getRunTimeHsminfoEnd()) {
			assertEquals("hsmA", r.getId());
		}
	}

	@Test
	public void runTimeCountsTakeConcurrentUpdates() throws Exception {
		// Uses RunTimeInfoImpl directly. Four threads each add 1 to both counters 20000 times, so
		// any lost update would leave less than 4 * 20000 = 80000. The counts are read from the
		// object that was added, so the impl must update that very object.
		final RunTimeInfoImpl rtii = new RunTimeInfoImpl();
		RunTimeInfo info = new RunTimeInfo();
		info.setId("hsmC");
		rtii.addRunTimeInfo(info);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 20000; j++) {
					rtii.updateSymPressValue("hsmC", 1);
					rtii.updateRsaPressValue("hsmC", 1);
				}
			});
			threads[i].start();
		}
		// join makes every thread's updates visible to this thread before the counts are read.
		for (Thread t : threads) {
			t.join();
		}
		rtii.deleteRunTimeInfo(info);
		assertEquals(4 * 20000, info.getSymPress());
		assertEquals(4 * 20000, info.getRsaPress());
	}

	@Test
	public void refusesNodesWithoutAPoolAndPoolsWithoutHsms() throws Exception {
		try {
			// cryptoFinal with a null node must fail while the mode-3 session on nodeT is open.
			// nodeT is then closed properly before the init refusals are tried.
			bc.cryptoFinal(null);
			fail();
		} catch (BaseCryptoException e) {
		}
		bc.cryptoFinal("nodeT");
		try {
			bc.cryptoInit("auth", null, 3);
			fail();
		} catch (BaseCryptoException e) {
		}
		try {
			bc.cryptoInit("auth", "noSuchNode", 3);
			fail();
		} catch (BaseCryptoException e) {
		}
		// poolEmpty has no HSM relation, so the node resolves to a pool, but init must still fail.
		bc.addSecNodeAndHSMPoolRelation(nodeRelation("nodeEmpty", "poolEmpty"));
		try {
			bc.cryptoInit("auth", "nodeEmpty", 3);
			fail();
		} catch (BaseCryptoException e) {
		} finally {
			// Reopens nodeT whether or not the expected failure came, so the checks that follow
			// and later tests have a working session.
			bc.cryptoInit("auth", "nodeT", 3);
		}
		// Confirms that the reopened session serves jobs again.
		assertEquals(16, bc.genRand(16).length);
		assertTrue(Arrays.equals(bc.digest(Constant.HASH_SM3, DATA), bc.digest(Constant.HASH_SM3, DATA)));
	}
}
