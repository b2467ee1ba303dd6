/*
 * Checks signatures for a certificate engine and signs through a CipherInterface session. Verfiy
 * sends keys whose algorithm is "ECC" through SM2: it takes x and y from the key's uncompressed
 * point, derives Z from a fixed user ID and that point, converts the DER signature to raw r||s
 * with getRSFromSequence, and calls Asymmetric.SM2. Other keys go to VerfiyByJCE, which uses a JCE
 * Signature from the "SoftCrypt" provider. Verfiy returns 0 for a valid signature and 1 otherwise,
 * and rewraps every exception.
 */
package cn.symetor.basecrypto;

import com.datech.crypto.adv.Asymmetric;
import com.dean.aadtcert.certutil.DaCertVerifyEngineIF;
import com.dean.aadtcert.certutil.EcPublicKey;
import com.dean.jce.provider.SoftCrypt;

import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyVerfiyEngine implements DaCertVerifyEngineIF{
	
	private static final Log logger = LogFactory.getLog(MyVerfiyEngine.class);
	
	/**
	 * 从sequence结构的byte[]中提取签名信息rs
	 * @param sequence 带有sequence结构的sm2签名数据
	 * @return r和s拼接后的64字节数据
	 */
	private byte[] getRSFromSequence(byte[] sequence){
		// Expects r and s to hold 32 value bytes each, with at most one leading 0x00 pad, and s to
		// end the sequence.
		byte[] s=new byte[32];
		byte[] r=new byte[32];
		int tmplen=0;
		
		// s起始位置为sequence.length-32
		System.arraycopy(sequence, sequence.length-32, s, 0, 32);
		tmplen=32;
		
		// The byte just before s is 0x00 when s was padded to 33 bytes, so the header in front of
		// s is tag, length and pad (3 bytes); otherwise it is tag and length (2). Example: in a
		// 72-byte signature with both values padded, s starts at 40, byte 39 is 0x00, tmplen
		// becomes 35, and r starts at 72-35-32 = 5.
		if(sequence[sequence.length-33]==0x00){
		    tmplen +=3;
		}else{
			tmplen +=2;
		}
		    System.arraycopy(sequence, sequence.length-tmplen-32 , r, 0, 32);
		
		byte[] rs=new byte[64];
		
		System.arraycopy(r, 0, rs, 0, 32);
		System.arraycopy(s, 0, rs, 32, 32);
		
		return rs;
	}

	public int VerfiyByJCE(byte[] plain, byte[] cryptoData, PublicKey pubkey, String AlgId, Object oParam)
			throws Exception {
		 String provider = "SoftCrypt";
		 
		 if(AlgId.equals("1.2.156.10197.1.501")){
				throw new Exception("不支持校验算法:"+AlgId);
		 }
		 int rv=0;
		 
		 try {
			 // The JCE ignores adding a provider whose name is already installed, so repeated
			 // calls keep one registration; after a failure the catch below removes it, and the
			 // next call adds it again.
			 Security.addProvider(new SoftCrypt());
			 
			 Signature sig = Signature.getInstance(AlgId, provider);
			 sig.initVerify(pubkey);
			 sig.update(plain);
			 if(sig.verify(cryptoData) == false)
			 {
			     rv = -1;
			     logger.error("RSA certificate signature not mapped correctly.");
			 }
			 
			 return rv;
		 }catch(Exception e) {		 
			 Security.removeProvider(provider);
			 throw new Exception("exception decrypting data - " + e.toString());
		 }
	}

	@Override
	public int Verfiy(byte[] plain, byte[] cryptoData, PublicKey pubkey, String AlgId, Object oParam)
			throws Exception {
		try {
			if("ECC".equals(pubkey.getAlgorithm())) {
				byte[] xy=new byte[65];
				byte[] pid="1234567812345678".getBytes();
				
				// The last 65 bytes of the encoded key are read as 0x04||x||y; a key shorter than
				// that throws, and any other first byte makes Verfiy return 1.
				System.arraycopy(pubkey.getEncoded(), pubkey.getEncoded().length -65, xy, 0, 65);
				byte[] x=new byte[32];
				byte[] y=new byte[32];
				if( xy[0] != 0x04 ) {
					return 1;
				}else{
				    System.arraycopy(xy, 1, x, 0, 32);
				    System.arraycopy(xy, 33, y, 0, 32);
				}
				Asymmetric.SM2 sm2sm3 = new Asymmetric.SM2();
				byte[] z = sm2sm3.SM2GenerateZ(pid,x,y);
				
				byte[] rs = getRSFromSequence(cryptoData);
				
				boolean result = sm2sm3.SM2Verify(plain, rs, xy, z);
				
				if ( !result) {
					return 1;
				}
				return 0;
			}
			// VerfiyByJCE reports failure as -1, and this maps it to 1, the same code the SM2 path
			// returns.
			if (VerfiyByJCE(plain, cryptoData, pubkey, AlgId, oParam) != 0) {
				return 1;
			}
			
			return 0;
		}catch(Exception e) {			
			// Exceptions from VerfiyByJCE arrive already wrapped, so their message carries the
			// prefix twice.
			throw new Exception("exception decrypting data - " + e.toString());
		}
	}

	public byte[] Signature(
			byte[] content,
			int digestAlgo,
			int signAlgo,
			PublicKey pubKey, Object param
			) throws Exception {
		//加密机控制接口对象
		com.ccb.crypto.CipherInterface ci = new com.ccb.cryptosoftdean.NisCrypto();
		//设备句柄
		com.ccb.crypto.DeviceHandle dh = null;
		
		int TIMEOUT = 10;
		
		try{
			// 打开会话
			dh = ci.openSession(null, 0, TIMEOUT);
			
			if( pubKey.getAlgorithm() == "" ){
				byte[] x=new byte[32];
				byte[] y=new byte[32];
				com.ccb.crypto.SM2Sign sm2Sign=null;
				
				com.ccb.crypto.SM2PrivateKey smPriKey = null;
				
				if(pubKey instanceof EcPublicKey) {
					byte[] xy=pubKey.getEncoded();
					if( xy.length != 65 ){
						ci.closeSession(dh);
						return null;
					} 
					
				    System.arraycopy(xy, 1, x, 0, 32);
				    System.arraycopy(xy, 33, y, 0, 32);
					
					// sm2签名
					sm2Sign = ci.sm2Sign(
							dh,
							512,
							0,
							smPriKey,
							content);
					
					byte[] rs=new byte[64];
					System.arraycopy(sm2Sign.getRdata(), 0, rs, 0, 32);
					System.arraycopy(sm2Sign.getSdata(), 0, rs, 32, 32);
					
					// 关闭会话
					ci.closeSession(dh);
					
					return rs;
				}
				return null;
			}else{
			    if( pubKey != null ){
			    	return null;
			    }
			    
				com.ccb.crypto.RSAPrivateKey rsaPriKey = null;
				byte[] sign = ci.rsaSign(
						dh,
						0,
						digestAlgo,
						rsaPriKey,
						content);
				// 关闭会话
				ci.closeSession(dh);
				
				return sign;
			}
			
		}catch (com.ccb.crypto.CryptoException e){
			throw e;
		}
	}

}
