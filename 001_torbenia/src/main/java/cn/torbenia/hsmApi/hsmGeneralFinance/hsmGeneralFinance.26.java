package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.logger.Logger;
import cn.torbenia.util.encoders.Base64;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method converts the protect key type with KeyUtil.getKeyType, parses the result as hex,
 * and hands the work to hardLib. If the converted type is not valid hex, Integer.parseInt throws
 * NumberFormatException before any device call.
 */
public class hsmGeneralFinance {
	private HardLib hardLib = null;
	/**
	 * 
	 * @Title: GCM_Init
	 * @Description:GCM消息认证加密或解密，运算前的初始化
	 * @param algPattern 算法模式 0:SM4;
	 * @param decEnc 运算类型 0:解密；1:加密
	 * @param proKeyType 保护密钥类型
	 * @param proKey 保护密钥
	 * @param proKeyDisperFactor
	 * @param sessionKeyType 业务密钥密文取值方式
	 * @param sessionKeyFactor 业务密钥密文
	 * @param IV 初始向量
	 * @param addData 附加数据
	 * @return 返回业务密钥句柄
	 * @throws TAException
	 */
	public byte[] GCM_Init(int algPattern,int decEnc,String proKeyType,Object proKey,String proKeyDisperFactor,
			int sessionKeyType,String sessionKeyFactor,String IV,byte[] addData)throws TAException{
		// IV is limited by character count, at most 128. A null IV throws NullPointerException
		// before any device call.
		if (IV.length() > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of IV <%d> Invalid.",IV.length()));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of IV <%d> Invalid.",IV.length()));
		}
		// addData may be empty but not longer than 128 bytes. The checks run before the key type
		// is converted.
		if(addData.length>128){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of addData <%d> Invalid.",addData.length));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of addData <%d> Invalid.", addData.length));
		}
		proKeyType = KeyUtil.getKeyType(proKeyType);
		return hardLib.GCM_LW(algPattern,decEnc,Integer.parseInt(proKeyType, 16),proKey,proKeyDisperFactor,sessionKeyType,
				sessionKeyFactor,IV,addData);
	}
	
	
	/**
	 * 
	 * @Title: GCM_Update
	 * @Description: GCM消息认证加密或解密，更新运算的数据
	 * @param algPattern 算法模式 0:SM4
	 * @param decEnc 运算类型 0:解密；1:加密
	 * @param proKeyType 保护密钥类型
	 * @param proKey 保护密钥
	 * @param proKeyDisperFactor
	 * @param sessionKeyType 业务密钥密文取值方式
	 * @param sessionKeyFactor 业务密钥密文
	 * @param dataTag 标志位
	 * @param GCMData 数据
	 * @param context 上下文
	 * @return 返回运算数据
	 * @throws TAException
	 */
	public List<byte[]> GCM_Update(int algPattern,int decEnc,String proKeyType,Object proKey,String proKeyDisperFactor,
			int sessionKeyType,String sessionKeyFactor,int dataTag,byte[] GCMData, byte[] context)throws TAException{
		// The 16-byte alignment rule applies only when dataTag is 1 or 2. Any other tag passes
		// data of any length. An empty GCMData also passes, since 0 % 16 == 0.
		if((dataTag!=1 && dataTag!=2)||(GCMData.length%16==0)){
			proKeyType = KeyUtil.getKeyType(proKeyType);
			return hardLib.GCM_LX(algPattern,decEnc,Integer.parseInt(proKeyType, 16),proKey,proKeyDisperFactor,sessionKeyType,sessionKeyFactor,
					dataTag, GCMData, context);
		}
		else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of GCMData <%d> Invalid.",GCMData.length));
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,String.format("Length of GCMData <%d> Invalid.",GCMData.length));
		}
	}
	
	
	/**
	 * 
	 * @Title: GCM_Final
	 * @Description: GCM消息认证加密或解密，更新运算的最后数据
	 * @param algPattern 算法模式 0:SM4
	 * @param decEnc 运算类型 0:解密；1:加密
	 * @param proKeyType 运算密钥类型
	 * @param proKey 保护密钥
	 * @param proKeyDisperFactor
	 * @param sessionKeyType 业务密钥密文取值方式
	 * @param sessionKeyFactor 业务密钥密文
	 * @param context 最后一段待运算的数据
	 * @param tagLen 标签长度
	 * @param tags 标签，为null时按空数据处理
	 * @return 返回密钥ID
	 * @throws TAException
	 */
	public Object GCM_Final(int algPattern,int decEnc,String proKeyType,Object proKey,String proKeyDisperFactor,
			int sessionKeyType,String sessionKeyFactor,byte[] context, int tagLen, byte[] tags)throws TAException{
		proKeyType = KeyUtil.getKeyType(proKeyType);
		// The device call always receives a non-null tag array; null is treated as empty data.
		if (tags == null) {
			tags = new byte[0];
			}
		return hardLib.GCM_LY(algPattern,decEnc,Integer.parseInt(proKeyType, 16),proKey,
				proKeyDisperFactor,sessionKeyType,sessionKeyFactor,context, tagLen,tags);
	}
	
	
	/**
	 * 
	 * @Title: encryptP7EnvelopeWithP7AttachedSign
	 * @Description: PKCS#7带原文的数字签名，并且数字信封加密
	 * @param signAlg 签名原文哈希算法 0:SHA-1 ; 1:SHA-256
	 * @param signCert  签名者证书
	 * @param signKey 签名私钥
	 * @param encCer 数字信封加密接收者公钥证书
	 * @param inData 待签名数据(原文)
	 * @return 返回PKCS#7带原文签名+数字信封，并且是base64编码的字符串
	 * @throws TAException
	 */
	public String encryptP7EnvelopeWithP7AttachedSign(int signAlg,byte[] signCert,Object signKey,byte[] encCer,byte[] inData)throws TAException{
		// The signature comes back as Base64 text and is decoded to raw bytes before it is
		// enveloped. The envelope is then Base64 encoded again for the caller.
		byte[] sign = hardLib.AE(7, signKey, 0, inData, signAlg, signCert, 0);
		sign = Base64.decode(sign);
		byte[] encRet = hardLib.Pkcs7Envelope_C7(2, 2, sign, encCer);
		return Base64.toBase64String(encRet);
		}
	
	/**
	 * 
	 * @Title: EnvelopeExportKey
	 * @Description:对称密钥数字信封密钥导出接口
	 * @param plainKeyType 原始密钥类型（1：明文业务密钥 2：密文业务密钥 3：SM2密钥索引 4：RSA密钥索引）
	 * @param RSAPubKey RSA1024公钥模信息
	 * @param keyLen 密钥长度(1024 2048 3072)
	 * @param enKeyType 数字信封密钥类型（0：明文 1：AES密钥加密信息 2：3DES密钥加密信息 3：SM4密钥加密）
	 * @param encNumbs 对称密钥密文索引序号
	 * @param keyDecFactorordecKey 解密因子或者私钥明文
	 * @return  返回导出密钥
	 * @throws TAException
	 */
	public byte[] EnvelopeExportKey(int plainKeyType,byte[] RSAPubKey,int keyLen,int enKeyType,int encNumbs,String keyDecFactorordecKey)throws TAException{
		return hardLib.C5_DigitalEnvelopeExportKey(plainKeyType,RSAPubKey,keyLen,enKeyType,encNumbs,keyDecFactorordecKey);
		}
	
	/**
	 * 
	 * @Title: EnvelopeimportKey
	 * @Description: 对称密钥数字信封密钥导入接口
	 * @param plainKeyType 数字信封密钥类型（0：明文 1：AES密钥加密信息 2：3DES密钥加密信息 3：SM4密钥加密）
	 * @param RSAPubKey RSA1024公钥模信息
	 * @param keyData 数字信封数据
	 * @param keyLen 密钥长度(1024 2048 3072)
	 * @param enKeyType 公钥索引编号（-1：明文导出私钥）
	 * @param Label 存储密钥label
	 * @return 返回导入结果
	 * @throws TAException
	 */
	public byte[] EnvelopeimportKey(int plainKeyType,byte[] RSAPubKey,byte[] keyData,int keyLen,int enKeyType,String Label)throws TAException{
		return hardLib.C6_DigitalEnvelopeimportKey(plainKeyType,RSAPubKey,keyData,keyLen,enKeyType,Label);
		}
	
	/**
	 * 
	 * @Title: generalOnlineMACEx
	 * @Description: 在线MAC生成
	 * @param key key为密钥索引KeyIndex(int) 或者 密钥密文
	 * @param HexMacData MAC 数据
	 * @return String mac
	 * @throws TAException
	 */
	public String generalOnlineMACEx(Object key, String HexMacData)throws TAException{
		
		// Null and empty hex are both rejected, so the padding below always works on at least one
		// character.
		if (Validator.isNullOrEmpty(HexMacData)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'macData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'macData'");
		}
		
		// A key that is neither Integer nor String keeps '\0' and falls to the default branch,
		// giving keySize 32.
		char algFalg = '\0';
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((int)key);
			// The algorithm flag is the first character of the second field of the stored key
			// info.
			algFalg = KG.get(1).charAt(0);
		} else if(key instanceof String){
			// For a ciphertext key the first character is the flag. An empty String throws
			// StringIndexOutOfBoundsException here.
			algFalg = ((String)key).charAt(0);
		}
		
		int keySize = 0;
		// P, Q, R and any unknown flag align to 32; X, Y and Z align to 16.
		switch(algFalg){
		case 'P' : case 'Q' : case 'R' :  
			keySize = 32; break;
		case 'X' : case 'Y' : case 'Z' :  
			keySize = 16; break;
		default: 
				keySize = 32; break;
		}
		
		// Here keySize counts hex characters, so 32 characters is 16 bytes and 16 characters is 8
		// bytes. Example: 20 characters with keySize 16 gives len = 16 - 4 = 12, so 12 '0'
		// characters are appended and 32 characters reach the device.
		if (HexMacData.length()%keySize!=0) {
			// The padding source holds 64 characters, and len is at most keySize - 1, which is 31,
			// so substring never runs past its end.
			String paddingData = "0000000000000000000000000000000000000000000000000000000000000000";
			String newMacData = "";
			int len = keySize - HexMacData.length()%keySize;
			if (len != keySize) {
				newMacData += paddingData.substring(0, len);
			}
			HexMacData += newMacData;
		}
		
		String ret = null;
		// Keys flagged 'Z' use a different third argument to calculateMAC_MU from all other flags.
		// Keep both overloads in step when changing this.
		if (algFalg == 'Z') {
			// Padding first guarantees an even-length hex string, so the conversion to bytes never
			// sees half a byte.
			ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "" , Forms.hexStringToByte(HexMacData));
		} else {
			ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "" , Forms.hexStringToByte(HexMacData));
		}
		return ret;
	}
	
	/**
	 * 
	 * @Title: generalOnlineMACEx
	 * @Description: 在线MAC生成
	 * @param key key为密钥索引KeyIndex(int) 或者 密钥密文
	 * @param macData MAC 数据
	 * @return String MAC
	 * @throws TAException
	 */
	public String generalOnlineMACEx(Object key, byte[] macData)throws TAException{
		
		// Only null is rejected. An empty array has length 0 % keySize == 0, so it reaches the
		// device unpadded.
		if (macData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'macData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'macData'");
		}
		
		char algFalg = '\0';
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((int)key);
			algFalg = KG.get(1).charAt(0);
		} else if(key instanceof String){
			algFalg = ((String)key).charAt(0);
		}
		
		int keySize = 0;
		switch(algFalg){
		case 'P' : case 'Q' : case 'R' :  
			keySize = 32; break;
		case 'X' : case 'Y' : case 'Z' :  
			keySize = 16; break;
		default: 
				keySize = 32; break;
		}
		
		// 长度已对齐时直接使用原数据，否则补零对齐
		byte[] middle = macData;
		// Here keySize counts bytes, not hex characters. Example: 20 bytes with keySize 32 gives
		// len = 12, a 32-byte copy whose last 12 bytes stay zero because Java zero-fills new
		// arrays.
		if (macData.length%keySize!=0) {
			int len = keySize - macData.length%keySize;
			middle = new byte[macData.length+len]; 
			System.arraycopy(macData, 0, middle, 0, macData.length);
		}
		
		String ret = null;
		if (algFalg == 'Z') {
			ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "" , middle);
		} else {
			ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "" , middle);
		}
		return ret;
	}
	
	
	/**
	 * 
	 * @Title: encryptWithFPE
	 * @Description: 格式保留加密算法
	 * @param encFlag 运算标志 10：格式保留加密  11：FFX加密
	 * @param proKeyType 运算密钥类型0:算法;1:密钥密文;2:密钥密文(有主索引);3:密钥密文(主索引index存储)
	 * @param proKey 运算密钥
	 * @param proKeyDisperFactor 运算密钥分散因子
	 * @param sessionKeyType 业务密钥密文取值方式
	 * @param sessionKeyFactor 业务密钥密文
	 * @param indata 原文（6<= 原文长度<=1024）
	 * @param Tweak 为指定的加密算法FF1/FF3提供可压缩性能
	 * @param fpeDataType 要加密数据类型
	 * @param radix 基数
	 * @return 返回密文
	 * @throws TAException
	 */
	public byte[] encryptWithFPE(int encFlag,String proKeyType,Object proKey,String proKeyDisperFactor,
			int sessionKeyType,String sessionKeyFactor,byte[] indata, byte[] Tweak,int fpeDataType,int radix)throws TAException{
		
		if(encFlag!=10 && encFlag!=11){
			Logger.appendError("value of Parameter encFlag Faild. Must be 10/11");
			throw new TAException("value of Parameter encFlag Faild. Must be 10/11");
		}
		
		// Null and empty input fail with a parameter-null code. Together with the next check,
		// lengths from 1 to 1024 pass.
		if(indata==null || indata.length==0){
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'inData", indata);
		}
		
		if(indata.length>1024){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter indata must be within 6-1024, but now it is <%d>", indata.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter indata must be within 6-1024, but now it is <%d>", indata.length);
		}
		
		// Tweak must not be null but may be empty; at most 1024 bytes.
		if(Tweak.length>1024){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter Tweak Faild. <%d>", Tweak.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter Tweak Faild. <%d>", Tweak.length);
		}
		// The dispersion factor may be null. Otherwise it must have an even number of characters.
		if (proKeyDisperFactor != null && proKeyDisperFactor.length()%2 != 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor length is error ...<%d>",proKeyDisperFactor.length());
		}
		proKeyType = KeyUtil.getKeyType(proKeyType);
		return hardLib.S3_symmEncryptDataEx(encFlag, Integer.parseInt(proKeyType, 16),
				proKey, proKeyDisperFactor, sessionKeyType, sessionKeyFactor, 5, "", indata, Tweak,fpeDataType,radix);
	}
	
	/**
	 * 
	 * @Title: decryptWithFPE
	 * @Description: 格式保留解密算法
	 * @param encFlag 运算标志 10：格式保留解密  11：FFX解密
	 * @param proKeyType 运算密钥类型0:算法;1:密钥密文;2:密钥密文(有主索引);3:密钥密文(主索引index存储)
	 * @param proKey 运算密钥
	 * @param proKeyDisperFactor 运算密钥分散因子
	 * @param sessionKeyType 业务密钥密文取值方式
	 * @param sessionKeyFactor 业务密钥密文
	 * @param indata 密文（长度<=1024）
	 * @param Tweak 为指定的加密算法FF1/FF3提供可压缩性能
	 * @param fpeDataType 数据类型
	 * @param radix 基数
	 * @return 返回明文
	 * @throws TAException
	 */
	public byte[] decryptWithFPE(int encFlag,String proKeyType,Object proKey,String proKeyDisperFactor,
			int sessionKeyType,String sessionKeyFactor,byte[] indata, byte[] Tweak,int fpeDataType,int radix)throws TAException{
		// Same argument rules as encryptWithFPE, in the same order, so both directions accept the
		// same inputs.
		if(encFlag!=10 && encFlag!=11){
			Logger.appendError("value of Parameter encFlag Faild. Must be 10/11");
			throw new TAException("value of Parameter encFlag Faild. Must be 10/11");
		}
		if(indata==null || indata.length==0){
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null value of parameter 'inData", indata);
		}
		if(indata.length>1024){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter indata must be within 6-1024, but now it is <%d>", indata.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter indata must be within 6-1024, but now it is <%d>", indata.length);
		}
		if(Tweak.length>1024){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter Tweak Faild. <%d>", Tweak.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The length of the parameter Tweak Faild. <%d>", Tweak.length);
		}
		if (proKeyDisperFactor != null && proKeyDisperFactor.length()%2 != 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor length is error ...<%d>",proKeyDisperFactor.length());
		}
		proKeyType = KeyUtil.getKeyType(proKeyType);
		return hardLib.S4_symmDecryptDataEx(encFlag, Integer.parseInt(proKeyType, 16), 
				proKey, proKeyDisperFactor, sessionKeyType, sessionKeyFactor,5,
				"", indata,Tweak,fpeDataType,radix);
	}
	
	/**
	 * 
	 * @Title: generateSymmetricKeyOnDevice1
	 * @Description: 生成对称密钥
	 * @param proKeyType 运算密钥类型  0：TDES(密钥类型可为：X，P等)
	 *		2：SM4（密钥类型可为：Z）
	 *		3：AES（密钥类型可为：X，P）
	 * @param keyFlag 密钥级别，2：二级密钥，3：三级密钥
	 * @param keyIndex 存储密钥索引，小于0时按0处理
	 * @param keyLabel 密钥别名，不超过64字节
	 * @return keEnc 返回密钥密文
	 * @throws TAException
	 */
	public String[] generateSymmetricKeyOnDevice1(String proKeyType,char keyFlag,int keyIndex,String keyLabel)throws TAException{
		// A negative index is stored as 0 rather than rejected.
		if(keyIndex<0){
			keyIndex=0;
		}
		proKeyType = KeyUtil.getKeyType(proKeyType);
		String[] result = hardLib.A0_GenWorkKeyEx(Integer.parseInt(proKeyType, 16),keyFlag,keyIndex,keyLabel);
		return result;
	}
	
	/**
	 * 
	 * @Title: generateEccKeyPairOnDevice1
	 * @Description: 生成ECC密钥对
	 * @param storeKeyPairIndex 存储密钥索引
	 * @param ECCCurve ECC曲线参数 0：256默认值
	 * @param keyPairLabel 密钥别名，不超过64字节
	 * @return 公私钥信息
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateEccKeyPairOnDevice1(int storeKeyPairIndex, int ECCCurve,String keyPairLabel)throws TAException{
		return hardLib.E7_generateSm2KeyPair(ECCCurve,storeKeyPairIndex,keyPairLabel);
	}
	
	/**
	 * 
	 * @Title: generateRSAKeyPairOnDevice1
	 * @Description:  生成RSA密钥对 1024/2048/3072
	 * @param reserve 0：加密/解密用RSA密钥对 1：签名/验签用RSA密钥对 默认为0
	 * @param modual RSA新模数大小,可以是 1024、2048、3072等
	 * @param exponent 公钥指数
	 * @param storeIndex 存储密钥索引
	 * @param keyPairLabel 密钥别名，不超过64字节
	 * @return 返回密钥密文
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateRSAKeyPairOnDevice1(int reserve, int modual, int exponent,int storeIndex,String keyPairLabel) throws TAException {
		return hardLib.EI_genRSAKeyPairExTheOne(reserve, modual, 1, exponent, storeIndex, keyPairLabel);
	}
	
	
	/**
	 * 
	 * @Title: symEncExportECCKey_keySynchro
	 * @Description: ECC密钥密文导出接口(有存储索引导出是用，无存储索引导出时，直接用EF,ED)
	 * @param encAlgModel 密钥导出的算法模式
	 * @param proKeyType 脱卡传输保护密钥类型 (0：算法模式 2：密钥密文 3：密钥密文有主索引 4：密钥密文主索引存储 8:cbc模式命令密文算法)
	 * @param proKey 脱卡传输保护密钥
	 * @param proKeyDisperFactor 脱卡传输保护密钥分散因子
	 * @param curveFlag ECC曲线标识
	 * @param sm2KeyIndex 要导出的SM2密钥索引号
	 * @param pubKey 要导出的密钥对中的公钥（公钥和私钥要有信任关系）
	 * @param priKey 要导出的密钥对中的私钥（公钥和私钥要有信任关系）
	 * @return encPrkInfo 密钥信息
	 * @throws TAException
	 */
	public ArrayList<byte[]> symEncExportECCKey_keySynchro(int encAlgModel,String proKeyType,Object proKey,String proKeyDisperFactor,int curveFlag,
			int sm2KeyIndex, byte[] pubKey,byte[] priKey)throws TAException{
		proKeyType = KeyUtil.getKeyType(proKeyType);
		ArrayList<byte[]> result = hardLib.TT_encExportECCKeyEx(encAlgModel,Integer.parseInt(proKeyType, 16),proKey,
				proKeyDisperFactor,curveFlag,sm2KeyIndex,pubKey,priKey);
		return result;
	}
	
	
	/**
	 * 
	 * @Title: symImportECCKeyPair_keySynchro
	 * @Description: 在COS中存储ECC密钥对
	 * @param encAlgModel 密钥导出的算法模式
	 * @param proKeyType 脱卡传输保护密钥类型 (0：算法模式 2：密钥密文 3：密钥密文有主索引 4：密钥密文主索引存储 8:cbc模式命令密文算法)
	 * @param proKey 脱卡传输保护密钥
	 * @param proKeyDisperFactor 脱卡传输保护密钥分散因子
	 * @param flag ECC密钥标识
	 * @param index 默认的存储密钥对索引号
	 * @param label 密钥标签
	 * @param encPubKey 要导入的公钥密钥对数据（即要导入的SM2加密公钥）
	 * @param encPriKey 要导入的私钥密钥对数据（即要导入的SM2加密私钥）
	 * @return encPrkInfo 密钥信息
	 * @throws TAException
	 */
	public byte[] symImportECCKeyPair_keySynchro(int encAlgModel, String proKeyType,Object proKey,String proKeyDisperFactor,int flag,int index,String label,
			byte[] encPubKey,byte[] encPriKey)throws TAException{
		proKeyType = KeyUtil.getKeyType(proKeyType);
		byte[] result = hardLib.TU_imortECCKeyPairEx(encAlgModel,Integer.parseInt(proKeyType, 16),proKey,proKeyDisperFactor,
				flag,index,label, encPubKey,encPriKey);
		return result;
	}
	
	
	/**
	 * 
	 * @Title: symmEncExportRSAkey_keySynchro
	 * @Description: 有存储索引导出RSA密钥信息,如果是无索引输出，通过ED，EF即可实现
	 * @param encAlgModel 密钥导出的算法模式
	 * @param proKeyType 脱卡传输保护密钥类型0：运算算法1：密钥密文
	 * @param proKey 脱卡传输保护密钥
	 * @param proKeyDisperFactor 脱卡传输保护密钥分散因子
	 * @param key 私钥或者E7、EI生成的密钥密文
	 * @param extendFlag 导出密钥密文方式标识位 P：导出密文带密钥扩展数据域 C：密文不带密钥扩展数据域(L5L7乱序，不支持，不用)
	 * @param padFlag 填充方式标识位 0：NO_PADDING即不填充方式 1：PKCS1PADDING即pkcs1的填充格式 2：PKCS#7方式填充
	 * @param outputFormat 密钥输出格式 0：按密钥结构中的私钥格式（一般为ASN1格式）输出 1：按明文方式输出 2：按云应用格式输出
	 * @param IV 填充类型为2(IV不填)，否则，需要填IV
	 * @return encPrkInfo 返回密钥密文信息
	 * @throws TAException
	 */
	public ArrayList<byte[]> symmEncExportRSAkey_keySynchro(int encAlgModel,String proKeyType,Object proKey,
			String proKeyDisperFactor,Object key,char extendFlag,int padFlag,int outputFormat,String IV)throws TAException{
		// The key type is converted before the checks below, so a bad type string fails first.
		proKeyType = KeyUtil.getKeyType(proKeyType);
		// outputFormat and IV are checked only when extendFlag is 'P'. Negative outputFormat
		// values pass this check.
		if (extendFlag == 'P') {
			if (outputFormat > 2) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter outputFormat<%d> Invalid.", outputFormat);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter outputFormat<%d> Invalid.", outputFormat);
			}
			// The IV length must be a multiple of 16 characters only when encAlgModel is 1. A null
			// IV fails with NullPointerException only on that path.
			if (encAlgModel==1 && (IV.length() % 16 != 0)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.", IV.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.", IV.length());
			}
		}
		// The dispersion factor must be a multiple of 32 characters, so an empty string passes and
		// null throws NullPointerException.
		if (proKeyDisperFactor.length() % 32 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		// A blank char and an empty byte array are always passed in these positions; callers
		// cannot set them.
		ArrayList<byte[]> result = hardLib.TR_encExportRSAKeyEx(encAlgModel, Integer.parseInt(proKeyType, 16),
				proKey,proKeyDisperFactor,' ',key,new byte[0],extendFlag,padFlag,outputFormat,IV);
		return result;
	}
	
	
	/**
	 * 
	 * @Title: symmEncImportRSAkey_keySynchro
	 * @Description: 支持类似于U盾的网银等应用导入非4096模数的RSA密钥对；不支持SDK应用的导入,应用可用IT实现
	 * @param encAlgModel 密钥导出的算法模式
	 * @param proKeyType 脱卡传输保护密钥类型0：运算算法1：密钥密文
	 * @param proKey 脱卡传输保护密钥
	 * @param proKeyDisperFactor 脱卡传输保护密钥分散因子
	 * @param keyIndex 存储密钥索引
	 * @param RSAkeyLable 密钥标签，索引为99时不使用
	 * @param pubKeyData 1024模数RSA密钥对公钥(模数+公钥指数)，不能为空，（如果是标准明文还须输入加密用的公钥密钥对）
	 * @param d 模数+密钥指数，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @param P 素数1，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @param Q 素数2，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @param dP 素数1，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @param dQ 素数2，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @param qInv 系数，密钥类型非标准类型该参数有效，其余参数都必须有效，不能为空
	 * @return privkeyEnc 返回密钥密文
	 * @throws TAException
	 */
	public byte[] symmEncImportRSAkey_keySynchro(int encAlgModel,String proKeyType,Object proKey,String proKeyDisperFactor,
			int keyIndex,String RSAkeyLable,byte[] pubKeyData,byte[] d,byte[] P,byte[] Q,byte[] dP,byte[] dQ,byte[] qInv)throws TAException{
		proKeyType = KeyUtil.getKeyType(proKeyType);
		if(keyIndex==99){//索引为99时清空标签
			RSAkeyLable="";
		}
		// This check runs after the label has been cleared for index 99, so it applies to every
		// index.
		if (proKeyDisperFactor.length() % 32 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		byte[] result = hardLib.TS_encImportRSAKeyEx(encAlgModel,Integer.parseInt(proKeyType, 16),proKey, 
				proKeyDisperFactor, ' ', keyIndex, RSAkeyLable, pubKeyData, d, P, Q, dP, dQ, qInv);
		return result;
	}
	
}
