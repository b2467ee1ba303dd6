package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.RSAPrivateKey;
import com.ccb.crypto.RSAPublicKey;
import com.ccb.crypto.SM2PrivateKey;
import com.ccb.crypto.SM2Sign;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Signing, verification and public-key decryption through a cipher interface and device handle.
 * The public methods retry up to 5 times when the HSM connection is lost. All failures are
 * reported as BaseCryptoException with error code "1".
 */
public class BaseCrypto {

    private static final Log logger = LogFactory.getLog(BaseCrypto.class);

    /**
     * RSA公钥解密
     *
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    private byte[] myRSApubKeyDecrypt(int KeyNum, byte[] pubKey,
                                      byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
        byte[] DecData = null;
        RSAPublicKey CSSPPubKey = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        if (KeyNum == 0) // KeyNum=0 公钥字节串方式
        {
            // Only KeyNum 0 builds a key from the bytes. For any other value CSSPPubKey stays null
            // and the device's key number KeyNum is used.
            CSSPPubKey = Convert.makePublicKey(pubKey);
        }

        try {
            DecData = ui.getCipherInterface().rsaPublicKeyDecrypt(
                    ui.getDeviceHandle(), KeyNum, CSSPPubKey, cipherData);
            // The call is made only after a successful device operation, with a count of 1, and is
            // skipped when no HSM handle is attached.
            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                // The device is judged unreachable here, so the handle is released with false. ui
                // is set to null so the finally block does not release it a second time.
                // Rethrowing DisconnectHSMException lets the retry loop in pubKeyDecrypt try again
                // with a fresh handle.
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            // This runs on success and on ordinary CryptoException failures, and returns the
            // handle with true. After a disconnect ui is already null, so each handle is released
            // exactly once.
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }
        // This check runs after the finally block, so the handle has already been released when
        // this exception is thrown.
        if (DecData == null) {
            logger
                    .error("----->RSA公钥解密时：加密返回的密文为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA公钥解密时："
                            + "加密返回的密文为空");
        }
        return DecData;
    }

    /**
     * 公钥解密
     *
     * @param alg
     *            解密密钥类型（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    public byte[] pubKeyDecrypt(int alg, int KeyNum, byte[] pubKey,
                                byte[] cipherData) throws BaseCryptoException {

        // Initialisation is checked once, before any attempt. Retries do not run it again.
        checkInterfaceInit();
        byte[] decData = null;
        // i is declared outside the loop so the check after it can tell a break (i < 5) from five
        // disconnects in a row (i == 5).
        int i = 0;
        // 加密机连接不可用时重新获取加密机，最多重试5次
        for (i = 0; i < 5; i++) {
            try {
                decData = pubKeyDecrypt0(alg, KeyNum, pubKey, cipherData);
                break;
            } catch (DisconnectHSMException e) {
                // Only a lost HSM connection is retried. Any other failure leaves the loop at once
                // through the next catch, rewrapped with error code "1".
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }
        }
        // Every one of the 5 attempts ended in DisconnectHSMException, so no result exists.
        if (i == 5) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "pubKeyDecrypt 重试["
                    + i + "]次，没有可用加密机");
        }

        return decData;
    }

    /**
     * 公钥解密
     *
     * @param alg
     *            解密密钥类型（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的公钥字节串， >0：使用设备中指定的公钥
     * @param pubKey
     *            公钥字节串（KeyNum为0时使用）
     * @param cipherData
     *            密文数据信息
     * @return 解密后数据byte[]
     * @exception BaseCryptoException
     * */
    private byte[] pubKeyDecrypt0(int alg, int KeyNum, byte[] pubKey,
                                  byte[] cipherData) throws BaseCryptoException, DisconnectHSMException {
        // 参数合法性检查
        // 1. KeyNum<=0 pubKey == null
        if (KeyNum <= 0 && pubKey == null) {
            logger.error("----->公钥解密时：输入参数[pubKey]公钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时：输入参数[pubKey]公钥为空");
        }

        // 2. cipherData == null
        if (cipherData == null) {
            logger
                    .error("----->公钥解密时：输入参数[cipherData]：密文数据信息为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时："
                            + "输入参数[cipherData]：密文数据信息为空");
        }

        byte[] DecData = null; // 解密后数据

        // Only 131073 is processed. 131074 is recognised but rejected, and any other value is
        // rejected as neither SM2 nor RSA.
        if (alg == 131073) {
            DecData = myRSApubKeyDecrypt(KeyNum, pubKey, cipherData);
            return DecData;
        }

        else if (alg == 131074) {
            logger
                    .error("----->不支持SM2公钥解密");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "不支持SM2公钥解密");
        }

