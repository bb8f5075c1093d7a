package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin validating front for HardLib commands: each public method checks argument ranges, throws
 * TAException and logs through Logger on the first bad value, and only then makes a single HardLib
 * call.
 */
public class hsmGeneralFinance {
	/**
	 * Must be assigned before any public method runs, because every method that passes validation
	 * calls it directly.
	 */
	private HardLib hardLib = null;
	/**
	 * 加密机内部生成指定长度的密钥并用RSA加密导出密钥
	 * @param encFlag 加密标识(0-使用rsa解密)(1-使用sm2解密) string
	 * @param paddingModelFlag 密钥明文填充方式 0 PKCS1refer 默认填充方式1 SHA1 SHA2 设备重启前保持3
	 * @param mgf 若paddingModelFlag 为2 则该字段必填 1
	 * @param mgfAlg 若paddingModelFlag 为2 则该字段必填  string
	 * @param oaep 若paddingModelFlag 为2 则该字段必填,其他情况为空 标签ASCII字符串
	 * @param symKeyType 密钥类型type(4字节)对应国民技术密钥算法标识,例如用des加密传0000
	 * @param symKeyFlag 0-密钥长度为64,1-密钥长度为128,2-密钥长度为192
	 * @param symKey rsa公钥加密密钥密文
	 * @param chack 第一个字节固定为FF,其余字节上送为空，返回校验码; 若第二个字节为01 则根据索引从0号键区中调用ZMK,若为其他值则发送的ZMK
	 * @param mac rsa公钥加密对应的mac
	 * @param publicKey 公钥
	 * @param proveData 签名，国密加密机若该字段为空加密机不做签名校验直接导入密钥
	 * @return gkrsaArr[0]为 rsa 加密密文, gkrsaArr[1] 0 aes 1 sm4, gkrsaArr[2] 为校验码, gkrsaArr[3] 加密密钥类型 String
	 * @throws TAException 
	 */
	public String[] rsaExportSymKey(int encFlag,int paddingModelFlag,Integer mgf,Integer mgfAlg,byte[] oaep,String symKeyType,int symKeyFlag,String symKey,String chack,byte[] mac,
			byte[] publicKey,String proveData) throws TAException {
		//gkrsaArr[0]为 rsa 加密密文, String
		//gkrsaArr[1] 0 aes 1 sm4  String 
		//gkrsaArr[2] 校验码,      String
		//gkrsaArr[3] 加密密钥类型 String
		//参数值合法性判断
		if(paddingModelFlag == 2){
			// mgf and mgfAlg are boxed Integers. When paddingModelFlag is 2, a null value throws
			// NullPointerException during unboxing before any TAException is raised.
			if(mgf!=1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", new Object[]{mgf});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", mgf);
			}
			if(mgfAlg>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", new Object[]{mgfAlg});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", mgfAlg);
			}
			if(oaep.length>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", new Object[]{oaep.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", oaep.length);
			}
		}
		// symKeyType must be exactly 4 characters and is parsed as hex below, e.g. "0000" gives 0
		// and "00FF" gives 255.
		if(symKeyType.length() != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", new Object[]{symKeyType.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", symKeyType.length());
		}
		if(symKeyFlag>2){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter symKeyFlag <%d> Invalid", new Object[]{symKeyFlag});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter symKeyFlag <%d> Invalid", symKeyFlag);
		}
		// Only ciphertext lengths of 16, 33 or 49 characters are accepted.
		if(symKey.length() != 16 && symKey.length() != 33 && symKey.length() != 49){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKey <%d> Invalid", new Object[]{symKey.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKey <%d> Invalid", symKey.length());
		}
		// The check field is always 16 characters, with its leading byte taken as a flag by the
		// device.
		if(chack.length() != 16){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", new Object[]{chack.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", chack.length());
		}
		if(mac.length != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter mac <%d> Invalid", new Object[]{mac.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter mac <%d> Invalid", mac.length);
		}
		if(publicKey.length == 0 || publicKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", new Object[]{chack.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", chack.length());
		}
		// Reached only after every check passes. Non-hex symKeyType characters throw
		// NumberFormatException here.
		String[] result = hardLib.rsaExportSymKey_GK(encFlag,
				paddingModelFlag,
				mgf,
				mgfAlg,
				oaep,
				Integer.parseInt(symKeyType, 16),
				symKeyFlag,
				symKey,
				chack,
				mac,
				publicKey,
				proveData);
		return result;
	}
	/**
	 * 用rsa解密导入密钥
	 * @param encFlag 加密标识(0-使用rsa解密)(1-使用sm2解密) string 
	 * @param paddingModelFlag 密钥明文填充方式 0-PKCS1-V1_5(改为4)1-SHA1 2-sha256(改为3) 默认0  设备运行过程中运行方式可以更改，但必须与加密时保持一致 f
	 * @param mgf 若paddingModelFlag 为2 则该字段必填 填充生成掩报 1 
	 * @param mgfAlg 若paddingModelFlag 为2 则该字段必填 哈希算法 hashAlgType string
	 * @param oaep 标签ASCII字符串 
	 * @param symKeyType 密钥类型（4字节）
	 * @param keyCipher 密钥密文
	 * @param rsaIndex 私钥索引 取值范围 1-64
	 * @param privateKey 私钥
	 * @param keyPlanZmk ZMK下密钥方案
	 * @param keyPlanLmk LMK下密钥方案
	 * @param keyCheckType 密钥校验值类型
	 * @return gkrsaArr[0] 通过指定密钥对，公钥私钥enc导入包含密钥种子的密钥密文 String
	 * @throws TAException 
	 */
	public String[] rsaImportSymKey(int encFlag,int paddingModelFlag,Integer mgf,Integer mgfAlg,
			byte[] oaep,String symKeyType,byte[] keyCipher,int rsaIndex,byte[] privateKey,
			Character keyPlanZmk,Character keyPlanLmk,Character keyCheckType) throws TAException {
		//gkrsaArr[0] 通过指定密钥对，公钥私钥enc导入包含密钥种子的密钥密文 String
		//参数值合法性判断
		if(paddingModelFlag == 2){
			// mgf and mgfAlg must be non-null when paddingModelFlag is 2, because comparing them
			// unboxes the values.
			if(mgf!=1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", new Object[]{mgf});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", mgf);
			}
			if(mgfAlg>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", new Object[]{mgfAlg});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", mgfAlg);
			}
			if(oaep.length>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", new Object[]{oaep.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", oaep.length);
			}
		}
		if(symKeyType.length() != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", new Object[]{symKeyType.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", symKeyType.length());
		}
		// keyCipher may hold up to 9999 bytes.
		if(keyCipher.length>9999){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid", new Object[]{keyCipher.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid", keyCipher.length);
		}
		// Private key index is limited to the range 1 to 64.
		if(rsaIndex>64 || rsaIndex<1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaIndex <%d> Invalid", new Object[]{rsaIndex});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaIndex <%d> Invalid", rsaIndex);
		}
		if(rsaIndex == 99 || rsaIndex == 9999 ){   //内外机公私钥
			if(!(privateKey.length != 0 && privateKey != null)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateKey <%d> Invalid", new Object[]{privateKey.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateKey <%d> Invalid", privateKey.length);
			}
		}
		// A null keyPlanZmk, keyPlanLmk or keyCheckType skips its check and is passed through as
		// null.
		if(keyPlanZmk != null && String.valueOf(keyPlanZmk).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanZmk <%d> Invalid", new Object[]{String.valueOf(keyPlanZmk).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanZmk <%d> Invalid", String.valueOf(keyPlanZmk).length());
		}
		if(keyPlanLmk != null && String.valueOf(keyPlanLmk).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanLmk <%d> Invalid", new Object[]{String.valueOf(keyPlanLmk).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanLmk <%d> Invalid", String.valueOf(keyPlanLmk).length());
		}
		if(keyCheckType != null && String.valueOf(keyCheckType).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCheckType <%d> Invalid", new Object[]{String.valueOf(keyCheckType).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCheckType <%d> Invalid", String.valueOf(keyCheckType).length());
		}
		// symKeyType is parsed as hex, so "0100" reaches the device as 256.
		String[] result = hardLib.rsaImportSymKey_GI(encFlag, 
				paddingModelFlag, 
				mgf, 
				mgfAlg, 
				oaep, 
				Integer.parseInt(symKeyType, 16),
				keyCipher, 
				rsaIndex, 
				privateKey,
				keyPlanZmk,
				keyPlanLmk,
				keyCheckType);
		return result;
	}
	/**
	 * AES-GCM加密区块数据
	 * @param algType 算法标识(0-aes)(22-sm4)
	 * @param keyType 算法标识
	 * @param key 对称密钥密文	/ lmk加密密文索引
	 * @param disperFactor 分散因子 
	 * @param sessionKeyType 会话密钥类型
	 * @param sessionKeyFactor 会话派生因子
	 * @param data 输入待加解密的数据，每次最大 1968 字节 
	 * @param iv 初始向量 
	 * @param aad 附加认证数据
	 * @param tagInputLength tag长度 取值范围 0-16 字节
	 * @return data 加密后的数据 输出 String
	 * 	tag 加密输出消息认证码 String
	 * @throws TAException 
	 */
	public List<Object> encAESGCM256(int algType,
			String keyType,
			Object key,
			String disperFactor,
			int sessionKeyType,
			String sessionKeyFactor,
			byte[] data,
			String iv,
			String aad,
			int tagInputLength) throws TAException{
		//参数校验
		keyType = KeyUtil.getKeyType(keyType);
		// All checks and the device call run only for a non-null key. A null key is rejected in
		// the else branch with FRMERR_PARAMETER_VALUE.
		if(key != null){
			// An Integer key is treated as an index and must be at least 1. Any other non-null
			// object is passed to the device unchecked.
			if(key instanceof Integer){
				if(((int) key) <1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'", new Object[]{});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'");
				}
			}
			// Integer division is used, so any length up to 287 characters passes (287/32 = 8). A
			// length of 288 is the first value rejected.
			if(disperFactor.length()/32 > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.", new Object[]{disperFactor.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
			}
			// Accepted session key types are any value up to 2, plus 5.
			if(sessionKeyType > 2 && sessionKeyType != 5){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>", new Object[]{sessionKeyType});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>",sessionKeyType);
			}
			// Types 2 and 5 derive a session key, so they need a non-null factor. The other types
			// may pass null.
			if((sessionKeyType == 2 || sessionKeyType == 5)&& sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>",sessionKeyFactor);
			}
			// Each call handles at most 1968 bytes. Longer data must be split by the caller.
			if(data.length > 1968){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.",data.length);
			}
			// Halving a hex length truncates, so IV strings of up to 257 characters pass.
			if(iv.length()/2 > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.", new Object[]{iv.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.",iv.length());
			}
			// Halving a hex length truncates, so AAD strings of up to 513 characters pass.
			if(aad.length()/2 > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.", new Object[]{aad.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.",aad.length());
			}
			if(tagInputLength > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter tagInputLength Faild.<%d>", new Object[]{tagInputLength});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter tagInputLength Faild.<%d>",tagInputLength);
			}
			// keyType has already been normalised by KeyUtil and is parsed here as hex. A non-hex
			// result throws NumberFormatException rather than TAException.
			List<Object> list = hardLib.T2_encAESGCM256(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionKeyType, 
					sessionKeyFactor, data, iv, aad, tagInputLength);
			return list;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Faild.null", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid.null");
		}
		
	}
	/**
	 * AES-GCM解密区块数据
	 * @param algType 算法标识(0-aes)(22-sm4)
	 * @param keyType 算法标识
	 * @param key 对称密钥密文	/ lmk加密密文索引
	 * @param disperFactor 分散因子 
	 * @param sessionKeyType 会话密钥类型
	 * @param sessionKeyFactor 会话派生因子
	 * @param data 输入待加解密的数据，每次最大 1968 字节 
	 * @param iv 初始向量
	 * @param aad 附加认证数据
	 * @param tag 消息认证码 最长 16 字节
	 * @return byte[] 解密后的数据
	 * @throws TAException 
	 */
	public byte[] decAESGCM256(int algType,
			String keyType,
			Object key,
			String disperFactor,
			int sessionKeyType,
			String sessionKeyFactor,
			byte[] data,
			String iv,
			String aad,
			String tag) throws TAException{
		//参数校验
		keyType = KeyUtil.getKeyType(keyType);
		// Same validation as encAESGCM256, except that a null key is reported with
		// FRMERR_PARAMETER_NULL.
		if(key != null){
			if(key instanceof Integer){
				if(((int) key) <1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'", new Object[]{});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'");
				}
			}
			if(disperFactor.length()/32 > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.", new Object[]{disperFactor.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
			}
			if(sessionKeyType > 2 && sessionKeyType != 5){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>", new Object[]{sessionKeyType});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>",sessionKeyType);
			}
			if((sessionKeyType == 2 || sessionKeyType == 5) && sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>",sessionKeyFactor);
			}
			if(data.length > 1968){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.",data.length);
			}
			if(iv.length()/2 > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.", new Object[]{iv.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.",iv.length());
			}
			if(aad.length()/2 > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.", new Object[]{aad.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.",aad.length());
			}
			// Halving truncates, so tag strings of up to 33 hex characters pass.
			if(tag.length()/2 > 16 || tag == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tag <%d> Invalid.", new Object[]{tag.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tag <%d> Invalid.",tag.length());
			}
			byte[] bytes = hardLib.T3_decAESGCM256(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionKeyType, 
					sessionKeyFactor, data, iv, aad, tag);
			return bytes;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter key Faild.null", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter key Invalid.null");
		}
		
	}
	/**
	 * 计算HMAC
	 * @param hashAlg HMAC使用的哈希算法。1SM3，2SHA-1，3SHA-224，4SHA-256
	 * @param key Hash密钥
	 * @param data 待计算摘要的原文
	 * @return 输出：HMAC hmac 字节数为 HASH-LEN/8
	 * @throws TAException 
	 */
	public byte[] calcHMAC(int hashAlg,byte[] key,byte[] data) throws TAException{
		// No checks are made here. key, data and hashAlg go straight to the device, and any error
		// comes from HardLib.
		byte[] result = hardLib.LR_calcHMAC(hashAlg, key, data);
		return result;
	}
	
	/**
	 * 根据计数器生成CRT
	 * @param groupLength 分组长度
	 * @param inData 输入数据
	 * @param iv 初始向量
	 * @return 依次递增的计数器块拼接后的数据
	 * @throws TAException 
	 */
	private byte[] generateCRTmodel(int groupLength,byte[] inData,String iv) throws TAException{
		
		// The data length must be an exact multiple of the group length so that the counter
		// division below has no remainder.
		if (inData.length % groupLength != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "数据长度有误，不能被分组长度整除", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "数据长度有误，不能被分组长度整除");
		}
		//未传入初始向量时使用的默认值
		String IV;
		// Only 8- and 16-byte groups are accepted. Each picks a zero IV of matching hex width for
		// when the caller passes none.
		switch (groupLength) {
		case 16:
			IV = "00000000000000000000000000000000";
			break;
		case 8:
			IV = "0000000000000000";
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of geoupLength Faild.<%d>", new Object[]{groupLength});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of geoupLength Faild.<%d>",groupLength);
		}

		// One counter block is produced per data group, e.g. 48 bytes in 16-byte groups give 3.
		int counter = inData.length / groupLength;//记数器
		if (iv == null || iv.isEmpty()) {
			iv = IV;
		}

		// The hex IV becomes the starting counter value. With the default all-zero IV the first
		// block is 0, so 32 bytes of data in 16-byte groups give counter blocks 0 and 1.
		BigInteger crt = new BigInteger(Forms.hexStringToByte(iv));//将数据转换为大数

		byte[] b = null;
		byte[] big = null;
		Bytes bytes = new Bytes();
		BigInteger add = BigInteger.valueOf(1);

		bytes.appendBuffer();
		int i = 0;
		// Emits one block per data group, adding one to the counter each time. An IV ending in 0F
		// yields blocks ending 0F, 10, 11 and so on.
		while (i < counter) {
			b = new byte[16];
			big = crt.toByteArray();
			// Right-aligns the counter bytes in a 16-byte block and leaves the leading bytes zero,
			// so small counters are left-padded to the full block width.
			System.arraycopy(big, 0, b, b.length - big.length, big.length);
			bytes.appendBuffer(b);
			i++;
			crt = crt.add(add);
		}

		return bytes.getBytes();
	}

	/**
	 * 国密对称密钥加密SM2密钥导出
	 * @param encAlgModel 数据加密算法模式 0：SM4(type=22) 1：AES(type=0)
	 * @param proKeyType 保护对称密钥类型(4字节)
	 * @param proKey 对称保护密钥
	 * @param proKeyDisperFactor 保护密钥分散因子
	 * @param SM2KeyIndex 输入待导出SM2索引
	 * @param publicKey 公钥
	 * @param privateKey 私钥
	 * @return byte[] signR 签名值r
	 * 			byte[] signS 签名值s
	 * 			byte[] encData 保护公钥对称加密的SM2私钥值
	 * @throws TAException 
	 */
	public ArrayList<byte[]> symEncExportSM2Key(int encAlgModel,
			String proKeyType,
			Object proKey,
			String proKeyDisperFactor,
			int SM2KeyIndex,
			byte[] publicKey,
			byte[] privateKey) throws TAException{
		// A null proKey is rejected before any other work, including the key type lookup.
		if(proKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}else if(proKey instanceof Integer && (((int)proKey)>2048 || ((int)proKey)<1)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter proKey Invalid, between '1' and '2048'", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter proKey Invalid, between '1' and '2048'");
		}
		// Normalised after the proKey checks, then parsed as hex for the device call.
		proKeyType = KeyUtil.getKeyType(proKeyType);
		ArrayList<byte[]> result = hardLib
				.TT_encExportSM2Key(encAlgModel, 
						Integer.parseInt(proKeyType, 16), 
						proKey, 
						proKeyDisperFactor, 
						SM2KeyIndex, 
						publicKey, 
						privateKey);
		return result;
	}
	

}
