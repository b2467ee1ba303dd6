/*
 * Reads and rewrites PKCS#12 (PFX) data using a key store whose MAC and data-encryption steps are
 * handed to the MyCalculatePbeMacEngine and MyCryptDataEngine callbacks. keyStoreLoad and
 * setKeyStoreEngine both build a store wired that way, and keyStoreLoad then parses the given
 * bytes. getCertificate and getPrivateKey find the key-entry alias with getKeyAliasesName and read
 * the chain or the key under it. modifyPasswd loads with the old password, takes out the key and
 * chain, and generatePFX writes them into a fresh store protected by the new password.
 */
package cn.symetor.basecrypto;

import com.dean.aadtcert.certutil.CalculatePbeMacEngine;
import com.dean.aadtcert.certutil.CryptDataEngine;
import com.dean.asn1.ASN1ObjectIdentifier;
import com.dean.jce.provider.JDKPKCS12KeyStore4Cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class PFXDecode {
    public JDKPKCS12KeyStore4Cert keyStoreLoad(byte[] bytes, String pfxpassword) throws IOException {
        Provider provider = null;
        ASN1ObjectIdentifier keyAlgorithm = null;
        ASN1ObjectIdentifier certAlgorithm = null;

        //设置Mac算法和加解密实现函数
        CalculatePbeMacEngine myCalculatePbeMacEngine = new MyCalculatePbeMacEngine();
        CryptDataEngine myCryptDataEngine = new MyCryptDataEngine();
        //pfx文件的证书私钥加解密算法列表
        JDKPKCS12KeyStore4Cert ks = new JDKPKCS12KeyStore4Cert(provider, keyAlgorithm, certAlgorithm);
        //设置私钥加解密和Mac计算实现类
        ks.setPbeMacEngineCallBack(myCalculatePbeMacEngine);
        ks.setCryptDataEngineCallBack(myCryptDataEngine);
        //解析pfx证书文件
        ks.engineLoadForByte(bytes, pfxpassword.toCharArray());

        return ks;
    }

    public Certificate[] getCertificate(JDKPKCS12KeyStore4Cert keyStore) {
        String keyAliasesName = getKeyAliasesName(keyStore);
        return keyStore.engineGetCertificateChain(keyAliasesName);
    }

    public PrivateKey getPrivateKey(JDKPKCS12KeyStore4Cert keyStore, String pfxpassword)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {

        String keyAliasesName = getKeyAliasesName(keyStore);
        // The same password opens the store and the key entry.
        PrivateKey priKey = (PrivateKey) keyStore.engineGetKey(keyAliasesName, pfxpassword.toCharArray());
        return priKey;
    }

    /**
     * Returns the last alias that is a key entry, or null when there is none; if several exist,
     * the one latest in enumeration order wins.
     */
    private String getKeyAliasesName(JDKPKCS12KeyStore4Cert keyStore) {
        //获取PrivateKey结构私钥别名
        Enumeration<String> aliases = keyStore.engineAliases();
        String keyAliasesName = null;
        while (aliases.hasMoreElements()) {
            String element = aliases.nextElement();
            if (keyStore.engineIsKeyEntry(element)) {
                keyAliasesName = element;
            }
        }
        return keyAliasesName;

    }

    public byte[] modifyPasswd(byte[] oldPfx, String oldPfxPassword, String newPfxPassword) throws IOException,
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

        //用旧口令解析本地pfx文件
        JDKPKCS12KeyStore4Cert ks = setKeyStoreEngine();

        ks.engineLoadForByte(oldPfx, oldPfxPassword.toCharArray());

        PrivateKey priKey = getPrivateKey(ks, oldPfxPassword);
        //获取证书链
        Certificate[] certificate = getCertificate(ks);
        //产生新的pfx文件
        return generatePFX(priKey, certificate, newPfxPassword);

    }

    public byte[] generatePFX(PrivateKey priKey, Certificate[] certificate, String newPfxPassword) throws IOException,
            KeyStoreException {

        JDKPKCS12KeyStore4Cert ks = setKeyStoreEngine();
        //清除现有内容
        ks.engineLoad(null, null);

        // The entry goes under the fixed alias "key" with no separate key password, so a PFX
        // rewritten by modifyPasswd always uses that alias; getKeyAliasesName still finds it
        // because it searches by entry type, not by name.
        ks.engineSetKeyEntry("key", priKey, null, certificate);

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // Only the new password protects the output; the MAC and encryption steps it needs come
        // from the callbacks set in setKeyStoreEngine.
        ks.engineStore(bOut, newPfxPassword.toCharArray());
        return bOut.toByteArray();
    }

    public JDKPKCS12KeyStore4Cert setKeyStoreEngine() {
        CalculatePbeMacEngine cpme = new MyCalculatePbeMacEngine();
        CryptDataEngine cde = new MyCryptDataEngine();

        Provider provider = null;
        ASN1ObjectIdentifier keyAlgorithm = null;
        ASN1ObjectIdentifier certAlgorithm = null;

        JDKPKCS12KeyStore4Cert ks = new JDKPKCS12KeyStore4Cert(provider, keyAlgorithm, certAlgorithm);
        ks.setPbeMacEngineCallBack(cpme);
        ks.setCryptDataEngineCallBack(cde);
        return ks;
    }
}
