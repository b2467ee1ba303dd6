package cn.symetor.basecrypto;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.hsmpool.service.HSMPoolManagerService;
import com.ccb.hsmpool.service.impl.HSMPoolManagerServiceImpl;
import com.dean.aadtcert.certutil.DaKeyConverter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto 
{	
	private static final Log logger = LogFactory.getLog ( BaseCrypto.class );
	
	
	/**
	 * Parses a certificate into a CertInfo holding key type, signature algorithm, public key, DNs,
	 * validity dates and serial. A null input and any failure while decoding the certificate or
	 * converting the key are reported as BaseCryptoException with code "1".
	 */
	public CertInfo getCertInfo(byte[] cert) throws BaseCryptoException
	{
		if (cert == null)
		{
			logger.error("----->解析公钥证书时： 参数[cert]公钥证书内容为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "解析公钥证书时： 参数[cert]公钥证书内容为空");
		}

		PublicKey pubkey = null;
		// 根据证书内容，构建证书解析对象
		CertDecode PubCertObj = null;
		try
		{
			PubCertObj = new CertDecode(cert);
			pubkey		=PubCertObj.getCertPublicKey();
		} catch (Exception e2)
		{
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e2.getMessage(), e2);
		}

		int asymmetricAlg = 0;
		byte[] sn = null;
		String issuerDN = null;
		String subjectDN = null;
		Date startDate = null;
		Date endDate = null;

		String ECC		="ECC";
		String Algorithm	="";
		Algorithm			=this.getCertKinds(cert);
		
		// 证书签名算法OID
		String SignAlgorithm = "";
		
		// 获取签名算法OID，从证书中包含的映射表 读取签名算法
		// 转换成基础加密包输出的算法ID
		int baseCryptoSignAlg;

		// 证书信息内容

		CertInfo ret = new CertInfo();

		byte[] retPubKey = null;

		byte[] SM2pubKey = null;
		
		// 获取证书详细信息
		try
		{
			issuerDN = PubCertObj.getCertIssuer();
			subjectDN= PubCertObj.getCertSubject();
			startDate= PubCertObj.getCertStartDate();
			endDate  = PubCertObj.getCertEndDate();

			// 获取序列号
			BigInteger SNFromcert = PubCertObj.getCertSerialNumber();
			// The serial keeps toByteArray's two's-complement form, so it may begin with a 0x00
			// sign byte.
			sn = SNFromcert.toByteArray();
		} catch (Exception e)
		{
			logger.error("----->解析公钥证书时： 获取 公钥  出错");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		SignAlgorithm = PubCertObj.getCertAlgOID();
		baseCryptoSignAlg = Convert.certSignAlg2BaseCryptoSignAlg(SignAlgorithm);

		// Any key type other than ECC, ignoring case, takes the RSA branch, which casts the public
		// key to an RSA key.
		if (Algorithm.equalsIgnoreCase(ECC))
		{

			try
			{
				SM2pubKey = DaKeyConverter.PublicJceKeyToSm2Key(pubkey);
			} catch (IOException e1)
			{
				String errcode = String.valueOf((int) 1);
				throw new BaseCryptoException(errcode, e1.getMessage(), e1);
			}
			
			int Len=SM2pubKey.length;
			// An uncompressed SM2 point is 0x04 followed by 32-byte X and 32-byte Y, 65 bytes in
			// all; any other length or prefix is rejected before the copies below index into it.
			if ( Len != 65 || SM2pubKey[0]!=0X04)
			{
				logger.error("----->解析公钥证书时：获取的SM2公钥长度不合法或格式错误");
				String errcode = String.valueOf((int) 1);
				throw new BaseCryptoException(errcode, "解析公钥证书时： 获取的SM2公钥长度不合法或格式错误");
			}

			retPubKey = new byte[64];
			
			// Drops the 0x04 prefix: X is taken from bytes 1..32 and Y from bytes 33..64, giving
			// the 64-byte X||Y form.
			System.arraycopy(SM2pubKey, 1, retPubKey, 0, 32);
			System.arraycopy(SM2pubKey, 33, retPubKey, 32, 32);

			// SM2
			asymmetricAlg = 131074;
		} else
		{
			// RSA
			java.security.interfaces.RSAPublicKey rsapk = (java.security.interfaces.RSAPublicKey) pubkey;
			
			int bits=0;
			byte[] mod = rsapk.getModulus().toByteArray();
			
			// BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, so a full
			// 1024-bit modulus comes out as 129 bytes and a 2048-bit one as 257.
			if ( mod.length==129 )
			{
				bits = 1024;
			}
			
			if ( mod.length==257 )
			{
				bits = 2048;
			}
			
			// 证书中的公钥模全部转换成 128/256字节
			// 1024模：129字节 -> 128字节
			// 2048模：257字节 -> 256字节
			byte[] newmodulus = new byte[256];
			newmodulus = Convert.certTerm129To128Or257To256Conversion(mod);

			byte[] exponent = rsapk.getPublicExponent().toByteArray();
			
			// 证书中的公钥指数全部转换成 256字节
			byte[] newexponent = new byte[256];
		    int exponentLen = rsapk.getPublicExponent().toByteArray().length;
		    // The exponent is right-aligned into 256 zero bytes, e.g. 65537 = 01 00 01 lands in
		    // bytes 253..255.
		    if ( exponentLen==3 )
		    {
		    	byte val = 0;
				Arrays.fill(newexponent, val);
				System.arraycopy(exponent, 0, newexponent, newexponent.length-3, exponentLen);
		    }

			RSAPublicKey PubKey = new RSAPublicKey(bits, newmodulus, newexponent);

			retPubKey = Convert.RSAPublicKey2Byte(PubKey);

			// RSA
			asymmetricAlg = 131073;
		}
		
		ret.setasymmetricAlg(asymmetricAlg);
		ret.setSingAlgorithm(baseCryptoSignAlg);
		ret.setpubKey(retPubKey);
		// getBytes uses the JVM default charset, so the DN bytes depend on the platform encoding.
		ret.setissuerDN(issuerDN.getBytes());
		ret.setsubjectDN(subjectDN.getBytes());
		ret.setendDate(endDate);
		ret.setstartDate(startDate);
		ret.setsn(sn);
		
		return ret;
	}
	
	/**
	 * Returns the verifier's result; false means the certificate did not verify against the root.
	 * Null certInfo or rootInfo and any verifier exception become BaseCryptoException with code
	 * "1".
	 */
	public boolean verifyCert(byte[] certInfo, byte[] rootInfo, byte[] crl)
			throws BaseCryptoException
	{
		if (certInfo == null)
		{
			logger.error("----->验证证书有效性时： 参数[certInfo]公钥证书内容为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "验证证书有效性时： 参数[certInfo]公钥证书内容为空");
		}

		if (rootInfo == null)
		{
			logger.error("----->验证证书有效性时： 参数[rootInfo]根证书内容为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "验证证书有效性时： 参数[rootInfo]根证书内容为空");
		}

		boolean ret = false;
		try
		{
			MyVerfiyEngine myVerEngine = new MyVerfiyEngine();
			CertVerify cv = new CertVerify();
			ret = cv.verify(rootInfo, certInfo, myVerEngine, null);
		} catch (Exception e)
		{
			logger.error("----->验证证书有效性时： 验证证书有效性  出错");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * Re-encodes a PKCS#12 blob under a new password and returns the new bytes. Every failure,
	 * including a wrong old password, is reported with code "1".
	 */
	public byte[] modifyP12CertPasswd(byte[] p12cert, String oldPasswd, String newPasswd)
			throws BaseCryptoException
	{
		if (p12cert == null)
		{
			logger.error("----->修改证书口令时： 参数[p12cert]P12证书内容为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[p12cert]P12证书内容为空");
		}

		if (oldPasswd == null)
		{
			logger.error("----->修改证书口令时： 参数[oldPasswd]原口令为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[oldPasswd]原口令为空");
		}

		if (newPasswd == null)
		{
			logger.error("----->修改证书口令时： 参数[newPasswd]新口令为空");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 参数[newPasswd]新口令为空");
		}

		// An unchanged password is refused before the PFX is decoded.
		if (oldPasswd.equals(newPasswd))
		{
			logger.error("----->修改证书口令时：原口令与新口令相同");
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, "修改证书口令时： 原口令与新口令相同");
		}

		PFXDecode pd = new PFXDecode();
		byte[] newpfx = null;
		try
		{
			newpfx = pd.modifyPasswd(p12cert, oldPasswd, newPasswd);
		} catch (UnrecoverableKeyException e)
		{
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e)
		{
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (KeyStoreException e)
		{
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} catch (IOException e)
		{
			String errcode = String.valueOf((int) 1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return newpfx;
	}

	/**
	 * The relation argument itself must be non-null; only its two IDs are checked. They are copied
	 * into the pool service's own entity type, and a new service instance is created per call.
	 */
	public void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) throws BaseCryptoException {
		if(secNodeAndHSMPoolRelation.getHsmPoolID()==null){
			logger.error ( "----->添加安全节点与加密机池的对应关系:  加密机池的ID为空" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"添加安全节点与加密机池的对应关系:  加密机池的ID为空" );
		}
		if(secNodeAndHSMPoolRelation.getSecNodeID()==null){
			logger.error ( "----->添加安全节点与加密机池的对应关系:  安全节点为空" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"添加安全节点与加密机池的对应关系:  安全节点为空" );
		}
		
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = new com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation();
		secNodeAndHSMPoolRelation2.setHsmPoolID(secNodeAndHSMPoolRelation.getHsmPoolID());
		secNodeAndHSMPoolRelation2.setSecNodeID(secNodeAndHSMPoolRelation.getSecNodeID());
		hmsi.addSecNodeAndHSMPoolRelation(secNodeAndHSMPoolRelation2);
	}

	public void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) throws BaseCryptoException {
		if(secNodeAndHSMPoolRelation.getHsmPoolID()==null){
			logger.error ( "----->删除安全节点与加密机池的对应关系:  加密机池的ID为空  ！" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"删除安全节点与加密机池的对应关系:  加密机池的ID为空 ！" );
		}
		if(secNodeAndHSMPoolRelation.getSecNodeID()==null){
			logger.error ( "----->删除安全节点与加密机池的对应关系:  安全节点为空  ！" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"删除安全节点与加密机池的对应关系:  安全节点为空！" );
		}
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = new com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation();
		secNodeAndHSMPoolRelation2.setHsmPoolID(secNodeAndHSMPoolRelation.getHsmPoolID());
		secNodeAndHSMPoolRelation2.setSecNodeID(secNodeAndHSMPoolRelation.getSecNodeID());
		hmsi.deleteSecNodeAndHSMPoolRelation(secNodeAndHSMPoolRelation2);

	}

	/**
	 * The service result is copied into this package's relation type, so the caller never holds
	 * the service entity.
	 */
	public SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID) throws BaseCryptoException
	{
		if(secNodeID==null){
			logger.error ( "----->获取安全节点与加密机池对应关系:  参数 [secNodeID]安全节点为空  ！" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"获取安全节点与加密机池对应关系:  参数 [secNodeID]安全节点为空  ！" );
		}
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation = new SecNodeAndHSMPoolRelation();
		com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation2 = new com.ccb.hsmpool.entity.SecNodeAndHSMPoolRelation();
		secNodeAndHSMPoolRelation2 =hmsi.getSecNodeAndHSMPoolRelation(secNodeID);
		secNodeAndHSMPoolRelation.setHsmPoolID(secNodeAndHSMPoolRelation2.getHsmPoolID());
		secNodeAndHSMPoolRelation.setSecNodeID(secNodeAndHSMPoolRelation2.getSecNodeID());
		return secNodeAndHSMPoolRelation;
	}
	/**
	 * Both the pool ID and the HSM ID must be set before the relation is handed to the pool
	 * service.
	 */
	public void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) throws BaseCryptoException
	{
		if(hsmPoolAndHSMRelation.getHsmPoolID()==null){
			logger.error ( "----->添加加密机池与加密机对应关系:  加密机池的ID为空  ！" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"添加加密机池与加密机对应关系:  加密机池的ID为空 ！" );
		}
		if(hsmPoolAndHSMRelation.getHsmID()==null){
			logger.error ( "----->添加加密机池与加密机对应关系:  加密机ID为空  ！" );
			String errcode = String.valueOf((int) 1 );
			throw new BaseCryptoException(errcode,"添加加密机池与加密机对应关系:  加密机ID为空！" );
		}
		HSMPoolManagerService hmsi = new HSMPoolManagerServiceImpl();
		com.ccb.hsmpool.entity.HSMPoolAndHSMRelation hsmPoolAndHSMRelation2 = new com.ccb.hsmpool.entity.HSMPoolAndHSMRelation();
		hsmPoolAndHSMRelation2.setHsmID(hsmPoolAndHSMRelation.getHsmID());
		hsmPoolAndHSMRelation2.setHsmPoolID(hsmPoolAndHSMRelation.getHsmPoolID());
		hmsi.addHSMPoolAndHSMRelation(hsmPoolAndHSMRelation2);
	}

}
