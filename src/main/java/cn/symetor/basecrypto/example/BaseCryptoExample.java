/*
 * Runs BaseCrypto end to end from the command line. In HSM mode it first registers a one-HSM
 * configuration; it then initializes and prints a random value, a SHA-256 digest, an SM4-CBC round
 * trip and an SM2 signature with its verification. The add* calls come before cryptoInit, every
 * operation comes after it, and cryptoFinal gets the same node ID.
 */
package cn.symetor.basecrypto.example;

import cn.symetor.basecrypto.BaseCrypto;
import cn.symetor.basecrypto.Constant;
import cn.symetor.basecrypto.Convert;
import cn.symetor.basecrypto.HSMConfigInfo;
import cn.symetor.basecrypto.HSMPoolAndHSMRelation;
import cn.symetor.basecrypto.SecNodeAndHSMPoolRelation;
import cn.symetor.basecrypto.SymmetricKey;

import com.ccb.crypto.SM2KeyPair;

/**
 * 示例：按运算模式（1 软件库，2 JNI库，3 加密机池，默认1）初始化BaseCrypto，做几次运算并以十六进制打印结果
 */
public class BaseCryptoExample {

	public static void main(String[] args) throws Exception {
		// args[0] must parse as an integer, or parseInt throws NumberFormatException.
		int mode = args.length > 0 ? Integer.parseInt(args[0]) : Constant.Soft;
		String nodeID = null;
		BaseCrypto bc = new BaseCrypto();
		// These records link node1 to pool1 and pool1 to hsm1 by matching IDs; the other modes
		// skip them and keep a null node ID.
		if (mode == Constant.Hsm) {
			HSMConfigInfo hsm = new HSMConfigInfo();
			hsm.setHsmID("hsm1");
			hsm.setIp("127.0.0.1");
			hsm.setPort(8000);
			hsm.setLibrary("soft");
			hsm.setMaxConnectionNum(10);
			bc.addHSM(hsm);
			HSMPoolAndHSMRelation pool = new HSMPoolAndHSMRelation();
			pool.setHsmPoolID("pool1");
			pool.setHsmID("hsm1");
			bc.addHSMPoolAndHSMRelation(pool);
			SecNodeAndHSMPoolRelation node = new SecNodeAndHSMPoolRelation();
			node.setSecNodeID("node1");
			node.setHsmPoolID("pool1");
			bc.addSecNodeAndHSMPoolRelation(node);
			nodeID = "node1";
		}
		bc.cryptoInit("example", nodeID, mode);
		byte[] data = "BaseCrypto example".getBytes("UTF-8");
		System.out.println("mode      : " + mode);
		System.out.println("random    : " + Convert.byteToHexString(bc.genRand(16)));
		System.out.println("SHA-256   : " + Convert.byteToHexString(bc.digest(Constant.HASH_SHA256, data)));

		SymmetricKey key = new SymmetricKey();
		key.setalg(Constant.SM4_128_CBC);
		// Uses 32 random bytes as key material, because the library derives the key and the CBC IV
		// from it and refuses 16 bytes.
		key.setkey(bc.genRand(32));
		byte[] enc = bc.symEncrypt(key, data);
		System.out.println("SM4 CBC   : " + Convert.byteToHexString(enc));
		System.out.println("decrypted : " + new String(bc.symDecrypt(key, enc), "UTF-8"));

		SM2KeyPair pair = bc.generateSM2KeyPair();
		// Index 0 with explicit key bytes means the key is passed inline rather than looked up.
		byte[] sign = bc.priKeySign(Constant.SM2_KEY_WITH_SM3_PID, 0, bc.getSM2PriKey(pair), data);
		System.out.println("SM2 sign  : " + Convert.byteToHexString(sign));
		System.out.println("verified  : " + bc.pubKeyVerify(Constant.SM2_KEY_WITH_SM3_PID, 0, bc.getSM2PubKey(pair), data, sign));
		bc.cryptoFinal(nodeID);
	}
}
