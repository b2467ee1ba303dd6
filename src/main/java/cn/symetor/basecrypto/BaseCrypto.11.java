package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.HashCtx;
import com.ccb.crypto.SymCtx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps the cipher device behind retrying public calls. Each public method delegates to a private
 * "0" variant and retries it only when the device is reported disconnected. Every other failure
 * surfaces as BaseCryptoException with error code "1".
 */
public class BaseCrypto {
    private static final Log logger = LogFactory
            .getLog(BaseCrypto.class);

	/**
	 * Starts a symmetric encrypt or decrypt session. encFlag must be 0 or 1, and alg must be
	 * positive. Either keyNum must be positive or key must be non-null.
	 */
	public SymCtx symEncOrDecInit(int alg, int keyNum, byte[] key, byte[] iv,
			int encFlag) throws BaseCryptoException {
		// Runs once, before any attempt, so the retries never repeat it.
		this.checkInterfaceInit();
		SymCtx symInitCtx = null;

		int i = 0;
		// Tries at most 5 times. Only DisconnectHSMException leads to another attempt. Any
		// BaseCryptoException stops the loop and is rethrown with error code "1".
		for (; i < 5; ++i) {
			try {
				symInitCtx = symEncOrDecInit0(alg, keyNum, key, iv, encFlag);
				break;
			} catch (DisconnectHSMException e) {
				continue;
			} catch (BaseCryptoException e) {
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
		}

		// i reaches 5 only when all five attempts threw DisconnectHSMException, because a success
		// breaks out with i below 5.
		if (i == 5) {
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, "symEncOrDecInit 重试["
					+ i + "]次，没有可用加密机");
		}
		return symInitCtx;
	}

	private SymCtx symEncOrDecInit0(int alg, int keyNum, byte[] key, byte[] iv,
			int encFlag) throws BaseCryptoException, DisconnectHSMException {
		// 1、入参校验
		if (encFlag != 0 && encFlag != 1) {
			String msg = "----->对称加解密Init：";
			msg += "输入参数encFlag=[" + encFlag + "]加解密标志非法";
			logger.error(msg);
			String errcode = String.valueOf(1);
			msg = "对称加解密Init：";
			msg += "输入参数[encFlag]=[" + encFlag + "]加解密标志非法";
			throw new BaseCryptoException(errcode, msg);
		}

		// Rejects the call only when both are missing. A positive key index with a null key
		// passes, and so does a key array with keyNum 0 or below.
		if (keyNum <= 0 && key == null) {
			String msg = "----->对称加解密Init：输入参数 ";
			msg += " 对称密钥为空";
			logger.error(msg);

			String errcode = String.valueOf(1);
			msg = "对称加解密Init： ";
			msg += "输入参数：对称密钥内容为空";
			throw new BaseCryptoException(errcode, msg);
		}

		if (alg <= 0) {
			String msg = "----->对称加解密Init：输入参数： 对称算法=[" + alg + "]不合法";

			logger.error(msg);

			String errcode = String.valueOf(1);
			msg = "对称加解密Init：输入参数 ：对称算法=[" + alg + "]不合法";
			throw new BaseCryptoException(errcode, msg);
		}

		// 1.1 算法类型转换：BASECRYPTO ======> CSSP
		int Local_alg = 0;
		try {
			// The caller's algorithm code must be mapped to the device's own code before use. A
			// mapped value of 0 or below counts as unsupported.
			Local_alg = Convert.getCSSPSymmAlg(alg);

			if (Local_alg <= 0) {
				String msg = "-----对称加解密Init：转换出来的算法=[" + Local_alg + "]不合法";
				logger.error(msg);

				String errcode = String.valueOf(1);
				msg = "对称加解密Init：转换出来的算法=[" + Local_alg + "]不合法";
				throw new BaseCryptoException(errcode, msg);
			}
		} catch (BaseCryptoException e) {
			logger.error("----->对称加解密Init：转换算法错误");
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, e.getMessage(), e);
		}

		int BCInit_localError = 1;

		SymCtx initCtx = null;
		// A handle is taken for every attempt. It must always be released, either in the
		// disconnect branch or in finally.
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

