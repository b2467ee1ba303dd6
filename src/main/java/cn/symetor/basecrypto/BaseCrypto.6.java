package cn.symetor.basecrypto;
import com.ccb.crypto.CryptoException;
import com.ccb.crypto.RSAPublicKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Title BaseCrypto.java
 * @Description 数据加解密封装程序包，实现满足应用系统加密业务需求
 *              提供Rsa密钥密钥的生成、对称密钥和随机数的生成，数据的加密、解密，签名、验签
 */
public class BaseCrypto{
	
	/**
	 * CsymDecrypt0 refuses to run unless this is 3. No other method shown reads it.
	 */
	static private int g_HsmFlag = 0; //  g_HsmFlag =3 使用升级后的加密机接口
	

	private static final Log logger = LogFactory.getLog(BaseCrypto.class);
			
	/**
	 * private symDecrypt0
	 * 使用加密机对一段数据进行数据类型的对称解密
	 *@param symKey  对称密钥结构<br>
	 *                                     1.对称密钥内容  k  obligate<br>
	 *                                     2.对称密钥算法代码  alg  obligate<br>
	 *                                     3.对称密钥索引号  keyNum  obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *@return                       返回解密后的明文
	 *@throws  BaseCryptoException
	 */
	private byte[] symDecrypt0(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException, DisconnectHSMException {
		
		   /*检查对称密钥的键值，不能为null*/   
				if(symKey.getkey() == null){  
				    logger.error("----->对称解密时：输入参数  对称密钥为空 ");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "对称加密时： "+
							"输入参数：对称密钥内容为空");
				}
				else{     
					/*程序使用的用户密钥长度是32个字节*/ 
					if(symKey.getkey().length !=32){  
				        logger.error("----->对称解密时：输入参数  对称密钥长度=["+symKey.getkey().length+"]不合法");       //打印错误日志
						String errcode = String.valueOf(1);
						throw new BaseCryptoException(errcode, 
								"对称加密时： 输入参数：对称密钥长度=["+symKey.getkey().length+"]不合法");
					}
				}
				/*检查对称密钥的算法代码*/
				if((symKey.getalg() <= 0) ){
			        logger.error("----->对称解密时：输入参数： 对称算法小于或等于0");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, "对称加密时："+
							"输入参数 ："+"对称算法["+symKey.getalg()+"]不合法");
				}
				/*检查对称密钥的索引号*/
				if(symKey.getkeyNum() <0){  
			        logger.error("----->对称解密时：输入参数：密钥索引号 小于0");       //打印错误日志
					String errcode = String.valueOf(1);                         
					throw new BaseCryptoException(errcode, "对称加密时："+
						"输入参数 ："+"密钥索引号["+symKey.getkeyNum()+"]不合法");
				}
				/*检查待解密数据*/
				if(cipherData == null){
			        logger.error("对称解密时：输入参数：密文信息为空");       //打印错误日志
					String errcode = String.valueOf(1);
					throw new BaseCryptoException(errcode, 
							"对称加密时："+"输入参数：密文信息为空");
				}
				
//		对称解密 数据类型
		  int alg = 0;
		  byte[] DecData = null; 
		  byte[] iv = null;
		  byte[] key = null;
		  
		  try{
			  alg = Convert.getCSSPSymmAlg(symKey.getalg() );  
			  /*获取对称算法的初始化向量iv*/
			    iv = Convert.getiv(symKey.getalg(),symKey.getkey());
			  /*从用户密钥k中获取对称密钥key*/
	          key = Convert.getKey(symKey.getalg(),symKey.getkey());
  	          // This exception is thrown inside the try, so the catch below rewraps it with the
  	          // key index and algorithm.
  	          if(key == null){
			      logger.error("----->对称解密时：转换后的对称密钥为空" );       //打印错误日志
		          String errcode = String.valueOf(1);
			      throw new BaseCryptoException(errcode,  
					  "对称解密时：转换后的对称密钥为空");
		          }        
		  }
		  catch(BaseCryptoException e){    
       
			logger.error("对称解密时：转换算法，iv，key时错误！");       //打印错误日志
			String errcode = String.valueOf(1);
            throw new BaseCryptoException(errcode,  
	       			"symDecrypt0:" + e.getMessage()+ 
	       			"keyIndex=[" + symKey.getkeyNum() + 
      		        "],alg=[" + symKey.getalg()+"]",e);	
		    }
	    	    	 
