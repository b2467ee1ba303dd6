/*
 * Holds a key number, an algorithm code and key bytes; setkyeNum sets keyNum, and the array is
 * kept by reference.
 */
package cn.symetor.basecrypto;

public class SymmetricKey {

	private int keyNum;
	
	private int alg;
	
	private byte[] key;
	
	public void setkyeNum(int keyNum){
		this.keyNum=keyNum;
	}
	
	public int getkeyNum(){
		return keyNum;
	}
	
	public void setalg(int alg){
		this.alg=alg;
	}
	
	public int getalg(){
		return alg;
	}
	
	public void setkey(byte[] key){
		this.key=key;
	}
	
	public byte[] getkey(){
		return key;
	}

}
