package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Each public method checks its arguments first and then makes one HardLib call. On a bad argument
 * it logs the error with Logger.appendError and then throws a TAException with the same code and
 * message, so the log entry always comes before the exception.
 */
public class hsmGeneralFinance {
	/**
	 * Starts as null. Every method sends its device work through this field, but only
	 * genSessionKey checks it for null.
	 */
	private HardLib hardLib = null;

	/**
	 * <b>功能</b>：<li>将TPK加密的PIN转为公钥加密</li>
	 * </p>
	 * 
	 * @param tpkKey
	 *            <li>[Type=int或String数据格式] TPK，为int时取值1-2048</li>
	 * @param tpkPIN
	 *            <li>[Type=String数据格式] TPK加密的PIN，不能为空</li>
	 * @param PINBLOCK
	 *            <li>[Type=int数据格式] PIN块格式</li>
	 * @param pan
	 *            <li>[Type=String数据格式] PAN，长度为12或18</li>
	 * @param publicKeyFlag
	 *            <li>[Type=int数据格式] 公钥标识，取值1或7</li>
	 * @param publicindex
	 *            <li>[Type=int数据格式] 公钥索引</li>
	 * @param publicKey
	 *            <li>公钥</li>
	 * @param keyCheck
	 *            <li>公钥校验值</li>
	 * @param publicKeyMAC
	 *            <li>公钥MAC，长度为4</li>
	 * @param PINflag
	 *            <li>[Type=int数据格式] PIN标识，取值0、1或10</li>
	 * @param ID
	 *            <li>[Type=String数据格式] PINflag为0时长度必须为1-20</li>
	 * @param publicKeyPINBLOCK
	 *            <li>[Type=int数据格式] 公钥加密的PIN块格式</li>
	 * @param publicKeyPadding
	 *            <li>[Type=int数据格式] 填充类型，publicKeyFlag为1时取值1或7</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public byte[] transferPinCipherTpk2ublicKey(Object tpkKey, String tpkPIN, int PINBLOCK, String pan,
			int publicKeyFlag, int publicindex, byte[] publicKey, byte[] keyCheck, byte[] publicKeyMAC, int PINflag,
			String ID, int publicKeyPINBLOCK, int publicKeyPadding) throws TAException {
		// 1、参数检查
		if (tpkKey != null) {
			// Only an Integer handle is range-checked. A String or any other non-null object
			// passes without a check and goes to the device call as it is.
			if (tpkKey instanceof Integer) {
				if (((Integer) tpkKey).intValue() > 2048 || ((Integer) tpkKey).intValue() < 1) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tpkKey Invalid, between '1' and '2048'");
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER,
							"Value of parameter tpkKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			// Only null is rejected here, even though the message talks about the type.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tpkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Type of parameter tpkKey Invalid, 'int' or 'String'.");
		}
		// 校验tpkPIN长度
		if (tpkPIN.length() == 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of tpkPIN Faild.<%d>", tpkPIN.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of tpkPIN Faild.<%d>", tpkPIN.length());
		}
		// The PAN must be exactly 12 or 18 characters long. Its content is not checked, so
		// non-digits still pass here.
		if (pan.length() != 12 && pan.length() != 18) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of pan Faild.<%s> must be 12N/18N",pan);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of pan Faild.<%s> must be 12N/18N", pan);
		}
		if (publicKeyFlag != 1 && publicKeyFlag != 7) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter publicKeyFlag Faild. <%d>", publicKeyFlag);
		}
		// 校验publicKeyMAC长度
		if (publicKeyMAC.length != 4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of  publicKeyMAC Faild. <%d>", publicKeyMAC.length);
		}
		// 校验PINflag取值
		if (PINflag != 0 && PINflag != 1 && PINflag != 10) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter PINflag Faild.<%d>",
					PINflag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter PINflag Faild.<%d>",
					PINflag);
		}
		// 如果PINflag为0或者为2，则ID长度必须为1-20
		if (PINflag == 0 || PINflag == 2) {
			if (ID.length() > 20 || ID.length() < 1) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of  ID Faild. <%d>", ID.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of  ID Faild. <%d>", ID.length());
			}
		}
		// 校验填充算法类型
		if (publicKeyFlag == 1) {
			if (publicKeyPadding != 1 && publicKeyPadding != 7) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Parameter publicKeyPadding Faild.<%d>",publicKeyPadding);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of Parameter publicKeyPadding Faild.<%d>",
						publicKeyPadding);
			}
		}
		// 2、业务流程
		byte[] out = null;
		// The result comes straight from the device call and is not checked here, so a null or
		// empty array from N5_TransferPinCipherTpk2PublicKey is returned as it is.
		out = hardLib.N5_TransferPinCipherTpk2PublicKey(tpkKey, tpkPIN, PINBLOCK, pan,
				publicKeyFlag, publicindex, publicKey, keyCheck, publicKeyMAC, PINflag, ID, publicKeyPINBLOCK,
				publicKeyPadding);
		return out;
	}

	/**
	 * <b>功能</b>：数字信封转加密
	 * </p>
	 * 
	 * @param srcKey
	 *            <li>[Type=int或String数据格式] 源密钥，为int时取值1-2048</li>
	 * @param tarKeyType
	 *            <li>[Type=String数据格式] 目标密钥类型</li>
	 * @param tarKey
	 *            <li>[Type=int或String数据格式] 目标密钥，为int时取值1-2048</li>
	 * @param maxPINLength
	 *            <li>[Type=int数据格式] PIN 最大长度，必须为12</li>
	 * @param srcPINBLOCKCipher
	 *            <li>[Type=String数据格式] 源PIN块密文，长度为16的倍数</li>
	 * @param srcPINBLOCKFormat
	 *            <li>[Type=int数据格式] 源PIN块格式，不大于99</li>
	 * @param srcId
	 *            <li>[Type=String数据格式] PIN块格式为4时长度不大于18，否则长度固定为12</li>
	 * @param priPINEncAlg
	 *            <li>[Type=int数据格式] 加密算法标识，不大于99</li>
	 * @param date
	 *            <li>[Type=String数据格式] 日期，priPINEncAlg为1时长度为8</li>
	 * @return 返回值
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public byte[] numberPINPriEnc(Object srcKey, String tarKeyType,
			Object tarKey, int maxPINLength, String srcPINBLOCKCipher, int srcPINBLOCKFormat,
			String srcId, int priPINEncAlg, String date) throws TAException {
		
		 // Both key handles must be non-null before any other argument is checked. srcKey is
		 // checked first, then tarKeyType is converted, then tarKey is checked.
		 if(srcKey != null)
		 {
			 if((srcKey instanceof Integer) && (((Integer)srcKey).intValue() > 2048 || ((Integer)srcKey).intValue() < 1))
			 {
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKey Invalid, between '1' and '2048'");
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKey Invalid, between '1' and '2048'");
			 }
		 
			// tarKeyType is converted before tarKey is checked, and it is parsed as hexadecimal
			// when the device is called.
			tarKeyType = KeyUtil.getKeyType(tarKeyType);
			if(tarKey != null)
			{
				if((tarKey instanceof Integer) && (((Integer)tarKey).intValue() > 2048 || ((Integer)tarKey).intValue() < 1))
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter tarKey Invalid, between '1' and '2048'");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter tarKey Invalid, between '1' and '2048'");
				}
			}
			else
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tarKey Invalid, 'int' or 'String'.");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tarKey Invalid, 'int' or 'String'.");
			}
		 }
		 else
		 {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		 }
		/* 参数检查  */
		if (maxPINLength != 12) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
		}

		// An empty srcPINBLOCKCipher passes this check, because 0 % 16 is 0. Lengths of 16, 32 and
		// so on are accepted, and 15 or 17 is rejected.
		if(srcPINBLOCKCipher.length() % 16 != 0)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
		}
		
		// Only an upper bound is set, so negative formats are accepted.
		if(srcPINBLOCKFormat > 99)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
		}
		
		// Format 4 allows any srcId length from 0 to 18, including empty. Every other format needs
		// exactly 12.
		if(srcPINBLOCKFormat == 4)
		{
			if(srcId.length() > 18)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.", srcId.length());
			}
		}
		else
		{
			if(srcId.length() != 12)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.", srcId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.", srcId.length());
			}
		}
		
		// Only an upper bound is set, so negative values pass.
		if(priPINEncAlg > 99)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter priPINEncAlg <%d> Invalid.", priPINEncAlg);
		}
		
		// Because of short-circuit evaluation, date is read only when priPINEncAlg is 1. For any
		// other algorithm, date is not checked and may be null.
		if(priPINEncAlg == 1 && date.length() != 8)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Date of format date <%d> Invalid.", date);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Date of format date <%d> Invalid.", date);
		}
		// 2、业务流程

		byte[] out = null;

		// The value returned by KeyUtil.getKeyType is read as hexadecimal, so "00A" becomes 10. A
		// result that is not hexadecimal raises NumberFormatException instead of TAException.
		out = hardLib.CB_numberPINPriEnc(srcKey, Integer.parseInt(tarKeyType, 16),
				tarKey, maxPINLength, srcPINBLOCKCipher, srcPINBLOCKFormat, srcId, priPINEncAlg,
				date);

		// 3、返回结果
		return out;

	}

	/**
	 * <b>功能</b>：将密钥成分合成密钥
	 * </p>
	 * 
	 * @param keyCompositionNumbenr
	 *            <li> 密钥成分个数，必须与keyComposition个数一致</li>
	 * @param keyType
	 *            <li> 密钥类型</li>
	 * @param keyAlg
	 *            <li> 算法标识，取值'Q'、'T'、'U'、'X'、'Y'、'Z'</li>
	 * @param keyComposition
	 *            <li> 密钥成分</li>
	 * @return 返回值
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public String[] cipherCompositionSynKey(int keyCompositionNumbenr, String keyType,
			char keyAlg, String... keyComposition) throws TAException {
		// 1、参数检查
		if (keyCompositionNumbenr != keyComposition.length) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",keyComposition.length,keyCompositionNumbenr);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter keyComposition <%d> or parameter keyCompositionNumbenr <%d> Invalid.",
					keyComposition.length,keyCompositionNumbenr);
		}

		// keyType is converted before keyAlg is checked, so this conversion runs even when keyAlg
		// is then rejected.
		keyType =  KeyUtil.getKeyType(keyType);
		// 2、业务流程
		String[] out = null;
		// Only the six letters listed reach the device. Any other keyAlg, including lower case, is
		// rejected.
		switch(keyAlg)
		{
		case 'Q':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			// keyType is read as hexadecimal here too, so "010" reaches the device as 16.
			out = hardLib.A4_cipherCompositionSynKey(keyCompositionNumbenr, Integer.parseInt(keyType, 16), keyAlg, keyComposition);			
			break;
		default :
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyAlg <%c> Invalid.",keyAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyAlg <%c> Invalid.",keyAlg);
		}
		// 3、返回结果
		return out;
	}

	/**
	 * <b>功能</b>：利用密钥成分生成一个会话密钥
	 * </p>
	 * 
	 * @param algFlag
	 *            <li>[Type=char数据格式]算法标识</li>
	 * @param keyTypeFlag
	 *            <li>[Type=int数据格式]密钥类型</li>
	 * @param comps
	 *            <li>[Type=string[]数据格式]密钥成分</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public String[] genSessionKey(char algFlag, int keyTypeFlag,
			String[] comps) throws TAException {

		// Fails with FRMERR_UNINITIALIZED instead of a null dereference when no HardLib is set.
		// This method checks no arguments, so algFlag, keyTypeFlag and comps reach AM_SessionKey
		// unchanged.
		if (hardLib == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,"Instance not initialized.");
		}			
		return hardLib.AM_SessionKey(keyTypeFlag,algFlag,comps);
	}

	/**
	 * <b>功能</b>：随机生成一把ZPK
	 * </p>
	 * 
	 * @param zmkCipher
	 *            <li>[Type=Object(int或String)数据格式] ZMK，为int时取值1-2048</li>
	 * @param KeyAlgZMK
	 *            <li>[Type=char数据格式] ZMK下的密钥算法标识</li>
	 * @param keyAlgLMK
	 *            <li>[Type=char数据格式] LMK下的密钥算法标识</li>
	 * @param keySynTept
	 *            <li>[Type=int数据格式] 取值0或1</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public String[] makeOneZPK(Object zmkCipher, char KeyAlgZMK,
			char keyAlgLMK, int keySynTept) throws TAException {

		// 1、参数检查
		if (zmkCipher != null) {
			// Only an Integer handle is held to 1-2048. Any other non-null object is passed
			// unchanged.
			if (zmkCipher instanceof Integer) {
				if (((Integer) zmkCipher).intValue() > 2048
						|| ((Integer) zmkCipher).intValue() < 1) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zmkCipher Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}

		// Only 0 or 1 is allowed. KeyAlgZMK and keyAlgLMK are not checked here and go to the
		// device as given.
		if (keySynTept != 1 && keySynTept != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}

		// 2、业务流程
		String[] outData = null;
		
		// The device result is returned without a check.
		outData = hardLib.IA_makeOneZPK(zmkCipher, KeyAlgZMK, keyAlgLMK,
				keySynTept);
		
		// 3、返回结果
		return outData;
	}

	/**
	 * <b>功能</b>：将ZMK下的ZPK转为LMK下的ZPK
	 * </p>
	 * 
	 * @param zmkCipher
	 *            <li>[Type=String(或int)数据格式]ZMK，为int时取值1-2048</li>
	 * @param zpkCipherZMK
	 *            <li>[Type=String(或int)数据格式]ZMK下的ZPK，为int时取值1-2048</li>
	 * @param KeyAlgZMK
	 *            <li>[Type=char数据格式]ZMK下的密钥算法标识</li>
	 * @param keyAlgLMK
	 *            <li>[Type=char数据格式]LMK下的密钥算法标识</li>
	 * @param keySynTept
	 *            <li>[Type=int数据格式]取值0或1</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */
	public String[] zpkSynZMKToLMK(Object zmkCipher,Object zpkCipherZMK,
			char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException{
		
		// 1、参数检查
		if(zmkCipher != null)
		{
			// The short-circuit && means the range test runs only for an Integer. A String handle
			// goes to the device unchecked.
			if((zmkCipher instanceof Integer) && (((Integer)zmkCipher).intValue() > 2048 || ((Integer)zmkCipher).intValue() < 1))
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
		}
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		// The ZPK handle follows the same rule as the ZMK: it must not be null, and if it is an
		// Integer it must be 1-2048.
		if(zpkCipherZMK != null)
		{
			if((zpkCipherZMK instanceof Integer) && (((Integer)zpkCipherZMK).intValue() > 2048 || ((Integer)zpkCipherZMK).intValue() < 1))
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
			}
		}
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}
		
		// Only 0 or 1 is allowed. The two algorithm characters are passed to FA_zpkSynZMKToLMK
		// without a check.
		if(keySynTept != 1 && keySynTept != 0)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}
		// 2、业务流程
		String[] outData = null;
		
		outData = hardLib.FA_zpkSynZMKToLMK(zmkCipher,zpkCipherZMK,KeyAlgZMK,keyAlgLMK, keySynTept);	
		// 3、返回结果
		return outData;
	}
	
	/**
	 * <b>功能</b>：将LMK下的ZPK转为ZMK下的ZPK
	 * </p>
	 * 
	 * @param zmkCipher
	 *            <li>[Type=String(或int)数据格式]ZMK，为int时取值1-2048</li>
	 * @param zpkcipherLMK
	 *            <li>[Type=String(或int)数据格式]LMK下的ZPK，为int时取值1-2048</li>
	 * @param KeyAlgZMK
	 *            <li>[Type=char数据格式]ZMK下的密钥算法标识</li>
	 * @param keyAlgLMK
	 *            <li>[Type=char数据格式]LMK下的密钥算法标识</li>
	 * @param keySynTept
	 *            <li>[Type=int数据格式]取值0或1</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */	
	public String[] zpkSynLMKToZMK(Object zmkCipher, Object zpkcipherLMK,
			char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		
		// 1、参数检查
		if(zmkCipher != null)
		{
			// Same handle rule as zpkSynZMKToLMK: null is rejected, an Integer must be 1-2048, and
			// other types pass through.
			if((zmkCipher instanceof Integer) && (((Integer)zmkCipher).intValue() > 2048 || ((Integer)zmkCipher).intValue() < 1))
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
		}
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
		if(zpkcipherLMK != null)
		{
			// The LMK-side ZPK handle must also be non-null, and if it is an Integer it must be
			// 1-2048.
			if((zpkcipherLMK instanceof Integer) && (((Integer)zpkcipherLMK).intValue() > 2048 || ((Integer)zpkcipherLMK).intValue() < 1))
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkcipherLMK Invalid, between '1' and '2048'");
			}
		}
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkcipherLMK Invalid, 'int' or 'String'.");
		}
		
		if(keySynTept != 1 && keySynTept != 0)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}
		// 2、业务流程
		String[] outData = null;
		
		outData = hardLib.GC_zpkSynLMKToZMK(zmkCipher, zpkcipherLMK, KeyAlgZMK, keyAlgLMK, keySynTept);
		
		// 3、返回结果
		return outData;
	}

	/**
	 * <b>功能</b>：随机生成一把ZEK
	 * </p>
	 * 
	 * @param keyTypeAlg
	 *            <li>[Type=int数据格式] 密钥类型算法，不大于1</li>
	 * @param zmkCipher
	 *            <li>[Type=String或者int数据格式] ZMK，为int时取值1-2048</li>
	 * @param KeyAlgZMK
	 *            <li>[Type=char数据格式] ZMK下的密钥算法标识</li>
	 * @param keyAlgLMK
	 *            <li>[Type=char数据格式] LMK下的密钥算法标识</li>
	 * @param keySynTept
	 *            <li>[Type=int数据格式] 取值0或1</li>
	 * @return <b>返回值</b>
	 *         </p>
	 * 
	 * @throws TAException
	 */	
	public String[] makeOneZEK(int keyTypeAlg, Object zmkCipher,
			char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		
		// 1、参数检查
		if(keyTypeAlg > 1)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyTypeAlg <%d> Invalid.", keyTypeAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyTypeAlg <%d> Invalid.", keyTypeAlg);
		}
		
		if(zmkCipher != null)
		{
			// If zmkCipher is an Integer it must be 1-2048. A String is not inspected.
			if ((zmkCipher instanceof Integer) && (((Integer) zmkCipher).intValue() > 2048 || ((Integer) zmkCipher).intValue() < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
		}
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zmkCipher Invalid, 'int' or 'String'.");
		}
		
        // Only 0 or 1 is allowed. KeyAlgZMK and keyAlgLMK are not checked before FI_makeOneZEK.
        if(keySynTept != 1 && keySynTept != 0)
        {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.", keySynTept);
		}
		// 2、业务流程
		String[] outData = null;
		
		outData = hardLib.FI_makeOneZEK(keyTypeAlg, zmkCipher, KeyAlgZMK, keyAlgLMK, keySynTept);		
		// 3、返回结果
		return outData;
	}


}
