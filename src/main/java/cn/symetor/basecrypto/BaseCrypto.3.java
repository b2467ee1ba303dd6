package cn.symetor.basecrypto;

import com.ccb.crypto.CryptoException;
import com.ccb.crypto.RSAKeyPair;
import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.crypto.SM2KeyPair;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2PublicKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {


    private final static Log logger = LogFactory.getLog(BaseCrypto.class);

    private static int g_HsmFlag = 0;
    /**
     * Returns the public key at keyNum as bytes, in RSA form if the device exports it as RSA,
     * otherwise in SM2 form. Throws DisconnectHSMException only when the availability check
     * reports the device as lost.
     */
    private byte[] exportPubKey0(int keyNum) throws BaseCryptoException, DisconnectHSMException {
    checkInterfaceInit();
    if (keyNum <= 0) {
        logger.error("----->从加密机中导出公钥时：参数密钥索引号keyNum=[" + keyNum + "]小于等于0");
        String errcode = String.valueOf(1);
        throw new BaseCryptoException(errcode, "exportPubKey0：参数密钥索引号keyNum=[" + keyNum + "]小于等于0");
    }
    // Only g_HsmFlag value 3 is accepted for export. Any other initialisation type is rejected
    // before a handle is taken.
    if (g_HsmFlag != 3) {
        logger.error("----->从加密机中导出公钥时：初始化类型[" + g_HsmFlag + "]不是加密机");
        String errcode = String.valueOf(1);
        throw new BaseCryptoException(errcode, "从加密机中导出公钥时：初始化类型[" + g_HsmFlag + "]不是加密机");
    }
    /*
     *获取加密机的句柄和对象
     */
    CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
    byte[] BpubKey = null;
    try {
        RSAPublicKey PubKey = ui.getCipherInterface().exportRSAPublicKey(ui.getDeviceHandle(), keyNum);
        if (PubKey == null) {
            logger.error("----->从加密机中导出公钥时：从加密机中获取的RSA密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "从加密机中导出公钥时：从加密机中获取的RSA密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
        }
        BpubKey = Convert.RSAPublicKey2Byte(PubKey);
    } catch (CryptoException e) {
        // 不是RSA密钥时按SM2密钥导出
        try {
            SM2PublicKey sm2PublicKey = ui.getCipherInterface().exportSM2PublicKey(ui.getDeviceHandle(), keyNum);
            if (sm2PublicKey == null) {
                logger.error("----->从加密机中导出公钥时：从加密机中获取的SM2密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "从加密机中导出公钥时：从加密机中获取的SM2密钥为空，密钥索引号keyIndex=[" + keyNum + "]");
            }
            BpubKey = Convert.makeSM2PublicKey2byte(sm2PublicKey);
        } catch (CryptoException e2) {
            /*
             *检查加密机的可用性
             */
            try {
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                // A lost device gets its handle released with false, and ui is cleared so the
                // finally block does not release it a second time with true.
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "exportPubKey0:" + e2.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e2);
        }
    } finally {
        // On success or an ordinary failure, the handle is released here with true. Paths that
        // already released it set ui to null first.
        if (ui != null) {
            freeHandle(ui, true);
            ui = null;
        }
    }
    return BpubKey;
}
    public void importPubKey(int keyNum, byte[] pubKey, byte[] priKey)
            throws BaseCryptoException {
        checkInterfaceInit();
        /*
         * 获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        // A public key of exactly 64 bytes is taken as SM2, and any other length as RSA. pubKey
        // must not be null.
        if (pubKey.length != 64) {
            // 根据公私钥数据构造RSA密钥对象
            RSAPublicKey rsaPublicKey = Convert.makePublicKey(pubKey);
            RSAPrivateKey rsaPrivateKey = Convert.makePrivateKey(priKey);
            try {
                ui.getCipherInterface().importRSAKey(ui.getDeviceHandle(), keyNum, rsaPublicKey, rsaPrivateKey);
            } catch (CryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "importPubKey:(RSA)" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
            } finally {
                if (ui != null) {
                    freeHandle(ui, true);
                    ui = null;
                }
            }
        } else {
            // 64字节公钥按SM2处理，根据公私钥数据构造SM2密钥对象
            SM2PublicKey sm2PublicKey = Convert.makeSM2PublicKey(pubKey);
            SM2PrivateKey sm2PrivateKey = Convert.makeSM2PrivateKey(priKey);
            try {
                ui.getCipherInterface().importSM2Key(ui.getDeviceHandle(), keyNum, sm2PublicKey, sm2PrivateKey);
            } catch (CryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "importPubKey:(SM2)" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
            } finally {
                if (ui != null) {
                    freeHandle(ui, true);
                    ui = null;
                }
            }
        }
    }


    public RSAKeyPair generateRSAKeyPair(int bits) throws BaseCryptoException {
        checkInterfaceInit();
        RSAKeyPair Data = null;
        int i = 0;
        // Only DisconnectHSMException leads to another attempt, up to five in total. Any other
        // BaseCryptoException is wrapped and thrown at once.
        for (i = 0; i < 5; i++) {
            try {

                Data = generateRSAKeyPair0(bits);
                return Data;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateRSAKeyPair:" + e.getMessage() + "bits=[" + bits + "]", e);
            }
        }
        // The loop ends here only after five disconnects, so i is always 5 at this point.
        if (i == 5) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
        }
        return Data;
    }
    /**
     * 内部函数生成RSA密钥对
     *
     * @param bits 密钥长度
     * @return RSA密钥对
     * @throws BaseCryptoException
     * @throws DisconnectHSMException
     */
    private RSAKeyPair generateRSAKeyPair0(int bits)
            throws BaseCryptoException, DisconnectHSMException {
        checkInterfaceInit();
        // Only bits of zero or less are rejected here. Other sizes go to the device unchanged.
        if (bits <= 0) {
            logger.error("----->生成RSA密钥对称时：参数[bits] = " + bits + "不合法");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "生成RSA密钥对称时：参数[bits] = " + bits + "不合法");
        }
        /*
         *获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        RSAKeyPair ret = null;
        try {
            ret = ui.getCipherInterface().generateRSAKey(ui.getDeviceHandle(), bits);
        } catch (CryptoException e) {
            /*
             *检查加密机的可用性
             */
            try {
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            logger.error("----->生成RSA密钥对称时：" + e.getMessage() + "bits=[" + bits + "]");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateRSAKeyPair0:" + e.getMessage() + "bits=[" + bits + "]", e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }
        return ret;
    }
    /**
     * 从生成的RSA密钥对称中获取公钥部分
     *
     * @param rasKeyPair 对象
     * @return 公钥数据
     * @throws BaseCryptoException
     */
    public byte[] getRSAPubKey(RSAKeyPair rasKeyPair) throws BaseCryptoException {
        // rasKeyPair must not be null. A pair without a public key is rejected, not converted.
        RSAPublicKey rsaPublicKey = rasKeyPair.getRSAPubKey();
        if (rsaPublicKey == null) {
            logger.error("----->getRSAPubKey：从RSA密钥对中获取RSA公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getRSAPubKey：从RSA密钥对中获取RSA公钥为空");
        }
        byte[] ret = Convert.RSAPublicKey2Byte(rsaPublicKey);
        return ret;
    }

    /**
     * 从生成的RSA密钥对称中获取私钥部分
     *
     * @param rasKeyPair 对象
     * @return 私钥数据
     * @throws BaseCryptoException
     */
    public byte[] getRSAPriKey(RSAKeyPair rasKeyPair) throws BaseCryptoException {
        // rasKeyPair must not be null. A pair without a private key is rejected.
        RSAPrivateKey rsaPrivateKey = rasKeyPair.getRsaPrivateKey();
        if (rsaPrivateKey == null) {
            logger.error("----->getRSAPriKey：从RSA密钥对中获取RSA私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getRSAPriKey：从RSA密钥对中获取RSA私钥为空");
        }
        byte[] ret = Convert.RSAPrivateKey2Byte(rsaPrivateKey);
        return ret;
    }

    /**
     * 产生SM2密钥对
     *
     * @return SM2密钥对
     * @throws BaseCryptoException
     */
    public SM2KeyPair generateSM2KeyPair() throws BaseCryptoException {
        checkInterfaceInit();
        SM2KeyPair Data = null;
        int i = 0;
        // This uses the same retry rule as RSA generation: five attempts, and only on
        // DisconnectHSMException.
        for (i = 0; i < 5; i++) {
            try {

                Data = generateSM2KeyPair0();
                return Data;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateSM2KeyPair:" + e.getMessage(), e);
            }
        }
        if (i == 5) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateSM2KeyPair重试[" + i + "]次，没有可用加密机");
        }
        return Data;
    }
    private SM2KeyPair generateSM2KeyPair0()
            throws BaseCryptoException, DisconnectHSMException {
        checkInterfaceInit();
        /*
         *获取加密机的句柄和对象
         */
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        SM2KeyPair sm2KeyPair = null;
        try {
            sm2KeyPair = ui.getCipherInterface().generateSM2Key(ui.getDeviceHandle());
            // A null pair from the device is reported as an error. The handle is still released
            // with true by the finally block.
            if (sm2KeyPair == null) {
                logger.error("----->generateSM2KeyPair0：返回的SM2密钥对为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "generateSM2KeyPair0：返回的SM2密钥对为空");
            }
        } catch (CryptoException e) {
            /*
             *检查加密机的可用性
             */
            try {
                checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            logger.error("----->generateSM2KeyPair0：" + e.getMessage());
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "generateSM2KeyPair0:" + e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        return sm2KeyPair;
    }

    /**
     * 从生成的SM2密钥对中获取公钥部分
     *
     * @param sm2KeyPair
     * @return 公钥数据 byte[]
     * @throws BaseCryptoException
     */
    public byte[] getSM2PubKey(SM2KeyPair sm2KeyPair) throws BaseCryptoException {
        // sm2KeyPair must not be null.
        SM2PublicKey sm2publicKey = sm2KeyPair.getSM2PublicKey();
        if (sm2publicKey == null) {
            logger.error("----->getSM2PubKey：从SM2密钥对中获取公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getSM2PubKey：从SM2密钥对中获取公钥为空");
        }
        byte[] ret = Convert.makeSM2PublicKey2byte(sm2publicKey);
        return ret;
    }

    /**
     * 从生成的SM2密钥对中获取私钥部分
     *
     * @param sm2KeyPair
     * @return 私钥数据 byte[]
     * @throws BaseCryptoException
     */
    public byte[] getSM2PriKey(SM2KeyPair sm2KeyPair) throws BaseCryptoException {
        // sm2KeyPair must not be null.
        SM2PrivateKey sm2privateKey = sm2KeyPair.getSM2PrivateKey();
        if (sm2privateKey == null) {
            logger.error("----->getSM2PriKey：从SM2密钥对中获取私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "getSM2PriKey：从SM2密钥对中获取私钥为空");
        }
        byte[] ret = Convert.makeSM2PrivateKey2byte(sm2privateKey);
        return ret;
    }
    /**
     * 离散工作密钥
     *
     * @param seedBuf 种子，128字节
     * @param sdVersion 种子版本号，0到255
     * @param keyVersion 密钥版本号，0到255
     * @return 128字节长的工作密钥
     * @throws BaseCryptoException 参数不合法或摘要结果不合法时抛出
     */
    public byte[] genWorkKey(byte[] seedBuf, int sdVersion, int keyVersion)
            throws BaseCryptoException {
        if (seedBuf == null) {
            logger.error("----->离散工作密钥时：参数[seedBuf]为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[seedBuf]为空");
        }
        if (seedBuf.length != 128) {
            logger.error("----->离散工作密钥时：参数[seedBuf]长度=[" + seedBuf.length + "]不合法");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[seedBuf]长度=[" + seedBuf.length + "]不合法");
        }
        if (sdVersion < 0 || sdVersion > 255) {
            logger.error("----->离散工作密钥时：参数[sdVersion] = ["+sdVersion+"]不在0到255之间！");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[sdVersion] = ["+sdVersion+"]不在0到255之间");
        }
        if (keyVersion < 0 || keyVersion > 255) {
            logger.error("----->离散工作密钥时：参数[keyVersion] = ["+keyVersion+"]不在0到255之间！");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "离散工作密钥时：参数[keyVersion] = ["+keyVersion+"]不在0到255之间");
        }
        // All arguments are validated before the interface check, so bad input fails the same way
        // whether or not the interface is initialised.
        checkInterfaceInit();

        byte[] TmpBuff = new byte[64];
        byte[] workBuf = new byte[128];
        // The digest is taken through a separate instance. g_HsmFlag is static, so that instance
        // sees the same initialisation type.
        BaseCrypto BC = new BaseCrypto();
        // 每32字节种子分别与两个版本号异或后做摘要，得到32字节工作密钥片段
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 32; j++) {
                // The first half is the seed block XOR sdVersion and the second half is the same
                // block XOR keyVersion. Both versions are checked to be in 0..255, so only the low
                // byte changes. For example, seed byte 0x10 with sdVersion 1 gives 0x11. All 64
                // bytes are overwritten on each pass, so reusing TmpBuff carries nothing over
                // between blocks.
                TmpBuff[j] = (byte) (seedBuf[i * 32 + j] ^ sdVersion);
                TmpBuff[32 + j] = (byte) (seedBuf[i * 32 + j] ^ keyVersion);
            }

            // Each 64-byte buffer is hashed on its own and must give exactly 32 bytes. Four blocks
            // of 32 bytes fill the 128-byte work key. Block i=2 takes seed bytes 64..95 and writes
            // its digest to workBuf 64..95.
            byte[] HashData = BC.digest(327683, TmpBuff);
            // A null digest, or one not exactly 32 bytes long, would leave gaps in or overrun
            // workBuf, so either one is an error.
            if (HashData == null || HashData.length != 32) {
                logger.error("----->离散工作密钥时：对数据进行HASH值长度不是32或HASH出来的值为空 ");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "离散工作密钥时：对数据进行HASH值长度不是32或HASH出来的值为空");
            }
            System.arraycopy(HashData, 0, workBuf, i * 32, HashData.length);
        }
        return workBuf;
    }

}
