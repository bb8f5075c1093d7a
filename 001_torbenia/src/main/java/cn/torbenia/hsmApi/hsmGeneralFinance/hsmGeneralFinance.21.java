package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class hsmGeneralFinance {

	private HardLib hardLib = null;
    /**
     * Attributes of a stored symmetric key. The algorithm is a single-character flag.
     */
    public class SymmKeyAttribute{
    	int keyType;//密钥类型
    	char keyAlg;//密钥算法
    	String keyCV;//密钥校验
    	String label;//密钥标签
    	String updateTime;//密钥更新时间

    	public int getKeyType() {
    		return keyType;
    	}
    	public char getKeyAlgFlag() {
    		return keyAlg;
    	}
    	public String getKeyCV() {
    		return keyCV;
    	}
    	public String getKeyLabel() {
    		return label;
    	}
    	public String getUpdateTime() {
    		return updateTime;
    	}
    }

	// 单次送入加密机运算的最大数据块长度
	public static int maxBlockSize = 4096;

	public byte[] SJF_SM3(byte[] data) throws TAException {
		return generateHASH(data);
	}

	/************数字信封密钥导出方式***************/
	/**
	 * 生成数字信封，数字信封为自定义格式。
	 * @param pubkey SM2公钥负载数据（字节数组或十六进制字符串）或索引
	 * @param encAlg 加密数据算法, N=AES-ECB, M-AES-CBC, L=AES-CTR, R=SM4;Z=DES-ECB,X=DES-CBC,Y=DES-CFB;Q=SM7
	 * @param data 待加密数据
	 * @param paddingFlag true = 加密使用PKCS#5填充, false = 加密不使用填充。
	 * @return 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @throws TAException 失败错误
	 */
	public byte[] genEnvelopedData(Object pubkey, char encAlg, byte[] data, boolean paddingFlag)throws TAException{
		
		// 生成一个会话密钥并加密明文数据
		
		int keyType = 0x0A;
		String[] A0_result = hardLib.A0_GenWorkKey(keyType, encAlg, 0, "");
		String key = A0_result[0];

		byte[] cipher = SJF_SM4Encrypt(key, data, paddingFlag);
		
		String[] keyCipherS = null;
		
		// 使用pubkey指定的公钥导出会话密钥和密钥校验值
		if(pubkey instanceof Integer) {
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else if(pubkey instanceof byte[]) {
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else if(pubkey instanceof String) {
			// A hex string is converted to key bytes; an Integer index is passed through
			// unchanged.
			pubkey = Forms.hexStringToByte((String)pubkey);
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "parameter Type Invalid");
		}
		
		byte[] keyCipher = Forms.hexStringToByte(keyCipherS[0]);
		byte[] keyCheck = Forms.hexStringToByte(keyCipherS[1]);
		// These 4-byte lengths must match what Forms.bytes2int reads in decEnvelopedData.
		byte[] keyCipherLen = Forms.int2bytes(keyCipher.length);
		byte[] cipherLen = Forms.int2bytes(cipher.length);
		byte[] checkLen = Forms.int2bytes(keyCheck.length);
		// 将密钥材料和数据密文拼接成数字信封。
		byte[] envelope = new byte[ 4 + keyCipher.length + 4 + keyCheck.length + 4 + cipher.length + 1];
		int offset = 0;
		// The flag is stored as one byte and read back with a (char) cast, so it must be a
		// single-byte character to round-trip.
		envelope[0] = (byte) encAlg;
		offset++;
		System.arraycopy(keyCipherLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(keyCipher, 0, envelope, offset, keyCipher.length);
		offset += keyCipher.length;
		System.arraycopy(checkLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(keyCheck, 0, envelope, offset, keyCheck.length);
		offset += keyCheck.length;
		System.arraycopy(cipherLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(cipher, 0, envelope, offset, cipher.length);
		offset += cipher.length;

		return envelope;
	}
	
	/**
	 * 提取数字信封中密钥并解密数据，数字信封为自定义格式。
	 * @param envelope 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @param prikey SM2私钥负载数据（字节数组或十六进制字符串）或索引
	 * @param paddingFlag true = 采用PKCS#5填充, false = 不使用填充。
	 * @return 解密后数据
	 * @throws TAException 失败错误
	 */
	public byte[] decEnvelopedData(byte[] envelope, Object prikey, boolean paddingFlag) throws TAException{
		int offset = 0;
		
		// 取出数字信封中加密算法
		checkEnvelopeLength(envelope, offset, 1);
		char encAlg = (char) envelope[0];
		offset++;
		
		// 取出密钥密文
		byte[] keyCipherLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, keyCipherLenB.length);
		System.arraycopy(envelope, offset, keyCipherLenB, 0, keyCipherLenB.length);
		int keyCipherLen = Forms.bytes2int(keyCipherLenB);
		offset += 4;
		// The length comes from the envelope itself, so it is checked before the array is
		// allocated. A corrupt field fails here instead of allocating a huge array or copying past
		// the end.
		checkEnvelopeLength(envelope, offset, keyCipherLen);
		byte[] keyCipher = new byte[keyCipherLen];
		System.arraycopy(envelope, offset, keyCipher, 0, keyCipher.length);
		offset += keyCipherLen;
		
		// 取出密钥校验值
		byte[] keyCheckLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, keyCheckLenB.length);
		System.arraycopy(envelope, offset, keyCheckLenB, 0, keyCheckLenB.length);
		int keyCheckLen = Forms.bytes2int(keyCheckLenB);
		offset += 4;
		checkEnvelopeLength(envelope, offset, keyCheckLen);
		byte[] keyCheck = new byte[keyCheckLen];
		System.arraycopy(envelope, offset, keyCheck, 0, keyCheck.length);
		offset += keyCheckLen;
		
		// 取出数据密文
		byte[] cipherLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, cipherLenB.length);
		System.arraycopy(envelope, offset, cipherLenB, 0, cipherLenB.length);
		int cipherLen = Forms.bytes2int(cipherLenB);
		offset += 4;
		checkEnvelopeLength(envelope, offset, cipherLen);
		byte[] cipher = new byte[cipherLen];
		System.arraycopy(envelope, offset, cipher, 0, cipher.length);
		offset += cipherLen;
		
		// 取出会话密钥
		if(prikey instanceof String) {
			prikey = Forms.hexStringToByte((String)prikey);
		}
		// Key type "00A" and encAlg must match those used when the envelope was generated. Bytes
		// after the data ciphertext are ignored.
		String[] keyRes = sm2ImportSymmkey("00A", encAlg, 0, "", Forms.byteToHexString(keyCheck), keyCipher, prikey);
		String key = keyRes[0];
		
		// 使用会话密钥解密数据密文。
		byte[] data = SJF_SM4Decrypt(key, cipher, paddingFlag);
		return data;
	}
	
	private static void checkEnvelopeLength(byte[] envelope, int offset, int len) throws TAException {
		// Written as len > length - offset rather than offset + len > length so that a 4-byte
		// length near Integer.MAX_VALUE cannot overflow the sum. A length field with its top bit
		// set reads as negative and is rejected by len < 0.
		if (envelope == null || len < 0 || offset < 0 || offset > envelope.length || len > envelope.length - offset) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "envelope data Invalid");
		}
	}
	

	/**
	 * 提取数字信封中密钥并解密数据，再使用SM4密钥加密数据，数字信封为自定义格式。
	 * @param envelope 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @param sm2prikey SM2私钥负载数据或索引
	 * @param sm4Key    加密数据所用的SM4密钥，为SM4密钥密文或索引
	 * @param paddingFlag true = 采用PKCS#5填充, false = 不使用填充。
	 * @return 最终密文数据。
	 * @throws TAException 失败错误
	 */
	public byte[] decEnvelopedData_SM4Encrypt(byte[] envelope, Object sm2prikey, Object sm4Key,
			boolean paddingFlag) throws TAException{
		byte[] data = decEnvelopedData(envelope, sm2prikey, paddingFlag);
		// The same paddingFlag is used both to decrypt the envelope and to re-encrypt.
		return SJF_SM4Encrypt(sm4Key, data, paddingFlag);
	}

	public byte[] bufferEncrypt(String keyType, String key, String transformation, byte[] initVector, byte[] inData)throws TAException{
		int encMode = 0;
		
		//校验密钥类型和算法类型是否对应
		char keyAlg = key.charAt(0);
		// Expects "algorithm/mode/padding", for example "SM4/CBC/PKCS5Padding". The algorithm is
		// matched by its ending.
		String[] algs =  transformation.toUpperCase().split("/");
		if(algs.length < 3) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
		}
		if((algs[0].endsWith("AES") && ((keyAlg!='N') && (keyAlg!='M') && (keyAlg!='L')))//AES类型密钥加密使用AES算法
			|| (algs[0].endsWith("SM4") && (keyAlg!='R'))//SM4密钥加密使用SM4算法
			|| (algs[0].endsWith("SM1") && (keyAlg!='P'))
			|| (algs[0].endsWith("SM7") && (keyAlg!='Q'))
			|| (algs[0].endsWith("DES") && ((keyAlg!='Z')&&(keyAlg!='X')&&(keyAlg!='Y'))))//DES密钥加密使用对应的DES算法
	    {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%d>", algs[0], key);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%d>", algs[0], key);
	    }
		//EncryptMode: 0=ECB, 1=CBC, 2=CFB,OFB=3
		if(algs[1].equals("ECB")) {
			encMode = 0;
		}else if(algs[1].equals("CBC")) {
			encMode = 1;
		}else if(algs[1].equals("CFB")) {
			encMode = 2;
		}else if(algs[1].equals("OFB")) {
			encMode = 3;
		}else {
    		Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", (Object)algs[1]);
    		throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if(padMode == null) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Padding Mode <%s> Invalid.", (Object)algs[2]);
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Padding Mode <%s> Invalid.", algs[2]);
		}
		
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		
		byte[] inBlock = null;
		byte[] outBlock = null;
		// The IV is copied because chaining overwrites it, and the caller's array must stay
		// unchanged. A null initVector throws NullPointerException.
		byte[] iv = new byte[initVector.length];//初始向量
		System.arraycopy(initVector, 0, iv, 0, initVector.length);//初始向量
		int offset = 0;
		
		if(maxBlockSize < inData.length) {//分多次加密
			inBlock = new byte[maxBlockSize];
		}else {//只加密一次
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		// The extra iv.length + 16 bytes leave room for padding added to the final block.
		byte[] outData = new byte[inData.length + iv.length + 16];
		// Every chunk except the last is sent without padding. The loop stops when at most
		// maxBlockSize bytes remain, so only the final call pads. For example, 10000 bytes is sent
		// as 4096, 4096, then 1808.
		while((inData.length - offset) > maxBlockSize) {
			outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					Driver.PaddingMode.NONE.getValue(),Forms.byteToHexString(iv), inBlock);
			switch (encMode) {
			case 1: //CBC
			case 2: //CFB
				// The last ciphertext block of the chunk becomes the IV of the next chunk, so the
				// chunks chain as one CBC/CFB stream.
				System.arraycopy(outBlock, outBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块加密
				break;
			case 3://OFB
				int o = inBlock.length - iv.length;//只更新最后一块密文的向量加密作为下一次的向量
				for(int i = 0; i < iv.length; i++) {
					// For OFB, plaintext XOR ciphertext of the chunk's last block recovers the
					// keystream block that feeds the next chunk.
					iv[i] = (byte)((inBlock[o+i] ^ outBlock[o+i])&0x000000FF);
				}
				break;
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if(maxBlockSize > (inData.length - offset)) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		//填充密文
		int paddingMode = Driver.PaddingMode.getObject(algs[2]).getValue();
		//CFB/OFB 无填充的情况下,不足块大小会在最后附加一块密文,导致密文数据超过明文数据块大小
		if(((encMode==3)||(encMode==2))  && (paddingMode == Driver.PaddingMode.NONE.getValue())) {//CFB/OFB 无填充
			// PKCS_5 lets the device accept a partial final block. In a stream mode the leading
			// ciphertext bytes do not depend on the padding, so the output is cut back to
			// inData.length below.
			outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					Driver.PaddingMode.PKCS_5.getValue(),Forms.byteToHexString(iv),inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		}else 
		{//有填充
			// Reached with an empty block only when inData is empty. In that case nothing is sent
			// and an empty array is returned.
			if(inBlock.length != 0) {//加密最后一块
				outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
						paddingMode,Forms.byteToHexString(iv),inBlock);
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}
	
	public byte[] bufferEncrypt(String keyType, String key, String transformation, byte[] inData)throws TAException{
		//根据密钥算法选择初始向量长度
		char keyAlg = key.charAt(0);
		// Uses an all-zero IV: 8 bytes for flags Q, X, Y and Z, and 16 bytes otherwise.
		byte[] initVector = null;
		switch(keyAlg) {
		case 'Q':
		case 'X':
		case 'Y':
		case 'Z'://SM7、DES 使用8字节初始向量
			initVector = new byte[8];
			break;
		default://其他使用16字节向量
			initVector = new byte[16];
			break;
		}
		return bufferEncrypt(keyType, key, transformation, initVector, inData);
	}

	public byte[] bufferDecrypt(String keyType, String key, String transformation, byte[] initVector, byte[] inData) throws TAException{
		int encMode = 0;
		
		//校验密钥类型和算法类型是否对应
		char keyAlg = key.charAt(0);
		String[] algs = transformation.toUpperCase().split("/");
		if(algs.length < 3) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
		}
		if((algs[0].endsWith("AES") && (keyAlg!='N') && (keyAlg!='M') && (keyAlg!='L'))//AES类型密钥加密使用AES算法
			|| (algs[0].endsWith("SM4") && (keyAlg!='R'))//SM4密钥加密使用SM4算法
			|| (algs[0].endsWith("SM7") && (keyAlg!='Q'))//SM7密钥加密使用SM7算法
			|| (algs[0].endsWith("SM1") && (keyAlg!='P'))//SM1密钥加密使用SM1算法
			|| (algs[0].endsWith("DES") && ((keyAlg!='Z')&&(keyAlg!='X')&&(keyAlg!='Y'))) )//DES密钥加密使用对应的DES算法
	    {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
	    }
		//EncryptMode: 0=ECB, 1=CBC, 2=CFB,OFB=3
		if(algs[1].equals("ECB")) {
			encMode = 0;
		}else if(algs[1].equals("CBC")) {
			encMode = 1;
		}else if(algs[1].equals("CFB")) {
			encMode = 2;
		}else if(algs[1].equals("OFB")) {
			encMode = 3;
		}else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", (Object)algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if(padMode == null) {
	    	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", (Object)algs[2]);
	    	throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		
		byte[] inBlock = null;
		byte[] outBlock = null;
		
		int offset = 0;
		if(maxBlockSize < inData.length) {//分多次解密
			inBlock = new byte[maxBlockSize];
		}else {//只解密一次
			inBlock = new byte[inData.length];
		}
		byte[] iv = new byte[initVector.length];//初始向量
		System.arraycopy(initVector, 0, iv, 0, initVector.length);//初始向量
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		byte[] outData = new byte[inData.length + iv.length + 16];
		while((inData.length - offset) > maxBlockSize) {
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
				Driver.PaddingMode.NONE.getValue(),Forms.byteToHexString(iv), inBlock);
			
			switch (encMode) {
			case 1://CBC
				// The IV must be taken from inBlock before it is refilled with the next chunk
				// further down the loop.
				System.arraycopy(inBlock, inBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块解密
				break;
			case 2: //CFB
				System.arraycopy(inBlock, inBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块解密
				break;
			case 3://OFB
				int o = inBlock.length - iv.length;//只更新最后一个密文的向量解密作为下一次的向量
				for(int i = 0; i < iv.length; i++) {
					iv[i] = (byte)((inBlock[o+i] ^ outBlock[o+i])&0x000000FF);
				}
				break;
			default:
				break;
			}
			
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if(maxBlockSize - iv.length > (inData.length - offset)) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		//解密最后一块
		//CFB/OFB 无填充的情况下,不足块大小会在最后附加一块密文,导致密文数据超过明文数据块大小
		if(((encMode==3)||(encMode==2)) && (padMode.getValue() == Driver.PaddingMode.NONE.getValue())) {//CFB/OFB 无填充
			//CFB/OFB 最后块解密，凑齐数据块大小
			byte[] tmpBlock = new byte[((inBlock.length + iv.length - 1) / iv.length) * iv.length];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
			
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					padMode.getValue(),Forms.byteToHexString(iv),tmpBlock);
			System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
			offset += inBlock.length;
			
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}else 
		{
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
				Driver.PaddingMode.getObject(algs[2]).getValue(),Forms.byteToHexString(iv), inBlock);
			if(outBlock != null) {
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
		
	}

	public byte[] bufferDecrypt(String keyType, String key, String transformation, byte[] inData) throws TAException{
		//根据密钥算法选择初始向量长度
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		switch(keyAlg) {
		case 'Q':
		case 'X':
		case 'Y':
		case 'Z'://SM7、DES使用8字节初始向量
			initVector = new byte[8];
			break;
		default://其他使用16字节向量
			initVector = new byte[16];
			break;
		}
		
		return bufferDecrypt(keyType, key, transformation, initVector, inData);
	}
	
	/**************** OFB模式分组数据加解密******************/

	public byte[] OFBOperation(OFBContext context, byte[] inData)throws TAException{
		if(context == null) {
			Logger.appendError("Invalid null parameter for context.");
			throw new TAException("Invalid null parameter for context.");
		}
		byte[] outBlock = null;
		int offset = 0;
		Bytes outBytes = new Bytes();
		
		// Uses up the keystream bytes left in context.iv by the previous call before sending
		// anything to the device. The same XOR serves both encryption and decryption.
		while((context.offset < context.iv.length) && (offset < inData.length)) {//零散的数据
			outBytes.write8bit((byte)((context.iv[context.offset] ^ inData[offset]) & 0x000000FF));
			offset++;
			context.offset++;
			if(inData.length - offset == 0) {
				return outBytes.getBytes();
			}
		}
	
		while((inData.length - offset) > 0) {
			int len = 0;
			if((inData.length - offset) < maxBlockSize) {
				// Rounds up and always adds at least one byte beyond the remaining data. For
				// example, 20 bytes with a 16-byte IV gives 32, and 32 bytes gives 48. The surplus
				// keystream is kept in context.iv for the next call.
				len = ((inData.length - offset + context.iv.length) / context.iv.length) * context.iv.length;
			}else {
				// 4080 stays below maxBlockSize and is a multiple of both 8 and 16, so each chunk
				// ends on a block boundary.
				len = maxBlockSize - 16;
			}
			
			outBlock = hardLib.S3_symmEncryptData(3, context.keyType,context.key,null,0,null,
					Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(context.iv), inData, offset, len);
			
			int o = len - context.iv.length;//只更新最后一个密文的向量作为下一次加密的向量
			byte[] block = new byte[context.iv.length];
			// Copies the plaintext of the last block. Bytes past the end of inData stay zero, so
			// input XOR output gives that block's keystream.
			System.arraycopy(inData, offset + o, block, 0, (inData.length - (offset + o)) > block.length ? block.length : (inData.length - (offset + o)));
			for(int i = 0; i < context.iv.length; i++) {
				context.iv[i] = (byte)((block[i] ^ outBlock[o+i])&0x000000FF);
			}
			
			outBytes.writeBytes(outBlock);
			offset += outBlock.length;
		}
		// 如果数据不是块的整数倍，保存加解密的偏移
		context.offset = context.iv.length - (offset - inData.length);
		context.offset = (context.offset == context.iv.length)?0:context.offset;
		// Drops the surplus keystream output, so the result is exactly as long as inData.
		return outBytes.ReadByteArray(inData.length);
	}
	
	/**
	 * 进行OFB模式分组加解密操作的上下相关内容
	 */
	public class OFBContext{
		private Object key = null;
		private int keyType = -1;
		private byte[] iv = null;
		private int offset = 0; 
		
		/**
		 * 通过指定密钥类型和密钥构造OFB加解密上下文
		 * @param keyType 密钥类型（十六进制字符串）
		 * @param key 密钥
		 * @param initVector 初始向量
		 * @throws TAException 获取相关信息错误
		 */
		public OFBContext(String keyType, String key, byte[] initVector)throws TAException{
			this.keyType = Integer.valueOf(keyType, 16);
			this.key = key;
			// The array is kept by reference, and OFBOperation overwrites it with keystream, so
			// the caller's initVector changes. An offset equal to iv.length means no keystream is
			// buffered yet.
			iv = initVector;
			offset = iv.length;

		}
		
		/**
		 * 通过索引构建OFB加解密上下文
		 * @param keyIndex 密钥索引
		 * @param initVector 初始向量
		 * @throws TAException 获取相关信息错误
		 */
		public OFBContext(int keyIndex, byte[] initVector) throws TAException{
			// The key type is read from the device for the given index.
			SymmKeyAttribute attrib = getKeyInfo(keyIndex);
			this.keyType = attrib.getKeyType();
			key = keyIndex;
			iv = initVector;
			offset = iv.length;
		}
	}
	
	/**
	 * 使用RSA生成SHA2+RSA/PSS签名
	 * @param hashFlag   hash算法标志
	 * @param paddingMode , 1表示pkcs#v1.5补码方式, 3表示EMSA-PSS补码方式
	 * @param MGFHashFlag 掩盖函数使用的哈希算法,只有EMSA-PSS补码时有效
	 * @param pssSaltLength pss随机值长度
	 * @param data 待签名数据HASH
	 * @param keyIndexFlag 'K' = RSA密钥由索引指定, ' '= RSA密钥由数据提供
	 * @param rsaKey RSA密钥索引或RSA密钥负载数据
	 * @return rsa签名结果
	 * @throws TAException 失败错误
	 */
	public byte[] genRsaPssSignature(int hashFlag, int paddingMode, int MGFHashFlag, int pssSaltLength, byte[] data, char keyIndexFlag, Object rsaKey) throws TAException
	{
		
		// MGF hash and salt length are checked only for PSS padding (3). The salt length must not
		// exceed 255.
		if(paddingMode == 0x03) {//RSA/EMSA-PSS补码算法
			switch(MGFHashFlag) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8://MGF_HashFlag
				if(pssSaltLength > 255) {
					Logger.appendError("Value of parameter pssSaltLength <%d> Invalid ",pssSaltLength);
					throw new TAException("Value of parameter pssSaltLength <%d> Invalid ",pssSaltLength);
				}
				break;
    		default:
        		Logger.appendError("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
        		throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
			}
		}
		
		if(data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		if((keyIndexFlag!='K')&&(keyIndexFlag!=' ')){
			Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
			throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
		}

		byte[] result = hardLib.EW_rsaPssGenerateSignature(hashFlag, paddingMode, MGFHashFlag, pssSaltLength,data, keyIndexFlag, rsaKey);
		// An empty result from the device is treated as a failure, the same as null.
		if (result == null || result.length == 0) {
			throw new TAException("rsaGenerateSignature failed...");
		}
		return result;
	}
}
