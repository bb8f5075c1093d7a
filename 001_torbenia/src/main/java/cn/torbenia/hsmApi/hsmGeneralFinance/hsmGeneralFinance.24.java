package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

// Wrapper methods that check arguments and forward calls to the hardware library for device file storage, symmetric and asymmetric key transfer and export, ECC and RSA encryption, signing and verification, blockchain key derivation, and PIN offset handling.
public class hsmGeneralFinance{

	/**
	 * Every method dereferences this field without a check, so it must be non-null before any
	 * call. Only finalize tests it for null.
	 */
	private HardLib hardLib;

	/**
	 * Creates a device file. A null or empty name is logged and rejected with
	 * FRMERR_PARAMETER_NULL. A null password is sent as an empty string, so the hardware library
	 * never receives null.
	 */
	public boolean createFile(String fileName,String passsword)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			// The same null-to-empty password rule is used in every file method here, so a null
			// password and "" reach the library identically.
			if(passsword==null)
			{
				passsword="";
			}
			boolean flag=hardLib.ZS_createFile(fileName,passsword);
			return flag;
		}
		
	}
	/**
	 * Reads into the caller's buffer starting at offest and returns the count from the library.
	 * The offset check runs only after the read has happened.
	 */
	public int readFileLength(String fileName,String passsword,int offest,byte[] read)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			if(passsword==null)
			{
				passsword="";
			}
			int result=hardLib.ZT_readFile(fileName,passsword,offest,read);
			// An offset larger than the returned count is rejected. For example, offest 10 with a
			// result of 8 throws FRMERR_PARAMETER_LENGTH, while offest 8 with a result of 8 is
			// returned.
			if(offest>result)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The offest is error.", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "The offest is error.");
			}
			
			return result;
		}
		
	}
	/**
	 * Returns the whole file as the library gives it. There is no offset or length to check here.
	 */
	public byte[] readFile(String fileName,String passsword)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			if(passsword==null)
			{
				passsword="";
			}
			byte[] result=hardLib.ZT_readFile(fileName,passsword);
			return result;
		}
		
	}
	/**
	 * Returns the count from ZU_writeFile unchanged. offest and indata are not checked at this
	 * level.
	 */
	public int writeFile(String fileName,String passsword,int offest,byte[] indata)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			if(passsword==null)
			{
				passsword="";
			}
			int num=hardLib.ZU_writeFile(fileName, passsword, offest, indata);
			return num;
		}
		
	}
	public boolean deleteFile(String fileName,String passsword)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			if(passsword==null)
			{
				passsword="";
			}
			boolean flag=hardLib.ZV_deleteFile(fileName,passsword);
			return flag;
		}
		
	}
	/**修改文件密码
	 */
	public boolean updateFilePwd(String fileName,String passsword,String newPasssword)throws TAException
	{
		if(fileName==null||fileName.equals(""))
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "The filename cannot be null.");
		}
		else
		{
			if(passsword==null)
			{
				passsword="";
			}
			// Both the old and the new password default to empty when null, so "no password" can
			// be set or cleared this way.
			if(newPasssword==null)
			{
				newPasssword="";
			}
			boolean flag=hardLib.ZW_updateFile(fileName, passsword, newPasssword);
			return flag;
		}
		
	}
	/**枚举文件
	 */
	public ArrayList<byte[]> enumerateFile()throws TAException
	{
		return hardLib.ZX_enumerateFile();
	}

	/**获取公钥信息
	 * @param algorithm 算法（0或1）
	 * @param index 索引（1-64）
	 */
	public ArrayList<String> getkeyInfo(int algorithm, int index) throws TAException {
		// algorithm must be 0 or 1 and index must be 1 to 64 inclusive. Unlike the file methods,
		// these failures are thrown without a Logger entry.
		if(algorithm < 0 || algorithm > 1)
		{
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"The algorithm is error.");
		}
		if(index < 1 || index > 64)
		{
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"The index is error.");
		}
		return hardLib.TP_getPublickeyInfo(algorithm, index);
	}

	/**AES_GCM_ENC
	 * @param keyType ：密钥类型
	 * @param key ：String的是 密钥ENC_key , int的是密钥索引
	 * @param disperFactor ：导入密钥分散因子
	 * @param sessionType ：密钥向量索引或密钥方案
	 * @param sessionFactor ：会话密钥分散因子
	 * @param inData ：待加密数据
	 * @param algType ：加密模式       
	 * @param generalIVType ：IV长度处理模式
	 * @param ivLen ： IV域长度
	 * @param iv ：IV域数据
	 * @param addIden ：单独认证数据域标识
	 * @param addData ：AAD域 数据
	 * @param TAGLen ： 认证域长度
	 */
	public ArrayList<Object> AES_GCM_ENC(String keyType, Object key, String disperFactor, int sessionType,String sessionFactor, byte[] inData, int algType, int generalIVType, int ivLen, String iv, int addIden, byte[] addData,  int TAGLen)throws TAException
	{
		return hardLib.AES_GCM_ENC_LA(keyType, key, disperFactor, sessionType, sessionFactor, inData, algType, generalIVType, ivLen, iv, addIden, addData, TAGLen);
	}

	/**AES_GCM_DEC
	 * @param key ：ENC_key是密钥， int类型是 密钥索引
	 * @param disperFactor ：导入密钥分散因子
	 * @param sessionType ：密钥向量索引或密钥方案
	 * @param sessionFactor ：会话密钥分散因子
	 * @param inData ：加密数据
	 * @param algType ：GCM模式
	 * @param iv ：IV域数据
	 * @param addIden ：单独认证数据域标识
	 * @param addData ：AAD域 数据
	 * @param TAG ：认证域数据
	 */
	public byte[] AES_GCM_DEC(Object key, String disperFactor, int sessionType,String sessionFactor, byte[] inData, int algType, String iv, int addIden, byte[] addData,  String TAG)throws TAException
	{
		return hardLib.AES_GCM_DEC_LB(key, disperFactor, sessionType, sessionFactor, inData, algType, iv, addIden, addData, TAG);
	}

	/**将源密钥加密的数据转为目标密钥加密
	 */
	public ArrayList<Object> symmTransferAsymm(String srcKeyType, Object srcKey, String srcDeriveFactor, byte[] srcCipherData, int srcAlgType, String srcIV, int srcAddIden, byte[] srcAddData,  String srcTag, String distKeyType, Object distKey, String distDeriveFactor, int distAlgType, int distGeneralIVType, int distIvLen, String distIv, int distAddIden, byte[] distAddData, int distTagLen) throws TAException{
		// Both key types are parsed directly as hexadecimal without KeyUtil.getKeyType. For
		// example, "1A" becomes 26. A null or non-hex string throws NumberFormatException before
		// the device is called.
		ArrayList<Object> result =  hardLib.symmTransferAsymm_ZJ(Integer.parseInt(srcKeyType, 16), srcKey, srcDeriveFactor, srcCipherData, srcAlgType, srcIV, srcAddIden, srcAddData, srcTag, Integer.parseInt(distKeyType, 16), distKey, distDeriveFactor, distAlgType, distGeneralIVType, distIvLen, distIv,distAddIden, distAddData, distTagLen);
		return result;
	}


	/**RSA私钥解密和导入对称密钥
	 */
	public String[] rsaImportSymmKey(Object rsaPrivateKey, int paddingMode, int MgfHashAlg, byte[] OAEPdata, String tarKeyType, char tarKeyAlg, int tarKeyIndex, String tarKeyTag, String tarKeyCV, byte[] tarKeyCipher) throws TAException
	{
		// tarKeyType must already be a hex string. "10" is sent as 16, not as ten.
		return hardLib.rsaImportSymmKey_TW(rsaPrivateKey, paddingMode, MgfHashAlg, OAEPdata, Integer.parseInt(tarKeyType, 16), tarKeyAlg, tarKeyIndex, tarKeyTag, tarKeyCV, tarKeyCipher);
	}

	/**将源密钥加密的数据转为RSA公钥加密
	 */
	public byte[] symmTransferRSAEnc(String srcKeyType, Object srcKey, String srcDeriveFactor, byte[] srcCipherData, int srcAlgType, String srcIV, int srcAddIden, byte[] srcAddData, String srcTag, Object rsaKey, int rsaPadding, int rsaMgfHashAlg, byte[] OAEPdata)throws TAException
	{
		return hardLib.symmTransferRSAEnc_ZK(Integer.parseInt(srcKeyType, 16), srcKey, srcDeriveFactor, srcCipherData, srcAlgType, srcIV, srcAddIden, srcAddData, srcTag, rsaKey, rsaPadding, rsaMgfHashAlg, OAEPdata);
	}




	/**rsa公钥加密传对称密钥算法
	 * @param RsaPublicKey RSA公钥索引（int）或公钥（byte[]）
	 */
	public Object[] rsaExportSymmKey(Object RsaPublicKey,int paddingMode,int MgfHashAlg,byte[] OAEPdata,byte[] publickeyAuthData,String tarKeyType,Object tarKey,String tarKeyDeriveFactor)throws TAException
	{
		byte[] rsaPublicKey = null;
		// An Integer is treated as a key index and fetched as key bytes first. This lets the MAC
		// and the export below both work on the same byte array. Any type other than Integer or
		// byte[], including null, is logged and rejected.
		if(RsaPublicKey instanceof Integer)
		{
			rsaPublicKey = hardLib.ER_getRsaPublicKey((Integer)RsaPublicKey);
		}
		else
		{
			if(RsaPublicKey instanceof byte[])
			{
				rsaPublicKey = (byte[])(byte[])RsaPublicKey;
			}
			else
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.");
			}
		}
		
		// The MAC is produced from these same key bytes and the auth data before the export.
		// rsaExportSymmKey_TV takes that mac as an argument, so this order cannot be reversed.
		byte[] mac = hardLib.EO_produceRSAMAC(1, rsaPublicKey, publickeyAuthData);

		// The type is normalized by KeyUtil first, and the result must parse as hex on the next
		// call.
		tarKeyType=KeyUtil.getKeyType(tarKeyType);

		Object[] result=hardLib.rsaExportSymmKey_TV(rsaPublicKey, paddingMode, MgfHashAlg,  OAEPdata,  publickeyAuthData, mac, Integer.parseInt(tarKeyType, 16), tarKey, tarKeyDeriveFactor);

		return result;
	}

	/**使用对称密钥加密导出ECC密钥对
	 * @param proKey 保护密钥，索引时取值1-2048
	 */
	public ArrayList<byte[]> symEncExportECCKey(int encAlgModel, String proKeyType ,
                                                Object proKey ,String proKeyDisperFactor,int CurveFlag,int SM2KeyIndex,byte[] publicKey,
                                                byte[] privateKey)throws TAException
	{
		// Without this check a null proKey would skip the range test below, because null is not an
		// instance of Integer, and it would go to the device unchecked.
		if(proKey==null)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		
		// Only an Integer index is range-checked, to 1..2048 inclusive. Any other non-null object
		// is passed through as is.
		if(proKey instanceof Integer)
		{
			if(((Integer)proKey) > 2048 || ((Integer)proKey) < 1)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter proKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter proKey Invalid, between '1' and '2048'");
			}
		}
		proKeyType=KeyUtil.getKeyType(proKeyType);
		ArrayList<byte[]> result=hardLib.TT_encExportECCKey(encAlgModel, Integer.parseInt(proKeyType,16), proKey, proKeyDisperFactor, CurveFlag, SM2KeyIndex, publicKey, privateKey);
		
		return result;
	}
	
	/**对称密钥加密导入ECC密钥对
	 * @param proKey 保护密钥，索引时取值1-2048
	 */
	public byte[] symImportECCKeyPair(int encAlgModel, String proKeyType ,
                                      Object proKey ,String proKeyDisperFactor, int CurveFlag,int storeIndex,
                                      String storeLabel,byte[] publicKey, byte[] privateKey)throws TAException
	{ 
		proKeyType=KeyUtil.getKeyType(proKeyType);
		// This null check comes after the first getKeyType call, so KeyUtil runs even when proKey
		// is null.
		if(proKey==null)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		
		if(proKey instanceof Integer)
		{
			// A range failure here is reported as FRMERR_PARAMETER, whereas symEncExportECCKey
			// uses FRMERR_PARAMETER_VALUE. Callers matching on the code see different values for
			// the same check.
			if(((Integer)proKey) > 2048 || ((Integer)proKey) < 1)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter proKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
			}
		}
		proKeyType=KeyUtil.getKeyType(proKeyType);
		byte[] result=hardLib.TU_imortECCKeyPair(encAlgModel, Integer.parseInt(proKeyType,16), proKey, proKeyDisperFactor, CurveFlag, storeIndex, storeLabel, publicKey, privateKey);
		
		return result;
	}
	
	/**私钥解密PEPK密钥算法
	 */
	public byte[] DecPEPKAlg(Object myECCPrivateKey , byte[] EndSideECCPublicKey ,
                              String HKDF, int privateKeyAlg, byte[] privateKeyCipher) throws TAException
	{
		return hardLib.DecPEPKAlg( myECCPrivateKey ,  EndSideECCPublicKey ,  HKDF,  privateKeyAlg,  privateKeyCipher);
	}
	
	/**对数据进行ECC加密
	 */
	public ArrayList<byte[]> eciesDataEncrypt(int curveFlag, Object EccPublicKey,int KDFHash,
                                                    int symmFlag,String Adata,String IV,byte[] SharedinfoS1,int HmacFlag,
                                                    int Hmac,byte[] SharedinfoS2,int Padding,byte[] indata)throws TAException
	{
		// The third argument is fixed at 0 here. In eciesDataDecrypt the same position carries the
		// caller's private key.
		return hardLib.EL(curveFlag, EccPublicKey, 0, KDFHash, 
				symmFlag, Adata, IV, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, Padding, indata);
	}
	/**对数据进行ECC解密
	 */
	public byte[] eciesDataDecrypt(int curveFlag, Object EccPublicKey, Object oneselfEccPrivateKey,int KDFHash,
                                         int symmFlag,String Adata,String IV,byte[]TAG,byte[] SharedinfoS1,int HmacFlag,
                                         int Hmac,byte[]SharedinfoS2,String D,int Padding,byte[] cipher)throws TAException
	{
		return hardLib.EM(curveFlag, EccPublicKey, oneselfEccPrivateKey, KDFHash, symmFlag, Adata, IV, TAG, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, D, Padding, cipher);
	}
	
	/**ecc密钥协商
	 */
	public String eccKeyAgreement(int CurveFlag, int keyAlg, Object key, byte[] objectPublicKey, char type) throws TAException
	{
		return hardLib.T4_sessionKey(CurveFlag, keyAlg, key, objectPublicKey, type);
	}

	/**SM2密钥交换协议导出	SM2key agreement
	 * @param model	ECC算法模式
	 * @param otherID	对方SM2 ID
	 * @param otherPublicKey	对方SM2公钥
	 * @param temporaryPublicKey	对方的临时公钥
	 * @param publicKey	公钥标识，公钥索引或外部公钥
	 * @param privateKey	私钥标识，私钥索引或外部私钥
	 * @param ownID	用户自己的SM2 ID
	 * @param ownPublicKey	用户本端的SM2公钥
	 * @param ownTemporaryPrivateKey	用户本端的临时私钥
	 * @param LK	协商密钥长度
	 */
	public byte[] sm2KeyAgreement(int model, byte[] otherID, byte[] otherPublicKey, byte[] temporaryPublicKey, Object publicKey, Object privateKey, byte[] ownID, byte[] ownPublicKey, byte[] ownTemporaryPrivateKey, int LK) throws TAException
	{
		return hardLib.E9_sessionKey(model, otherID, otherPublicKey, temporaryPublicKey, publicKey, privateKey, ownID, ownPublicKey, ownTemporaryPrivateKey, LK);
	}

	
	/**生成区块链根密钥
	 */
	public ArrayList<String> generateRootKey(int keyCipherLeng , String keyCipher, byte[] seed)throws TAException
	{
		return hardLib.B1_generateRootKey( keyCipherLeng ,   keyCipher,  seed);
	}
	
	/**产生区块链子密钥
	 * @param parentKeyType	父密钥类型
	 * @param parentKeyCipher	父密钥密文
	 * @param seed	派生种子
	 */
	public ArrayList<String> deriveKeyWithBlockchain(int parentKeyType, String parentKeyCipher, String seed) throws TAException
	{
		return hardLib.B2_deriveSubkey(parentKeyType, parentKeyCipher, seed);
	}
	
	/**使用区块链密钥对数据进行签名
	 */
	public byte[] signatureWithBlockchain(String privateKey, byte[] data , int code) throws TAException
	{
		return hardLib.B3(privateKey, data, code);
	}

	/**使用区块链密钥验证签名
	 */
	public boolean verifyWithBlockchain(String publicKey, byte[] data, int code, byte[] signResult) throws TAException
	{
		return hardLib.B4(publicKey, data, code, signResult);
	}
	
	
	/**生成RSA签名(扩展接口)
	 * @param rsaKeyIndex 密钥
	 */
	public byte[] genRsaSignatureEx(int hashFlag, int paddingMode, int MGFHashFlag,  int pssSaltLength,byte[] indata,Object rsaKeyIndex) throws TAException{
		byte[] result = null;
		// The fixed 'K' is passed ahead of the key argument on every call. A null or zero-length
		// signature is turned into FRMERR_CHECK instead of being returned.
		result = hardLib.EW(hashFlag, paddingMode, MGFHashFlag,  pssSaltLength,indata,'K',rsaKeyIndex);
		if(null!=result && result.length!=0){
			return result;
		}else{
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		}
	}
	
	/**验证RSA签名(扩展接口)
	 * @param rsaKeyIndex 密钥
	 */
	public boolean verifyRsaSignatureEx(int hashFlag,int paddingMode,int MGFHashFlag,byte[] oaep,int pssSaltLength,byte[] indata,Object rsaKeyIndex,byte[] signature) throws TAException{
		boolean result = false;
		// The boolean from EY is returned without any further check, so a failed verification
		// comes back as false rather than as an exception.
		result = hardLib.EY(hashFlag, paddingMode, MGFHashFlag, oaep,pssSaltLength, indata, signature, 'K', rsaKeyIndex);
		return result;
	}

	/**产生RSA公钥MAC
	 * @param AuthenticationData 认证数据（不超过128字节）
	 */
	public byte[] generalRSApublicKeyMACEx(Object rsaPublicKey, byte[] AuthenticationData) throws TAException{
		// A null auth value is replaced by an empty array, so a MAC over no data is still
		// produced.
		if(AuthenticationData == null){
			AuthenticationData = new byte[0];
		}
		// Up to 128 bytes are accepted. 128 passes and 129 is logged and rejected with
		// FRMERR_PARAMETER_LENGTH.
		if(AuthenticationData.length > 128){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",new Object[]{AuthenticationData.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.length);
		}
		return hardLib.EO(1, rsaPublicKey, AuthenticationData);
	}
	
	/**产生SM2公钥MAC
	 * @param AuthenticationData 认证数据（不超过128字节）
	 */
	public byte[] generalSM2publicKeyMACEx(Object sm2PublicKey, byte[] AuthenticationData) throws TAException
	{
		if(AuthenticationData == null){
			AuthenticationData = new byte[0];
		}
		if(AuthenticationData.length > 128){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",new Object[]{AuthenticationData.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter AuthenticationData.length <%d> Faild. ",AuthenticationData.length);
		}
		// Same 0..128-byte rule as the RSA variant, but TQ is called with 7 instead of EO with 1.
		return hardLib.TQ(7,sm2PublicKey, AuthenticationData);
	}
	
	/**RSA公钥导出对称密钥扩展
	 * @param RsaPublicKey	RSA公钥对象（RSA公钥索引或公钥对象）
	 * @param keyType	派生密钥类型
	 * @param symmKey	对称密钥
	 * @param deriveFactor	派生参数
	 * @param publickeyAuthData	产生的公钥的附加数据
	 */
	public Object[] rsaExportSymmkeyEx(Object RsaPublicKey,String keyType,Object symmKey,String deriveFactor,byte[] publickeyAuthData)throws TAException{
		// publickeyAuthData goes to EO unchanged. The null default and the 128-byte limit of
		// generalRSApublicKeyMACEx do not apply here. The same data and its MAC are passed on to
		// TV together.
		byte[] mac = hardLib.EO(1, RsaPublicKey, publickeyAuthData);
		keyType = KeyUtil.getKeyType(keyType);
		Object[] result = hardLib.TV(RsaPublicKey, publickeyAuthData, mac, 1, Integer.parseInt(keyType, 16), symmKey, deriveFactor);
		return result;
	}
	
	/**SM2密钥封套导出对称密钥扩展
	 * @param sm2PublicKey	SM2公钥
	 * @param keyType	派生密钥类型
	 * @param symmKey	对称密钥
	 * @param deriveFactor	派生参数
	 * @param publickeyAuthData	产生的公钥的附加数据
	 */
	public String[] sm2ExportSymmkeyEx(Object sm2PublicKey,String keyType,Object symmKey,String deriveFactor,byte[] publickeyAuthData)throws NumberFormatException, TAException{
		// The value 7 is given both to TQ for the MAC and to TX for the export. The same auth data
		// and the mac from this call travel together into TX.
		byte[] mac = hardLib.TQ(7, sm2PublicKey, publickeyAuthData);
		keyType = KeyUtil.getKeyType(keyType);
		String[] result = hardLib.TX(7, Integer.parseInt(keyType, 16), symmKey, deriveFactor, sm2PublicKey, publickeyAuthData, mac);
		return result;
	}

	/**获取设备性能
	 */
	public String[] getDevicePerformance(int dataType) throws TAException
	{
		return hardLib.NR(dataType);
	}
	
	/**AES_GCM加密数据
	 * @param encFlag	封装密钥算法
	 * @param symFlag	密钥类型
	 * @param enc_key	加密密钥
	 * @param deriveFactor	加密密钥扩散因子
	 * @param sessionKeyFlag	会话密钥类型
	 * @param session_key	会话密钥
	 * @param indata	待加密数据
	 * @param padding	模式
	 * @param ivLengthFlag	IV域长度生成方式
	 * @param ivLength	IV长度
	 * @param IV	IV
	 * @param ADD	认证数据
	 * @param tagLength	TAG长度
	 */
	public ArrayList<byte[]> AES_GCM_Enc(int encFlag, String symFlag, Object enc_key, String deriveFactor, int sessionKeyFlag ,String session_key, byte[] indata, int padding, int ivLengthFlag, int ivLength, String IV, byte[] ADD, int tagLength) throws TAException
	{
		// symFlag is normalized by KeyUtil and then parsed as hex. For example, a normalized "0B"
		// is sent as 11.
		symFlag=KeyUtil.getKeyType(symFlag);
		return hardLib.LE_AES_GCM_EncryptData( encFlag,  Integer.parseInt(symFlag, 16), enc_key,  deriveFactor,  sessionKeyFlag ,  session_key,  indata,  padding,  ivLengthFlag,  ivLength,  IV,  ADD,  tagLength);
	}
	
	/**AES_GCM解密数据
	 * @param encFlag	封装密钥算法
	 * @param symFlag	密钥类型
	 * @param enc_key	加密密钥
	 * @param deriveFactor	加密密钥扩散因子
	 * @param sessionKeyFlag	会话密钥类型
	 * @param session_key	会话密钥
	 * @param indata	待解密数据
	 * @param padding	模式
	 * @param IV	IV
	 * @param ADD	认证数据
	 * @param TAG	TAG域数据
	 * @return	明文数据
	 */
	public byte[] AES_GCM_Dnc(int encFlag, String symFlag, Object enc_key, String deriveFactor, int sessionKeyFlag ,String session_key, byte[] indata, int padding, String IV, byte[] ADD, byte[] TAG) throws TAException
	{
		// Same key-type handling as AES_GCM_Enc, so a type string accepted there is treated the
		// same here.
		symFlag=KeyUtil.getKeyType(symFlag);
		return hardLib.LD_AES_GCM_DecryptData( encFlag,  Integer.parseInt(symFlag, 16), enc_key,  deriveFactor,  sessionKeyFlag ,  session_key,  indata,  padding,   IV,  ADD,  TAG);
	}
	/**x509包装PKCS7Envelope
	 */
	public byte[] encryptP7Envelope(int AlgId,int symAlgId,byte[] inData,byte[] x509Cert) throws TAException
	{
		return hardLib.Pkcs7Envelope_C7(AlgId, symAlgId, inData, x509Cert);
	}
	/**解密P7数字信封
	 */
	public byte[] decryptP7Envelop(int AlgId, byte[] privateKey, byte[] inData) throws TAException
	{
		return hardLib.C8(AlgId, privateKey, inData);
	}

	/**P7签名封套
	 */
	public byte[] p7Sign(int eccFlag, Object PrivateKey, int dataType, byte[] signData, int cerType, byte[] cert, int signatureFlag) throws TAException
	{
		return hardLib.AE(eccFlag, PrivateKey, dataType, signData, cerType, cert, signatureFlag);
	}

	/**P7解包验签
	 * @return (验证成功返回true, 验证失败返回false)
	 */
	public boolean p7VerifySign(int eccFlag, int signatureFlag, int signDataType, byte[] signData, int signType, byte[] p7Data) throws TAException
	{
		return hardLib.AF(eccFlag, signatureFlag, signDataType, signData, signType, p7Data);
	}

	@Override
	public void finalize()
	{
		// The library is released only if one was set. Calling this on an instance with no hardLib
		// does nothing.
		if(hardLib != null){
			hardLib.finalize();
		}
	}

	/**生成PINOFFSET
	 */
	public String generatePINOFFSET(Object zpkKey,String pinCipher ,int pinCheckLen ,String accNumber,String tdesTWPin,String SM4TWPin) throws TAException
	{
		return hardLib.DU(zpkKey , pinCipher ,pinCheckLen ,accNumber ,tdesTWPin,SM4TWPin);
	}

	/**PINOFFSET校验
	 */
	public boolean verifyPINOFFSET(String zpkKeyType, Object zpkKey,Object pvkKey ,String pinCipher ,int pinBlockType ,int pinCheckLen,
								   String accNumber,String tdesTWPin,String SM4TWPin,String PINOFFSET )throws TAException
	{
		// Only zpkKeyType is normalized and parsed as hex. pvkKey and zpkKey are passed through as
		// objects, and the fixed 12 is sent on every call regardless of the arguments.
		zpkKeyType=KeyUtil.getKeyType(zpkKeyType);
		return hardLib.DV(Integer.parseInt(zpkKeyType, 16), zpkKey ,pvkKey,12,pinCipher , pinBlockType, pinCheckLen, accNumber, tdesTWPin, SM4TWPin, PINOFFSET);
	}

}
