/*
 * Holder for a private key's bytes, a certificate's bytes and two int algorithm codes, defaulting
 * to null and 0. Setters keep the caller's array itself and getters return that same array, so
 * later changes to it show through; nothing here is synchronized.
 */
package cn.symetor.basecrypto;

public class P12Info {

    private byte[] priKey = null;

    private byte[] certInfo = null;

    private int asymmetricAlg = 0;

    private int SingAlgorithm = 0;

    public void setpriKey(byte[] priKey) {
        this.priKey = priKey;
    }

    public byte[] getpriKey() {
        return priKey;
    }

    public void setcertInfo(byte[] certInfo) {
        this.certInfo = certInfo;
    }

    public byte[] getcertInfo() {
        return certInfo;
    }

    public void setasymmetricAlg(int asymmetricAlg) {
        this.asymmetricAlg = asymmetricAlg;
    }

    public int getasymmetricAlg() {
        return asymmetricAlg;
    }

    public void setSingAlgorithm(int SingAlgorithm) {
        this.SingAlgorithm = SingAlgorithm;
    }

    public int getSingAlgorithm() {
        return SingAlgorithm;
    }
}
