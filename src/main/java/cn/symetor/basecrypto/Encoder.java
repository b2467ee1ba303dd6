package cn.symetor.basecrypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 按指定的编码格式编码和译码
 *
 */
public interface Encoder
{
	/**
	 *
	 * @param data
	 * @param off
	 * @param length
	 * @param out
	 * @return encoding的的signed整数
	 * @throws IOException
	 */
	int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

	/**
	 *
	 * @param data 编码的输入数据
	 * @param out 解码后写入out中去
	 * @return 已译码的signed整数
	 * @throws IOException
	 */
	int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

	/**
	 * Decodes a whole string into out, with no offset or length arguments.
	 */
	int decode(String data, OutputStream out) throws IOException;
}