        else {

            logger
                    .error("----->公钥解密时：输入参数[alg]： 不是SM2或RSA alg = "
                            + alg);
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "公钥解密时："
                            + "输入参数[alg]： 不是SM2或RSA alg = " + alg);
        }

    }

    /*--------------------------------------------------------------------------*
     * RSA私钥签名 参数： KeyNum 密钥编号 0：使用传入的私钥 >0：使用设备中指定的私钥
     *           priKey          转换后的RSA私钥
     *           plainData       待签名运算的数据（摘要编码与HASH值拼接后的数据）
     * 返回值：    签名后数据
     *--------------------------------------------------------------------------*/
    private byte[] myRSApriKeySign(int KeyNum, RSAPrivateKey priKey,
                                   byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        byte[] signCipherData = null; // 签名值的byte[]格式
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            // The device's private-key encrypt is applied to the block already assembled by the
            // caller.
            signCipherData = ui.getCipherInterface().rsaPrivateKeyEncrypt(
                    ui.getDeviceHandle(), KeyNum, priKey, plainData);
            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                // Same disconnect handling as in myRSApubKeyDecrypt: release with false, clear ui,
                // rethrow for the retry loop.
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (signCipherData == null) {
            logger
                    .error("----->RSA私钥签名时：签名值为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA私钥签名时："
                            + "签名值为空");
        }

        return signCipherData;
    }

    /**
     * SM2私钥签名运算
     *
     * @param PID
     *            签名机制编号
     * @param alg
     *            SM2签名算法标识
     * @param KeyNum
     *            密钥编号0代表传入的私钥，其他代表密钥表中下标
     * @param priKey
     *            转换后的SM2私钥
     * @param plainData
     *            待签名的数据信息
     * @exception BaseCryptoException
     * */
    private SM2Sign mySM2priKeySign(int PID, int alg, int KeyNum,
                                    SM2PrivateKey priKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException {

        SM2Sign signCipherData = null; // 签名值SM2Sign格式
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            // Both accepted PIDs make the same device call. Any other PID throws
            // BaseCryptoException, which the CryptoException catch does not intercept, so the
            // finally block still releases the handle with true.
            if (PID == 196614) {
                signCipherData = ui.getCipherInterface().sm2Sign(
                        ui.getDeviceHandle(),
                        alg,
                        KeyNum, priKey, plainData);
            } else if (PID == 196615) {
                signCipherData = ui.getCipherInterface().sm2Sign(
                        ui.getDeviceHandle(),
                        alg,
                        KeyNum, priKey, plainData);
            } else {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "SM2 " + "签名算法输入错误 alg = "
                        + PID);
            }

            // This is called once per successful SM2 signature as well.
            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                // Same disconnect handling: release with false, clear ui so finally skips it,
                // rethrow for the retry loop.
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }

            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (signCipherData == null) {
            logger
                    .error("----->SM2私钥签名时：签名值为空 ");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "SM2私钥签名时："
                            + "签名值为空");
        }

        return signCipherData;
    }

    /**
     * 私钥签名
     *
     * @param alg
     *            签名机制编号（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的私钥， >0：使用设备中指定的私钥
     * @param priKey
     *            私钥
     * @param plainData
     *            待签名的明文数据
     * @return 签名结果
     * @exception BaseCryptoException
     * */
    public byte[] priKeySign(int alg, int KeyNum, byte[] priKey, byte[] plainData)
            throws BaseCryptoException {
        checkInterfaceInit();
        byte[] signData = null;
        // Same retry scheme as pubKeyDecrypt: up to 5 attempts, retried only on
        // DisconnectHSMException.
        int i = 0;
        for (i = 0; i < 5; i++) {
            try {
                signData = priKeySign0(alg, KeyNum, priKey, plainData);
                break;
            } catch (DisconnectHSMException e) {
                continue;
            } catch (BaseCryptoException e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);

            }
        }
        if (i == 5) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "priKeySign 重试["
                    + i + "]次，没有可用加密机");
        }
        return signData;
    }

    /**
     * 私钥签名
     *
     * @param alg
     *            签名机制编号（SM2或RSA）
     * @param KeyNum
     *            密钥编号 0：使用传入的私钥， >0：使用设备中指定的私钥
     * @param priKey
     *            私钥
     * @param plainData
     *            待签名的明文数据
     * @return 签名结果
     * @exception BaseCryptoException
     * */
    private byte[] priKeySign0(int alg, int KeyNum, byte[] priKey,
                               byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        // 参数合法性检查
        // 1. KeyNum<=0 priKey == null
        byte[] signCipherData = null; // 签名值的byte[]格式
        if (KeyNum <= 0 && priKey == null) {
            logger.error("----->私钥签名时：输入参数[priKey]  私钥为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "私钥签名时："
                            + "输入参数[priKey]  私钥为空");
        }

        // 2. plainData == null
        if (plainData == null) {
            logger
                    .error("----->私钥签名时：输入参数[plainData]：明文数据信息为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "私钥签名时："
                            + "输入参数[plainData]：明文数据信息为空");
        }

        // 变 量 声 明 与 初 始 化

        RSAPrivateKey CSSPPriKey = null; // 转换后的CSSP 格式的RSA私钥
        SM2PrivateKey SM2PriKey = null; // 转换后的CSSP 格式的SM2私钥

        byte[] head = null; // 摘要编号下对应的ASN1编码部分
        int headLen = 0; // head 的长度
        int HASHALG = 0; // Hash算法编号

        // SM2签名算法标识：0x2000 = SM2Sign，0x20 / 0x21 = 密钥用途
        int SM2SignAlg = 0;

        // 中间变量声明与初始化
        byte[] signPlinData = null; // 待签名运算的明文数据信息
        byte[] HashValue = null; // 待签名的明文数据的HASH值

        // 根据签名机制 初始化 head , headLen, HASHALG 数据
        switch (alg) {
            // Each RSA mechanism fixes the DigestInfo prefix placed before the hash and the hash
            // algorithm number. The two SM2 mechanisms use no prefix and share hash algorithm
            // 327686.
            case 196609: {
                head = Constant.MD5_DIGEST_INFO;
                headLen = head.length;
                HASHALG = 327681;
                break;
            }
            case 196610: {
                head = Constant.SHA1_DIGEST_INFO;
                headLen = head.length;
                HASHALG = 327682;
                break;
            }
            case 196611: {
                head = Constant.SHA256_DIGEST_INFO;
                headLen = head.length;
                HASHALG = 327683;
                break;
            }
            case 196612: {
                head = Constant.SHA384_DIGEST_INFO;
                headLen = head.length;
                HASHALG = 327684;
                break;
            }
            case 196613: {
                head = Constant.SHA512_DIGEST_INFO;
                headLen = head.length;
                HASHALG = 327685;
                break;
            }
            case 196614: {
                head = null;
                headLen = 0;
                HASHALG = 327686;
                SM2SignAlg = 8192;
                SM2SignAlg = 32;
                break;
            }
            case 196615: {
                head = null;
                headLen = 0;
                HASHALG = 327686;
                SM2SignAlg = 8192;
                SM2SignAlg = 33;
                break;
            }
            default: {
                logger
                        .error("----->私钥签名时：输入参数[alg]：不是签名算法 alg = "
                                + alg);
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(
                        errcode,
                        "私钥签名时：输入参数["
                                + "alg]： 不是签名算法 alg = "
                                + alg);

            }
        }
        // 明文数据信息HASH运算

        if (alg != 196615) {
            // A plain digest is taken for every mechanism except 196615, including SM2 196614. A
            // BaseCryptoException thrown for a null hash is caught by catch (Exception) below and
            // rewrapped with the same message and code "1".
            try {
                HashValue = digest(HASHALG, plainData);
                if (HashValue == null) {
                    logger
                            .error("----->私钥签名时：HASH值为空 ");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "HASH值为空");
                }
            } catch (Exception e) {
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e.getMessage(), e);
            }

        }

        else// 签名机制196615：使用公钥参与的SM3 HASH运算
        {
            // For 196615 the SM3 hash takes a 64-byte public key laid out as x || y. The buffer is
            // filled from the supplied private key only when KeyNum is 0.
            byte sm2publicKey[] = new byte[64];
            SM2PrivateKey sm2PrivateKey = null;
            if (KeyNum == 0) {
                sm2PrivateKey = Convert.makeSM2PrivateKey(priKey);
                // 从私钥结构提取公钥值
                byte[] x = sm2PrivateKey.getqx();
                byte[] y = sm2PrivateKey.getqy();
                // x and y must each be at least 32 bytes, or ArrayIndexOutOfBoundsException is
                // thrown. Only the first 32 bytes of each are copied: x to offsets 0-31 and y to
                // 32-63.
                System.arraycopy(x, 0, sm2publicKey, 0, 32);
                System.arraycopy(y, 0, sm2publicKey, 32, 32);
            }

            HashValue = digestSM3(HASHALG, SM2SignAlg, KeyNum, sm2publicKey,
                    plainData);
            if (HashValue == null) {
                logger
                        .error("----->私钥签名时：SM3 HASH值为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "私钥签名时："
                        + "SM3 HASH值为空");
            }
        }

        // 327686 is set only by 196614 and 196615, so this branch handles the RSA mechanisms and
        // the else branch handles SM2.
        if (!(HASHALG == 327686)) {

            // 根据签名机制 拼接待签名运算的明文数据
            signPlinData = new byte[headLen + HashValue.length];
            // The layout is head || hash. For example, a 19-byte head and a 32-byte hash give a
            // 51-byte block with the hash starting at offset 19.
            System.arraycopy(head, 0, signPlinData, 0, headLen);
            System.arraycopy(HashValue, 0, signPlinData, headLen,
                    HashValue.length);

            // 0.需要密钥数据类型转换的
            if (KeyNum == 0) {
                // Only KeyNum 0 converts the caller's key. Otherwise CSSPPriKey stays null and the
                // device's key KeyNum is used.
                CSSPPriKey = Convert.makePrivateKey(priKey);
                if (CSSPPriKey == null) {
                    logger
                            .error("----->私钥签名时：转换后的 私钥为空");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "转换后的 私钥为空");
                }
            }

            // 进行RSA私钥运算 获得 签名值
            signCipherData = myRSApriKeySign(KeyNum, CSSPPriKey, signPlinData);

        } else // 以下为进行SM2 签名运算
        {

            if (KeyNum == 0) {
                SM2PriKey = Convert
                        .makeSM2PrivateKey(priKey);
                if (SM2PriKey == null) {
                    logger
                            .error("----->私钥签名时：转换后的 私钥为空");
                    String errcode = String.valueOf(1);
                    throw new BaseCryptoException(errcode, "私钥签名时："
                            + "转换后的 私钥为空");
                }
            }

            SM2Sign TmpsignCipherData = null;
            // 196614 sends the original plainData to the device, while 196615 sends the SM3 value
            // computed with the public key. alg is passed on as the PID.
            if (alg != 196615) {
                // 此处SM2PriKey可能为null（使用设备中指定的私钥）
                TmpsignCipherData = mySM2priKeySign(alg, SM2SignAlg, KeyNum,
                        SM2PriKey, plainData);

            } else {
                TmpsignCipherData = mySM2priKeySign(alg, SM2SignAlg, KeyNum,
                        SM2PriKey, HashValue);

            }

            // 合并R，S
            if (TmpsignCipherData == null
                    || TmpsignCipherData.getRdata().length != 32
                    || TmpsignCipherData.getSdata().length != 32) {
                logger
                        .error("----->私钥签名时：运算后的签名值为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "私钥签名时："
                        + "运算后的签名值为空");
            }
            // R and S were checked above to be exactly 32 bytes each. The result is the 64-byte
            // concatenation R || S, with R at 0-31 and S at 32-63.
            signCipherData = new byte[64];
            System.arraycopy(TmpsignCipherData.getRdata(), 0, signCipherData,
                    0, 32);
            System.arraycopy(TmpsignCipherData.getSdata(), 0, signCipherData,
                    32, 32);

        }

        return signCipherData;

    }

    /*--------------------------------------------------------------------------*
     *					RSA公钥验证签名
     * 参数： KeyNum 密钥编号 0：使用传入的公钥字节串 >0：使用设备中指定的公钥
     *      pubKey 公钥字节串
     *      plainData 待验签的签名值 byte[]形式
     * 返回值：公钥运算后的数据
     *--------------------------------------------------------------------------*/
    private byte[] myRSApubKeyVerify(int KeyNum, byte[] pubKey,
                                     byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        byte[] VerifySingData = null; // 解密后的数据
        RSAPublicKey CSSPPubKey = null; // 转换后的CSSPRSA 格式密钥

        if (KeyNum == 0) // KeyNum=0 公钥字节串方式
        {
            // 转换成公钥结构
            CSSPPubKey = Convert.makePublicKey(pubKey);
            // Key conversion and the length check run before a handle is taken, so failing them
            // needs no release. Only 1024-bit keys (128-byte signature) and 2048-bit keys
            // (256-byte signature) are length-checked. Other key sizes, and device keys with
            // KeyNum > 0, are not checked here.
            if (CSSPPubKey == null) {
                logger
                        .error("----->RSA公钥验签时：转换后的公钥为空");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "RSA公钥验签时："
                        + "转换后的公钥为空");
            }
            // 判断签名值长度与公钥长度是否匹配
            if ((CSSPPubKey.getbits() == 1024 && plainData.length != 128)
                    || (CSSPPubKey.getbits() == 2048 && plainData.length != 256)) {
                logger
                        .error("----->RSA公钥验签时：待验证签名值长度["
                                + plainData.length + "]不合法！" + "getbits = "
                                + CSSPPubKey.getbits() + "");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "RSA公钥验签时："
                        + "待验证签名值长度[" + plainData.length + "]不合法！" + "getbits = "
                        + CSSPPubKey.getbits());
            }
        }
        // 获取加密机接口实例
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            // Verification is the raw public-key operation. The recovered block is returned for
            // the caller to compare, and nothing is compared here.
            VerifySingData = ui.getCipherInterface().rsaPublicKeyDecrypt(
                    ui.getDeviceHandle(), KeyNum, CSSPPubKey, plainData);

            if (ui.getHSMHandle() != null) {
                UpdateRsaPressValue(ui.getHSMHandle().getHsmID(), 1);
            }
        } catch (CryptoException e) {
            try {
                checkHsmAvailability(ui);

            } catch (DisconnectHSMException e1) {
                // Same disconnect handling: release with false, clear ui so finally skips it,
                // rethrow for the caller's retry.
                freeHandle(ui, false);
                ui = null;
                throw e1;
            }
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        } finally {
            if (ui != null) {
                freeHandle(ui, true);
                ui = null;
            }
        }

        if (VerifySingData == null) {
            logger
                    .error("----->RSA公钥验签时：验证签名值为空");
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(
                    errcode,
                    "RSA公钥验签时："
                            + "验证签名值为空");
        }

        return VerifySingData;
    }

}
