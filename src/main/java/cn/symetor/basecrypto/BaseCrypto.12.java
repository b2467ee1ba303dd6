package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.HashCtx;
import com.ccb.crypto.MacCtx;
import com.ccb.crypto.RSAPrivateKey;
import com.dean.aadtcert.certutil.DaKeyConverter;
import com.dean.jce.provider.JDKPKCS12KeyStore4Cert;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

	private byte[] digsetFinal0(HashCtx HashInit)
			throws BaseCryptoException, DisconnectHSMException {
		if (HashInit == null) {
			logger.error("----->摘要运算Final：输入参数[HashInit]：摘要运算初始化句柄非法");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "摘要运算Final：输入参数[HashInit]：摘要运算初始化句柄非法");
		}

		byte[] ret = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().digestFinal(ui.getDeviceHandle(),
					HashInit);
		} catch (CryptoException e) {
			// A failed call is retried by the caller only when checkHsmAvailability reports the
			// device as disconnected. Any other crypto failure is wrapped and not retried.
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				// Setting ui to null stops the finally block from releasing the same handle a
				// second time, this time with true.
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return ret;

	}

	/**
	 * Mac 运算
	 * 
	 * */

	// Mac运算，自动重试
	public MacCtx macInit(int alg, byte[] macKey, byte[] maciv)
			throws BaseCryptoException {

		// Initialisation is checked once, before any retry attempts.
		checkInterfaceInit();

		MacCtx macInitCtx = null;

		int i = 0;
		// Makes at most five attempts, and only DisconnectHSMException leads to another one. Any
		// other BaseCryptoException is rethrown at once.
		for (i = 0; i < 5; i++) {
			try {
				macInitCtx = macInit0(alg, macKey, maciv);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);

			}
		}
		// i reaches 5 only when every attempt ended in a disconnect, because a success leaves the
		// loop by break with i below 5.
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macInit 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return macInitCtx;
	}

	private MacCtx macInit0(int alg, byte[] macKey, byte[] maciv)
			throws BaseCryptoException, DisconnectHSMException {

		// Zero and negative algorithm ids are rejected before any device handle is taken. Positive
		// ids are mapped by Convert.getMacAlg.
		if (alg <= 0) {
			logger.error(new StringBuilder("----->Mac运算Init：输入参数[alg]=[")
					.append(alg).append("]Mac运算算法非法").toString());
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("Mac运算Init：输入参数[alg]=[").append(alg)
							.append("]Mac运算算法非法").toString());

		}
		MacCtx ret = null;
		int cssp_alg = Convert.getMacAlg(alg);
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().macInit(ui.getDeviceHandle(),
					cssp_alg, macKey, maciv);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}
		return ret;
	}

	// mac 运算
	public void macUpdate(MacCtx context, byte[] inData)
			throws BaseCryptoException {

		checkInterfaceInit();

		int i = 0;
		for (i = 0; i < 5; i++) {
			try {
				macUpdate0(context, inData);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macUpdate 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return;

	}

	private void macUpdate0(MacCtx context, byte[] inData)
			throws BaseCryptoException, DisconnectHSMException {
		if (context == null) {
			logger.error("----->Mac运算Update：输入参数[context]：Mac运算句柄为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Update：输入参数[context]：Mac运算句柄为空");
		}
		// Null input is rejected, but an empty array is passed on to the device.
		if (inData == null) {
			logger.error("----->Mac运算Update：输入参数[macKey]：待Mac运算数据为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Update：输入参数[HashInit]：待Mac运算数据为空");
		}

		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		try {
			ui.getCipherInterface().macUpdate(ui.getDeviceHandle(), context,
					inData);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

	}

	// mac final
	public byte[] macFinal(MacCtx context) throws BaseCryptoException {
		// 检查提供者初始化状态
		checkInterfaceInit();

		byte[] macFinalData = null;

		int i = 0;
		for (i = 0; i < 5; i++) {
			try {
				macFinalData = macFinal0(context);

				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder("macFinal 重试[")
							.append(i)
							.append("]次，没有可用加密机").toString());
		}
		return macFinalData;

	}

	private byte[] macFinal0(MacCtx context) throws BaseCryptoException,
			DisconnectHSMException {
		if (context == null) {
			logger.error("----->Mac运算Final：输入参数[context]：Mac运算句柄为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"Mac运算Final：输入参数[context]：Mac运算句柄为空");
		}

		byte[] ret = null;
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try {
			ret = ui.getCipherInterface().macFinal(ui.getDeviceHandle(),
					context);
		} catch (CryptoException e) {
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				ui = null;
				throw e1;
			}
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		} finally {
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return ret;

	}

	// 获取证书算法类型
	private String getCertKinds(byte[] PubCert) throws BaseCryptoException {
		if (PubCert == null) {
			logger.error("----->获取证书算法类型：参数[PubCert]证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"获取证书算法类型：参数[PubCert]证书内容为空");
		}
		PublicKey pubkey = null;
		try {
			CertDecode pubCertDecodeObj = new CertDecode(PubCert);
			pubkey = pubCertDecodeObj.getCertPublicKey();
		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		// Returns the JCA algorithm name of the certificate's public key. getP12Info compares it
		// against "ECC".
		String ret = pubkey.getAlgorithm();
		return ret;

	}

	private byte[] myGetSM2P12Info(PrivateKey prikey, Certificate PubCert)
			throws BaseCryptoException {
		byte[] SM2PriKey = null;
		try {
			// 公钥Q，私钥D；
			SM2PriKey = new byte[96];
			byte[] priD = DaKeyConverter.PriKeyJceKeyToSm2Key(prikey);
			// 如果SM2私钥D长度不合法
			if (priD.length != 32) {
				logger.error("----->解析SM2 P12证书时：获取的SM2私钥D长度不合法");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(
						errcode,
						new StringBuilder(
								"解析SM2 P12证书时： 获取的SM2私钥D长度=[")
								.append(priD.length).append("]不合法").toString());
			}
			CertDecode PubCertObj = null;
			PublicKey pubkey = null;
			try {
				PubCertObj = new CertDecode(PubCert.getEncoded());
				pubkey = PubCertObj.getCertPublicKey();
			} catch (Exception e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			byte[] SM2pubKey = DaKeyConverter.PublicJceKeyToSm2Key(pubkey);
			int Len = SM2pubKey.length;
			// 如果SM2公钥长度不合法或格式错误
			if ((Len != 65) || (SM2pubKey[0] != 0x04)) {
				logger.error("----->解析SM2 P12证书时：获取的SM2公钥长度不合法或格式错误");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(
						errcode,
						"解析SM2 P12证书时： 获取的SM2公钥长度不合法或格式错误");
			}
			// Q 的 X 坐标
			System.arraycopy(SM2pubKey, 1, SM2PriKey, 0, 32);
			// Q 的 Y 坐标
			System.arraycopy(SM2pubKey, 33, SM2PriKey, 32, 32);
			// D
			System.arraycopy(priD, 0, SM2PriKey, 64, 32);
		} catch (IOException e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		return SM2PriKey;
	}

	private String myGetCertSignAlgorithm(Certificate PubCert)
			throws BaseCryptoException {
		CertDecode PubCertObj = null;
		String SignAlgorithm = "";
		try {
			PubCertObj = new CertDecode(PubCert.getEncoded());
			SignAlgorithm = PubCertObj.getCertAlgOID();
		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}
		return SignAlgorithm;
	}

	private byte[] myGetRSAP12Info(PrivateKey prikey)
			throws BaseCryptoException {

		// JCA私鑰object
		RSAPrivateCrtKey rsapk = (RSAPrivateCrtKey) prikey;
		
		int bits = 0;
		byte[] mod = rsapk.getModulus().toByteArray();
		// BigInteger.toByteArray adds a leading zero sign byte when the top bit is set. A 2048-bit
		// modulus can therefore come back as 256 or 257 bytes.
		if (mod.length == 129 || mod.length == 128) {
			bits = 1024;
		} else if (mod.length == 257 || mod.length == 256) {
			bits = 2048;
		} else {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(
					errcode,
					new StringBuilder(
							"myGetRSAP12Info 中私钥模长=[")
							.append(mod.length).append("]不合法").toString());
		}

		byte[] newmodulus = new byte[256];
		newmodulus = Convert.certTerm129To128Or257To256Conversion(mod);

		byte[] exponent = rsapk.getPublicExponent().toByteArray();
		byte[] newexponent = new byte[256];
		int exponentLen = rsapk.getPublicExponent().toByteArray().length;
		// A 3-byte public exponent is right-aligned in 256 zero bytes. For example, 65537
		// (0x010001) fills bytes 253 to 255.
		if (exponentLen == 3) {
			byte val = 0x00;
			Arrays.fill(newexponent, val);
			System.arraycopy(exponent, 0, newexponent,newexponent.length-3, exponentLen);
		}

		byte[] PrivateExponent = rsapk.getPrivateExponent().toByteArray();
		byte[] newPrivateExponent = new byte[256];
		newPrivateExponent = Convert.certTerm129To128Or257To256Conversion(PrivateExponent);

		byte[] PrimeP = rsapk.getPrimeP().toByteArray();
		byte[] newPrimeP = new byte[128];
		newPrimeP = Convert.certTerm65To64Or129To128Conversion(PrimeP);

		byte[] PrimeQ = rsapk.getPrimeQ().toByteArray();
		byte[] newPrimeQ = new byte[128];
		newPrimeQ = Convert.certTerm65To64Or129To128Conversion(PrimeQ);

		byte[] PrimeExponentP = rsapk.getPrimeExponentP().toByteArray();
		byte[] newPrimeExponentP = new byte[128];
		newPrimeExponentP = Convert.certTerm65To64Or129To128Conversion(PrimeExponentP);

		byte[] PrimeExponentQ = rsapk.getPrimeExponentQ().toByteArray();
		byte[] newPrimeExponentQ = new byte[128];
		newPrimeExponentQ = Convert.certTerm65To64Or129To128Conversion(PrimeExponentQ);

		byte[] CrtCoefficient = rsapk.getCrtCoefficient().toByteArray();
		byte[] newCrtCoefficient = new byte[128];
		newCrtCoefficient = Convert.certTerm65To64Or129To128Conversion(CrtCoefficient);
		
		RSAPrivateKey hsmrpk = new RSAPrivateKey(bits, newmodulus, newexponent,
				newPrivateExponent, newPrimeP, newPrimeQ, newPrimeExponentP,
				newPrimeExponentQ, newCrtCoefficient);

		
		byte[] rsaPriKey = Convert.RSAPrivateKey2Byte(hsmrpk);

		// A null result from the conversion is reported as a parse failure, not returned to the
		// caller.
		if (rsaPriKey == null) {
			logger.error("----->解析RSA P12证书时：  将RSAPrivateKey转换成byte[] 出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析RSA P12证书时：  将RSAPrivateKey转换成byte[] 出错");
		}

		return rsaPriKey;
	}

	public P12Info getP12Info(byte[] p12Cert, byte[] p12Pw)
			throws BaseCryptoException {
		if (p12Cert == null) {
			logger.error("----->解析P12证书时：参数[p12Cert]证书内容为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析P12证书时：参数[p12Cert]证书内容为空");
		}
		if (p12Pw == null) {
			logger.error("----->解析P12证书时：参数[p12Pw]证书密码为空");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode,
					"解析P12证书时：参数[p12Pw]证书密码为空");
		}
		byte[] retPriKey = null;
		PrivateKey prikey = null;
		Certificate[] PubCert = null;

		JDKPKCS12KeyStore4Cert ks = null;
		// Bytes are decoded with the platform default charset, so a non-ASCII password depends on
		// the JVM's locale.
		String str = new String(p12Pw);
		P12Info ret = new P12Info();
		PFXDecode pd = new PFXDecode();
		try {
			ks = pd.keyStoreLoad(p12Cert, str);
			PubCert = pd.getCertificate(ks);
			prikey = pd.getPrivateKey(ks, str);

		} catch (Exception e) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		// 获取证书算法类型
		String ECC = "ECC";
		String Algorithm = "";
		try {
			// Assumes the keystore yields at least one certificate. Only the first one is
			// examined.
			Algorithm = getCertKinds(PubCert[0].getEncoded());
		} catch (CertificateEncodingException e1) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e1.getMessage(), e1);
		}

		// 证书签名算法
		String signAlg = myGetCertSignAlgorithm(PubCert[0]);
		// The signature algorithm is recorded before the private key is parsed, so it is set even
		// if key conversion fails later.
		int baseCryptoSignAlg = Convert.certSignAlg2BaseCryptoSignAlg(signAlg);
		ret.setSingAlgorithm(baseCryptoSignAlg);
		// 私钥
		if (Algorithm.equalsIgnoreCase(ECC)) {
			ret.setasymmetricAlg(131074);
			retPriKey = myGetSM2P12Info(prikey, PubCert[0]);
		} else {
			retPriKey = myGetRSAP12Info(prikey);
			ret.setasymmetricAlg(131073);

		}

		try {
			ret.setpriKey(retPriKey);
			// A chain of two or more certificates is rejected only after the private key has been
			// converted. The exception is caught just below and wrapped again with the same
			// message.
			if (PubCert.length >= 2) {
				logger.error("----->解析P12证书时：  暂不支持解析两个公钥证书");
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode,
						"解析P12证书时： 暂不支持解析两个公钥证书");
			}
			ret.setcertInfo(PubCert[0].getEncoded());
		} catch (Exception e) {
			logger.error("----->解析P12证书时：  给P12Info赋值出错");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		return ret;
	}


}
