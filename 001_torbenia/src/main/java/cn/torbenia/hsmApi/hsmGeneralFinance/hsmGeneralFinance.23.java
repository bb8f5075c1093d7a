package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver.PaddingMode;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import java.util.List;

/**
 * Wraps HardLib: each method checks some arguments, adjusts a few values and forwards them to the
 * device call.
 */
public class hsmGeneralFinance {

	private HardLib			hardLib	= null;
	/**
	 * Bytes sent to the device per call, shared by all instances since it is static. Keep it a
	 * multiple of 8 and 16: loop chunks go out with no padding and the next IV is taken from their
	 * last block.
	 */
	public static int 			maxBlockSize = 4096;
	
	//用对称密钥分段加密数据块，initVector在分段间被更新
	public byte[] bufferEncrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] initVector,byte[] inData)throws TAException {
		int encMode = 0;
		// The first key character selects the algorithm family checked below; an empty key throws
		// StringIndexOutOfBoundsException.
		char keyAlg = key.charAt(0);
		
		//检查参数
		String[] algs= transformation.toUpperCase().split("/");
		// transformation has the form algorithm/mode/padding and is upper-cased before parsing;
		// fields past the third are ignored.
		if(algs.length<3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Not enough Algument in provider<>",transformation);
		}

		// endsWith lets prefixed names such as "3DES" match DES. Algorithm names outside these
		// five are not matched against the key letter here.
		if( (algs[0].endsWith("AES") && (keyAlg!='N' && keyAlg!='M' && keyAlg!='L')) ||
			(algs[0].endsWith("SM4") && (keyAlg!='R') ) ||
			(algs[0].endsWith("SM1") && keyAlg!='P')    ||
			(algs[0].endsWith("SM7") && keyAlg!='Q')    ||
			(algs[0].endsWith("DES") && (keyAlg!='Z' && keyAlg!='X' && keyAlg!='Y'))
		  ) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
		}
		
		if(algs[1].equals("ECB"))
		{
			encMode = 0;
		}
		else if(algs[1].equals("CBC"))
		{
			encMode = 1;	
		}			
		else if(algs[1].equals("CFB"))
		{
			encMode = 2;	
		}			
		else if(algs[1].equals("OFB"))
		{
			encMode = 3;	
		}
		else
		{	Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
		}		
		PaddingMode padMode = PaddingMode.getObject(algs[2]);
		if(padMode == null)
		{	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
		}	
			
		if(inData == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
		}	

		byte[] inBlock =  null; 
		byte[] outBlock = null; 
		int offset = 0;
		
		if(maxBlockSize < inData.length){
			inBlock = new byte[maxBlockSize];
		}else{
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		
		// Room for the input plus one IV length and 16 more bytes, so padding added to the last
		// chunk fits.
		byte[] outData = new byte[inData.length+initVector.length+16];
		// Only full maxBlockSize chunks are sent in the loop, without padding; the last 1 to
		// maxBlockSize bytes (none for empty input) go to the padded call after it. For 10000
		// bytes: chunks at 0 and 4096, then a 1808-byte tail.
		while(inData.length- offset > maxBlockSize)
		{
			// keyType is a hexadecimal string, so "0A" is sent as 10; a non-hex value throws
			// NumberFormatException.
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor, PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
			switch(encMode){
			case 1:
			case 2:
				// In CBC and CFB the next chunk chains from the last ciphertext block just
				// produced. This writes into the caller's initVector array, so after the call it
				// holds the chaining value, not the starting IV.
				System.arraycopy(outBlock, outBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// In OFB, plaintext XOR ciphertext of the last block is the keystream block, which
				// becomes the IV for the next chunk. ECB leaves initVector untouched.
				int o = inBlock.length-initVector.length;
				for(int i = 0;i<initVector.length;i++){
					initVector[i] = (byte)((inBlock[o+i]^outBlock[o+i])&0xFF);
				}
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			// The buffer is reallocated only when fewer than maxBlockSize bytes remain; otherwise
			// the same array is refilled.
			if(maxBlockSize > inData.length- offset){
				inBlock = new byte[inData.length- offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		int  paddingMode = PaddingMode.getObject(algs[2]).getValue();
		// Stream modes without padding: the device is asked for PKCS_5 so it accepts a partial
		// last block, and the result is then cut back to inData.length, since CFB and OFB
		// ciphertext is as long as its plaintext. For 4100 bytes the loop encrypts 4096, the
		// 4-byte tail comes back as 16 bytes, and 4100 are returned.
		if((encMode ==3 || encMode ==2) && paddingMode == PaddingMode.NONE.getValue())//OFB或CFB模式 无填充
		{
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.PKCS_5.getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			byte[] ret= new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		}
		else
		{
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,paddingMode, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;


			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}

	}

	public byte[] bufferEncrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] inData)throws TAException {
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		// Without an IV a zero IV is used: 8 bytes for keys starting with Z, X, Y or Q, 16 bytes
		// for all others.
		switch(keyAlg){
		case 'Z':
		case 'X':
		case 'Q':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		
		return bufferEncrypt(keyType,key,transformation,deriveFactor,sessionKeyFlag,sessionKeyFactor,initVector,inData);
	}

	//用对称密钥分段解密数据块，initVector在分段间被更新
	public byte[] bufferDecrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] initVector,byte[] inData)throws TAException {
		int encMode = 0;
		char keyAlg = key.charAt(0);
		//检查参数
		String[] algs= transformation.toUpperCase().split("/");
		if(algs.length<3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Not enough Algument in provider<>",transformation);
		}

		if( (algs[0].endsWith("AES") && (keyAlg!='N' && keyAlg!='M' && keyAlg!='L')) ||
			(algs[0].endsWith("SM4") && (keyAlg!='R') ) ||
			(algs[0].endsWith("SM1") && keyAlg!='P')    ||
			(algs[0].endsWith("SM7") && keyAlg!='Q')    ||
			(algs[0].endsWith("DES") && (keyAlg!='Z' && keyAlg!='X' && keyAlg!='Y'))
		  ) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
		}
		
		
		if(algs[1].equals("ECB"))
		{
			encMode = 0;
		}
		else if(algs[1].equals("CBC"))
		{
			encMode = 1;	
		}			
		else if(algs[1].equals("CFB"))
		{
			encMode = 2;	
		}			
		else if(algs[1].equals("OFB"))
		{
			encMode = 3;	
		}	
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
		}
		
		PaddingMode padMode = PaddingMode.getObject(algs[2]);
		if(padMode == null)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
		}	
			
		if(inData == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
		}		

	
		byte[] inBlock =  null; 
		byte[] outBlock = null; 
		int offset = 0;
		
		if(maxBlockSize < inData.length){
			inBlock = new byte[maxBlockSize];
		}else{
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		
		byte[] outData = new byte[inData.length+initVector.length+16];
		// The loop runs while more than maxBlockSize minus the IV length remain; the rest goes to
		// the final call with the requested padding. For 10000 bytes and a 16-byte IV: chunks at 0
		// and 4096, then a 1808-byte tail.
		while(inData.length- offset > maxBlockSize -initVector.length)
		{
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
			switch(encMode){
			case 1:
				// In decryption CBC and CFB chain from the last ciphertext block of the input
				// chunk, not of the output. The caller's initVector is overwritten.
				System.arraycopy(inBlock, inBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// As in encryption, plaintext XOR ciphertext of the last block gives the keystream
				// block used as the next IV.
				int o = inBlock.length-initVector.length;
				for(int i = 0;i<initVector.length;i++){
					initVector[i] = (byte)((inBlock[o+i]^outBlock[o+i])&0xFF);
				}
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			if(maxBlockSize -initVector.length > inData.length- offset){
				inBlock = new byte[inData.length- offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		// Stream modes without padding: the tail is zero-filled up to whole IV-length blocks so
		// the device gets complete blocks, and only the tail's own length of plaintext is kept. A
		// 20-byte tail with a 16-byte IV is sent as 32 bytes and 20 go into the result.
		if((encMode ==3 || encMode ==2) && padMode.getValue() == PaddingMode.NONE.getValue())//OFB或CFB模式 无填充
		{
			int blockSize = initVector.length;
			byte[] tmpBlock = new byte[((inBlock.length+blockSize-1)/blockSize)*blockSize];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
			
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,padMode.getValue(), Forms.byteToHexString(initVector), tmpBlock);
			System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
			offset += inBlock.length;
			
			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
		else
		{
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.getObject(algs[2]).getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;


			// Padding may shrink or grow the last chunk, so the result is trimmed to the bytes
			// actually written.
			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}

	public byte[] bufferDecrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] inData)throws TAException {
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		// Zero IV as for encryption, but 'Q' is not listed here, so keys starting with Q get 16
		// bytes.
		switch(keyAlg){
		case 'Z':
		case 'X':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferDecrypt(keyType,key,transformation,deriveFactor,sessionKeyFlag,sessionKeyFactor,initVector,inData);
	}
	
	//===================================主密钥及用户密钥接口======M0-M9=================================
	/**
	 * 产生主密钥
	 * @param keyIndex						- 密钥索引值，范围为1~64
	 * @param keyType						- 密钥类型，范围为1~3，1：KGC主签名公钥2：KGC主加密公钥3：KGC主密钥
	 * @param modularLength					- 密钥模长，其值必须为：256
	 * @param keyTag						- 密钥标签，长度为0~16
	 * @return								- 设备返回的密钥数据
	 * @throws TAException 
	 */
	public List<byte[]> generateMainKey(int keyIndex,int keyType,int modularLength,String keyTag) throws TAException{
		// Checks run in this order and the first failure is thrown before the device is called.
		if (keyIndex > 64 || keyIndex < 1)
		{
			Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}
		else if (keyType > 3 || keyType < 1)
		{
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		else if (modularLength != 256)
		{
			Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
			throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
		}
		else if (keyTag.length() > 16 || keyTag.length() < 0)
		{
			Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' ", keyTag.length());
			throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", keyTag.length());
		}
		
		List<byte[]> result = hardLib.M0_generateMainKey(keyIndex,keyType,modularLength,keyTag);
		return result;
	}

	/*********************************************************************************
	 * 生成用户私钥
	 * @param keyType						- 用于生成的密钥类型
	 * @param userMainPublicKeyIndex		- 采用的KGC主非对称公钥索引
	 * @param userMainSignaturePublicKeyModelLength   - 采用的KGC主非对称公钥模长（签名）
	 * @param userSignMainPublicKey			- 采用的KGC主非对称公钥（签名），为null时按空数据传入
	 * @param userEcnPublicKeyModelLength   - 采用的KGC主非对称公钥模长（加密）
	 * @param userEcnPublicKey				- 采用的KGC主非对称公钥（加密）
	 * @param KGCEncMode					- KGC加密模式
	 * @param systemMainKeyIndex			- 用于生成的系统主密钥索引
	 * @param userId						- 用户的标识ID
	 * @param userPrivateIndex				- 储存用户私钥的索引值
	 * @param userPrivateTab				- 导出私钥标签
	 * @return								- 设备返回的用户密钥数据
	 * @throws TAException 
	 */
	public List<byte[]> generateUserPrivateKey(int keyType,int userMainPublicKeyIndex,int userMainSignaturePublicKeyModelLength,byte[] userSignMainPublicKey,int userEcnPublicKeyModelLength,byte[] userEcnPublicKey,int KGCEncMode,int systemMainKeyIndex,byte[] userId,int userPrivateIndex,String userPrivateTab) throws TAException {
		
		// A null key is sent as a zero-length field rather than passed on as null.
		if(userSignMainPublicKey == null)
		{
			userSignMainPublicKey = new byte[0];
		}
		List<byte[]> result = hardLib.M1_generateUserPrivateKey(keyType,userMainPublicKeyIndex,userMainSignaturePublicKeyModelLength,userSignMainPublicKey,userEcnPublicKeyModelLength,userEcnPublicKey,KGCEncMode,systemMainKeyIndex,userId,userPrivateIndex,userPrivateTab);
		return result;
	}

	/**
	 * 导入用户私钥
	 * @param keyType							- 密钥类型
	 * @param userEncMainPublicKeyIndex		  - 加密用户主公钥索引
	 * @param signPrivateProtectionStructure  - 签名私钥保护结构
	 * @param encPrivateProtectionStruture	  - 加密私钥保护结构
	 * @param userPrivateKeyIndex			  - 需要导入的用户私钥索引值，不大于256
	 * @param userPrivateKeyTab				  - 需要导入的用户私钥标签值
	 * @param KGCMainPublicKeyIndex 		  - KGC主公钥索引，大于64时按9999传入
	 * @param KGCKeyTab						  - KGC主公钥标签
	 * @return								-设备返回值
	 * @throws TAException 
	 */
	public int importUserPrivatKey(int keyType, int userEncMainPublicKeyIndex, byte[] signPrivateProtectionStructure, byte[] encPrivateProtectionStruture, int userPrivateKeyIndex, String userPrivateKeyTab, int KGCMainPublicKeyIndex, String KGCKeyTab) throws TAException {
		
		// The remap happens before the index check. Only the upper bound of userPrivateKeyIndex is
		// checked here.
		if(KGCMainPublicKeyIndex > 64)
		{
			KGCMainPublicKeyIndex = 9999;
		}
		if(userPrivateKeyIndex > 256)
		{	
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. ",userPrivateKeyIndex );
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. ",userPrivateKeyIndex );
		}

		int result = hardLib.M2_importUserPrivatKey(keyType,userEncMainPublicKeyIndex,signPrivateProtectionStructure,encPrivateProtectionStruture,userPrivateKeyIndex,userPrivateKeyTab,KGCMainPublicKeyIndex,KGCKeyTab);			
		return result;
		
	}

	/**********************************************************************************
	 * 导出KGC主公钥
	 * @param keyIndex				- 密钥索引值
	 * @param keyType				- 密钥类型
	 * @return						- 设备返回的公钥数据
	 * @throws TAException 
	 */
	public List<byte[]> exportMainPublicKey(int keyIndex,int keyType) throws TAException {
		
		List<byte[]> result = hardLib.M3_exportMainPublicKey(keyIndex,keyType);				
		
		return result;
	}

	/*************************************************************************************
	 * 传输对称密钥时用KGC主加密公钥封装
	 * @param KGCMainPublicKeyIndex         - KGC主公钥索引
	 * @param KGCEcnPublicMainKeyModelLength- KGC主公钥模长
	 * @param KGCEcnMainPublicKey           - KGC主公钥
	 * @param acceptId                      - 接收方ID
	 * @param conversationKey               - 对称密钥标识
	 * @return								- 设备返回的封装结果
	 * @throws TAException 
	 */
	public List<Object> packageKey(int KGCMainPublicKeyIndex,int KGCEcnPublicMainKeyModelLength,byte[] KGCEcnMainPublicKey,byte[] acceptId,char conversationKey) throws TAException {
		
		List<Object> result = hardLib.M4_packageKey(KGCMainPublicKeyIndex,KGCEcnPublicMainKeyModelLength,KGCEcnMainPublicKey,acceptId,conversationKey);
		
		return result;
	}

	/************************************************************************
	 * 接收方用自身的私钥解封装由KGC主加密公钥封装的对称密钥
	 * @param userPrivateKey                    - 用户私钥
	 * @param acceptId                          - 接收方ID
	 * @param keyPackageStruture                - 待解封装的对称密钥结构
	 * @param conversationKey                   - 对称密钥标志
	 * @return									- 设备返回的解封装结果
	 * @throws TAException 
	 */
	public String[] disassemblyKey(int userPrivateKey,byte[] acceptId,byte[] keyPackageStruture,char conversationKey) throws TAException {

		String[] result = hardLib.M5_disassemblyKey(userPrivateKey, acceptId, keyPackageStruture, conversationKey);
		
		return result;
	}
	/*************************************************************************
	 * 用户私钥签名
	 * @param KGCSignMainPublicKeyIndex         - KGC主签名公钥索引
	 * @param KGCSignMainPublicKeyLength        - KGC主签名公钥长度
	 * @param KGCSignMainPublicKey              - KGC主签名公钥
	 * @param userSignPrivateIndex              - 用于签名的用户签名私钥索引值
	 * @param signData                          - 待签名数据
	 * @return                                  - 返回签名的数据
	 * @throws TAException 
	 */
	public byte[] signPrivate(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] signData)throws TAException { 
		
		byte[] result = hardLib.M6_signPrivateKey(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,userSignPrivateIndex,signData);
		return result;
	}

	public byte[] signPrivateEx(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] userSignPrivateKey, byte[] signData)throws TAException { 
		byte[] result = hardLib.M6(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,userSignPrivateIndex,userSignPrivateKey,signData);			
		return result;
	}	
	//扩展此接口,可使用外部密钥
	public byte[] signPrivateEx(Object KGCSignMainPublicKey, Object userSignPrivateKey, byte[] signData)throws TAException { 
		byte[] result = null;
		// Each key is given either as an Integer index or as a byte[] of key data. Key data is
		// sent with index 9999, public key data also with length 128, and the unused side is
		// passed as 0 or an empty array. Null or any other type for either argument throws
		// TAException.
		if(KGCSignMainPublicKey instanceof Integer){
			if(userSignPrivateKey instanceof Integer){
				result = hardLib.M6((Integer)KGCSignMainPublicKey,0,new byte[0],(Integer)userSignPrivateKey,new byte[0],signData);
			}else if(userSignPrivateKey instanceof byte[]){
				result = hardLib.M6((Integer)KGCSignMainPublicKey,0,new byte[0],9999,(byte[])userSignPrivateKey,signData);
			}else{
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
		}else if(KGCSignMainPublicKey instanceof byte[]){
			if(userSignPrivateKey instanceof Integer){
				result = hardLib.M6(9999,128,(byte[])KGCSignMainPublicKey,(Integer)userSignPrivateKey,new byte[0],signData);
			}else if(userSignPrivateKey instanceof byte[]){
				result = hardLib.M6(9999,128,(byte[])KGCSignMainPublicKey,9999,(byte[])userSignPrivateKey,signData);
			}else{
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
		}else{
			Logger.appendError("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'");
		}
		return result;
	}	
	/****************************************************************************
	 * 验证用户私钥签名
	 * @param KGCSignMainPublicKeyIndex        - KGC主签名公钥索引
	 * @param KGCSignMainPublicKeyLength       - KGC主签名公钥长度
	 * @param KGCSignMainPublicKey             - KGC主签名公钥
	 * @param id                               - 签名者标识ID
	 * @param signData                         - 待签名数据
	 * @param verifySign                       - 签名数据
	 * @return                                 - 设备返回的验证结果
	 * @throws TAException 
	 */
	public int verifySignPrivate(int KGCSignMainPublicKeyIndex,int KGCSignMainPublicKeyLength,byte[] KGCSignMainPublicKey,byte[] id,byte[] signData,byte[] verifySign) throws TAException {
		
		int rc = hardLib.M7_verifySignPublicKey(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,id,signData,verifySign);
		return rc;
	}
	/************************************************************************************
	 * 使用KGC主加密公钥加密用户数据
	 * @param typeKey                          - 密钥类型
	 * @param KGCEncMainPublicKeyIndex         - KGC主加密公钥索引
	 * @param KGCEncMainPublicKeyLength        - KGC主加密公钥长度
	 * @param KGCEncMainPublicKey              - KGC主加密公钥
	 * @param id                               - 解密者标识ID
	 * @param encData                          - 需要被加密的数据
	 * @return                                 - 返回加密后密文
	 * @throws TAException 
	 */
	public byte[] encPublicKey(int typeKey,int KGCEncMainPublicKeyIndex,int KGCEncMainPublicKeyLength,byte[] KGCEncMainPublicKey,byte[] id,byte[] encData) throws TAException {
		
		byte[] result = hardLib.M8_encPublicKey(typeKey,KGCEncMainPublicKeyIndex,KGCEncMainPublicKeyLength,KGCEncMainPublicKey,id,encData);
		return result;
	}

	/**************************************************************************
	 * 用户私钥解密KGC主加密公钥加密的用户数据
	 * @param typeKey                          - 密钥类型
	 * @param userPrivateKeyIndex                    - 用于解密的用户私钥索引
	 * @param id								- 解密者标识ID
	 * @param cipher                           - 密文
	 * @return                                 - 返回解密后数据
	 * @throws TAException 
	 */
	public byte[] decPrivsteKey(int typeKey,int userPrivateKeyIndex,byte[] id,byte[] cipher) throws TAException {
		
		byte[] result = hardLib.M9_decPrivsteKey(typeKey,userPrivateKeyIndex,id,cipher);
		return result;
	}
	
	/**************************************************************************
	 * 用户私钥解密KGC主加密公钥加密的用户数据
	 * @param typeKey                          - 密钥类型
	 * @param userPrivateKeyIndex              - 用户私钥索引或私钥数据
	 * @param id								- 解密者标识ID
	 * @param cipher                           - 密文
	 * @return                                 - 返回解密后数据
	 * @throws TAException 
	 */
	public byte[] decPrivsteKeyEx(int typeKey,Object userPrivateKeyIndex,byte[] id,byte[] cipher) throws TAException {
		
		// userPrivateKeyIndex is passed on as it is, with no type check here.
		byte[] result = hardLib.M9(typeKey,userPrivateKeyIndex,id,cipher);		
		return result;
	}
	
	//数据转加密，srcKeyType按十六进制解析后与其余参数一起交给设备
	public byte[] S8_TransferEnc(int pubAlgType, Object priKey, int padd, int encAlgMode,String srcKeyType, Object srcKey, String deriveFactor,int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv,byte[] data)throws TAException {
	    byte[] rc = hardLib.S8_TransferEnc( pubAlgType,  priKey,  padd,  encAlgMode, Integer.valueOf(srcKeyType,16),  srcKey, deriveFactor, sessionKeyFlag,  sessionKeyFactor,  paddingFlag,  iv, data);

		return rc;
	}
	
}