	      // This buffer is replaced by the device or chunked result below, so its length does not
	      // limit the output.
	      DecData = new byte[cipherData.length];  //开辟与待解密数据长度相等的空间
	      int DelPadTag = 0;
		  byte[] DelDecData = null;
		  
		  // The handle is taken only after every input check has passed, so bad input never holds
		  // a device handle.
		  CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
   	      try {
  		     /*对称数据解密，大数据分段处理*/
		  	  if (cipherData.length <=4096){
			     DecData=ui.getCipherInterface().symDerypt(ui.getDeviceHandle(),0,
					alg,symKey.getkeyNum(),key,iv,cipherData);
      	      }
		      else{
		         DecData = myBigDataSymDecrypt(cipherData, ui, alg, symKey.getkeyNum(), key, iv);
		      }
		     /*检查解密有效性*/
		     if (DecData == null){
  		        logger.error("----->对称解密时：解密出的数据为空");       //打印错误日志
		        String errcode = String.valueOf(1);
		        throw new BaseCryptoException(errcode,  
		            "对称解密时：解密出的数据为空");			
    	     }
		     /*统计解密数据流量*/
		     if(ui.getHSMHandle() != null)
		     {
		        // Traffic is counted by ciphertext length, not plaintext length, and only after
		        // the device returned data.
		        UpdateSymPressValue(ui.getHSMHandle().getHsmID(),cipherData.length);
		     }
		     /*去除对称算法的Pad*/  
		     try {
		        DelPadTag = Convert.getPadTag(alg);
		        // Only pad tags 8 and 16 are accepted. Any other value from getPadTag stops
		        // decryption before dataPadDel runs.
		        if (DelPadTag != 8 && DelPadTag !=16){
			     logger.error("----->对称解密时：去PAd的标志不是8或者16");       //打印错误日志
			     String errcode = String.valueOf(1);
		         throw new BaseCryptoException(errcode,
		        		"对称解密时："+"去PAd的标志不是8或者16"+ 
			            ",DelPadTag=["+DelPadTag +"]");
		        }
				DelDecData = Convert.dataPadDel(DelPadTag, DecData);//去掉Pad
			 /*检查去PAD的有效性*/ 
			    if (DelDecData == null){
		          logger.error("----->对称解密时：去PAd后的数据为空");       //打印错误日志
		          String errcode = String.valueOf(1);
		          throw new BaseCryptoException(errcode,
			        "对称解密时：去PAd后的数据为空");
			    }
		      } catch (BaseCryptoException e) {   /*错误处理*/
		        logger.error("----->对称解密：去Pad时错误！");     //打印错误日志
		        String errcode = String.valueOf(1);
		        throw new BaseCryptoException(errcode,
	 			"symDecrypt0"+"去Pad时:" + e.getMessage()+ 
	  			   "keyIndex=[" + symKey.getkeyNum() + 
	  		        "],alg=[" + symKey.getalg()+"]",e);	
		      }
            } catch (CryptoException ea) {  //加密机出现错误
    			// A device error is first checked for disconnection. If checkHsmAvailability
    			// throws DisconnectHSMException, the handle is released with false and the
    			// exception propagates so CsymDecrypt can retry. Otherwise the error becomes a
    			// BaseCryptoException.
    			try {
					checkHsmAvailability(ui);
				} catch (DisconnectHSMException e) {
				       freeHandle(ui,false);
				       // Setting ui to null stops the finally block from releasing the same handle
				       // a second time with true.
				       ui = null;
				       throw e;
				}
            	String errcode = String.valueOf(1);
            	throw new BaseCryptoException(errcode,
    			   "symDecrypt0:" + ea.getMessage() + 
    			   "keyIndex=[" + symKey.getkeyNum() + 
    		        "],alg=[" + symKey.getalg()+"]",ea);					 
 			}
 			finally{
 				if(ui != null){
 				    freeHandle(ui,true);
 				    ui = null;
 				}
 			}
 		return DelDecData;      
	}
	
	/**
	 * CsymDecrypt
	 * 使用加密机对一段数据进行数据类型的对称解密(密文密钥解密)
	 * 加密机断开时重试，重试次数为5次
	 *@param symKey  对称密钥结构<br>
	 *					obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *					               obligate<br>
	 *@return    byte[]           返回解密后的明文<br>
	 *                                     obligate<br>
	 *@throws  BaseCryptoException
	 */
	public byte[] CsymDecrypt(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException {
		
		checkInterfaceInit(); /*检查加密机的初始化结果*/		
		
		byte []decData = null;
		int i = 0;
		// Only DisconnectHSMException leads to another attempt, at most 5 in all. Any
		// BaseCryptoException is rethrown at once without a retry.
		for (i = 0; i < 5; i++){
			try {
				decData = CsymDecrypt0(symKey,cipherData);
			}catch (DisconnectHSMException e) {
				continue;
			}catch(BaseCryptoException e){
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, e.getMessage(), e);
			}
			// A successful call leaves the loop with i below 5. So i == 5 after the loop means all
			// five attempts hit a disconnected device.
			break; 
		}
		if (i == 5){
			String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, 
					"CsymDecrypt "+"重试["+i+"]次，没有可用加密机");
		}
		return decData; 
	}

	/**
	 * CsymDecrypt0
	 * 使用加密机对一段数据进行数据类型的对称解密(密文密钥解密)
	 *@param symKey  对称密钥结构<br>
	 *                        1.对称密钥内容  k  obligate<br>
	 *                        2.对称密钥算法代码  alg  obligate<br>
	 *                        3.对称密钥索引号  keyNum  obligate<br>
	 *@param cipherData   需要解密的密文，byte[]类型<br>
	 *					                                 obligate<br>
	 *@return                          返回解密后的明文，byte[]型<br>
	 *                                             obligate<br>
	 *@throws  BaseCryptoException
	 */
	private byte[] CsymDecrypt0(SymmetricKey symKey, byte[] cipherData)
			throws BaseCryptoException, DisconnectHSMException {
		
//	       检查对称密钥的键值，不能为null
			if(symKey.getkey() == null){  
			    logger.error("----->密文密钥对称解密时：输入参数  对称密钥为空");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "密文密钥对称加密时： "+
						"输入参数：对称密钥内容为空");
			}
			
