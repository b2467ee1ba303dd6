/*
 * Checked exception that keeps an error code in code, returned by getCode. The single-code forms
 * use the bare code as the message.
 */
package cn.symetor.basecrypto;

public class BaseCryptoException extends Exception {
	private static final long serialVersionUID = 1L;
	private String code;

	public BaseCryptoException(String code) {
		super(code);
		this.code = code;
	}

	/**
	 * The message is built as "ErrorCode: " + code + ", " + message, e.g. code E01 and text bad
	 * key give "ErrorCode: E01, bad key".
	 */
	public BaseCryptoException(String code, String message) {
		super("ErrorCode: " + code + ", " + message);
		this.code = code;
	}

	public BaseCryptoException(String code, Throwable cause) {
		super(code, cause);
		this.code = code;
	}

	public BaseCryptoException(String errorCode, String message, Throwable cause) {
		super("ErrorCode: " + errorCode + ", " + message, cause);
		this.code = errorCode;
	}

	public String getCode() {
		return this.code;
	}
}
