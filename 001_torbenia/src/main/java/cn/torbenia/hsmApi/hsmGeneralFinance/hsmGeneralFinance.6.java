package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.encoders.Padding;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

public class hsmGeneralFinance {

	private HardLib hardLib = null;

	/**
	 * 用于生成通用数据的MAC值 inData为明文，不足8字节倍数时按00填充，数据长度在4096字节以内
	 */
	public String generalCalMAC(Object key, byte[] inData) throws TAException {
		if (null == inData) {
			Logger.appendError(ErrorCodes.FRMERR_MEM_NULL, "Value of Parameter must not null");
			throw new TAException(ErrorCodes.FRMERR_MEM_NULL, "Value of Parameter must not null");
		}
		if (inData.length > 4096) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter inData.length <%d> Faild.",
					inData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter inData.length <%d> Faild.",
					inData.length);
		}
		byte[] temp;
		while (inData.length % 8 != 0) {
			String add = Forms.byteToHexString(inData);
			add += "00";
			inData = Forms.hexStringToByte(add);
		}
		byte IV[] = Forms.hexStringToByte("0000000000000000");
		byte r[]  = new byte[8];
		int times = 0;
		// 按8字节分组逐组异或
		while (inData.length - times > 0) {
			temp = new byte[8];
			System.arraycopy(inData, times, temp, 0, 8);
			for (int i = 0; i < temp.length; i++) {
				r[i] = (byte) (IV[i] ^ temp[i]);
			}
			times += 8;
			IV = r;
		}
		r = Forms.byteToHexString(r).getBytes();
		String ret = null;
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((Integer) key);
			if (KG.get(1).equals("Z")) {
				ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "", r);
			} else {
				ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "", r);
			}
		}
		if (key instanceof String) {
			if (((String) key).length() <= 17) {
				ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "", r);
			} else {
				ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "", r);
			}
		}
		return ret;
	}

	/**
	 * 计算RSA公钥的MAC
	 *
	 */
	public byte[] generalRSApublicKeyMAC(byte[] rsaPublicKey, byte[] AuthenticationData) throws TAException {
		if (null == AuthenticationData) {
			AuthenticationData = new byte[0];
		}
		if (AuthenticationData.length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.length);
		}
		return hardLib.EO_produceRSAMAC(1, rsaPublicKey, AuthenticationData);
	}

	/**
	 * 计算SM2公钥的MAC
	 *
	 */
	public byte[] generalSM2publicKeyMAC(byte[] sm2PublicKey, String AuthenticationData) throws TAException {
		if (null == AuthenticationData) {
			AuthenticationData = new String();
		}
		if (AuthenticationData.getBytes().length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.getBytes().length);
		}
		return hardLib.TQ_produceSM2MAC(7, sm2PublicKey, AuthenticationData);
	}

	/**
	 * 计算ECC公钥的MAC
	 *
	 */
	public byte[] generalEccPublicKeyMAC(int curveFlag, byte[] publicKey, String AuthenticationData)
			throws TAException {
		if (null == AuthenticationData) {
			AuthenticationData = new String();
		}
		if (AuthenticationData.getBytes().length > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.getBytes().length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of Parameter AuthenticationData.length <%d> Faild. ", AuthenticationData.getBytes().length);
		}
		return hardLib.TQ_produceSM2MAC(curveFlag, publicKey, AuthenticationData);
	}

	/**
	 * 将TPK保护的PIN转为公钥加密保护
	 */
	public byte[] transferPintpk2PublicKey(Object tpkKey, String tpkPIN, int PINBLOCK, String pan, int publicKeyFlag,
			byte[] publicKey, byte[] keyCheck, byte[] publicKeyMAC, int publicKeyPINBLOCK, int publicKeyPadding)
			throws TAException {
		byte[] reault = null;
		// PINBLOCK格式4时，PAN不足18位右补F
		if (PINBLOCK == 4 && pan.length() < 18) {
			pan = (pan + "FFFFFFFF").substring(0, 18);
		}
		reault = hardLib.N7_TransferPinCipherTpk2PublicKey(tpkKey, tpkPIN, PINBLOCK, pan, publicKeyFlag, publicKey,
				keyCheck, publicKeyMAC, 1, "", publicKeyPINBLOCK, publicKeyPadding);
		return reault;
	}

	/**
	 * 使用保护密钥加密导出密钥<br/>
	 * <b>参数：</b><br/>
	 * encAlgModel 加密模式&nbsp;&nbsp; 0 ECB 1 CBC<br/>
	 * proKeyType 保护密钥类型<br/>
	 * proKey 保护密钥&nbsp;&nbsp;保护密钥的密文或索引<br/>
	 * proKeyDisperFactor 保护密钥分散因子<br/>
	 * sessionKeyType 会话密钥源<br/>
	 * sessionKeyFactor 会话密钥源因子<br/>
	 * exportKeyType 被保护密钥类型<br/>
	 * exportKey 被保护密钥&nbsp;&nbsp;被保护密钥的密文或索引<br/>
	 * exporKeyDisperFactor 被保护密钥分散因子<br/>
	 * keyHead 导出密钥的密钥头串<br/>
	 * extendFlag 扩展位&nbsp;&nbsp;仅在P且CBC模式时生效，否则置为空格<br/>
	 * PADFlag 填充方式<br/>
	 * IV 初始向量&nbsp;&nbsp;extendFlag为P且CBC模式时不能为空<br/>
	 */
	public String[] encExportKeyByProKey(int encAlgModel, String proKeyType, Object proKey, String proKeyDisperFactor,
			int sessionKeyType, String sessionKeyFactor, String exportKeyType, Object exportKey,
			String exporKeyDisperFactor, String keyHead, char extendFlag, int PADFlag, String IV) throws TAException {
		String[] result = null;
		proKeyType = KeyUtil.getKeyType(proKeyType);
		exportKeyType = KeyUtil.getKeyType(exportKeyType);
		if (extendFlag == 'P' && encAlgModel == 1) {
			if (IV == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Parameter IV must be not null When extendFlag =='P' && encAlgModel == 1 <%d>");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Parameter IV must be not null When extendFlag =='P' && encAlgModel == 1 <%d>");
			}
		} else {
			extendFlag = ' ';
			IV = new String();
		}
		result = hardLib.SH_protectExportKeyByProKey(encAlgModel, Integer.parseInt(proKeyType, 16), proKey,
				proKeyDisperFactor, sessionKeyType, sessionKeyFactor, Integer.parseInt(exportKeyType, 16), exportKey,
				exporKeyDisperFactor, keyHead, extendFlag, PADFlag, IV);
		return result;
	}

	/**
	 * 使用对称密钥加密导出RSA密钥<br/>
	 * <b>参数：</b><br/>
	 * encAlgModel 加密模式 0 ECB 1 CBC<br/>
	 * proKeyType 保护密钥类型<br/>
	 * proKey 保护密钥&nbsp;&nbsp;保护密钥的密文或索引<br/>
	 * proKeyDisperFactor 保护密钥分散因子&nbsp;&nbsp;长度为32的倍数<br/>
	 * keyIndex RSA密钥索引<br/>
	 * priKeyData RSA密钥数据<br/>
	 * extendFlag 扩展位<br/>
	 * padFlag 填充方式<br/>
	 * outputFormat 密钥格式&nbsp;&nbsp;0=DER；1=PEM；2=MSbolb；<br/>
	 * IV 初始向量&nbsp;&nbsp;extendFlag为P且CBC模式时长度须为16的倍数<br/>
	 */
	public ArrayList<byte[]> symmEncExportRSAkey(int encAlgModel, String proKeyType, Object proKey,
			String proKeyDisperFactor, Object keyIndex, byte[] priKeyData, char extendFlag, int padFlag,
			int outputFormat, String IV) throws TAException {

		proKeyType = KeyUtil.getKeyType(proKeyType);
		if (extendFlag == 'P') {
			if (outputFormat > 2) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter outputFormat<%d> Invalid.",
						outputFormat);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Parameter outputFormat<%d> Invalid.", outputFormat);
			}
			if (encAlgModel == 1 && IV.length() % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.",
						IV.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.",
						IV.length());
			}
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		ArrayList<byte[]> result = hardLib.TR_encExportRSAKey(encAlgModel, Integer.parseInt(proKeyType, 16), proKey,
				proKeyDisperFactor, ' ', keyIndex, new byte[0], extendFlag, padFlag, outputFormat, IV);
		return result;
	}

	/**
	 * 使用对称密钥加密导出RSA密钥，不传入RSA密钥数据。
	 *
	 */
	public ArrayList<byte[]> symmEncExportRSAkey(int encAlgModel, String proKeyType, Object proKey,
			String proKeyDisperFactor, Object key, char extendFlag, int padFlag, int outputFormat, String IV)
			throws TAException {

		proKeyType = KeyUtil.getKeyType(proKeyType);
		if (extendFlag == 'P') {
			if (outputFormat > 2) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter outputFormat<%d> Invalid.",
						outputFormat);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Parameter outputFormat<%d> Invalid.", outputFormat);
			}
			if (encAlgModel == 1 && IV.length() % 16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.",
						IV.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter IV<%d> Invalid.",
						IV.length());
			}
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		ArrayList<byte[]> result = hardLib.TR_encExportRSAKey(encAlgModel, Integer.parseInt(proKeyType, 16), proKey,
				proKeyDisperFactor, ' ', key, new byte[0], extendFlag, padFlag, outputFormat, IV);
		return result;
	}

	/**
	 * 使用对称密钥加密导入RSA密钥。
	 *
	 * @param encAlgModel
	 *            加密模式： 0 ECB 1 CBC。
	 * @param proKeyType
	 *            保护密钥类型。
	 * @param proKey
	 *            保护密钥的密文或索引。
	 * @param proKeyDisperFactor
	 *            保护密钥的分散因子，长度为32的倍数。
	 * @param keyIndex
	 *            RSA密钥索引。
	 * @param RSAkeyLable
	 *            RSA密钥索引标签。 keyIndex为99时置空。
	 * @param pubKeyData
	 *            RSA密钥公钥数据。
	 * @param d
	 *            RSA私钥的D。
	 * @param P
	 *            RSA私钥的P。
	 * @param Q
	 *            RSA私钥的Q。
	 * @param dP
	 *            RSA私钥的dP。
	 * @param dQ
	 *            RSA私钥的dQ。
	 * @param qInv
	 *            RSA私钥的qInv。
	 * @return 返回导入结果。
	 */
	public byte[] symmEncImportRSAkey(int encAlgModel, String proKeyType, Object proKey, String proKeyDisperFactor,
			int keyIndex, String RSAkeyLable, byte[] pubKeyData, byte[] d, byte[] P, byte[] Q, byte[] dP, byte[] dQ,
			byte[] qInv) throws TAException {
		proKeyType = KeyUtil.getKeyType(proKeyType);
		if (keyIndex == 99) {
			RSAkeyLable = "";
		}
		if (proKeyDisperFactor.length() % 32 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Length of parameter proKeyDisperFactor <%d> Invalid.", proKeyDisperFactor.length());
		}
		byte[] result = hardLib.TS_encImportRSAKey(encAlgModel, Integer.parseInt(proKeyType, 16), proKey,
				proKeyDisperFactor, ' ', keyIndex, RSAkeyLable, pubKeyData, d, P, Q, dP, dQ, qInv);
		return result;
	}

	/**
	 * 非对称密钥加密的PIN转为ZPK加密
	 *
	 * @param asymmAlg
	 *            非对称算法标志
	 * @param privateKey
	 *            私钥或私钥索引
	 * @param pinCipherType
	 *            PIN密文类型
	 * @param padFlagAsymm
	 *            非对称密钥填充方式
	 * @param zpk
	 *            目标ZPK
	 * @param pinblockType
	 *            PIN BLOCK格式
	 * @param pan
	 *            帐号信息
	 * @param srcPinCipher
	 *            源密文PIN数据
	 * @param T
	 *            标志符，为T时macType只能为1或3
	 * @param macType
	 *            MAC算法类型
	 * @param macPad
	 *            MAC填充方式
	 * @return 转加密结果
	 * @throws TAException
	 */
	public String[] transferAscPinSm2ToZpk(int asymmAlg, Object privateKey, int pinCipherType, int padFlagAsymm,
			Object zpk, int pinblockType, String pan, byte[] srcPinCipher, char T, int macType, int macPad)
			throws TAException {
		if (T == 'T' && macType != 1 && macType != 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter macType Faild.<%d> ", macType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of macType pinblockType Faild.<%d> ",
					macType);
		}
		String[] result = hardLib.N6_TransferPinCipherAsymm2Zpk(asymmAlg, privateKey, pinCipherType, padFlagAsymm, zpk,
				pinblockType, pan, srcPinCipher, T, macType, macPad);
		return result;
	}

	public String transferAscPinSm2ToZpk(int asymmAlg, Object privateKey, int padFlagAsymm, Object zpk, int pinblockType,
			String pan, byte[] srcPinCipher) throws TAException {
		String[] result = hardLib.N6_TransferPinCipherAsymm2Zpk(asymmAlg, privateKey, 1, padFlagAsymm, zpk,
				pinblockType, pan, srcPinCipher, 'A', 1, 4);
		return result[0];
	}

	public String[] transferAscPinSm2ToZpk(int asymmAlg, Object privateKey, int pinCipherType, int padFlagAsymm,
			Object zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException {
		String[] result = hardLib.N6_TransferPinCipherAsymm2Zpk(asymmAlg, privateKey, pinCipherType, padFlagAsymm, zpk,
				pinblockType, pan, srcPinCipher, 'A', 1, 4);
		return result;
	}

	/**
	 * 生成工作密钥
	 *
	 * @param keyType
	 *            工作密钥类型
	 * @param ZMKKey
	 *            ZMK密钥的密文或索引。
	 * @param storeKeyIndex
	 *            密钥索引：小于0按0处理，为0时不保存密钥。
	 * @param storeKeyLabel
	 *            密钥索引标签。
	 * @return 生成结果。
	 * @throws TAException
	 */
	public String[] genWorkKeyEnc(String keyType, char LmkKeyFlag, Object ZMKKey, char ZMKKeyFlag, int storeKeyIndex,
			String storeKeyLabel) throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		String zmkKey = KeyUtil.getKey(ZMKKey);
		if (storeKeyIndex < 0) {
			storeKeyIndex = 0;
		}
		String storeFlag = storeKeyIndex == 0 ? "" : "K";
		String[] result = hardLib.genWorkKeyEnc_A0(1, Integer.parseInt(keyType, 16), LmkKeyFlag, zmkKey, ZMKKeyFlag,
				storeFlag == "" ? ' ' : storeFlag.charAt(0), storeKeyIndex, storeKeyLabel);
		if (result[0].length() < 8) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "返回结果错误");
		}
		return result;
	}

	/**
	 * 根据指定的PIN明文，使用ZPK生成PIN密文
	 *
	 * @param key
	 *            ZPK密钥的密文或索引。
	 * @param PIN
	 *            PIN明文
	 * @param PINBLOCK
	 *            PIN BLOCK格式
	 * @param PAN
	 *            账号
	 * @return ZPK加密后的PINBLOCK密文
	 * @throws TAException
	 */
	public String generateZPKCharPIN(Object key, String PIN, int PINBLOCK, String PAN) throws TAException {
		return hardLib.P6_ZPKEncryptPIN(key, PIN, PINBLOCK, PAN);
	}

	/**
	 * ZPK PIN转加密
	 *
	 * @param zpkKey
	 *            源ZPK密钥的密文或索引。
	 * @param keyType
	 *            目标密钥类型。
	 * @param key
	 *            目标密钥的密文或索引。
	 * @param srcPIN
	 *            源密文PIN数据。
	 * @param srcPINBLOCK
	 *            源PIN BLOCK格式。
	 * @param srcPAN
	 *            源PAN。
	 * @param PINBLOCK
	 *            目标PIN BLOCK格式
	 * @param PAN
	 *            目标PAN
	 * @return 转加密结果
	 * @throws TAException
	 */
	public String[] transferZpkCharPin(Object zpkKey, String keyType, Object key, String srcPIN, int srcPINBLOCK,
			String srcPAN, int PINBLOCK, String PAN) throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		return hardLib.P7_TransferZpkPIN(zpkKey, Integer.parseInt(keyType, 16), key, srcPIN, srcPINBLOCK, srcPAN,
				PINBLOCK, PAN);
	}

	/**
	 * 多组数据对称加密，每组数据先按16字节分组填充，再拼接后分段（每段不超过4096字节）送设备加密
	 *
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            密钥的密文或索引。
	 * @param disperFactor
	 *            分散因子数据（32的倍数）。
	 * @param sessionType
	 *            会话密钥类型。
	 * @param sessionFactor
	 *            会话密钥因子。
	 * @param inData
	 *            多组需要加密的数据。
	 * @param paddingMode
	 *            填充模式：0 PBOC；1 ISO9797 method 2；2 ISO9797 method 1；3 ANSI X9.23
	 * @return 各组数据的密文，顺序与输入一致
	 * @throws TAException
	 */
	public ArrayList<byte[]> blocksEncrypt(String keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, ArrayList<byte[]> inData, int paddingMode) throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		if (inData == null) {
			return null;
		}
		if (disperFactor == null) {
			disperFactor = new String();
		}
		if (disperFactor.length() % 32 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of disperFactor=<%d> Invalid.",
					disperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of disperFactor=<%d> Invalid.",
					disperFactor.length());
		}
		Bytes b = new Bytes();
		byte[] ba = null;
		int[] dlength = new int[inData.size()];
		switch (paddingMode) {
		case 0:
			for (int i = 0; i < dlength.length; i++) {
				ba = inData.get(i);
				if (ba != null) {
					ba = Padding.PBOCEncPadding(inData.get(i), 16);
					dlength[i] = ba.length;
				} else {
					dlength[i] = 0;
				}
				b.writeBytes(ba);
			}
			break;
		case 1:
			for (int i = 0; i < dlength.length; i++) {
				ba = Padding.ISO9797PaddingMethod2(inData.get(i), 16);
				b.writeBytes(ba);
				dlength[i] = ba.length;
			}
			break;
		case 2:
			for (int i = 0; i < dlength.length; i++) {
				ba = Padding.ISO9797PaddingMethod1(inData.get(i), 16);
				b.writeBytes(ba);
				dlength[i] = ba.length;
			}
			break;
		case 3:
			for (int i = 0; i < dlength.length; i++) {
				ba = Padding.ANSIX923Padding(inData.get(i), 16);
				b.writeBytes(ba);
				dlength[i] = ba.length;
			}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid parameter paddingMode=<%d>", paddingMode);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid parameter paddingMode=<%d>", paddingMode);
		}
		Bytes br = new Bytes();
		while (b.remainLength() > 4096) {
			ba = hardLib.S3_symmEncryptData(0, KeyUtil.KeyType.getValue(keyType), key, disperFactor, sessionType,
					sessionFactor, 5, null, b.ReadByteArray(4096));
			br.writeBytes(ba);
		}
		if (b.remainLength() > 0) {
			ba = hardLib.S3_symmEncryptData(0, KeyUtil.KeyType.getValue(keyType), key, disperFactor, sessionType,
					sessionFactor, 5, null, b.ReadByteArray());
			br.writeBytes(ba);
		}
		ArrayList<byte[]> outData = new ArrayList<byte[]>(dlength.length);
		for (int l : dlength) {
			outData.add(br.ReadByteArray(l));
		}
		return outData;
	}

	/**
	 * 多组密文数据对称解密，拼接后分段（每段不超过4096字节）送设备解密，再按组去除填充
	 *
	 * @param keyType
	 *            密钥类型
	 * @param key
	 *            密钥的密文或索引。
	 * @param disperFactor
	 *            分散因子数据（32的倍数）。
	 * @param sessionType
	 *            会话密钥类型。
	 * @param sessionFactor
	 *            会话密钥因子。
	 * @param inData
	 *            多组需要解密的数据。
	 * @param paddingMode
	 *            去除填充模式：0 PBOC；1 ISO9797 method 2；2 ISO9797 method 1；3 ANSI X9.23
	 * @return 各组数据的明文，顺序与输入一致
	 * @throws TAException
	 */
	public ArrayList<byte[]> blocksDecrypt(String keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, ArrayList<byte[]> inData, int paddingMode) throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		if (inData == null) {
			return null;
		}
		if (disperFactor == null) {
			disperFactor = new String();
		}
		if (disperFactor.length() % 32 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of disperFactor=<%d> Invalid.",
					disperFactor.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of disperFactor=<%d> Invalid.",
					disperFactor.length());
		}
		Bytes b = new Bytes();
		byte[] ba = null;
		int[] dlength = new int[inData.size()];
		for (int i = 0; i < dlength.length; i++) {
			ba = inData.get(i);
			if (ba != null) {
				dlength[i] = ba.length;
			} else {
				dlength[i] = 0;
			}
			b.writeBytes(ba);
		}
		Bytes br = new Bytes();
		while (b.remainLength() > 4096) {
			ba = hardLib.S4_symmDecryptData(0, KeyUtil.KeyType.getValue(keyType), key, disperFactor, sessionType,
					sessionFactor, 5, null, b.ReadByteArray(4096));
			br.writeBytes(ba);
		}
		if (b.remainLength() > 0) {
			ba = hardLib.S4_symmDecryptData(0, KeyUtil.KeyType.getValue(keyType), key, disperFactor, sessionType,
					sessionFactor, 5, null, b.ReadByteArray());
			br.writeBytes(ba);
		}
		ArrayList<byte[]> outData = new ArrayList<byte[]>(dlength.length);
		switch (paddingMode) {
		case 0:
			for (int l : dlength) {
				ba = Padding.PBOCEncUnPadding(br.ReadByteArray(l), 16);
				outData.add(ba);
			}
			break;
		case 1:
			for (int l : dlength) {
				ba = Padding.ISO9797UnPaddingMethod2(br.ReadByteArray(l), 16);
				outData.add(ba);
			}
			break;
		case 2:
			for (int l : dlength) {
				ba = Padding.ISO9797UnPaddingMethod1(br.ReadByteArray(l), 16);
				outData.add(ba);
			}
			break;
		case 3:
			for (int l : dlength) {
				ba = Padding.ANSIX923UnPadding(br.ReadByteArray(l), 16);
				outData.add(ba);
			}
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid parameter paddingMode=<%d>", paddingMode);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid parameter paddingMode=<%d>", paddingMode);
		}
		return outData;
	}

}
