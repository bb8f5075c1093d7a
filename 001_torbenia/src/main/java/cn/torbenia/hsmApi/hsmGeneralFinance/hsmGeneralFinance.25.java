package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.Utils.StringUtils;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin parameter-checking layer over HardLib. Every public method ends in a hardLib call, so
 * validation must finish before that call; each check logs through Logger and then throws the same
 * TAException code.
 */
public class hsmGeneralFinance {
	/**
	 * Starts null, so it must be assigned before any method here is called.
	 */
	private HardLib hardLib = null;

	/**
	 * 产生密钥加密密钥并使用SM9 KGC签名私钥来生成签名后的用户私钥<br>
	 * 密钥长度为十六进制
	 * 
	 * @param keyType
	 *            KMT_SM9_MASTER_SIGN_KEYPAIR KGC-Signature Key
	 *            KMT_SM9_MASTER_ENCRYPT_KEYPAIR KGC-Encryption Key
	 * @param keyIndex
	 *            KGC密钥索引,不大于64
	 * @param ID
	 *            用户ID,长度不大于256
	 * @param saveIndex
	 *            密钥存储索引,大于256时不保存(置为9999)
	 * @param saveLbale
	 *            密钥存储标签,长度不大于16
	 * @throws TAException
	 *             <ul>
	 *             <li>ErrorCodes.FRMERR_PARAMETER - <code>keyIndex</code>大于64
	 *             <li>ErrorCodes.FRMERR_PARAMETER_LENGTH - <code>ID</code>长度大于256或
	 *             <code>saveLbale</code>长度大于16
	 *             </ul>
	 * @return Arraylist["保存密钥引用","KGC签名私钥","KGC加密私钥"]
	 */
	public ArrayList<byte[]> generateUserPrivateKeyWithSm9(int keyType, int keyIndex, byte[] ID, int saveIndex,
			String saveLbale) throws TAException {
		// All three checks run before the device call, so a rejected argument never reaches
		// hardLib.
		if (keyIndex > 64) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyIndex <%d> Faild. ",
					new Object[] { keyIndex });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter keyIndex <%d> Faild. ", keyIndex);
		}
		if (ID.length > 256) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
					new Object[] { ID.length });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
					ID.length);
		}
		// An index above 256 is replaced by 9999 rather than rejected, so the key is generated but
		// not stored.
		if (saveIndex > 256) {
			Logger.appendDebug("Value of Parameter saveIndex Not Saved. This Value Must Be 9999");
			saveIndex = 9999;
		}
		// saveLbale must not be null, since its length is read here.
		if (saveLbale.length() > 16) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter saveLbale.length() <%d> Faild. ", new Object[] { saveLbale.length() });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter saveLbale.length() <%d> Faild. ", saveLbale.length());
		}
		return hardLib.MB(keyType, keyIndex, ID, saveIndex, saveLbale);
	}

	/**
	 * 对称加密保护SM9 用户签名、加密私钥数据<br>
	 * 密钥长度为十六进制
	 * 
	 * @param symmFlag
	 * @param keyType
	 * @param protectKey
	 * @param deriveFactor
	 * @param sessionKeyFlag
	 * @param sessionKeyFactor
	 * @param IV
	 * @param targetType
	 *            :选择参数userSignaturePrivateKey,userEncryptPrivateKey的类型.
	 *            取值为1:签名 或者 2:加密 或者 3:签名和加密
	 * @param targetKey
	 * @param ID
	 * @param userSignaturePrivateKey
	 * @param userEncryptPrivateKey
	 * @return EncryptSignaturePriKey:被对称加密保护的签名私钥数据
	 * @return EncryptEncryptPriKey :被对称加密保护的加密私钥数据
	 */
	public ArrayList<byte[]> symmExportSm9UserPrivateKey(int symmFlag, String keyType, Object protectKey,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, String IV, int targetType, int targetKey,
			byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey) throws TAException {
		// The normalised type is later parsed with Integer.parseInt(keyType, 16), which throws
		// NumberFormatException unless it is hex text.
		keyType = KeyUtil.getKeyType(keyType);
		// Above 256, ID is dropped and replaced by an empty array. Only the key array or arrays
		// chosen by targetType (1, 2 or 3) must be non-null; other targetType values are not
		// checked.
		if (targetKey > 256) {
			ID = new byte[0];
			if (targetType == 1 && userSignaturePrivateKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userSignaturePrivateKey  Faild. Must't Null", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userSignaturePrivateKey  Faild. Must't Null");
			}
			if (targetType == 2 && userEncryptPrivateKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey  Faild. Must't Null", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey  Faild. Must't Null");
			}
			if (targetType == 3
					&& (userEncryptPrivateKey == null || userSignaturePrivateKey == null)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null",
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null");
			}
		} else {
			if (targetKey <= 256) {
				if (ID == null) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter ID  Faild. Must't Null",
							new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter ID  Faild. Must't Null");
				} else if (ID.length > 256) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
							new Object[] { ID.length });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
							ID.length);
				}
				// If either array is null, both become empty, including one the caller did supply.
				if (userEncryptPrivateKey == null || userSignaturePrivateKey == null) {
					userEncryptPrivateKey = new byte[0];
					userSignaturePrivateKey = new byte[0];
				}
			}
		}
		return hardLib.ME(symmFlag, Integer.parseInt(keyType, 16), protectKey, deriveFactor, sessionKeyFlag,
				sessionKeyFactor, IV, targetType, targetKey, ID, userSignaturePrivateKey, userEncryptPrivateKey);
	}

	/**
	 * 导入被对称加密保护的SM9 用户签名、加密私钥数据<br>
	 * 密钥长度为十六进制
	 * 
	 * @param symmFlag
	 * @param keyType
	 * @param protectKey
	 * @param deriveFactor
	 * @param sessionKeyFlag
	 * @param sessionKeyFactor
	 * @param IV
	 * @param targetType
	 *            :选择参数userSignaturePrivateKey,userEncryptPrivateKey的类型.
	 *            取值为1:签名 或者 2:加密 或者 3:签名和加密
	 * @param targetKey
	 * @param targetKeyLable
	 * @param ID
	 * @param userSignaturePrivateKey
	 * @param userEncryptPrivateKey
	 * @return Arraylist["SM9用户签名私钥标签","SM9用户加密私钥标签"]
	 */
	public ArrayList<byte[]> symmImportSm9UserPrivateKey(int symmFlag, String keyType, Object protectKey,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, String IV, int targetType, int targetKey,
			String targetKeyLable, byte[] ID, byte[] userSignaturePrivateKey, byte[] userEncryptPrivateKey)
					throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		// Type 1 requires the signature key and blanks the encryption key; type 2 does the
		// reverse. The type 3 check below therefore only sees the caller's own arrays. Other
		// targetType values reach the device unchecked.
		if (targetType == 1) {
			if (userSignaturePrivateKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userSignaturePrivateKey  Faild. Must't Null", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userSignaturePrivateKey  Faild. Must't Null");
			}
			userEncryptPrivateKey = new byte[0];
		}
		if (targetType == 2) {
			if (userEncryptPrivateKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey  Faild. Must't Null", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of Parameter userEncryptPrivateKey  Faild. Must't Null");
			}
			userSignaturePrivateKey = new byte[0];
		}

		if (targetType == 3
				&& (userEncryptPrivateKey == null || userSignaturePrivateKey == null)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of Parameter userEncryptPrivateKey/userSignaturePrivateKey  Faild. Must't Null");
		}
		// ID is required only when targetKey is 256 or below, and then must be at most 256 bytes.
		if (targetKey <= 256) {
			if (ID == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter ID  Faild. Must't Null",
						new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter ID  Faild. Must't Null");
			} else if (ID.length > 256) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
						new Object[] { ID.length });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter ID.length <%d> Faild. ",
						ID.length);
			}
		} else {
			// Indexes above 256 are forced to 9999 and ID is emptied, so a null ID is accepted in
			// this case.
			targetKey = 9999;
			ID = new byte[0];
		}
		// A null label is sent as an empty string.
		if (targetKeyLable == null) {
			targetKeyLable = "";
		}
		return hardLib.MF(symmFlag, Integer.parseInt(keyType, 16), protectKey, deriveFactor, sessionKeyFlag,
				sessionKeyFactor, IV, targetType, targetKey, targetKeyLable, ID, userSignaturePrivateKey,
				userEncryptPrivateKey);
	}

	/**
	 * 使用签名密钥索引或者加密密钥索引获取SM9 KGC(用户主密钥)的主公钥参数
	 * 
	 * @param keyType
	 *            签名或加密用户主密钥
	 * @param keyIndex
	 *            签名或加密用户主密钥索引
	 * @return SM9用户签名或加密的公钥
	 */
	public ArrayList<byte[]> exportUserMainPrivateKey(int keyType, int keyIndex) throws TAException {
		return hardLib.MG(keyType, keyIndex);
	}

	/**
	 * 使用签名密钥索引或加密密钥索引导出SM9 KGC签名私钥和加密私钥;
	 * 
	 * @param keyType
	 *            用户主密钥类型（签名/加密;
	 * @param keyIndex
	 *            用户主密钥索引;
	 * @return SM9 KGC签名公钥和加密公钥的加密机内部索引
	 */
	public ArrayList<byte[]> exportKGCMainPrivateKey(int keyType, int keyIndex) throws TAException {
		return hardLib.MH(keyType, keyIndex);
	}

	/**
	 * 获取SM2/SM3/SM4密钥的密文及检验值，数字签名及CMS产品使用<br>
	 * 密钥长度为十六进制
	 * 
	 * @param encAlgModel
	 *            <code>0x150</code> <code>HsmAttr.SGD_ECIES_KEY_WRAP</code>
	 *            SM2ECIES <code>0x0CD</code>
	 *            <code>HsmAttr.SGD_ENC_KEY_PAIR_EXPORT</code> 加密密钥对导出
	 * @param macAlgModel
	 *            mac算法
	 * @param macValueType
	 *            包含两个选择：特征值/计算值
	 * @param proKeyType
	 *            用于加密保护密钥类型
	 * @param proKey
	 *            用于加密保护的密钥
	 * @param proDisperFactor
	 *            用于分散密钥的因子
	 * @param exportKeyType
	 *            被导出密钥的类型
	 * @param exportKey
	 *            需要加密保护的密钥
	 * @param exporKeyDisperFactor
	 *            用于分散密钥的因子
	 * @param macKeyType
	 *            用于计算MAC的密钥类型
	 * @param macKey
	 *            用于计算MAC的密钥
	 * @param macKeyDisperFactor
	 *            用于分散密钥的因子
	 * @param keyHead
	 *            密钥头结构
	 * @param commandHead
	 *            命令头结构
	 * @param random
	 *            随机数
	 * @param IV
	 *            初始向量
	 * @throws TAException
	 *             <ul>
	 *             <li>ErrorCodes.FRMERR_PARAMETER_NULL - <code>proKey</code>、
	 *             <code>exportKey</code>或<code>macKey</code>为空
	 *             <li>ErrorCodes.FRMERR_PARAMETER_LENGTH - 分散因子长度不是16的整数倍, 或
	 *             <code>IV</code>为空或长度不是8的整数倍
	 *             <li>ErrorCodes.FRMERR_PARAMETER - <code>macKeyType</code>非法,
	 *             <code>keyHead</code>或<code>commandHead</code>为空
	 *             </ul>
	 * @return 0:返回值1为 Encrypted encryption key;返回值:2为 Encryption key Checking at 返回值:3为
	 *         MAC value
	 */
	public String[] exportKeyByTranserKeyEx(int encAlgModel, int macAlgModel, int macValueType, int proKeyType,
			Object proKey, String proDisperFactor, String exportKeyType, Object exportKey, String exporKeyDisperFactor,
			int macKeyType, Object macKey, String macKeyDisperFactor, String keyHead, String commandHead, String random,
			String IV) throws TAException {
		if (proKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.",
					new Object[] { proKey });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter proKey <%d> Invalid.", proKey);
		}
		// A null factor becomes empty, which has length 0 and so passes the multiple-of-16 check.
		if (proDisperFactor == null) {
			proDisperFactor = "";
		}
		if (proDisperFactor.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of parameter proDisperFactor <%d> Invalid.", new Object[] { proDisperFactor });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of parameter proDisperFactor <%d> Invalid.", proDisperFactor);
		}
		exportKeyType = KeyUtil.getKeyType(exportKeyType);
		if (exportKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter exportKey <%d> Invalid.",
					new Object[] { exportKey });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter exportKey <%d> Invalid.",
					exportKey);
		}
		if (exporKeyDisperFactor == null) {
			exporKeyDisperFactor = "";
		}
		if (exporKeyDisperFactor.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of parameter exporKeyDisperFactor <%d> Invalid.", new Object[] { exporKeyDisperFactor });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Value of parameter exporKeyDisperFactor <%d> Invalid.", exporKeyDisperFactor);
		}
		// Only 0, 265 and 2457 are accepted.
		if (macKeyType != 0 && macKeyType != 265 && macKeyType != 2457) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKeyType <%d> Invalid.",
					new Object[] { macKeyType });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter macKeyType <%d> Invalid.",
					macKeyType);
		}
		// macKeyType 2457 needs no MAC key
		if (macKeyType != 2457) {
			if (macKey == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter macKey <%d> Invalid.",
						new Object[] { macKey });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter macKey <%d> Invalid.",
						macKey);
			}
			// With macKeyType 2457 this block is skipped, so macKey and macKeyDisperFactor reach
			// the device exactly as passed, null included.
			if (macKeyDisperFactor == null) {
				macKeyDisperFactor = "";
			}
			if (macKeyDisperFactor.length() % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
						"Value of parameter macKeyDisperFactor <%d> Invalid.", new Object[] { macKeyDisperFactor });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,
						"Value of parameter macKeyDisperFactor <%d> Invalid.", macKeyDisperFactor);
			}
		}
		// keyHead and commandHead must be non-null; a null value throws FRMERR_PARAMETER.
		if (keyHead != null) {
			if (keyHead.length() < 0 && keyHead.length() > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.",
						new Object[] { keyHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.", keyHead);
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.",
					new Object[] { keyHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter keyHead <%d> Invalid.", keyHead);
		}
		if (commandHead != null) {
			if (commandHead.length() < 0 && commandHead.length() > 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						new Object[] { commandHead });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
						commandHead);
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
					new Object[] { commandHead });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter commandHead <%d> Invalid.",
					commandHead);
		}
		// A null random is sent as an empty string.
		if (random == null) {
			random = "";
		}
		// IV must be non-null and its length a multiple of 8 characters; for example, 16 or 32
		// passes and 12 fails.
		if (IV == null || IV.length() % 8 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid.",
					new Object[] { IV });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid.", IV);
		}
		// exportKeyType is passed as the hex-parsed int of the normalised type.
		String[] result = hardLib.KH(encAlgModel, macAlgModel, macValueType, proKeyType, proKey, proDisperFactor,
				Integer.parseInt(exportKeyType, 16), exportKey, exporKeyDisperFactor, macKeyType, macKey,
				macKeyDisperFactor, keyHead, commandHead, random, IV);
		return result;
	}

	/**
	 * 产生加密机内部的RSA密钥对<br>
	 * 密钥长度为十六进制
	 * 
	 * @param keyUsage
	 *            密钥用途<br>
	 * @param keyLen
	 *            密钥长度<br>
	 * @param encodeType
	 *            编码方式<br>
	 * @param exponent
	 *            公钥指数<br>
	 * @param storeIndex
	 *            密钥存储索引<br>
	 * @param keyLabel
	 *            备注信息<br>
	 * @return Arraylist16进制{"公钥的模","公钥的指数","保存密钥引用","私钥经加密密钥加密的密文"}<br>
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateBigRsaKeyPair(int keyUsage, int keyLen, int encodeType, int exponent,
			int storeIndex, String keyLabel) throws TAException {
		return hardLib.EI_genRSAKeyPairEx(keyUsage, keyLen, encodeType, exponent, storeIndex, keyLabel);
	}

	/**
	 * 生成DSA密钥对<br>
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param keyLen
	 *            密钥长度
	 * @param hashSecurityLabel
	 *            哈希安全标签
	 * @param encodeType
	 *            密钥对保存方式：内部密钥对或外部密钥对
	 * @param saveIndex
	 *            密钥索引
	 * @param keyLabel
	 *            备注信息
	 * @return arraylist：{"公钥参数P","公钥参数Q","公钥参数G","公钥信息","密钥索引号"}
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateDSAKeyPair(int keyLen, int hashSecurityLabel, int encodeType, int saveIndex,
			String keyLabel) throws TAException {
		return hardLib.E9_generateDSAKeyPair(keyLen, hashSecurityLabel, encodeType, saveIndex, keyLabel);
	}

	/**
	 * DSA签名
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param hashFlag
	 *            哈希标识
	 * @param algFlag
	 *            签名算法标识
	 * @param data
	 *            待签名数据
	 * @param dsaKey
	 *            DSA签名密钥
	 * @return 签名结果数据
	 * @throws TAException
	 */
	public byte[] DSASignature(int hashFlag, int algFlag, byte[] data, Object dsaKey) throws TAException {
		return hardLib.EG(hashFlag, algFlag, data, dsaKey);
	}

	/**
	 * DSA验签
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param hashFlag
	 *            哈希标识
	 * @param algFlag
	 *            签名算法标识
	 * @param data
	 *            待验签数据
	 * @param sigResult
	 *            签名值
	 * @param dsaKey
	 *            DSA签名密钥
	 * @return true:验签成功 false:验签失败
	 * @throws TAException
	 */
	public boolean DSAVerify(int hashFlag, int algFlag, byte[] data, byte[] sigResult, Object dsaKey)
			throws TAException {
		return hardLib.EN(hashFlag, algFlag, data, sigResult, dsaKey);
	}

	/**
	 * 计算非对称值，并对密钥进行解密
	 * 
	 * @param myECCPrivateKey
	 * @param EndSideECCPublicKey
	 * @param HKDF
	 * @param privateKeyAlg
	 * @param privateKeyCipher
	 * @return 根据HKDF计算后的非对称密钥值
	 */
	public byte[] decryptWithPepk(Object myECCPrivateKey, byte[] EndSideECCPublicKey, String HKDF, int privateKeyAlg,
			byte[] privateKeyCipher) throws TAException {
		return hardLib.PT_HW(myECCPrivateKey, EndSideECCPublicKey, HKDF, privateKeyAlg, privateKeyCipher);
	}

	/**
	 * 导出RSA 签名密钥公钥
	 * 
	 * @param keyIndex
	 *            索引
	 * @return 公钥
	 * @throws TAException
	 */
	public byte[] getRsaSignPublicKey(int keyIndex) throws TAException {
		return hardLib.GR(keyIndex);
	}

	/**
	 * GCM模式加密支持算法<br>
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param encAlgModel
	 *            加密算法模式<br>
	 * @param KeyType
	 *            密钥类型
	 * @param proKey
	 *            经过密钥加密密钥加密的密文数据或密钥索引
	 * @param proKeyDisperFactor
	 *            密钥分散因子数据;
	 * @param sessionKeyType
	 *            会话密钥标识：对称加密密钥类型<br>
	 * @param sessionKeyFactor
	 *            会话密钥的分散因子<br>
	 * @param data
	 *            待加密数据<br>
	 * @param algId
	 *            算法标识<br>
	 * @param IVType
	 *            初始向量类型<br>
	 * @param IVLen
	 *            初始值长度<br>
	 * @param IV
	 *            初始向量<br>
	 * @param ADDData
	 *            附加认证数据
	 * @param tagPrintLen
	 *            认证标签截取长度<br>
	 * @return 加密结果包括两部份内容：{"数据分组加密之后的密文数据","tag标签"}
	 * @throws TAException
	 */
	public List<byte[]> GCMEnc(int encAlgModel, String KeyType, Object proKey, String proKeyDisperFactor,
			int sessionKeyType, String sessionKeyFactor, byte[] data, int algId, int IVType, int IVLen, byte[] IV,
			byte[] ADDData, int tagPrintLen) throws TAException {
		// The normalised type must be hex text for the parseInt below.
		KeyType = KeyUtil.getKeyType(KeyType);
		return hardLib.GCM_LE(encAlgModel, Integer.parseInt(KeyType, 16), proKey, proKeyDisperFactor, sessionKeyType,
				sessionKeyFactor, data, algId, IVType, IVLen, IV, ADDData, tagPrintLen);

	}

	/**
	 * GCM模式解密支持算法<br>
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param decAlgModel
	 *            解密算法模式<br>
	 * @param KeyType
	 *            密钥类型
	 * @param proKey
	 *            经过密钥加密密钥加密的密文数据或密钥索引
	 * @param proKeyDisperFactor
	 *            密钥分散因子数据;
	 * @param sessionKeyType
	 *            会话密钥标识：对称加密密钥类型<br>
	 * @param sessionKeyFactor
	 *            会话密钥的分散因子<br>
	 * @param data
	 *            待解密数据<br>
	 * @param algId
	 *            算法标识<br>
	 * @param IV
	 *            初始向量<br>
	 * @param ADDData
	 *            附加认证数据
	 * @param tag
	 *            认证标签<br>
	 * @return 被解密的数据
	 * @throws TAException
	 */
	public Object GCMDec(int decAlgModel, String KeyType, Object proKey, String proKeyDisperFactor,
			int sessionKeyType, String sessionKeyFactor, byte[] data, int algId, byte[] IV, byte[] ADDData, byte[] tag)
					throws TAException {
		// The normalised type must be hex text for the parseInt below.
		KeyType = KeyUtil.getKeyType(KeyType);
		return hardLib.GCM_LD(decAlgModel, Integer.parseInt(KeyType, 16), proKey, proKeyDisperFactor, sessionKeyType,
				sessionKeyFactor, data, algId, IV, ADDData, tag);
	}

	/**
	 * 计算mac，明文已经是16进制<br>
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param key
	 *            密码机索引或密文密钥
	 * @param macData
	 *            需要计算MAC的数据
	 * @return MAC计算结果
	 * @throws TAException
	 */
	public String generalCalMACEx(Object key, String macData) throws TAException {
		if (Validator.isNullOrEmpty(macData)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'macData'",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'macData'");
		}
		// Stays 0x00 when key is neither Integer nor String, which lands in the default case with
		// a 32-character block.
		char algFalg = 0x00;
		// For an index key, the block size comes from the first character of the second field read
		// back for that index. For a ciphertext key, it comes from the key string's own first
		// character.
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((Integer) key);
			algFalg = KG.get(1).charAt(0);

		} else if (key instanceof String) {
			algFalg = ((String) key).charAt(0);
		}
		int keySize = 0;
		// Block sizes are in hex characters, not bytes: 16 characters for X, Y and Z, and 32 for
		// P, Q, R and any other flag.
		switch (algFalg) {
		case 'X':
			keySize = 16;
			break;
		case 'Y':
			keySize = 16;
			break;
		case 'Z':
			keySize = 16;
			break;
		case 'P':
			keySize = 32;
			break;
		case 'Q':
			keySize = 32;
			break;
		case 'R':
			keySize = 32;
			break;
		default:
			keySize = 32;
			break;
		}
		// Pads the hex text with '0' characters up to a whole block. For example, 40 characters
		// with keySize 32 gives len 24, making 64 characters. The 64-zero source string is always
		// long enough, because len is always below keySize and keySize is at most 32.
		if (macData.length() % keySize != 0) {// 数据长度不是整块时补0
			String paddingData = "0000000000000000000000000000000000000000000000000000000000000000";
			String newMacData = "";
			int len = keySize - macData.length() % keySize;
			if (len != keySize) {
				newMacData += paddingData.substring(0, len);
			}
			macData += newMacData;
		}
		// 逐块异或运算
		String tmp = macData.substring(0, keySize);
		String tmp2 = "";
		for (int i = 1; i < macData.length() / keySize; i++) {
			tmp2 = macData.substring(i * keySize, (i + 1) * keySize);
			tmp = StringUtils.hexStrXOR(tmp, tmp2);
		}
		String ret = null;
		// Only flag 'Z' passes 0 as the third argument; every other flag passes 1.
		if (algFalg != 'Z') {
			// Sends the bytes of the hex text itself, not the binary it spells.
			ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "", tmp.getBytes());
		} else {
			ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "", tmp.getBytes());
		}
		return ret;
	}

	/**
	 * 计算mac, 算法会预处理的,用户无需处理,<br>
	 * <p/>
	 * 密钥长度为十六进制
	 * 
	 * @param key
	 *            密码机索引或密文密钥
	 * @param inData
	 *            需要计算MAC的数据
	 * @return MAC计算结果
	 */
	public String generalCalMACEx(Object key, byte[] inData) throws TAException {
		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_MEM_NULL, "Value of Parameter must not null", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "Value of Parameter must not null");
		}
		// The limit is in bytes; after hex conversion the String overload sees up to 8192
		// characters.
		if (inData.length > 4096) {

			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter inData.length <%d> Faild.",
					new Object[] { inData.length });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter inData.length <%d> Faild.",
					inData.length);
		}

		return generalCalMACEx(key, Forms.byteToHexString(inData));

	}

	/**
	 * 查询当前密钥池中的密钥信息
	 * 
	 * @param keyType:密钥类型：
	 *            keyType取值：
	 *            1：RSA公钥
	 *            2：SM2公钥
	 *            3：对称密钥信息
	 * @param keyIndex
	 *            密钥索引
	 * @return 公钥或对称密钥信息, 类型不符时为null
	 */
	public Object getKeyInfo(int keyType, int keyIndex) throws TAException {
		// Types 1 and 2 return byte[] and type 3 returns the key-info list, so callers must check
		// the runtime type. Any other value returns null without touching the device.
		if (keyType == 1) {
			byte[] pub = hardLib.ER_getRsaPublicKey(keyIndex);
			return pub;
		} else if (keyType == 2) {
			byte[] pub = hardLib.E2_getSM2PublicKey(keyIndex);
			return pub;
		} else if (keyType == 3) {
			return hardLib.KG_readKeyInfo(keyIndex);
		}
		return null;
	}

	/*
	 * 生成工作密钥并用SM2公钥导出
	 */
	public List<String> gd_TX_sm2ExportSm4(int keyType /* 生成密钥类型 */, byte[] sm2)
			throws TAException {
		// Result order is fixed: generated key, its check value, then every element of the export
		// response in order.
		List<String> list = new ArrayList<String>();
		// 生成工作密钥
		String[] sm4arr = hardLib.genWorkKey_A0(0, keyType, 'R', ' ', 0, null);
		String sm4Key = sm4arr[0];
		String checkValue = sm4arr[1];
		list.add(sm4Key);
		list.add(checkValue);

		// 把公钥拼接为标准的DER格式
		Bytes bytes = new Bytes();
		// The caller passes only the raw public key bytes; this fixed prefix is written in front
		// of them, and the combined array is what both later calls receive.
		bytes.writeBytes(Forms.hexStringToByte("3059301306072A8648CE3D020106082A811CCF5501822D03420004"));
		bytes.writeBytes(sm2);
		byte[] sm2Byte = bytes.getBytes();
		// 计算授权码
		byte[] publickeyAuthData = hardLib.TQ_produceSM2MAC(7, sm2Byte, checkValue);

		// sm4导出密钥
		String[] rsp = hardLib.TX_sm2ExportSymmKey(7, keyType, sm4Key, "", sm2Byte, checkValue, publickeyAuthData);
		for (String str : rsp) {
			list.add(str);
		}
		return list;
	}

}
