/*
 * Holds a secNodeID and a hsmPoolID as two mutable strings with no validation; each is null until
 * set.
 */
package cn.symetor.basecrypto;

//加密机池子和安全节点对应关系
public class SecNodeAndHSMPoolRelation {

    private String secNodeID;

    private String hsmPoolID;


    public String getSecNodeID() {
        return secNodeID;
    }

    public void setSecNodeID(String secNodeID) {
        this.secNodeID = secNodeID;
    }

    public String getHsmPoolID() {
        return hsmPoolID;
    }

    public void setHsmPoolID(String hsmPoolID) {
        this.hsmPoolID = hsmPoolID;
    }

}