//			检查对称密钥的算法代码
			if((symKey.getalg() <= 0) ){
		        logger.error("----->密文密钥对称解密时：输入参数： 对称算法小于或等于0");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, "密文密钥对称加密时："+
						"输入参数 ："+"对称算法["+symKey.getalg()+"]不合法");
			}
			
//			检查对称密钥的索引号
			if(symKey.getkeyNum() <0){  
		        logger.error("----->密文密钥对称解密时：输入参数：密钥索引号 小于0");       //打印错误日志
				String errcode = String.valueOf(1);                         
				throw new BaseCryptoException(errcode, "密文密钥对称加密时："+
					"输入参数 ："+"密钥索引号 ["+symKey.getkeyNum()+"]不合法");
			}
//			检查待解密数据
			if(cipherData == null){
		        logger.error("密文密钥对称解密时：输入参数：密文信息为空");       //打印错误日志
				String errcode = String.valueOf(1);
				throw new BaseCryptoException(errcode, 
						"密文密钥对称加密时："+"输入参数：密文信息为空");
			}
			
			
//		对称解密 数据类型
	      int alg = 0;
		  byte[] DecData = null; 
		  byte[] iv = null;      
		  // The last 24 bytes of the key content are not part of the encrypted key. For example,
		  // 48 bytes of content give a 24-byte key from bytes 0..23.
		  byte[] key = new byte[symKey.getkey().length-24];
		  
		  try{
			  alg = Convert.getCSSPSymmAlg(symKey.getalg() );  

			  /*密钥内容的最后16个字节用于生成iv，去掉最后24个字节为密文密钥*/
			  byte []Local_iv = new byte[16];
			  // The iv source is always the final 16 bytes. With 48 bytes of content that is bytes
			  // 32..47, so bytes 24..31 feed neither the key nor the iv.
			  System.arraycopy(symKey.getkey(),symKey.getkey().length -16,Local_iv,0,16);
			  /*获取对称算法的初始化向量iv*/
			    iv = Convert.getiv(symKey.getalg(),Local_iv);
			    System.arraycopy(symKey.getkey(),0,key,0,symKey.getkey().length-24);
			   
		  }
		  catch(BaseCryptoException e){    
       
			logger.error("密文密钥对称解密时：转换算法，iv，key时错误");       //打印错误日志
			String errcode = String.valueOf(1);
	        throw new BaseCryptoException(errcode,  
			  "CsymDecrypt0:" + e.getMessage()+ 
	       	"keyIndex=[" + symKey.getkeyNum() + 
    		"],alg=[" + symKey.getalg()+"]",e);	
		  }
	    	    	 
	      DecData = new byte[cipherData.length];  //开辟与待解密数据长度相等的空间
	      int DelPadTag = 0;
		  byte[] DelDecData = null;
		  
	      // This path requires g_HsmFlag == 3, otherwise it fails before a handle is taken. It has
	      // no chunked branch, so the whole ciphertext goes to the device in one call.
	      if (g_HsmFlag ==3){
	     	 CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
	   	     try {
	  		     /*对称数据解密*/
			     DecData=ui.getCipherInterface().symDerypt(ui.getDeviceHandle(),1,
					alg,symKey.getkeyNum(),key,iv,cipherData);
			      /*检查解密有效性*/
			     if (DecData == null){
	  		        logger.error("----->密文密钥对称解密时：解密出的数据为空");       //打印错误日志
			        String errcode = String.valueOf(1);
			        throw new BaseCryptoException(errcode,  
			            "密文密钥对称解密时：解密出的数据为空");			
	    	     }
			     /*统计解密数据流量*/
			     if(ui.getHSMHandle() != null)
			     {
			        UpdateSymPressValue(ui.getHSMHandle().getHsmID(),cipherData.length);
			     }
			     /*去除对称算法的Pad*/         
			     try {
			        DelPadTag = Convert.getPadTag(alg);
			        if (DelPadTag != 8 && DelPadTag !=16){
				     logger.error("----->密文密钥对称解密时：去PAd的标志不是8或者16");       //打印错误日志
				     String errcode = String.valueOf(1);
			         throw new BaseCryptoException(errcode,
			        	"密文密钥对称解密时：去PAd"+"["+DelPadTag+"]的标志不是8或者16");
			        }
					DelDecData = Convert.dataPadDel(DelPadTag, DecData);//去掉Pad
				 /*检查去PAD的有效性*/ 
				    if (DelDecData == null){
			          logger.error("----->密文密钥对称解密时：去PAd后的数据为空");       //打印错误日志
			          String errcode = String.valueOf(1);
			          throw new BaseCryptoException(errcode,
				        "对称解密时：去PAd后的数据为空");
				    }
			      } catch (BaseCryptoException e) {   /*错误处理*/
			        logger.error("----->密文密钥对称解密：去Pad时错误！");     //打印错误日志
			        String errcode = String.valueOf(1);
			        throw new BaseCryptoException(errcode,
		 			"CsymDecrypt0"+":" + e.getMessage()+ 
		  			   "keyIndex=[" + symKey.getkeyNum() + 
		  		        "],alg=[" + symKey.getalg()+"]",e);	
			      }
	            } catch (CryptoException ea) {  //加密机出现错误
	    			try {
						checkHsmAvailability(ui);
					} catch (DisconnectHSMException e) {
					       // Same disconnect handling as symDecrypt0: release with false, clear ui
					       // so finally skips it, and rethrow so the retry loop sees
					       // DisconnectHSMException.
					       freeHandle(ui,false);
					       ui = null;
					       throw e;
					}
	            	String errcode = String.valueOf(1);
	            	throw new BaseCryptoException(errcode,
	    			   "CsymDecrypt0:" + ea.getMessage() + 
	    			   "keyIndex=[" + symKey.getkeyNum() + 
	    		        "],alg=[" + symKey.getalg()+"]",ea);					 
	 			}
	 			finally{
	 				if(ui != null){
	 				    freeHandle(ui,true);
	 				    ui = null;
	 				}
	 			}
     	      return DelDecData;      
	      }
		   else{
			logger.error("----->没有初始化加密机，不能进行密文密钥对称解密");
		    String errcode = String.valueOf(1);
	        throw new BaseCryptoException(errcode,  
		       "没有初始化加密机，不能进行密文密钥对称解密");
		   }
	      	
	}
	
	 /**
     * myRSApubKeyEncrypt
     * 用RSA密钥对进行公钥加密
     *
     *------------------------------------------------------------------------------
     *      参数          | 是否必填  |           描述
     *-----------------------------------------------------------------------------
     *     KeyNum           true     密钥索引号，为0时使用传入的公钥
     *     pubKey           true     用户公钥信息格式 byte[]
     *     plainData        true     待加密信息格式 byte[]
     *------------------------------------------------------------------------------
     *@return              byte[]          返回加密后的密文信息
     *@throws  BaseCryptoException
     */
	
	private byte[] myRSApubKeyEncrypt(int KeyNum,byte[] pubKey, byte[] plainData) 
		throws BaseCryptoException, DisconnectHSMException{
        
		byte[] EncData = null;      //存储加密后的密文信息
		RSAPublicKey CSSPPubKey = null;
		
		// The handle is taken before the public key is converted. The try below releases it on
		// every path through the device call.
		CipherInterfaceAndHandle ui =myGetCipherInterfaceAndHandle();
		
		/*转换公钥的存贮方式*/
		if(KeyNum == 0){
		   CSSPPubKey = Convert.makePublicKey(pubKey);
		}
		
		try {	
			/*用户公钥加密*/
			EncData=ui.getCipherInterface().rsaPublicKeyEncrypt(ui.getDeviceHandle(),KeyNum,CSSPPubKey,plainData);
		    /*检查加密有效性*/
			if (EncData == null){
				 logger.error("----->RSA公钥加密时：加密返回的密文为空");       //打印错误日志
			     String errcode = String.valueOf(1);
		         throw new BaseCryptoException(errcode,  
			        "RSA公钥加密时：加密返回的密文为空");
			}
			
			/*统计RSA运算次数*/
			if(ui.getHSMHandle() != null)
			{
			   // Each successful encryption adds exactly 1 to the RSA operation count, whatever
			   // the data length.
			   UpdateRsaPressValue(ui.getHSMHandle().getHsmID(),1);
			}
		}
		catch(CryptoException ea){    /*加密机出现错误*/
			try {
				checkHsmAvailability(ui);
			} catch (DisconnectHSMException e) {
			       freeHandle(ui,false);
			       ui = null;
			       throw e;
			}
		    String errcode = String.valueOf(1);
			throw new BaseCryptoException(errcode, ea.getMessage(), ea);
		}
		
		finally{
			// ui is non-null here unless the disconnect path already released it with false.
			if(ui != null){
			    freeHandle(ui,true);
			    ui = null;
			}
		}
		
		return EncData; //如果没有发生异常，该语句就能被执行到
	}
	 
}
