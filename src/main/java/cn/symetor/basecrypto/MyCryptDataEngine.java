package cn.symetor.basecrypto;

import com.dean.aadtcert.certutil.CryptDataEngine;
import com.dean.jcajce.provider.symmetric.util.DTPBEKey;
import com.dean.jce.provider.SoftCrypt;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 使用PBEKeySpec声明PBE密钥规范所需的口令，SecretKeyFactory生成PBE密钥，
 *	Cipher按同一算法OID加密或解密P12证书中的私钥和证书数据
 *
 */
public class MyCryptDataEngine implements CryptDataEngine {

	private static final Log logger = LogFactory.getLog(MyCryptDataEngine.class);

	/**
	 * The oid names both the key factory and the cipher. Salt and itCount reach the cipher only
	 * through the init parameters.
	 */
	public byte[] cryptData(boolean forEncryption, String oid, byte[] salt, int itCount,
			char[] password, boolean wrongPkcs12Zero, byte[] data)
			throws Exception {
		String provider = "SoftCrypt";
		try {
			byte[] tmpBuf = null;

			// Added on every call and removed by the same name on both paths, as MyCalculatePbeMacEngine does.
			Security.addProvider(new SoftCrypt());
			SecretKeyFactory keyFact = javax.crypto.SecretKeyFactory.getInstance(oid, provider);

			PBEParameterSpec defParams = new PBEParameterSpec(salt, itCount);
			PBEKeySpec pbeSpec = new PBEKeySpec(password);
			DTPBEKey key = (DTPBEKey)keyFact.generateSecret(pbeSpec);
			key.setTryWrongPKCS12Zero(wrongPkcs12Zero);
			Cipher cipher = Cipher.getInstance(oid, provider);
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, defParams);
			tmpBuf = cipher.doFinal(data);
			Security.removeProvider(provider);
			return tmpBuf;
		}
		catch (Exception e) {
			Security.removeProvider(provider);
			logger.error("----->P12证书数据加解密时出错：" + e.toString());
			throw new Exception("exception cryptData data - " + e.toString());
		}
	}
}
