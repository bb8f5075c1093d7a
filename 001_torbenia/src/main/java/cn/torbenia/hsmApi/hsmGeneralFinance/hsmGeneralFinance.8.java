package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Thin wrapper over the HardLib calls. Every check logs through Logger.appendError and then throws
 * a TAException with the same code and message, so the log and the exception always agree.
 */
public class hsmGeneralFinance {

	//扩展库对象
	private HardLib hardLib = null;

	/**
	 * 使用保护密钥导出指定密钥密文。校验各参数后交由扩展库执行。
	 *
	 * @exception TAException 参数不合法时抛出
	 */
	public String[] exportKeyByTranserKey(int encAlgModel, int macAlgModel, int macValueType, String proKeyType,
			Object proKey, String proDisperFactor, String exportKeyType, Object exportKey,
			String exporKeyDisperFactor, String macKeyType, Object macKey, String macKeyDisperFactor,
			String keyHead, String commandHead, String random, String IV) throws TAException {

		// 检查保护密钥类型
		proKeyType = KeyUtil.getKeyType(proKeyType);
		// 检查保护密钥
		if (proKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.",
					new Object[] { proKey });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.", proKey);
		}
		// An absent factor is sent as an empty string. Its length 0 passes the multiple-of-16 test
		// below.
		if (proDisperFactor == null)
			proDisperFactor = "";
		// The export factor length must be a multiple of 16 characters: 0, 16 and 32 pass, 8 and
		// 24 fail. Import checks its factors against 8 instead.
		if (proDisperFactor.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proDisperFactor <%d> Invalid.",
					new Object[] { proDisperFactor });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter proDisperFactor <%d> Invalid.", proDisperFactor);
		}

		// 检查导出密钥类型
		exportKeyType = KeyUtil.getKeyType(exportKeyType);
		// 检查导出密钥
		if (exportKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter exportKey <%d> Invalid.",
					new Object[] { exportKey });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter exportKey <%d> Invalid.",
					exportKey);
		}
		// Same handling as proDisperFactor: null becomes an empty string, and the length must be a
		// multiple of 16.
		if (exporKeyDisperFactor == null)
			exporKeyDisperFactor = "";
		if (exporKeyDisperFactor.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter exporKeyDisperFactor <%d> Invalid.", new Object[] { exporKeyDisperFactor });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter exporKeyDisperFactor <%d> Invalid.", exporKeyDisperFactor);
		}

		// 检查MAC密钥类型
		macKeyType = KeyUtil.getKeyType(macKeyType);
		// A MAC key type of "999" skips every MAC key check, so macKey and macKeyDisperFactor then
		// go to the library as given. The type is still parsed as hex below: "999" becomes 0x999 =
		// 2457.
		if (!macKeyType.equals("999")) {
			// 检查MAC密钥
			if (macKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter macKey <%d> Invalid.",
						new Object[] { macKey });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter macKey <%d> Invalid.",
						macKey);
			}
			if (macKeyDisperFactor == null)
				macKeyDisperFactor = "";
			if (macKeyDisperFactor.length() % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of parameter macKeyDisperFactor <%d> Invalid.", new Object[] { macKeyDisperFactor });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Value of parameter macKeyDisperFactor <%d> Invalid.", macKeyDisperFactor);
			}
		}

		// 检查密钥头合法性
		if (keyHead == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter keyHead <%d> Invalid.",
					new Object[] { keyHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter keyHead <%d> Invalid.",
					keyHead);
		}
		// At most 32 characters. An empty keyHead passes, but null is rejected above.
		if (keyHead.length() < 0 || keyHead.length() > 32) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter keyHead <%d> Invalid.",
					new Object[] { keyHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter keyHead <%d> Invalid.",
					keyHead);
		}

		// 检查命令头合法性
		if (commandHead == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					new Object[] { commandHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					commandHead);
		}
		if (commandHead.length() < 0 || commandHead.length() > 32) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					new Object[] { commandHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					commandHead);
		}

		// 检查随机数合法性
		if (random == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					new Object[] { commandHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					commandHead);
		}
		if (random.length() < 0 || random.length() > 32) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					new Object[] { commandHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter commandHead <%d> Invalid.",
					commandHead);
		}

		// 检查初始化向量合法性
		if (IV == null || IV.length() % 8 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid.",
					new Object[] { IV });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid.", IV);
		}

		// Key type strings are parsed as hex, e.g. "00A" gives 10. A non-hex string throws
		// NumberFormatException rather than TAException, and only after all checks have passed.
		String[] strKcv = hardLib.KH_exportKeyByTranserKey(encAlgModel, macAlgModel, macValueType,
				Integer.parseInt(proKeyType, 16), proKey, proDisperFactor, Integer.parseInt(exportKeyType, 16),
				exportKey, exporKeyDisperFactor, Integer.parseInt(macKeyType, 16), macKey, macKeyDisperFactor,
				keyHead, commandHead, random, IV);

		return strKcv;
	}

	/**
	 * 使用保护密钥导入指定密钥密文。校验各参数后交由扩展库执行。
	 *
	 * @exception TAException 参数不合法时抛出
	 */
	public String[] importKeyByTranserKey(int inputType, int encAlgModel, int macAlgModel, int macValueType,
			String proKeyType, Object proKey, String proKeyDisperFactor, String imporKeyType, char imporKeyFlag,
			char imporKeyStoreFlag, int imporKeyIndex, String imporKeyLabel, String macKeyType, Object macKey,
			String macKeyDisperFactor, String keyHead, String commandHead, String random, String IV, String cipher,
			String cipherMAC) throws TAException {

		// 校验输入类型
		if (inputType > 0x10) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter inputType <%d> Invalid.",
					new Object[] { inputType });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter inputType <%d> Invalid.", inputType);
		}
		// 校验加密算法模式
		if (encAlgModel > 0xFE) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter encAlgModel <%d> Invalid.",
					new Object[] { encAlgModel });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter encAlgModel <%d> Invalid.",
					encAlgModel);
		}
		// 校验MAC算法模式
		if (inputType == 1) {
			if (macAlgModel > 0xFE) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macAlgModel <%d> Invalid.",
						new Object[] { macAlgModel });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macAlgModel <%d> Invalid.",
						macAlgModel);
			}
			// 校验MAC值类型
			if (macValueType > 0xFE) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macValueType <%d> Invalid.",
						new Object[] { macValueType });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macValueType <%d> Invalid.",
						macValueType);
			}
		}
		// 检查保护密钥类型
		proKeyType = KeyUtil.getKeyType(proKeyType);

		// 检查保护密钥
		if (proKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.",
					new Object[] { proKey });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.", proKey);
		}
		// Unlike export, a null protection factor is rejected by the else branch rather than
		// replaced with an empty string. The length must be a multiple of 8, so "", 8 and 16
		// characters pass.
		if (proKeyDisperFactor != null) {
			// 保护密钥分散因子
			if (proKeyDisperFactor.length() < 0 || proKeyDisperFactor.length() % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						"Value of parameter proKeyDisperFactor <%d> Invalid.", new Object[] { proKeyDisperFactor });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
						"Value of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor);
			}

			// 检查导入密钥类型
			imporKeyType = KeyUtil.getKeyType(imporKeyType);
			// 检查导入密钥属性标识符
			switch (imporKeyFlag) {
			// Only these attribute flags are accepted. Any other character fails with
			// FRMERR_ALGORITHM_INVALID.
			case 'L':
			case 'M':
			case 'N':
			case 'P':
			case 'Q':
			case 'R':
			case 'T':
			case 'U':
			case 'X':
			case 'Y':
			case 'Z': {
				// 存储到加密机内部时校验索引和标签
				if (imporKeyStoreFlag == 'K') {
					if (imporKeyIndex < 1 || imporKeyIndex > 2048) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
								"Value of parameter exporKeyDisperSeries <%04d> Invalid.",
								new Object[] { imporKeyIndex });
						throw new TAException(ErrorCodes.FRMERR_PARAMETER,
								"Value of parameter exporKeyDisperSeries <%04d> Invalid.", imporKeyIndex);
					}
					if (imporKeyLabel.length() > 16) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
								"Value of parameter imporKeyLabel <%s> Invalid.", new Object[] { imporKeyLabel });
						throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
								"Value of parameter imporKeyLabel <%s> Invalid.", imporKeyLabel);
					}
				}
				break;
			}
			default:
				Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Value of parameter imporKeyFlag <%c> Invalid.",
						new Object[] { imporKeyFlag });
				throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
						"Value of parameter imporKeyFlag <%c> Invalid.", imporKeyFlag);
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKeyDisperFactor <%d> Invalid.",
					new Object[] { proKeyDisperFactor });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor);
		}

		// 检查MAC相关参数合法性
		if (inputType == 1) {
			// 检查MAC密钥类型
			macKeyType = KeyUtil.getKeyType(macKeyType);
			if (!macKeyType.equals("999")) {
				// 检查MAC密钥
				if (macKey instanceof Integer) {
					if ((Integer) macKey > 2048 || (Integer) macKey < 1) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
								"Value of parameter macKey Invalid, between '1' and '2048'", new Object[0]);
						throw new TAException(ErrorCodes.FRMERR_PARAMETER,
								"Value of parameter macKey Invalid, between '1' and '2048'");
					}
				} else if (macKey instanceof String) {
					if (((String) macKey).length() == 0) {
						Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKey Invalid, ",
								new Object[] { macKey });
						throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKey Invalid,",
								macKey);
					}
				}

				// Here a null MAC factor is rejected rather than replaced. The length must be a
				// multiple of 8.
				if (macKeyDisperFactor == null || macKeyDisperFactor.length() % 8 != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKeyDisperFactor Invalid, ",
							new Object[] { macKeyDisperFactor });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKeyDisperFactor Invalid,",
							macKeyDisperFactor);
				}
			}

			// 检查命令头合法性
			if (commandHead == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						new Object[] { commandHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						commandHead);
			}
			if (commandHead.length() < 0 || commandHead.length() > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						new Object[] { commandHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						commandHead);
			}

			// 检查随机数合法性
			if (random == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						new Object[] { commandHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						commandHead);
			}
			if (random.length() < 0 || random.length() > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						new Object[] { commandHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						commandHead);
			}

			// 检查初始化向量合法性
			if (IV == null || IV.length() % 8 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV <%d> Invalid.",
						new Object[] { IV });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV <%d> Invalid.", IV);
			}
			// 检查密文MAC
			if (cipherMAC == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter cipherMAC <%d> Invalid.",
						new Object[] { cipherMAC });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter cipherMAC <%d> Invalid.",
						cipherMAC);
			}

		}

		// 检查密钥头合法性
		if (keyHead != null) {
			if (keyHead.length() < 0 || keyHead.length() > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.",
						new Object[] { keyHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.", keyHead);
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.",
					new Object[] { keyHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.", keyHead);
		}

		// 检查密钥密文
		if (cipher == null || cipher.length() % 2 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter cipher <%d> Invalid.",
					new Object[] { cipher });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter cipher <%d> Invalid.", cipher);
		}
		// macKeyType is normalized through KeyUtil only when inputType is 1. Otherwise the raw
		// string is parsed as hex here, so it must still be valid hex.
		String[] strKcv = hardLib.KI_importKeyByTranserKey(inputType, encAlgModel, macAlgModel, macValueType,
				Integer.parseInt(proKeyType, 16), proKey, proKeyDisperFactor, Integer.parseInt(imporKeyType, 16),
				imporKeyFlag, imporKeyStoreFlag, imporKeyIndex, imporKeyLabel, Integer.parseInt(macKeyType, 16),
				macKey, macKeyDisperFactor, keyHead, commandHead, random, IV, cipher, cipherMAC);

		// The library's result array is returned as it is.
		return strKcv;
	}

}
