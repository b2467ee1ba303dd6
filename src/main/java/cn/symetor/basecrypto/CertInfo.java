/*
 * Plain holder for certificate fields as byte arrays, Dates and int algorithm codes, filled and
 * read only through setters and getters. Nothing is parsed or checked. Arrays and Dates are stored
 * and returned by reference, so changing one after setting it changes what the getter returns.
 * Both int fields start at 0, and the other fields start null.
 */
package cn.symetor.basecrypto;

import java.util.Date;

public class CertInfo {
	private byte[] sn = null; // 序列号
    private byte[] pubKey = null; // 公钥

	// 签名者
    private byte[] issuerDN = null;

    // 主题
	private byte[] subjectDN = null;

	// 起始时间
	private Date startDate = null;

	// 结束时间
	private Date endDate = null;

	// 非对称算法
	private int asymmetricAlg = 0;

	// 签名算法
	private int SingAlgorithm = 0; // 签名算法

	public void setsn(byte[] sn) {
		this.sn = sn;
	}

	public byte[] getsn() {
		return sn;
	}

	public void setpubKey(byte[] pubKey) {
		this.pubKey = pubKey;
	}

	public byte[] getpubKey() {
		return pubKey;
	}

	public void setissuerDN(byte[] issuerDN) {
		this.issuerDN = issuerDN;
	}

	public byte[] getissuerDN() {
		return issuerDN;
	}

	public void setsubjectDN(byte[] subjectDN) {
		this.subjectDN = subjectDN;
	}

	public byte[] getsubjectDN() {
		return subjectDN;
	}

	public void setstartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getstartDate()
	{
		return startDate;
	}

	public void setendDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public Date getendDate()
	{
		return endDate;
	}

	/**
	 * Any int is stored as given, with no range check.
	 */
	public void setasymmetricAlg(int asymmetricAlg)
	{
		this.asymmetricAlg = asymmetricAlg;
	}

	public int getasymmetricAlg()
	{
		return asymmetricAlg;
	}

	public void setSingAlgorithm(int SingAlgorithm)
	{
		this.SingAlgorithm = SingAlgorithm;
	}

	public int getSingAlgorithm()
	{
		return SingAlgorithm;
	}
}
