/*
 * A mutable holder with no logic or checks. Each of its three fields is set and read on its own,
 * so any of them may still be null when it is read.
 */
package cn.symetor.basecrypto;

import com.ccb.crypto.CipherInterface;
import com.ccb.crypto.DeviceHandle;
import com.ccb.hsmpool.entity.HSMHandle;

/**
 * 运算接口及句柄：加密机池模式下还保存取出的加密机句柄
 */
public class CipherInterfaceAndHandle {

	private CipherInterface cipherInterface;

	private DeviceHandle deviceHandle;

	/**
	 * Stays null unless a caller sets it.
	 */
	private HSMHandle hsmHandle;

	public CipherInterface getCipherInterface() {
		return cipherInterface;
	}

	public void setCipherInterface(CipherInterface cipherInterface) {
		this.cipherInterface = cipherInterface;
	}

	public DeviceHandle getDeviceHandle() {
		return deviceHandle;
	}

	public void setDeviceHandle(DeviceHandle deviceHandle) {
		this.deviceHandle = deviceHandle;
	}

	public HSMHandle getHSMHandle() {
		return hsmHandle;
	}

	public void setHSMHandle(HSMHandle hsmHandle) {
		this.hsmHandle = hsmHandle;
	}
}
