package cn.symetor.basecrypto;

import com.ccb.crypto.CryptoException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Symmetric encryption and decryption paths: the key and parameter checks, the padding and
 * cipher-interface calls, the chunked handling of large payloads, and the retry loops around the HSM.
 */
public class BaseCrypto {
    private static int g_HsmFlag = 0;

    private static final Log logger = LogFactory.getLog(BaseCrypto.class);

    private byte[] symEncrypt0(SymmetricKey symKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        if (symKey.getkey() == null) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a  ");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a ");
        }
        if (symKey.getkey().length != 32) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\u4e0d\u5408\u6cd5  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\uff1a" + symKey.getkey().length);
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a \u8f93\u5165\u53c2\u6570\uff1a\u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\u4e0d\u5408\u6cd5  \u5bf9\u79f0\u5bc6\u94a5\u957f\u5ea6\uff1a" + symKey.getkey().length);
        }
        if (symKey.getalg() <= 0) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a \u5bf9\u79f0\u7b97\u6cd5\u5c0f\u4e8e\u6216\u7b49\u4e8e0 \u7b97\u6cd5\u503c\uff1a" + symKey.getalg());
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bf9\u79f0\u7b97\u6cd5\u5c0f\u4e8e\u6216\u7b49\u4e8e0 \u7b97\u6cd5\u503c\uff1a" + symKey.getalg());
        }
        if (symKey.getkeyNum() < 0) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7 \u5c0f\u4e8e0 \u5bc6\u94a5\u7d22\u5f15\u53f7\uff1a" + symKey.getkeyNum());
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7 \u5c0f\u4e8e0 \u5bc6\u94a5\u7d22\u5f15\u53f7\uff1a" + symKey.getkeyNum());
        }
        if (plainData == null) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a\uff01");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a\uff01");
        }
        int alg = 0;
        byte[] iv = null;
        byte[] key = null;
        int PadTag = 0;
        byte[] plainDataPad = null;
        try {
            alg = Convert.getCSSPSymmAlg(symKey.getalg());
            iv = Convert.getiv(symKey.getalg(), symKey.getkey());
            key = Convert.getKey(symKey.getalg(), symKey.getkey());
            PadTag = Convert.getPadTag(alg);
            if (PadTag != 8 && PadTag != 16) {
                BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616) PAD\u7684\u6807\u5fd7\uff1a" + PadTag);
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616) PAD\u7684\u6807\u5fd7\uff1a" + PadTag);
            }
            plainDataPad = Convert.dataPadAdd(PadTag, plainData);
        } catch (BaseCryptoException e) {
            BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f6c\u6362\u7b97\u6cd5\u6216iv\u6216key\u6216PAD\u9519\u8bef\uff01");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symEncrypt0:" + e.getMessage() + "\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]", e);
        }
        byte[] encData = null;
        encData = new byte[plainDataPad.length];
        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
        try {
            if (plainDataPad.length <= 4096) {
                encData = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 0, alg, symKey.getkeyNum(), key, iv, plainDataPad);
            } else {
                encData = myBigDataSymEncrypt(plainDataPad, ui, alg, symKey.getkeyNum(), key, iv);
            }
            if (encData == null) {
                BaseCrypto.logger.error("----->\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]");
                final String errcode2 = String.valueOf(1);
                throw new BaseCryptoException(errcode2, "\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]");
            }
            if (ui.getHSMHandle() != null) {
                UpdateSymPressValue(ui.getHSMHandle().getHsmID(), plainDataPad.length);
            }
        } catch (CryptoException e3) {
            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e2) {
                this.freeHandle(ui, false);
                ui = null;
                throw e2;
            }
            final String errcode2 = String.valueOf(1);
            throw new BaseCryptoException(errcode2, "symEncrypt0:" + e3.getMessage() + "\u7b97\u6cd5=[" + alg + "],\u5bf9\u79f0\u5bc6\u94a5=[" + "******" + "]" + "\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "]", e3);
        } finally {
            if (ui != null) {
                this.freeHandle(ui, true);
                ui = null;
            }
        }
        return encData;
    }

    public byte[] CsymEncrypt(final SymmetricKey symKey, final byte[] plainData) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] encData = null;
        int i = 0;
        while (i < 5) {
            try {
                encData = this.CsymEncrypt0(symKey, plainData);
            } catch (DisconnectHSMException e) {
                ++i;
                continue;
            } catch (BaseCryptoException e2) {
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e2.getMessage(), e2);
            }
            break;
        }
        if (i == 5) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "CsymEncrypt \u91cd\u8bd5[" + i + "]\u6b21\uff0c\u6ca1\u6709\u53ef\u7528\u52a0\u5bc6\u673a");
        }
        return encData;
    }

    private byte[] CsymEncrypt0(final SymmetricKey symKey, final byte[] plainData) throws BaseCryptoException, DisconnectHSMException {
        if (symKey.getkey() == null) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570  \u5bf9\u79f0\u5bc6\u94a5\u4e3a\u7a7a ");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a \u8f93\u5165\u53c2\u6570\uff1a\u5bf9\u79f0\u5bc6\u94a5\u5185\u5bb9\u4e3a\u7a7a");
        }
        if (symKey.getalg() <= 0) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a \u5bf9\u79f0\u7b97\u6cd5=[" + symKey.getalg() + "]\u5c0f\u4e8e\u6216\u7b49\u4e8e0");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bf9\u79f0\u7b97\u6cd5[" + symKey.getalg() + "]" + "\u4e0d\u5408\u6cd5");
        }
        if (symKey.getkeyNum() <= 0) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7=[" + symKey.getkeyNum() + "] \u5c0f\u4e8e0");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570 \uff1a\u5bc6\u94a5\u7d22\u5f15\u53f7[" + symKey.getkeyNum() + "]" + "\u4e0d\u5408\u6cd5");
        }
        if (plainData == null) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f93\u5165\u53c2\u6570\uff1a\u660e\u6587\u4fe1\u606f\u4e3a\u7a7a");
        }
        int alg = 0;
        byte[] iv = null;
        final byte[] key = new byte[symKey.getkey().length - 24];
        int PadTag = 0;
        byte[] plainDataPad = null;
        try {
            alg = Convert.getCSSPSymmAlg(symKey.getalg());
            final byte[] Local_iv = new byte[16];
            System.arraycopy(symKey.getkey(), symKey.getkey().length - 16, Local_iv, 0, 16);
            iv = Convert.getiv(symKey.getalg(), Local_iv);
            System.arraycopy(symKey.getkey(), 0, key, 0, symKey.getkey().length - 24);
            PadTag = Convert.getPadTag(alg);
            if (PadTag != 8 && PadTag != 16) {
                BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616),PadTag=[" + PadTag + "]");
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u83b7\u53d6\u7684PAD\u7c7b\u578b\u9519\u8bef(\u4e0d\u662f8\u621616),PadTag=[" + PadTag + "]");
            }
            plainDataPad = Convert.dataPadAdd(PadTag, plainData);
        } catch (BaseCryptoException e) {
            BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8f6c\u6362\u7b97\u6cd5\u6216iv\u6216key\u6216PAD\u9519\u8bef\uff01");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "CsymEncrypt0:" + e.getMessage() + "keyIndex=[" + symKey.getkeyNum() + "],key=[" + Convert.byteToHexString(symKey.getkey()) + "],alg=[" + symKey.getalg() + "]", e);
        }
        byte[] encData = null;
        encData = new byte[plainDataPad.length];
        if (BaseCrypto.g_HsmFlag != 3) {
            BaseCrypto.logger.error("----->\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6\u673a\uff0c \u4e0d\u80fd\u8fdb\u884c\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6");
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "\u6ca1\u6709\u521d\u59cb\u5316\u52a0\u5bc6\u673a\uff0c \u4e0d\u80fd\u8fdb\u884c\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6");
        }
        CipherInterfaceAndHandle ui = this.myGetCipherInterfaceAndHandle();
        try {
            encData = ui.getCipherInterface().symEncrypt(ui.getDeviceHandle(), 1, alg, symKey.getkeyNum(), key, iv, plainDataPad);
            if (encData == null) {
                BaseCrypto.logger.error("----->\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09");
                final String errcode2 = String.valueOf(1);
                throw new BaseCryptoException(errcode2, "\u5bc6\u6587\u5bc6\u94a5\u5bf9\u79f0\u52a0\u5bc6\u65f6\uff1a\u8fd4\u56de\u7684\u5bf9\u79f0\u52a0\u5bc6\u7ed3\u679c\u6570\u636e\u9519\u8bef\uff08\u4e3a\u7a7a\uff09");
            }
            if (ui.getHSMHandle() != null) {
                UpdateSymPressValue(ui.getHSMHandle().getHsmID(), plainDataPad.length);
            }
        } catch (CryptoException e3) {
            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e2) {
                this.freeHandle(ui, false);
                ui = null;
                throw e2;
            }
            final String errcode2 = String.valueOf(1);
            throw new BaseCryptoException(errcode2, "CsymEncrypt0:" + e3.getMessage() + "keyIndex=[" + symKey.getkeyNum() + "],key=[" + Convert.byteToHexString(symKey.getkey()) + "],alg=[" + symKey.getalg() + "]", e3);
        } finally {
            if (ui != null) {
                this.freeHandle(ui, true);
                ui = null;
            }
        }
        return encData;
    }

    private byte[] myBigDataSymDecrypt(final byte[] cipherData, final CipherInterfaceAndHandle ui, final int alg, final int keyIndex, final byte[] key, final byte[] iv) throws BaseCryptoException {
        int LoopNum = 0;
        if (cipherData.length % 4096 == 0) {
            LoopNum = cipherData.length / 4096;
        } else {
            LoopNum = cipherData.length / 4096 + 1;
        }
        final byte[] DecData = new byte[cipherData.length];
        byte[] Tmp = null;
        try {
            for (int i = 0; i < LoopNum; ++i) {
                if (LoopNum == i + 1) {
                    final byte[] laseblocks = new byte[cipherData.length - i * 4096];
                    System.arraycopy(cipherData, i * 4096, laseblocks, 0, cipherData.length - i * 4096);
                    Tmp = ui.getCipherInterface().symDerypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, laseblocks);
                } else {
                    final byte[] blocks = new byte[4096];
                    System.arraycopy(cipherData, i * 4096, blocks, 0, 4096);
                    Tmp = ui.getCipherInterface().symDerypt(ui.getDeviceHandle(), 0, alg, keyIndex, key, iv, blocks);
                }
                System.arraycopy(Tmp, 0, DecData, i * 4096, Tmp.length);
            }
        } catch (CryptoException e) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        }
        return DecData;
    }

    public byte[] symDecrypt(final SymmetricKey symKey, final byte[] cipherData) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] decData = null;
        int i = 0;
        while (i < 5) {
            try {
                decData = this.symDecrypt0(symKey, cipherData);
            } catch (DisconnectHSMException e) {
                ++i;
                continue;
            } catch (BaseCryptoException e2) {
                final String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode, e2.getMessage(), e2);
            }
            break;
        }
        if (i == 5) {
            final String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, "symDecrypt \u91cd\u8bd5[" + i + "]\u6b21\uff0c\u6ca1\u6709\u53ef\u7528\u52a0\u5bc6\u673a");
        }
        return decData;
    }

}
