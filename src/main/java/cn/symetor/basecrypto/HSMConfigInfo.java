/*
 * A mutable settings bean for one HSM. The example program sets hsmID, ip, port, library and
 * maxConnectionNum, then passes it to BaseCrypto.addHSM. Nothing here supplies defaults beyond
 * Java's, so an unset int reads as 0 and an unset string as null. No setter rejects empty, zero or
 * negative values, so checking them is left to whoever consumes the bean.
 */
package cn.symetor.basecrypto;

/**
 * 
 *	加密机配置信息
 */
public class HSMConfigInfo {

	//加密机号
	private String hsmID;

	private String ip;

	//库文件
	private String library;

	private String provider;

	private String type;

	//最大连接数
	private int maxConnectionNum;

	//压力值
	private int operationCapability;

	/**
	 * Kept as a plain int with no range check.
	 */
	private int port;

	/**
	 * Stored as given; this class does not fix its unit or reject 0.
	 */
	private int timeout;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMaxConnectionNum() {
		return maxConnectionNum;
	}

	public void setMaxConnectionNum(int maxConnectionNum) {
		this.maxConnectionNum = maxConnectionNum;
	}

	public int getOperationCapability() {
		return operationCapability;
	}

	public void setOperationCapability(int operationCapability) {
		this.operationCapability = operationCapability;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
