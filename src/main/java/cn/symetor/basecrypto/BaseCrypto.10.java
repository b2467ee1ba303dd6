package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.SM2PublicKey;
import com.ccb.crypto.SM3Ctx;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each private method ending in 0 makes a single HSM attempt and throws DisconnectHSMException
 * when the device is gone. The public wrappers retry on that exception.
 */
public class BaseCrypto {

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);

	/**
	 * 生成MAC值（单次尝试，加密机不可用时抛出DisconnectHSMException）
	 */
	private byte[] mac0(SymmetricKey symKey, byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数完整性
		if (symKey.getalg() <= 0)
		{
			logger.error(new StringBuilder("----->MAC运算时：输入参数[").append("symKey.getalg()").append("]=[").append(symKey.getalg()).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：输入参数").append("Mac算法").append("[").append(symKey.getalg()).append("]不合法").toString());
		}
		if (symKey.getkey() == null)
		{
			logger.error("----->MAC运算时：输入参数[symKey.getkey()]  对称密钥为空  ！");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：输入参数Mac密钥为空");
		}
		if (plainData == null)
		{
			logger.error("----->MAC运算时：输入参数[plainData]：明文数据信息为空！");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：输入参数[plainData]：明文数据信息为空！");
		}
		
		int alg = 0;		//加密机接口算法
		byte[] iv = null;		//初始化向量
		byte[] key = null;		//密钥
		int PadTag = 0;			//补数填充标志
		byte[] plainDataPad = null;		//填充后的明文
		
		//获取初始化向量和密钥
		iv = Convert.getiv(symKey.getalg(), symKey.getkey());
		key = Convert.getKey(symKey.getalg(), symKey.getkey());
		if (key == null)
		{
			logger.error("----->MAC运算时：转换后的key为空");
			throw new BaseCryptoException(String.valueOf(1), "MAC运算时：转换后的key为空");
		}
		
		//262145、262146为HMAC算法，直接计算；其余算法明文先补数，再进行CBC-MAC
		if ((symKey.getalg() != 262145) && (symKey.getalg() != 262146))
		{
			try{
				alg = Convert.getMacAlg(symKey.getalg());	//获取对称加解密算法
				if (alg <= 0)
				{
					logger.error(new StringBuilder("----->MAC运算时：转换后的alg为[").append(alg).append("]小于等于0").toString());
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：转换后的算法alg[").append(alg).append("]不合法").toString());
				}
				PadTag = Convert.getPadTag(alg);	//根据加密算法获取填充标志字节长度
				// Padding accepts only a block length of 8 or 16 bytes. Any other value from
				// getPadTag is rejected before dataPadAdd runs.
				if ((PadTag != 8) && (PadTag != 16))
				{
					logger.error("----->MAC运算时：PadTag不是8也不是16");
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：PadTag=[").append(PadTag).append("]不是8也不是16").toString());
				}
				
				plainDataPad = Convert.dataPadAdd(PadTag, plainData);
				if (plainDataPad == null)
				{
					logger.error("----->MAC运算时：PAD后的数据为空");
					throw new BaseCryptoException(String.valueOf(1), "MAC运算时：PAD后的数据为空");
				}
			}
			catch (BaseCryptoException e){
				// The message is kept, the error code is reset to 1, and the original exception is
				// kept as the cause.
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
		}
		else{
			try{
				alg = Convert.getMacAlg(symKey.getalg());	//获取对称加解密算法
				if (alg <= 0)
				{
					logger.error(new StringBuilder("----->MAC运算时：转换后的alg为[").append(alg).append("]小于等于0").toString());
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：转换后的alg=[").append(alg).append("]不合法").toString());
				}
			}catch (BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
		}
		
		// The handle is taken only after all input checks, so the earlier throws have nothing to
		// release.
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		byte[] MacValue = null;
		try{
			if ((symKey.getalg() != 262145) && (symKey.getalg() != 262146))
			{
				// plainDataPad is non-null here because it was set under the same non-HMAC
				// condition checked earlier.
				MacValue = myCBCMac(plainDataPad, ui, alg, symKey.getkeyNum(), key, iv);
			}else{
				// 0x1000 is 4096 bytes. Data of exactly 4096 bytes still goes in one call, and
				// 4097 bytes or more goes through the segmented path.
				if(plainData.length <= 0x1000)
				{//明文<=4K字节
					MacValue = ui.getCipherInterface().mac(ui.getDeviceHandle(),alg,key,iv,plainData);	
				}
				else
				{//明文>4K字节,分段计算
					MacValue = myBigDataHmac(plainData, alg, ui, key, iv);
				}
				if (MacValue == null)
				{
					logger.error("----->MAC运算时：获取MAC值数据为空");
					throw new BaseCryptoException(String.valueOf(1), new StringBuilder("MAC运算时：获取MAC值数据为空,算法alg=[").append(symKey.getalg()).append("]").toString());
				}
			}
		}
		catch(CryptoException e)
		{
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				// Nulling ui after the release with false keeps the finally block from releasing
				// the same handle a second time with true.
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("算法alg=[").append(symKey.getalg()).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			// A handle is released with true on success and on ordinary failures. Only the
			// disconnected path above releases it with false, and that path sets ui to null first.
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(MacValue);
	}
	
	/**
	 * MAC值验证
	 * @param symKey 对称密钥
	 * @param plainData  明文数据
	 * @param macData  MAC值信息
	 * @return 本地计算的MAC值与macData一致时为true
	 * @throws BaseCryptoException 
	 */
	public boolean verifyMac(SymmetricKey symKey,byte[] plainData,byte[] macData) throws BaseCryptoException
	{
		byte[] Local_MacValue = null; 		//本地计算的MAC值
		
		//check参数完整性
		if (symKey.getalg() <= 0)
		{
			logger.error(new StringBuilder("----->verifyMac运算时：输入参数[").append("symKey.getalg()").append("]=[").append(symKey.getalg()).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("verifyMac运算时：输入参数").append(",算法=[").append(symKey.getalg()).append("]不合法").toString());
		}
		if (symKey.getkey() == null)
		{
			logger.error("----->verifyMac运算时：输入参数[symKey.getkey()]  对称密钥为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[symKey.getkey()]  对称密钥为空");
		}
		if (plainData == null)
		{
			logger.error("----->verifyMac运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[plainData]：明文数据信息为空");
		}
		if (macData == null)
		{
			logger.error("----->verifyMac运算时：输入参数[macData]：Mac值信息为空");
			throw new BaseCryptoException(String.valueOf(1), "verifyMac运算时：输入参数[macData]：Mac值信息为空");
		}
		
		checkInterfaceInit();		//加密机接口初始化标志检查

		
		BaseCrypto BC = new BaseCrypto();
		Local_MacValue = BC.mac(symKey,plainData);
		
		//校验
		boolean retValue = Arrays.equals(Local_MacValue,macData);
		return(retValue);
	}
	
	/**
	 * SM3摘要运算
	 * @param alg 算法
	 * @param idFlag  摘要ID标志
	 * @param keyIndex  密钥索引号  密钥索引不为0的情况，使用密钥索引号为固定ID，固定密钥保存在密码机。密钥索引为0时，传入公钥
	 * @param sm2publicKey 公钥
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 */
	public byte[] digestSM3(int alg, int idFlag, int keyIndex, byte[] sm2publicKey,byte[] plainData) throws BaseCryptoException{
		byte[] digestData = null;
		int i=0;
		// Makes up to 5 attempts. Only DisconnectHSMException leads to another attempt. A
		// BaseCryptoException is wrapped and thrown at once, with no retry.
		for(i=0; i<5; i++){
			try{
				digestData = digestSM30(alg, idFlag, keyIndex, sm2publicKey, plainData);
			}catch(DisconnectHSMException e){
				//加密机不可用，重试
				continue;
			}catch(BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
			break;	
		}
		// i reaches 5 only when all 5 attempts ended in DisconnectHSMException. A successful
		// attempt leaves the loop through break with i below 5.
		if(i==5){
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("digestSM3 重试[").append(i).append("]次，没有可用加密机").toString());
		}
		return digestData;
	}
	/**
	 * SM3摘要运算
	 * @param alg 算法
	 * @param idFlag  摘要ID标志
	 * @param keyIndex  密钥索引号，为0时使用传入的公钥
	 * @param sm2publicKey  公钥
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 * @throws DisconnectHSMException 
	 */
	private byte[] digestSM30(int alg, int idFlag, int keyIndex, byte[] sm2publicKey,byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数
		if (alg <= 0)
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("alg").append("=[").append(alg).append("]不合法").toString());
		}
		// A public key is required whenever keyIndex is zero or negative. A positive index can be
		// given without a key.
		if (keyIndex <= 0 && sm2publicKey==null )
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("keyIndex").append("]=[").append(keyIndex).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("密钥索引号").append("=[").append(keyIndex).append("]不合法").toString());
		}
		
		//idFlag只允许33
		if (idFlag != 33)
		{
			logger.error(new StringBuilder("----->SM3摘要运算时：输入参数[").append("idFlag").append("]  摘要ID标志=[").append(idFlag).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("SM3摘要运算时：输入参数").append("摘要ID标志").append("=[").append(idFlag).append("]不合法").toString());
		}
		
		//数据check
		if (plainData == null)
		{
			logger.error("----->SM3摘要运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "SM3摘要运算时：输入参数[plainData]：明文数据信息为空");
		}
		
		//转换算法
		int CSSP_alg = 0;		//CSSP接口算法常量
		// The converted constant must be positive. Zero or a negative value stops the digest
		// before any device handle is taken.
		try{
			CSSP_alg = Convert.getCSSPHashAlg(alg);
			if(CSSP_alg <=0 )
			{
				logger.error("----->SM3摘要运算时：转换后的算法类型错误");
				throw new BaseCryptoException(String.valueOf(1), "SM3摘要运算时：转换后的算法类型错误");
			}
		}catch(BaseCryptoException e){
			throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
		}
		
		//Hash运算
		byte[] HashValue = null;
		// The handle is acquired after validation, so a parameter error never holds a device
		// handle.
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try{
			String pID="1234567812345678";
			SM2PublicKey sm2PublicKey = null;
            // Only index 0 converts the supplied key. For any other index a null key is passed,
            // and the device uses its stored identity.
            if (keyIndex == 0)
            {//公钥
            	sm2PublicKey = Convert.makeSM2PublicKey(sm2publicKey);
            }
            
			SM3Ctx shCtx = ui.getCipherInterface().sm3Init(ui.getDeviceHandle(),idFlag,pID.getBytes(),keyIndex, 7, sm2PublicKey);
			// The context must exist before update and final use it.
			if (shCtx == null)
			{
				logger.error("----->摘要运算时：shCtx为空");
				throw new BaseCryptoException(String.valueOf(1), "摘要运算时：shCtx为空");
			}
			ui.getCipherInterface().sm3Update(ui.getDeviceHandle(), shCtx, plainData);
			HashValue = ui.getCipherInterface().sm3Final(ui.getDeviceHandle(), shCtx);
		}catch(CryptoException e){
			// The device is probed here to tell an unreachable HSM, which the caller retries, from
			// an ordinary operation error.
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				// Nulling ui keeps the finally block from releasing this handle again with true
				// after the release with false.
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("idFlag=[").append(idFlag).append("],keyIndex=[").append(keyIndex).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(HashValue);
	}
	
	/**
	 * 摘要运算
	 * @param alg 算法
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 */
	public byte[] digest(int alg,byte[] plainData) throws BaseCryptoException
	{
		byte[] digestData = null;
		int i=0;
		// Makes up to 5 attempts. Only DisconnectHSMException is retried. Any other failure is
		// rethrown at once.
		for(i=0; i<5; i++){
			try{
				digestData = digest0(alg, plainData);
			}catch(DisconnectHSMException e){
				//加密机不可用，重试
				continue;
			}catch(BaseCryptoException e){
				throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
			}
			break;	
		}
		// i is 5 only when every attempt hit an unavailable HSM. Success exits through break with
		// a smaller i.
		if(i==5){
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("digest 重试[").append(i).append("]次，没有可用加密机").toString());
		}
		return digestData;
	}
	/**
	 * 摘要运算
	 * @param alg 算法
	 * @param plainData  明文数据信息
	 * @return 摘要值
	 * @throws BaseCryptoException 
	 * @throws DisconnectHSMException 
	 */
	private byte[] digest0(int alg,byte[] plainData) throws BaseCryptoException, DisconnectHSMException
	{
		//check参数
		if (alg <= 0)
		{
			logger.error(new StringBuilder("----->摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder("摘要运算时：输入参数[").append("alg").append("]=[").append(alg).append("]不合法").toString());
		}
		//数据check
		if (plainData == null)
		{
			logger.error("----->摘要运算时：输入参数[plainData]：明文数据信息为空");
			throw new BaseCryptoException(String.valueOf(1), "摘要运算时：输入参数[plainData]：明文数据信息为空");
		}
		
		//转换算法
		int CSSP_alg = 0;		//CSSP接口算法常量
		try{
			CSSP_alg = Convert.getCSSPHashAlg(alg);
			if(CSSP_alg <= 0)
			{
				logger.error(new StringBuilder("----->摘要运算时：转换后的算法=[").append(CSSP_alg).append("]不合法！").toString());
				throw new BaseCryptoException(String.valueOf(1), new StringBuilder("摘要运算时：转换后的算法=[").append(CSSP_alg).append("]不合法！").toString());					
			}
		}catch(BaseCryptoException e){
			throw new BaseCryptoException(String.valueOf(1), e.getMessage(), e);
		}
		
			
		//Hash运算
		byte[] HashValue = null;
		// The handle is acquired after validation, so a parameter error never holds a device
		// handle.
		CipherInterfaceAndHandle ui = myGetCipherInterfaceAndHandle();
		try{
			HashValue = ui.getCipherInterface().digest(ui.getDeviceHandle(), CSSP_alg, plainData);
			if (HashValue == null)
			{
				logger.error("----->摘要运算时：Hash值为空");
				throw new BaseCryptoException(String.valueOf(1), "摘要运算时：Hash值为空");
			}
		}catch(CryptoException e){
			try{
				checkHsmAvailability(ui);
			}catch(DisconnectHSMException e2){
				freeHandle(ui, false);
				// Nulling ui keeps the finally block from releasing this handle again with true
				// after the release with false.
				ui = null;
				throw e2;	//加密机不可用异常升级，抛给外层业务进行重试
			}
			//加密机可用，抛出正常异常
			throw new BaseCryptoException(String.valueOf(1), new StringBuilder(String.valueOf(e.getMessage())).append("算法=[").append(alg).append("]").toString(), e);
		}
		finally
		{//释放密码句柄资源,连接加密机
			if(ui != null){
				freeHandle(ui, true);
				ui = null;
			}
		}
		return(HashValue);
	}
}
