/*
 * Holds five int counters, one per operation category, each starting at 0. Every getter and setter
 * locks the instance, so a value written on one thread is seen by reads on another. Only whole
 * values are set, and a read followed by a set is two separate locked calls.
 */
package cn.symetor.basecrypto;

public class OperationPressInfo {

    private int symmPress = 0;
    private int AsymmPress = 0;
    private int MacPress = 0;
    private int HashPress = 0;
    private int CsymmPress = 0;

    public synchronized void setsymmPress(int symmPress) {
        this.symmPress = symmPress;
    }

    public synchronized void setAsymmPress(int AsymmPress) {
        this.AsymmPress = AsymmPress;
    }

    public synchronized void setMacPress(int MacPress) {
        this.MacPress = MacPress;
    }

    public synchronized void setHashPress(int HashPress) {
        this.HashPress = HashPress;
    }

    public synchronized void setCsymmPress(int CsymmPress) {
        this.CsymmPress = CsymmPress;
    }

    public synchronized int getsymmPress() {
        return symmPress;
    }

    public synchronized int getAsymmPress() {
        return AsymmPress;
    }

    public synchronized int getMacPress() {
        return MacPress;
    }

    public synchronized int getHashPress() {
        return HashPress;
    }

    public synchronized int getCsymmPress() {
        return CsymmPress;
    }

}
