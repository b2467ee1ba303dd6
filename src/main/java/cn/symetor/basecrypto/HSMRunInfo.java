/*
 * Holds runtime figures for one HSM, identified by its ID. The figures are boxed Integers that
 * stay null until set.
 */
package cn.symetor.basecrypto;

/**
 * 
 * HSM运行信息
 */
public class HSMRunInfo {
	
	//HSM号
	private String hsmID;
	
	//压力值
	private Integer pressure;
	
	//当前连接数
	private Integer currentConnectionNum;
	
	//状态
	private Integer status;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	/**
	 * Returns an Integer, so unboxing it into an int before the value is set throws a
	 * NullPointerException.
	 */
	public Integer getPressure() {
		return pressure;
	}

	public void setPressure(Integer pressure) {
		this.pressure = pressure;
	}

	public Integer getCurrentConnectionNum() {
		return currentConnectionNum;
	}

	public void setCurrentConnectionNum(Integer currentConnectionNum) {
		this.currentConnectionNum = currentConnectionNum;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
}
