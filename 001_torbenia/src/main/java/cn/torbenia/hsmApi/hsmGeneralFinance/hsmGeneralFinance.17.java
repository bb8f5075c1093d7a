package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Parameter-validation wrappers for finance-related HSM operations (PIN checks,
 * PVV and CSC handling, hashing and RSA key loading). Each wrapper validates its
 * arguments, logs and throws a TAException on a bad value, and otherwise passes
 * the call on to the hardware library.
 */
public class hsmGeneralFinance {
	/**
	 * Every wrapper ends by delegating to this field once its checks pass, and returns the device
	 * result unchanged.
	 */
	private HardLib hardLib = null;

	/** 采取密钥指针传递给加密机的数据流，最大密钥索引:2048*/
	public String checkIbmExchangePin(Object zpkKey, Object pvkKey,int maxPinLength, String pinCipher,int pinBlockAlg, int pinCheckLength, String userId,String transferTable, String pinCheckData, String pinOffset) throws TAException{
		
		// 检查 zpk 密钥参数
		if(zpkKey instanceof Integer){
			if ((int)zpkKey > 2048|| (int)zpkKey <1) {
				// Every check logs first and then throws with the same code and message. The
				// failure is recorded even if the caller catches and discards the exception.
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
		}else if(zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkKey Invalid, 'int' or 'String'.");		
		}
		
		//检查pvk
		if(pvkKey instanceof Integer){
			if ((int)pvkKey > 2048|| (int)pvkKey <1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
		}else if(pvkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter pvkKey Invalid, 'int' or 'String'.");		
		}
		
		// 检查 最大密码长度
		if(maxPinLength!=12){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter maxPinLength <%d> Invalid",maxPinLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter maxPinLength <%d> Invalid",maxPinLength);
		}
		
		// 检查PIN密文数据长度
		if (pinCipher.length()!=16 && pinCipher.length()!=32) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCipher <%d> Invalid", pinCipher.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCipher <%d> Invalid", pinCipher.length());
		}
		
