/*
 * Links one HSM pool ID to one HSM ID as two strings. Both start null and are stored without
 * validation.
 */
package cn.symetor.basecrypto;

/**
 * 
 *	HSM资源池和HSM-设备关联实体类
 */
public class HSMPoolAndHSMRelation {

	//HSM池号
	private String hsmPoolID;
	
	//HSM号
	private String hsmID;
	
	public String getHsmPoolID() {
		return hsmPoolID;
	}
	public void setHsmPoolID(String hsmPoolID) {
		this.hsmPoolID = hsmPoolID;
	}
	public String getHsmID() {
		return hsmID;
	}
	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}
	
}
