/*
 * Computes a password-based MAC over data through the JCA, using the SoftCrypt provider for both
 * key derivation and the MAC.
 */
package cn.symetor.basecrypto;

import com.dean.aadtcert.certutil.CalculatePbeMacEngine;
import com.dean.jcajce.provider.symmetric.util.DTPBEKey;
import com.dean.jce.provider.SoftCrypt;

import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 
 * 使用PBEKeySpec用于声明PBE密钥规范所需的口令
	
 *	SecretKeyFactory用于表示用于将密钥的不透明密码键转换成密钥规范（键材料）,或转化密钥
	Mac是消息摘要算法
 *
 */
public class MyCalculatePbeMacEngine implements CalculatePbeMacEngine {
	public byte[] calculatePbeMac(String oid, byte[] salt, int itCount,
			char[] password, boolean wrongPkcs12Zero, byte[] data)
			throws Exception {
		String provider = "SoftCrypt";
		try {
			byte[] tmpBuf = null;
			
			// The provider is added at the start of each call and removed on both the success and
			// the failure path. The same oid names both the key factory and the Mac algorithm.
			Security.addProvider(new SoftCrypt());
			SecretKeyFactory keyFact = javax.crypto.SecretKeyFactory.getInstance(oid, provider);
			
			PBEParameterSpec defParams = new PBEParameterSpec(salt, itCount);
			PBEKeySpec pbeSpec = new PBEKeySpec(password);
			DTPBEKey key = (DTPBEKey)keyFact.generateSecret(pbeSpec);
			// The derived key is cast to DTPBEKey so the wrongPkcs12Zero flag can be set before
			// Mac.init. The salt and iteration count go in through defParams.
			key.setTryWrongPKCS12Zero(wrongPkcs12Zero);
			Mac mac = Mac.getInstance(oid, provider);
			mac.init(key, defParams);
			mac.update(data);
			tmpBuf = mac.doFinal();
			Security.removeProvider(provider); 
			return tmpBuf;
		}
		catch (Exception e) {
			Security.removeProvider(provider);
			// Only the cause's toString is kept, in the message text, and it is not attached as
			// the cause.
			throw new Exception("exception calculatePbeMac data - " + e.toString());
		}
	}
}