		// 检查 PIN 分组计算方式标识
		if (pinBlockAlg > 99) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinBlockAlg <%d> Invalid", pinBlockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinBlockAlg <%d> Invalid", pinBlockAlg);
		}
		
		// 检查 PIN 验证长度
		if (pinCheckLength > 12 ||  pinCheckLength < 4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinCheckLength <%d> Invalid", pinCheckLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinCheckLength <%d> Invalid", pinCheckLength);
		}
		
		// 检查 应用主账号(PAN)数据长度
		if (userId==null || userId.length()!=12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
		}
		
		// 检查转换表长度
		if (transferTable.length()!=16) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter transferTable <%d> Invalid", transferTable.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter transferTable <%d> Invalid", transferTable.length());
		}
		
		// 检查PIN检验数据长度
		if (pinCheckData.length()!=12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCheckData <%d> Invalid", pinCheckData.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCheckData <%d> Invalid", pinCheckData.length());
		}
		
		// 检查 PIN 偏移数据长度
		if (pinOffset.length()!=12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinOffset <%d> Invalid", pinOffset.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinOffset <%d> Invalid", pinOffset.length());
		}
		
		
		String pinOffBlock = hardLib.checkIbmExchangePin_EA(zpkKey, pvkKey, maxPinLength, pinCipher, pinBlockAlg, pinCheckLength,userId, transferTable, pinCheckData, pinOffset);
		return pinOffBlock;
	}
	
	
	/**根据 PIN 密文和密钥数据产生 VISA PVV 值，最大密钥索引:2048*/
	public String produceVisaPvv(Object pvkKey,String pinCipher,String userId,String pvki) throws TAException{
		
		// 检查pvk
		if(pvkKey instanceof Integer){
			if ((int)pvkKey > 2048|| (int)pvkKey <1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
		}else if(pvkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter pvkKey Invalid, 'int' or 'String'.");		
		}
		
		// 检查PIN密文数据长度
		if (pinCipher.length()<4 || pinCipher.length()>12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCipher <%d> Invalid", pinCipher.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinCipher <%d> Invalid", pinCipher.length());
		}
		
		// 检查 应用主账号(PAN)数据长度
		if (userId==null || userId.length()!=12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
		}
		
		// 检查 PVKI
		if (pvki.length()!=1 || Integer.parseInt(pvki, 16)>0x0F) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%d> Invalid", pvki);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%d> Invalid", pvki);
		}
		
		// The pvki digit is parsed again and passed as an int, e.g. "F" becomes 15.
		String PVV = hardLib.produceproduceVisaPvv_DG(pvkKey, pinCipher, userId, Integer.parseInt(pvki, 16));

		return PVV;
	}
	 
	
	/** 实现PVV验证ZPK加密的PIN分组 */
	public String pvvCheckZpkPinBlock(Object zpkKey,Object pvkKey,String pinBlockCipher,int pinBlockAlg, String userId,String pvki,String pvv) throws TAException{
		
		// 检查 zpk 密钥参数
		if(zpkKey instanceof Integer){
			if ((int)zpkKey > 2048|| (int)zpkKey <1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
		}else if(zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkKey Invalid, 'int' or 'String'.");		
		}

		//检查pvk
		if(pvkKey instanceof Integer){
			if ((int)pvkKey > 2048|| (int)pvkKey <1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter pvkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvkKey Invalid, between '1' and '2048'");
			}
		}else if(pvkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter pvkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter pvkKey Invalid, 'int' or 'String'.");		
		}
		
		// 检查PIN密文分组数据长度
		if (pinBlockCipher.length()!=16  && pinBlockCipher.length()!=32) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinBlockCipher <%d> Invalid", pinBlockCipher.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pinBlockCipher <%d> Invalid", pinBlockCipher.length());
		}
		
		// 检查 应用主账号(PAN)数据长度
		if (userId==null || userId.length()!=12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
		}
		
		// 检查 PVKI
		if (pvki.length()!=1 || Integer.parseInt(pvki, 16)>0x0F) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%d> Invalid", pvki);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%d> Invalid", pvki);
		}
		
		// 检查 PVV
		if (pvv.length()!=4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvv <%d> Invalid", pvv);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvv <%d> Invalid", pvv);
		}
		
		// pvki goes to the device as its hex value and pvv as a decimal int, so "A" becomes 10 and
		// a pvv of "0123" arrives as 123 without its leading zero. pvv is only length-checked, so
		// a non-digit makes Integer.parseInt throw NumberFormatException instead of TAException.
		String zpkPinBlock = hardLib.pvvCheckZpkPinBlock_EC(zpkKey, pvkKey, pinBlockCipher,pinBlockAlg,userId, Integer.parseInt(pvki, 16) , Integer.parseInt(pvv));
		return zpkPinBlock;
	}
	
	
	/** 根据主帐号信息和密钥,产生或校验卡片安全数据,最大密钥索引:2048 */
	public int[] produceOrCheckCsc(int model,int flag,Object cvkKey, String userId,String expires, String fiveCsc, String fourCsc,String threeCsc) throws TAException{
		
		// 检查CVK
		if(cvkKey instanceof Integer){
			if ((int)cvkKey > 2048|| (int)cvkKey <1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter cvkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter cvkKey Invalid, between '1' and '2048'");
			}
		}else if(cvkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter cvkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter cvkKey Invalid, 'int' or 'String'.");		
		}
		
		// 检查主账号和序列号
		if (userId==null || userId.length()!=19) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid", userId == null ? 0 : userId.length());
		}

		// 检查MM/YY的数据长度
		if (expires.length()!=4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter expires <%d> Invalid", expires);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter expires <%d> Invalid", expires);
		}
		
		
		// Only model 4 checks the three CSC values. For any other model they go to the device as
		// given, whatever their length. flag is never checked here.
		if(model == 4){ 
			// 检查5位、4位、3位CSC
			if (fiveCsc.length()!=5) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fiveCsc <%d> Invalid", fiveCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fiveCsc <%d> Invalid", fiveCsc);
			}
			
			if (fourCsc.length()!=4) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fourCsc <%d> Invalid", fourCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fourCsc <%d> Invalid", fourCsc);
			}

			if (threeCsc.length()!=3) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter threeCsc <%d> Invalid", threeCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter threeCsc <%d> Invalid", threeCsc);
			}
		}
		
		int[] result = hardLib.produceOrCheckCsc_RY(model, flag, cvkKey, userId, expires, fiveCsc, fourCsc, threeCsc);
		
		return result;
	}

	
	/** 对输入数据进行哈希运算，并输出结果数据 */
	public byte[] inDataHash(int hashFlag, byte[] inData, byte[] userId, byte[] sm2PublicKey) throws TAException{
		// Input is capped at 4096 bytes. An empty array passes.
		if (inData.length > 4096) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter inData <%d> Invalid",inData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter inData <%d> Invalid",inData.length);
		}

		// For any other hashFlag, userId and sm2PublicKey are not inspected at all.
		if (hashFlag == 0x14) {
			if (userId.length > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid",userId.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter userId <%d> Invalid",userId.length);
			}
			if (sm2PublicKey.length !=64) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter sm2PublicKey <%d> Invalid",sm2PublicKey.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter sm2PublicKey <%d> Invalid",sm2PublicKey.length);
			}
		}
		
		byte[] digest = hardLib.inDataHash_GM(hashFlag, inData, userId, sm2PublicKey);
		return digest;
	}

	/** 通过 RSA 私钥数据产生密钥指针写入指定密钥空间 */
	public String lodingRsaKeyOld(int keyIndex, byte[] privateData) throws TAException{
		
		// This older variant does not check keyIndex. Only the 9999-byte limit on privateData
		// applies.
		if (privateData.length > 9999) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter privateData <%d> Invalid",privateData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateData <%d> Invalid",privateData.length);
		}
		
		String rsaKsy = hardLib.lodingRsaKeyOld_EK(keyIndex, privateData);
		return rsaKsy;
	}
	
	
	/** 通过 RSA 私钥数据产生密钥指针写入指定密钥空间,最大密钥索引:64 */
	public String lodingRsaKey(char flag,int privateFormat, String privatePassword, byte[] privateData,int keyIndex,String keyTag) throws TAException{

		// The format and password checks apply only when flag is 'P'. For any other flag,
		// privateFormat and privatePassword pass through unchecked. With 'P', format 0 needs no
		// password and format 1 needs one of 1 to 32 characters.
		if (flag=='P') {
			if (privateFormat > 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter privateFormat <%d> Invalid",privateFormat);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter privateFormat <%d> Invalid",privateFormat);
			}
			
			if (privateFormat == 1) {
				if (privatePassword.length() > 32 || privatePassword.length()<1) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privatePassword <%d> Invalid",privatePassword.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privatePassword <%d> Invalid",privatePassword.length());
				}
			}
		}

		// 0x40 is 64, so this key space takes indexes 1 to 64, far fewer than the 2048 allowed for
		// the finance keys.
		if (keyIndex > 0x40 || keyIndex < 1 ) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyIndex <%d> Invalid",keyIndex);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyIndex <%d> Invalid",keyIndex);
		}
		
		if (privateData.length > 9999) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateData <%d> Invalid",privateData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateData <%d> Invalid",privateData.length);
		}
		
		// Only the 16-character upper limit is enforced, so an empty tag passes.
		if (keyTag.length() > 16 ) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyTag <%d> Invalid",keyTag.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyTag <%d> Invalid",keyTag.length());
		}
		
		String rsaKeyData = hardLib.lodingRsaKey_EJ(flag, privateFormat, privatePassword, privateData, keyIndex, keyTag);
		return rsaKeyData;
	}	

}
