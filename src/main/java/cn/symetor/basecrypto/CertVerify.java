package cn.symetor.basecrypto;

import com.dean.aadtcert.certutil.DaCertVerifyEngineIF;
import com.dean.asn1.x509.X509CertificateStructure;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;

/**
 * Checks, in order: validity window against the current clock, engine present, issuer DN equal to
 * CA subject DN, the signature, then, when a CRL is given, its signature by the CA and that it does
 * not list the certificate. Any failure throws, so it never returns false.
 */
public class CertVerify {
	/**
	 * 验证证书
	 * @param derCACertBuf 验证证书时的颁发者证书
	 * @param derUserCertBuf 验证证书本身
	 * @param verifyEng 验证证书算法操作类
	 * @param oParam 附加参数：证书吊销列表（byte[]，DER或PEM），为空时不检查；不传给验证引擎
	 * @return 验证结果，true表示验证成功
	 * @throws Exception
	 */
	public boolean verify(
		byte[] derCACertBuf,
		byte[] derUserCertBuf,
		DaCertVerifyEngineIF verifyEng,
		Object oParam
	) throws Exception
	{
			// Both certificates are decoded before the try, so their parse errors escape without
			// the extra wrapping.
			CertDecode caCertDecode = new CertDecode(derCACertBuf);
			PublicKey caPubKey = caCertDecode.getCertPublicKey();
			String caSubjectDN = caCertDecode.getCertSubject();

			CertDecode userCertDecode = new CertDecode(derUserCertBuf);

			Date userCertStart = userCertDecode.getCertStartDate();
			Date userCertEnd = userCertDecode.getCertEndDate();
			Date nowDate = new Date();

			try
			{
				if (nowDate.after(userCertEnd)) {
					throw new Exception("cert end time invalid");
				}

				if (nowDate.before(userCertStart)) {
					throw new Exception("cert start time invalid");
				}
				if (verifyEng == null) {
					throw new Exception("engine is null");
				}

				String userIssuerDN = userCertDecode.getCertIssuer();
				// The DN strings from toString must match exactly.
				if (!(caSubjectDN.equals(userIssuerDN))) {
					throw new Exception("DN not equal");
				}

				X509CertificateStructure x509CertStruc = userCertDecode.getX509CertStruc();

				byte signData[] = null;
				byte tbsPlainData[] = null;
				try
				{
					signData = x509CertStruc.getSignature().getBytes();
					tbsPlainData = x509CertStruc.getTBSCertificate().getEncoded();
				} catch (Exception e) {
					throw new Exception("get TBS Certificate");
				}

				String algOID = x509CertStruc.getSignatureAlgorithm()
						.getObjectId().getId();
				int rv = -1;
				try {
					rv = verifyEng.Verfiy(tbsPlainData, signData, caPubKey, algOID,
							null);
				} catch (Exception e) {
					throw new Exception(e);
				}
				// Only a return of 0 counts as a valid signature.
				if (rv != 0) {
					throw new Exception("verify signature");
				}
				if (oParam != null) {
					X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
							.generateCRL(new ByteArrayInputStream((byte[]) oParam));
					if (verifyEng.Verfiy(crl.getTBSCertList(), crl.getSignature(), caPubKey, crl.getSigAlgOID(), null) != 0) {
						throw new Exception("verify crl signature");
					}
					if (crl.getRevokedCertificate(userCertDecode.getCertSerialNumber()) != null) {
						throw new Exception("cert revoked");
					}
				}
			} catch (Exception e) {
				// Every failure inside is wrapped again, so the check's own message sits in the
				// cause.
				throw new Exception(e);
			}

		return true;
	}
}