		try {
			// the device expects the inverse of encFlag
			int localEncFlag = 0;
			// Validation above leaves only 0 and 1 here, so 0 is sent as 1 and 1 is sent as 0.
			if (encFlag == 0)
				localEncFlag = 1;
			else
				localEncFlag = 0;

			initCtx = ui.getCipherInterface().symmetricInit(
					ui.getDeviceHandle(), localEncFlag,
					0, Local_alg, keyNum,
					key, iv);

			// A null context from the device is turned into an error so that callers never receive
			// a null SymCtx.
			if (initCtx == null) {
				logger.error("----->对称加解密Init：返回的对称加解密初始化句柄错误(为空)");
				String errcode = String.valueOf(BCInit_localError);
				throw new BaseCryptoException(errcode,
						"对称加解密Init：返回的对称加密初始化句柄错误(为空)");
			}

		} catch (CryptoException e) {

			// Asks whether the failure came from a lost device. If it did, the handle is released
			// as not reusable and the disconnect is rethrown so the public method retries.
			// Otherwise the device error is reported without a retry.
			try {
				this.checkHsmAvailability(ui);
			} catch (DisconnectHSMException e1) {
				freeHandle(ui, false);
				// Clearing ui keeps finally from releasing the same handle a second time as
				// reusable.
				ui = null;
				throw e1;
			}

			String errcode = String.valueOf(BCInit_localError);
			throw new BaseCryptoException(errcode, e.getMessage() + "alg=["
					+ alg + "],keyIndex=[" + keyNum + "]", e);
		} finally {
			// Runs on success and on non-disconnect failures, and returns the handle as reusable.
			if (ui != null) {
				freeHandle(ui, true);
				ui = null;
			}
		}

