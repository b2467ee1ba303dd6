package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseCrypto {

	 private static  int g_HsmFlag = 0;

	 private static  final Log logger = LogFactory.getLog(BaseCrypto.class);
	 
	 public byte[] SymKeyDecrypt(SymmetricKey key) throws BaseCryptoException{
	        if (key.getkey() == null) {
	            logger.error("----->解密对称密钥时：输入参数  对称密钥为空 ");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时： 输入参数：对称密钥内容为空");
	        }
	        if (key.getalg() <= 0) {
	            logger.error("----->解密对称密钥时：输入参数： 对称算法alg=[" + key.getalg() + "]小于或等于0");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：输入参数 ：对称算法alg=[" + key.getalg() + "]小于或等于0");
	        }
	        if (key.getkeyNum() <= 0) {
	            logger.error("----->解密对称密钥时：输入参数：密钥索引号 keyIndex=[" + key.getkeyNum() + "]小于等于0");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：输入参数：密钥索引号 keyIndex=[" + key.getkeyNum() + "]小于等于0");
	        }

	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        /*    截取需要解密的对称密钥字节流  */
	        byte[] Local_Key = new byte[key.getkey().length - 24];
	        System.arraycopy(key.getkey(), 0, Local_Key, 0, key.getkey().length - 24);

	        /*        二次解密        */
	        SymmetricKey symKey = new SymmetricKey();
	        symKey.setalg(key.getalg());
	        symKey.setkyeNum(key.getkeyNum());
	        symKey.setkey("12345678123456781234567812345678".getBytes());
	        byte[] PlainKey = null;
	        PlainKey = this.symDecrypt(symKey, Local_Key);
	        if (PlainKey == null) {
	            logger.error("----->解密对称密钥时：返回的明文密钥为空，密钥索引号keyIndex=[" + key.getkeyNum() + "]，算法alg=[" + key.getalg() + "]");
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "解密对称密钥时：返回的明文密钥为空，密钥索引号keyIndex=[" + key.getkeyNum() + "]，算法alg=[" + key.getalg() + "]");
	        }
	        byte[] ret = new byte[32];
	        switch (PlainKey.length) {
	            case 8:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 24, ret, PlainKey.length, 24);
	                break;
	            case 16:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 16, ret, PlainKey.length, 16);
	                break;
	            case 24:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                System.arraycopy(key.getkey(), key.getkey().length - 8, ret, PlainKey.length, 8);
	                break;
	            case 32:
	                System.arraycopy(PlainKey, 0, ret, 0, PlainKey.length);
	                break;
	            default: {
	                logger.error("----->解密对称密钥时：解密出的明文密钥长度plainKey.length=[" + PlainKey.length + "]不合法(合法值应该是8/16/24/32)，算法alg=[" + key.getalg() + "]");
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode, "解密对称密钥时：解密出的明文密钥长度plainKey.length=[" + PlainKey.length + "]不合法(合法值应该是8/16/24/32)，算法alg=[" + key.getalg() + "]");
	            }
	        }
	        return ret;
	    }
	 
	 
	 private byte[] myGenBigRandData(int randLen, CipherInterfaceAndHandle ui) throws BaseCryptoException {
	        byte[] ranData = new byte[randLen];
	        byte[] TmpBuff = new byte[256];
	        int LoopNum = 0;
	        if (randLen % 256 == 0) {
	            LoopNum = randLen / 256;
	        } else {
	            LoopNum = randLen / 256 + 1;
	        }
	        int i = 0;
	        try {
	            for (i = 0; i < LoopNum; i++) {
	                if (LoopNum == i + 1) {
	                    TmpBuff = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), randLen - i * 256);
	                    if (TmpBuff == null) {
	                        logger.error("----->生成大随机数(大于256)时：返回的随机数为空，要生成的随机数长度randLen=[" + randLen + "]，最后一个分组长度为[" + (randLen - i * 256) + "]");
	                        String errcode = String.valueOf(1);
	                        throw new BaseCryptoException(errcode, "生成大随机数(大于256)时：返回的随机数为空，要生成的随机数长度randLen=[" + randLen + "]，最后一个分组长度为[" + (randLen - i * 256) + "]");
	                    }
	                    System.arraycopy(TmpBuff, 0, ranData, i * 256, randLen - i * 256);
	                } else {
	                    TmpBuff = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), 256);
	                    if (TmpBuff == null) {
	                        logger.error("----->生成大随机数(大于256)时：要生成的随机数长度randLen=[" + randLen + "]，i=[" + i + "]");
	                        String errcode = String.valueOf(1);
	                        throw new BaseCryptoException(errcode, "生成大随机数(大于256)时：要生成的随机数长度randLen=[" + randLen + "]，i=[" + i + "]");
	                    }
	                    System.arraycopy(TmpBuff, 0, ranData, i * 256, 256);
	                }
	            }
	        } catch (CryptoException e) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, e.getMessage() + "要生成的随机数长度randLen=[" + randLen + "]", e);
	        }
	        return ranData;
	    }

	    public byte[] genRand(int randLen) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        byte[] randData = null;

	        int i = 0;
	        for (i = 0; i < 5; i++) {
	            try {
	                randData = genRand0(randLen);
	                break;
	            } catch (DisconnectHSMException e) {
	                continue;
	            } catch (BaseCryptoException e) {
	                throw e;
	            }
	        }
	        if (i == 5) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
	        }
	        return randData;
	    }

	    private byte[] genRand0(int randLen) throws BaseCryptoException, DisconnectHSMException {
	        if (randLen <= 0) {
	            logger.error("----->生成随机数时：参数[randLen]随机数长度小于等于0 "
	                    + "随机数长度：" + randLen);
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "生成随机数时：参数[randLen]随机数长度小于等于0 "
	                    + "随机数长度：" + randLen);
	        }
	        byte[] ranData = null;
	        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
	        try {
	            if (randLen <= 256) {
	                ranData = ui.getCipherInterface().generateTrueRandData(ui.getDeviceHandle(), randLen);
	                if (ranData == null) {
	                    logger.error("----->生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                    String errcode = String.valueOf(1);
	                    throw new BaseCryptoException(errcode, "生成随机数时：返回的随机数为空随机数长度：" + randLen);
	                }
	            } else {
	                ranData = this.myGenBigRandData(randLen, ui);
	                if (ranData == null) {
	                    logger.error("----->生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                    String errcode = String.valueOf(1);
	                    throw new BaseCryptoException(errcode, "生成随机数时：返回的随机数为空  随机数长度：" + randLen);
	                }
	            }
	        } catch (CryptoException e) {
	            try {
	                this.checkHsmAvailability(ui);
	            } catch (DisconnectHSMException e1) {
	                this.freeHandle(ui, false);
	                ui = null;
	                throw e1;
	            }
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, e.getMessage() + "要生成随机数的长度randLen=[" + randLen + "]", e);
	        } finally {
	            if (ui != null) {
	                this.freeHandle(ui, true);
	                ui = null;
	            }
	        }
	        return ranData;
	    }
	 
	    public void putSymKey(int symKeyNum, byte[] cipherKey, int keyType) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        if (g_HsmFlag == 3) {
	            CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
	            try {
	                ui.getCipherInterface().importSymmetricKey(ui.getDeviceHandle(), symKeyNum, cipherKey, keyType);
	            } catch (CryptoException e) {
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode,
	                        "putSymKey:" + e.getMessage() + "密钥索引号keyIndex=[" + symKeyNum + "]," + "要导入的密钥的长度=[" + cipherKey.length + "]," + "密钥类型keyType=[" + keyType + "]", e);
	            } finally {
	                if (ui != null) {
	                    freeHandle(ui, true);
	                    ui = null;
	                }
	            }
	        }
	    }

	    public byte[] exportPubKey(int keyNum) throws BaseCryptoException {
	        /*    判断接口是否已经被初始化  */
	        checkInterfaceInit();

	        byte[] encData = null;

	        int i = 0;
	        for (i = 0; i < 5; i++) {
	            try {
	                encData = exportPubKey0(keyNum);
	                break;
	            } catch (DisconnectHSMException e) {
	                continue;
	            } catch (BaseCryptoException e) {
	                String errcode = String.valueOf(1);
	                throw new BaseCryptoException(errcode,
	                        "exportPubKey:" + e.getMessage() + "密钥索引号keyIndex=[" + keyNum + "]", e);
	            }
	        }
	        if (i == 5) {
	            String errcode = String.valueOf(1);
	            throw new BaseCryptoException(errcode, "重试[" + i + "]次，没有可用加密机");
	        }
	        return encData;
	    }

	 
	 
}
