/*
 * Decodes one X.509 certificate given as DER bytes or PEM text and exposes its fields. The
 * constructor first normalises the input to DER, then parses it once into xcerts. Each getter
 * reads from that parsed structure, so none of them re-parses the bytes. Parse and key-conversion
 * failures surface as a plain Exception wrapping the cause.
 */
package cn.symetor.basecrypto;

import com.dean.aadtcert.certutil.DaCertificate;
import com.dean.asn1.ASN1InputStream;
import com.dean.asn1.ASN1Sequence;
import com.dean.asn1.x509.SubjectPublicKeyInfo;
import com.dean.asn1.x509.X509CertificateStructure;
import com.dean.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

public class CertDecode {
	byte[] derCertBuf = null;

	X509CertificateStructure xcerts = null;

	/**
	 * 证书解码。
	 * @param certBuf 支持PEM和DER码证书格式
	 * @throws Exception when certBuf is null
	 * @throws Exception certBuf is not cert
	 */
	public CertDecode(byte [] certBuf) throws Exception
	{
		this.derCertBuf = cert2DER(certBuf);
		this.xcerts = getX509CertStruc();
	}

	/**
	 * 从证书缓冲区里获得DER格式的证书原始码
	 * @param certBuf
	 * @return
	 */
	private byte[] cert2DER(byte[] certBuf) {
		byte[] derCertBuf = null;

		// Null input or input of ten bytes or fewer is refused with IllegalArgumentException
		// before the format is checked.
		if ((certBuf == null) || (certBuf.length <= 10)) {
			throw new IllegalArgumentException(
					"CertDecode:  bDerCertBuf.length is error.");
		}

		// A first byte of 0x30, the tag a DER SEQUENCE starts with, is taken as DER and copied
		// unchanged. Any other first byte sends the input down the PEM path.
		if (certBuf[0] == 0x30) {
			derCertBuf = new byte[certBuf.length];
			System.arraycopy(certBuf, 0, derCertBuf, 0, certBuf.length);
		} else {
			// Uses the platform default charset. Only the first BEGIN and END markers are removed,
			// along with every CR and LF. Whatever remains goes to Base64.decode.
			String cert = new String(certBuf);

			cert = cert.replaceFirst("-----BEGIN CERTIFICATE-----", "");
			cert = cert.replaceFirst("-----END CERTIFICATE-----", "");
			cert = cert.replaceAll("\r", "");
			cert = cert.replaceAll("\n", "");

			derCertBuf = Base64.decode(cert);
		}
		return derCertBuf;
	}

	/**
	 * 将DER证书解析为X509证书结构
	 * @return
	 */
	public X509CertificateStructure getX509CertStruc() throws Exception {
		X509CertificateStructure xcerts = null;

		try
		{
			// Only the first ASN.1 object in the buffer is read. If it is not a sequence, the cast
			// fails and the error is rethrown wrapped.
			ByteArrayInputStream bais = new ByteArrayInputStream(derCertBuf);
			ASN1InputStream ais = new ASN1InputStream(bais);
			ASN1Sequence aseq = (ASN1Sequence) ais.readObject();
			xcerts = new X509CertificateStructure(aseq);
		}catch(Exception e)
		{
			throw new Exception(e);
		}
		return xcerts;
	}

	/**
	 * 获取&quot;颁发者&quot;的DN
	 * @return
	 */
	public String getCertIssuer() {
		return xcerts.getIssuer().toString();
	}

	/**
	 * 获取&quot;使用者&quot;的DN
	 * @return
	 */
	public String getCertSubject()
	{
		return xcerts.getSubject().toString();
	}

	/**
	 * 获取证书版本号
	 * @return
	 */
	public int getCertVersion() {
		return xcerts.getVersion();
	}

	/**
	 * 获取证书序列号
	 * @return
	 */
	public BigInteger getCertSerialNumber() {
		// Returns the serial as a BigInteger, the form CertVerify uses to look the certificate up
		// in a CRL.
		return xcerts.getSerialNumber().getValue();
	}

	/**
	 * 获取证书开始有效期
	 * @return
	 */
	public Date getCertStartDate() {
		return xcerts.getStartDate().getDate();
	}

	/**
	 * 获取证书结束有效期
	 * @return
	 */
	public Date getCertEndDate() {
		return xcerts.getEndDate().getDate();
	}

	/**
	 * 获取签名算法ID
	 * @return
	 */
	public String getCertAlgOID() {
		// Returns the dotted OID string of the certificate's signature algorithm.
		return xcerts.getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * 获取证书的公钥
	 * @return
	 * @throws Exception 
	 */
	public PublicKey getCertPublicKey() throws Exception {
		// DaCertificate converts the library's SubjectPublicKeyInfo into a JCA PublicKey, and any
		// conversion failure is rethrown wrapped.
		SubjectPublicKeyInfo spk = this.xcerts.getSubjectPublicKeyInfo();
		PublicKey certPubKey = null;
		try
		{
			certPubKey = DaCertificate.BcAsn1PubKey2SunJcePubKey(spk);
		}
		catch(Exception e)
		{
			throw new Exception(e);
		}
		return certPubKey;
	}
}
