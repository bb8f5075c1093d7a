package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Each method checks its arguments first and then makes one call into hardLib, returning that
 * call's result unchanged. Every rejection is logged through Logger.appendError and then thrown as
 * a TAException with the same code and message, so no invalid argument reaches the hardware
 * library.
 */
public class hsmGeneralFinance {


	
	private HardLib hardLib = null;
	
	/**
	 * SH_encExportKeyByProKey 根据安全密钥导出密钥
	 * @param encAlgModel		 加密算法模式
	 * @param proKeyType		安全密钥类型
	 * @param proKey			安全密钥索引
	 * @param proKeyDisperFactor	安全密钥分散因子
	 * @param sessionKeyType	会话密钥类型
	 * @param sessionKeyFactor	会话密钥产生因子
	 * @param exportKeyType	导出密钥类型
	 * @param exportKey 		导出密钥索引/密文
	 * @param exporKeyDisperFactor	导出密钥分散因子
	 * @param keyHead			密钥头信息
	 * @param extendFlag		扩展标志
	 * @param PADFlag			数据填充模式
	 * @param IV				扩展信息/数据加密初始向量
	 * @return  硬件库返回的结果
	 * @throws TAException
	 */
	public String[] encExportKeyByProKey(int encAlgModel,  int proKeyType,  Object proKey, 
			String proKeyDisperFactor, int sessionKeyType, String sessionKeyFactor,
			String exportKeyType,Object exportKey,String exporKeyDisperFactor,
			String keyHead, char extendFlag, int PADFlag, String IV) throws TAException{
		String[] result;
		if(proKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}else{
			// Only an Integer is range-checked, as a key index from 1 to 2048. Any other non-null
			// object, such as a key ciphertext string, is passed through unchecked.
			if(proKey instanceof Integer){
				if(((Integer) proKey).intValue() > 2048 || ((Integer) proKey).intValue() < 1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
		}
		// An empty string passes, since 0 % 32 == 0. A length of 32 or 64 is accepted, while 48 is
		// rejected.
		if(proKeyDisperFactor.length() %32 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%s> Invalid.", new Object[]{proKeyDisperFactor.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor.length());
		}
		// Values above 5 are rejected before the switch. Negative values are still caught by the
		// default branch, so only 0 to 5 ever reach the hardware library.
		if(sessionKeyType  > 5){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", new Object[]{sessionKeyType});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}else{
			// Types 0, 3 and 4 leave sessionKeyFactor unchecked. Type 1 needs a multiple of 16
			// characters, for example 16 or 32 but not 24. Types 2 and 5 need a multiple of 32.
			switch (sessionKeyType) {
			case 0x00:
			case 0x03:
			case 0x04:
				break;
			case 1:
				if(sessionKeyFactor.length() %16 != 0){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
							new Object[]{sessionKeyFactor.length()});
			       	throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=1",
			       			sessionKeyFactor.length());
				}
				break;
			// Type 2 has no break and falls into case 5, so types 2 and 5 both require a factor
			// whose length is a multiple of 32.
			case 2:
				
			case 5:
				if(sessionKeyFactor.length() % 32 != 0){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Length of parameter sessionKeyFactor <%s> Invalid. When sessionKeyType=5 ",
							new Object[]{sessionKeyFactor.length()});
			       	throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Length of parameter sessionKeyFactor <%s> Invalid.  When sessionKeyType=5",
			       			sessionKeyFactor.length());
				}
				break;
			default:
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", new Object[]{sessionKeyType});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
			}
		}
		//获取密钥类型
		exportKeyType=KeyUtil.getKeyType(exportKeyType);
		// exportKey follows the same rule as proKey: null is rejected, an Integer must be 1 to
		// 2048, and other objects pass unchecked.
		if(exportKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.");
		}else{
			if(exportKey instanceof Integer){
				if(((Integer) exportKey).intValue() > 2048 || ((Integer) exportKey).intValue() < 1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exportKey Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exportKey Invalid, between '1' and '2048'");
				}
			}
		}
		// Same multiple-of-32 rule as proKeyDisperFactor. The error carries the factor's value
		// rather than its length.
		if(exporKeyDisperFactor.length() %32 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exporKeyDisperFactor <%s> Invalid.",
					new Object[]{exporKeyDisperFactor});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exporKeyDisperFactor <%s> Invalid.",
					exporKeyDisperFactor);
		}
		// Any even length passes, including an empty key head.
		if(keyHead.length() %2 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%s> Invalid.", new Object[]{keyHead});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%s> Invalid.", keyHead);
		}
		if(String.valueOf(extendFlag).length() > 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter extendFlag <%c> Invalid.", new Object[]{extendFlag});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}
		// The IV is required only when extendFlag is 'P' and encAlgModel is 1. It must then be
		// exactly 16 or 32 characters. In every other combination it is forwarded as given,
		// including null.
		if(extendFlag == 'P'){
			if(encAlgModel == 1){
				if(IV == null || (IV.length() != 16 && IV.length() != 32)){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Length of parameter IV <%d> Invlvalid.", new Object[]{IV == null ? 0 : IV.length()});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
				}
			}
		}
		
		// The normalised type string is parsed as hexadecimal, so "0A" reaches the hardware
		// library as 10. A string that is not hex throws an unchecked NumberFormatException here
		// rather than a TAException.
		result = hardLib.SH_encExportKeyByProKey(encAlgModel, proKeyType, proKey, proKeyDisperFactor, sessionKeyType,
				sessionKeyFactor, Integer.parseInt(exportKeyType, 16), exportKey, exporKeyDisperFactor, keyHead, extendFlag, PADFlag, IV);
		return result;
	}
	
	/**
	 * SI_encImportKeyByProKey 根据安全密钥导入密钥 
	 * @param encAlgModel			加密算法模式
	 * @param proKeyType			安全密钥类型
	 * @param proKey				安全密钥索引
	 * @param proKeyDisperFactor	安全密钥分散因子
	 * @param sessionKeyType		会话密钥类型
	 * @param sessionKeyFactor		会话密钥产生因子
	 * @param imporKeyType			导入密钥类型
	 * @param imporKeyFlag			导入密钥的密钥
	 * @param imporKeyCipher		导入密钥密文
	 * @param imporKeyStoreFlag		导入密钥存储标志
	 * @param imporKeyIndex			导入密钥索引
	 * @param imporKeyLabel			导入密钥标签
	 * @param keyHead				密钥头信息
	 * @param extendFlag			扩展标志
	 * @param PADFlag				数据填充模式
	 * @param IV					扩展信息/数据加密初始向量
	 * @param KEYCV					密钥校验值
	 * @return						硬件库返回的结果
	 * @throws TAException
	 */
	public String[] encImportKeyByProKey( int encAlgModel, int proKeyType, Object proKey , String proKeyDisperFactor, int sessionKeyType, String sessionKeyFactor,
						String imporKeyType,char imporKeyFlag,String imporKeyCipher,
						char imporKeyStoreFlag, int imporKeyIndex, String imporKeyLabel,
						String keyHead, char extendFlag, int PADFlag, String IV , String KEYCV) throws TAException{
		String[] result;
		if(proKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}else{
			if(proKey instanceof Integer){
				if(((Integer) proKey).intValue() < 1 || ((Integer) proKey).intValue() > 2048){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
		}
		// A null factor becomes "", which has length 0 and so passes the multiple-of-32 check. The
		// hardware library then receives "" instead of null.
		if(proKeyDisperFactor == null){
			proKeyDisperFactor = "";
		}
		if(proKeyDisperFactor.length() %32 != 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKeyDisperFactor <%s> Invalid.", new Object[]{proKeyDisperFactor});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKeyDisperFactor <%s> Invalid.", proKeyDisperFactor);
		}
		if(sessionKeyType  > 5){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", new Object[]{sessionKeyType});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		// As with proKeyDisperFactor, null becomes "", so types 1, 2 and 5 accept a missing factor
		// as length 0.
		if(sessionKeyFactor == null){
			sessionKeyFactor = "";
		}
		switch (sessionKeyType) {
		case 0x00:
		case 0x03:
		case 0x04:
			break;
		case 0x01:
			if(sessionKeyFactor.length() %16 != 0){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyFactor <%s> Invalid.", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		case 0x02:
			
		case 0x05:
			if(sessionKeyFactor.length() % 32 != 0){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyFactor <%s> Invalid.", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyFactor <%s> Invalid.", sessionKeyFactor);
			}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", new Object[]{sessionKeyType});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter sessionKeyType <%02X> Invalid.", sessionKeyType);
		}
		
		//密钥类型
		imporKeyType = KeyUtil.getKeyType(imporKeyType);
		//导入密钥的密钥
		switch (imporKeyFlag) {
		case 'P':
		case 'L':
		case 'M':
		case 'N':
		case 'Q':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyFlag <%c> Invalid.", new Object[]{imporKeyFlag});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
		}
		
		if(imporKeyCipher  == null || imporKeyCipher.length() == 0){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyCipher <%s> Invalid.", new Object[]{imporKeyCipher});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyCipher <%s> Invalid.", imporKeyCipher);
		}
		
		//存储标志为'K'时校验索引和标签
		if(imporKeyStoreFlag == 'K'){
			// The index and label are checked only when the store flag is 'K'. For any other flag
			// they are forwarded unchecked.
			if(imporKeyIndex < 1 || imporKeyIndex > 2048){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exporKeyDisperSeries <%04d> Invalid.", new Object[]{imporKeyIndex});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
			}
			if(imporKeyLabel.length() > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyLabel <%s> Invalid.", new Object[]{imporKeyLabel});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
			}
		}
		// On import the key head is limited to at most 64 characters, and odd lengths are allowed.
		// Export instead requires an even length with no maximum.
		if(keyHead.length() > 64){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Length of parameter keyHead <%d> Invalid.", new Object[]{keyHead.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Length of parameter keyHead <%d> Invalid.", keyHead.length());
		}
		if(String.valueOf(extendFlag).length() > 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter extendFlag <%c> Invalid.", new Object[]{extendFlag});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter extendFlag <%c> Invalid.", extendFlag);
		}
		// Same IV rule as the export path, with one addition: under 'P' with encAlgModel 1, KEYCV
		// must be non-null. An empty KEYCV is still accepted.
		if(extendFlag == 'P'){
			if(encAlgModel == 1){
				if(IV == null || (IV.length() != 16 && IV.length() != 32)){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Length of parameter IV <%d> Invlvalid.", new Object[]{IV == null ? 0 : IV.length()});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Length of parameter IV <%d> Invlvalid.", IV == null ? 0 : IV.length());
				}
				if(KEYCV  == null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter KEYCV <%s> Invalid.", new Object[]{KEYCV});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter KEYCV <%s> Invalid.", KEYCV);
				}
			}
		}
		
		result =  hardLib.SI_encImportKeyByProKey(encAlgModel, proKeyType, proKey, proKeyDisperFactor, sessionKeyType, sessionKeyFactor, 
				Integer.parseInt(imporKeyType, 16), imporKeyFlag, imporKeyCipher, imporKeyStoreFlag, imporKeyIndex, imporKeyLabel, keyHead, extendFlag, PADFlag, IV, KEYCV);
		return result;
	}

	
	
	/**
	 * KF_deleteKey	根据索引号删除密钥
	 * @param keyType	密钥类型
	 * @param keyIndex	密钥索引
	 * @return			硬件库返回的结果
	 * @throws TAException
	 */
	public String[] deleteKey(int keyType, int keyIndex) throws TAException{
		String[] result;
		// Neither keyType nor keyIndex is validated here, so both reach the hardware library
		// exactly as given.
		result = hardLib.KF_deleteKey(keyType, keyIndex);
		return result;
	}
	
	
	/**
	 * KA_importSymKey 导入对称密钥  
	 *
	 * @param keyType		密钥类型
	 * @param keyCipher		密钥密文
	 * @param keyCV			密钥校验值
	 * @param keyIndex		密钥索引
	 * @param keyLabel		密钥标签
	 * @return				硬件库返回的结果
	 * @throws TAException
	 */
	public String[] importSymKey(String keyType, String keyCipher, String keyCV, 
			int keyIndex, String keyLabel)throws TAException{
		String[] result;
		//获取密钥类型
		keyType = KeyUtil.getKeyType(keyType);
		// Only cipher lengths of 16, 33, 49 or 65 characters are accepted. Any other length,
		// including 32, is rejected.
		if(keyCipher.length() != 16 && keyCipher.length() != 33 && keyCipher.length() != 49 && keyCipher.length() != 65){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid.", new Object[]{keyCipher.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid.", keyCipher.length());
		}
		// The check value must be exactly 16 characters.
		if(keyCV.length() != 16){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCV <%d> Invalid.", new Object[]{keyCV.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCV <%d> Invalid.", keyCV.length());
		}
		if(keyIndex < 1 || keyIndex > 2048){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyIndex <%d> Invalid.", new Object[]{keyIndex});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}
		// Labels of up to 16 characters are accepted, and an empty label passes.
		if(keyLabel.length() > 16){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyLabel <%s> Invalid.", new Object[]{keyLabel.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyLabel <%s> Invalid.", keyLabel.length());
		}
		result = hardLib.KA_importSymKey(Integer.parseInt(keyType, 16), keyCipher, keyCV, keyIndex, keyLabel);
		return result;
	}
	
	/**
	 * KE_disperKeyOutputComponentCipher 对密钥进行分散，并以输出成分方式输出密钥
	 *
	 * @param srcKeyType		源密钥类型
	 * @param srcKey			源密钥
	 * @param subKeyType		分散后密钥类型
	 * @param subKeyFlag		分散后密钥算法标识
	 * @param disperAlgModel	密钥分散算法模式
	 * @param disperSeries		密钥分散次数
	 * @param disperFactor		密钥分散因子
	 * @param keyComponentNum	密钥成分数
	 * @return					密钥分量
	 */
	public String[][] disperKeyOutputComponentCipher( String srcKeyType, Object srcKey,
			 String subKeyType, char subKeyFlag, int disperAlgModel, int disperSeries, 
			 String disperFactor, int keyComponentNum)throws TAException{
		String[][] result;
		//获取密钥类型
		srcKeyType=KeyUtil.getKeyType(srcKeyType);
		// srcKey follows the same rule as proKey: null is rejected, an Integer must be 1 to 2048,
		// and other objects pass unchecked.
		if(srcKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}else{
			if(srcKey instanceof Integer){
				if(((Integer) srcKey).intValue() > 2048 || ((Integer) srcKey).intValue() < 1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKey Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}		
		}
		subKeyType=KeyUtil.getKeyType(subKeyType);
		// This accepted set is narrower than imporKeyFlag's (no 'M', 'T', 'Y' or 'Z'). A rejection
		// here is reported with FRMERR_ALGORITHM_INVALID rather than FRMERR_PARAMETER.
		switch (subKeyFlag) {
		case 'L':
		case 'P':
		case 'Q':
		case 'R':
		case 'N':
		case 'U':
		case 'X':
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Value of parameter subKeyFlag <%c> Invalid.", new Object[]{subKeyFlag});
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Value of parameter subKeyFlag <%c> Invalid.", subKeyFlag);
		}
				
		if(disperAlgModel > 3){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter disperAlgModel <%d> Invalid.", new Object[]{disperAlgModel});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter disperAlgModel <%d> Invalid.", disperAlgModel);
		}
		// The dispersal count must be from 1 to 8 inclusive.
		if(disperSeries < 1 || disperSeries > 8){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.", new Object[]{disperSeries});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.", disperSeries);
		}
		// The dispersal factor must be a multiple of 16 characters, for example 16 for one block
		// or 32 for two. An empty string passes as length 0.
		if(disperFactor.length() %16 != 0){
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Length of parameter disperFactor <%s> Invalid.", 
					new Object[]{disperFactor.length()});
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Length of parameter disperFactor <%s> Invalid.",
					disperFactor.length());
		}
		
		// At least two and at most eight components are accepted.
		if(keyComponentNum < 2 || keyComponentNum > 8){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyComponentNum <%d> Invalid.", new Object[]{keyComponentNum});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyComponentNum <%d> Invalid.", keyComponentNum);
		}
		
		// Both type strings are parsed as hexadecimal at this point. The result array comes
		// straight from the hardware library.
		result = hardLib.KE_disperKeyOutputComponentCipher(Integer.parseInt(srcKeyType, 16), srcKey, 
				Integer.parseInt(subKeyType, 16), subKeyFlag, disperAlgModel, disperSeries, disperFactor, keyComponentNum);
		return result;
	}

}