		return initCtx;
	}

    /**
     * Feeds one block into a session opened by symEncOrDecInit. A retry sends the same context and
     * data again on a newly obtained handle.
     */
    public byte[] symEncOrDecUpdate(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] updateData = null;

        int i = 0;
        for (; i < 5; ++i) {
            try {
                updateData = symEncOrDecUpdate0(initCtx, inData);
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
            throw new BaseCryptoException(errcode, "symEncOrDecUpdate 重试["
                    + i + "]次，没有可用加密机");
        }

        return updateData;
    }

    /**
     * initCtx and inData must both be non-null. A null result from the device is reported as an
     * error.
     */
    private byte[] symEncOrDecUpdate0(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        // 1、入参校验
        if (initCtx == null) {
            String msg = "----->对称加解密Update：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Update：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            throw new BaseCryptoException(errcode, msg);
        }

        if (inData == null) {
            String msg = "----->对称加解密Update：";
            msg += "输入参数[inData]  待运算数据为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Update： ";
            msg += "输入参数[inData]  待运算数据为空";
            throw new BaseCryptoException(errcode, msg);
        }

        byte[] ret = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        try {
            ret = ui.getCipherInterface().symmetricUpdate(ui.getDeviceHandle(),
                    initCtx, inData);
            if (ret == null) {
                logger.error("----->对称加解密Update：返回的对称加解密数据错误(为空)");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode,
                        "对称加解密Update：返回的对称加解密数据错误(为空)");
            }
        } catch (CryptoException e) {

            // Uses the same disconnect handling as the init path: release as not reusable, clear
            // ui, then rethrow so the caller retries.
            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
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

        return ret;
    }
    
    /**
     * Ends a symmetric session with the last block of data. Retries follow the same five-attempt
     * rule as the other public calls.
     */
    public byte[] symEncOrDecFinal(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] finalData = null;

        int i = 0;
        for (; i < 5; ++i) {
            try {
                finalData = symEncOrDecFinal0(initCtx, inData);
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
            throw new BaseCryptoException(errcode, "symEncOrDecFinal 重试["
                    + i + "]次，没有可用加密机");
        }

        return finalData;
    }

    /**
     * initCtx and inData must both be non-null, and a null result from the device is an error.
     */
    private byte[] symEncOrDecFinal0(SymCtx initCtx, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        // 1、入参校验
        if (initCtx == null) {
            String msg = "----->对称加解密Final：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Final：";
            msg += "输入参数[initCtx]：加解密句柄为空";
            throw new BaseCryptoException(errcode, msg);
        }

        if (inData == null) {
            String msg = "----->对称加解密Final：";
            msg += "输入参数[inData]  待运算数据为空";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "对称加解密Final： ";
            msg += "输入参数[inData]  待运算数据为空 ";
            throw new BaseCryptoException(errcode, msg);
        }

        byte[] ret = null;
        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
        try {
            ret = ui.getCipherInterface().symmetricFinal(ui.getDeviceHandle(),
                    initCtx, inData);

            if (ret == null) {
                logger.error("----->对称加解密Final：返回的对称加解密数据错误(为空)");
                String errcode = String.valueOf(1);
                throw new BaseCryptoException(errcode,
                        "对称加解密Final：返回的对称加解密数据错误(为空)");
            }
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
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

        return ret;
    }
    
    /**
     * Starts a digest session. alg must be positive and must map to a positive device code.
     */
    public HashCtx digsetInit(int alg) throws BaseCryptoException {
        this.checkInterfaceInit();

        HashCtx hashInitCtx = null;
        int i = 0;
        for (; i < 5; ++i) {
            try {
                hashInitCtx = digsetInit0(alg);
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
            throw new BaseCryptoException(errcode, "digsetInit 重试["
                    + i + "]次，没有可用加密机");
        }

        return hashInitCtx;
    }

    private HashCtx digsetInit0(int alg) throws BaseCryptoException,
            DisconnectHSMException {
        if (alg <= 0) {
            String msg = "----->摘要运算Init：输入参数[alg]=[" + alg + "]摘要算法非法";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "摘要运算Init：输入参数[alg]=[" + alg + "]摘要算法非法";
            throw new BaseCryptoException(errcode, msg);
        }

        int CSSP_alg = 0;
        try {
            // A mapped value of 0 or below is treated as unsupported and is wrapped again with
            // error code "1".
            CSSP_alg = Convert.getCSSPHashAlg(alg);
            if (CSSP_alg <= 0) {
                String msg = "----->摘要运算Init：转换后的算法类型错误";
                logger.error(msg);
                String errcode = String.valueOf(1);
                msg = "摘要运算Init：转换后的算法类型错误";
                throw new BaseCryptoException(errcode, msg);
            }
        } catch (BaseCryptoException e) {
            String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode, e.getMessage(), e);
        }

        HashCtx HashValue = null;

        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            HashValue = ui.getCipherInterface().digestInit(
                    ui.getDeviceHandle(), CSSP_alg);
            // The device must return a context, because a null HashCtx would only fail later in
            // update or final.
            if (HashValue == null) {
                String msg = "----->摘要运算Init：Init返回的句柄为空";
                logger.error(msg);
                String errcode = String.valueOf(1);
                msg = "摘要运算Init：Hash返回的句柄为空";
                throw new BaseCryptoException(errcode, msg);
            }
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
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

        return HashValue;
    }

    /**
     * Adds data to a digest session. Nothing is returned, so success shows only as the absence of
     * an exception.
     */
    public void digsetUpdate(HashCtx HashInit, byte[] inData)
            throws BaseCryptoException {
        this.checkInterfaceInit();

        int i = 0;
        for (; i < 5; ++i) {
            try {
                digsetUpdate0(HashInit, inData);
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
            throw new BaseCryptoException(errcode, "digsetUpdate 重试["
                    + i + "]次，没有可用加密机");
        }
    }

    /**
     * Only HashInit is checked here. inData goes to the device exactly as given.
     */
    private void digsetUpdate0(HashCtx HashInit, byte[] inData)
            throws BaseCryptoException, DisconnectHSMException {
        if (HashInit == null) {
            String msg = "----->摘要运算Update：输入参数[HashInit]：摘要运算初始化句柄非法";
            logger.error(msg);
            String errcode = String.valueOf(1);
            msg = "摘要运算Update：输入参数[HashInit]：摘要运算初始化句柄非法";
            throw new BaseCryptoException(errcode, msg);
        }

        CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();

        try {
            ui.getCipherInterface()
                    .digestUpdate(ui.getDeviceHandle(), HashInit, inData);
        } catch (CryptoException e) {

            try {
                this.checkHsmAvailability(ui);
            } catch (DisconnectHSMException e1) {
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
    }
    
    /**
     * Finishes a digest session and returns its value. Retries follow the same five-attempt rule.
     */
    public byte[] digsetFinal(HashCtx HashInit) throws BaseCryptoException {
        this.checkInterfaceInit();
        byte[] digestFinalData = null;

        int i = 0;
        for (; i < 5; ++i) {
            try {
                digestFinalData = digsetFinal0(HashInit);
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
            throw new BaseCryptoException(errcode, "digsetFinal 重试["
                    + i + "]次，没有可用加密机");
        }

        return digestFinalData;
    }
}
