/*
 * Keeps one device's id with two running counters, symPress and rsaPress, guarded by the
 * instance's own monitor. RunTimeInfoImpl reads and resets them as one unit by locking the
 * instance around clone and returntozero.
 */
package cn.symetor.basecrypto;

/**
 * Accessors, the update methods and returntozero hold the instance lock. updateSymPress and
 * updateRsaPress add a delta, which may be negative.
 */
public class RunTimeInfo {
    private String id;

    private int symPress;

    private int rsaPress;

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String id) {
        this.id = id;
    }

    public synchronized int getSymPress() {
        return symPress;
    }

    public synchronized void setSymPress(int symPress) {
        this.symPress = symPress;
    }

    /**
     * The addition wraps around on int overflow.
     */
    public synchronized void updateSymPress(int addSymPress) {
        this.symPress = this.symPress + addSymPress;
    }

    public synchronized int getRsaPress() {
        return rsaPress;
    }

    public synchronized void setRsaPress(int rsaPress) {
        this.rsaPress = rsaPress;
    }

    public synchronized void updateRsaPress(int addRsaPress) {
        this.rsaPress = this.rsaPress + addRsaPress;
    }

    /**
     * Not synchronized and does not use Object.clone; it copies the three fields into a new
     * instance, so callers lock the instance first to get a consistent copy.
     */
    @Override
    public RunTimeInfo clone() {
        RunTimeInfo runTimeInfo = new RunTimeInfo();
        runTimeInfo.id = this.id;
        runTimeInfo.symPress = this.symPress;
        runTimeInfo.rsaPress = this.rsaPress;
        return runTimeInfo;
    }

    public synchronized void returntozero() {
        symPress = 0;
        rsaPress = 0;
    }
}
