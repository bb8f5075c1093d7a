package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

public class hsmGeneralFinance {

	/**
	 * 硬件加密接口
	 */
	private HardLib hardLib = null;

	/**
	 * 对称密钥属性
	 * 
	 */
	public class SymmKeyAttribute {
		int keyType; // 密钥类型
		char keyAlg; // 密钥算法的标识
		String keyCV; // 密钥校验值
		String label; // 密钥标签
		String updateTime; // 密钥更新时间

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

	/**
	 * 密钥表中最小的密钥索引
	 */
	private static int MININDEX_KEYTABLE = 1;
	/**
	 * 密钥表中最大的密钥索引
	 */
	private static int MAXINDEX_KEYTABLE = 2048;
	/**
	 * 用于缓存对称密钥属性
	 */
	private static SymmKeyAttribute[] gSymmKeyAttrib = new SymmKeyAttribute[hsmGeneralFinance.MAXINDEX_KEYTABLE];

	/**
	 * 生成SM2签名
	 * 
	 * @param userID     SM2算法所需的用户ID
	 * @param flag       SM2算法的标识
	 * @param indata     生成签名的原文
	 * @param publicKey  公钥数据
	 * @param privateKey 私钥数据
	 * @return 签名结果
	 * @throws TAException
	 */
	public byte[] genSM2Signature(byte[] userID, int flag, byte[] indata, byte[] publicKey, byte[] privateKey)
			throws TAException {
		byte[] result = null;
		if (indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter inData Invalid, cannot be null.");
		}

		result = hardLib.E5_genSM2Signature(userID, indata, 9999, publicKey, privateKey, flag);
		if (result != null && result.length != 0)
			return result;

		throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");

	}

	/**
	 * 生成ECC签名
	 * 
	 * @param userID     SM2所需的用户ID
	 * @param encodeFlag 编码方式
	 * @param hashFlag   HASH算法标识
	 * @param indata     生成签名的原文
	 * @param curveFlag  操作曲线标识
	 * @param publicKey  公钥数据
	 * @param privateKey 私钥数据
	 * @return 签名结果
	 * @throws TAException
	 */
	public byte[] genEccSignature(byte[] userID, int encodeFlag, int hashFlag, byte[] indata, int curveFlag,
			byte[] publicKey, byte[] privateKey) throws TAException {
		byte[] result = null;
		if (indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter inData Invalid, cannot be null.");
		}

		result = hardLib.E5_genEccSignature(hashFlag, curveFlag, userID, indata, privateKey, publicKey, encodeFlag);
		if (result != null && result.length != 0)
			return result;
		throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");
	}

	/**
	 * 验证SM2签名
	 * 
	 * @param userID    SM2算法所需的用户ID
	 * @param flag      指定算法编码格式
	 * @param indata    验证签名的原文
	 * @param key       签名用的SM2公钥索引
	 * @param Signature 签名结果
	 * @return
	 * @throws TAException
	 */
	public boolean verifySM2Signature(byte[] userID, int flag, byte[] indata, int key, byte[] Signature)
			throws TAException {
		if (indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter indata Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter indata Invalid, cannot be null.");
		}
		if (Signature == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.");
		}

		int result = 0;
		boolean finalResult = false;

		result = hardLib.E6_verifySM2Signature(userID, flag, Signature, indata, key, new byte[0]);
		if (result == 0) {
			finalResult = true;
		} else {
			finalResult = false;
		}

		return finalResult;
	}

	/**
	 * 验证ECC签名
	 * 
	 * @param userID     用户ID
	 * @param encodeFlag 编码方式
	 * @param hashFlag   HASH算法标识
	 * @param indata     签名原文
	 * @param curveFlag  操作曲线标识
	 * @param key        密钥索引
	 * @param Signature  签名结果
	 * @return
	 * @throws TAException
	 */
	public boolean verifyEccSignature(byte[] userID, int encodeFlag, int hashFlag, byte[] indata, int curveFlag,
			int key, byte[] Signature) throws TAException {

		if (indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter indata Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter indata Invalid, cannot be null.");
		}
		if (Signature == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.");
		}
		return hardLib.E6_verifyEccSignature(hashFlag, curveFlag, userID, encodeFlag, Signature, indata, key);
	}

	/**
	 * 验证SM2签名
	 * 
	 * @param userID    SM2算法所需的用户ID
	 * @param flag      SM2算法的标识
	 * @param indata    签名原文
	 * @param Signature 签名数据
	 * @param publicKey 公钥数据
	 * @return
	 * @throws TAException
	 */
	public boolean verifySM2Signature(byte[] userID, int flag, byte[] indata, byte[] Signature, byte[] publicKey)
			throws TAException {
		int result = 0;
		boolean finalResult = false;
		result = hardLib.E6_verifySM2Signature(userID, flag, Signature, indata, 9999, publicKey);
		if (result == 0) {
			finalResult = true;
		} else {
			finalResult = false;
		}

		return finalResult;
	}

	/**
	 * 验证ECC签名
	 * 
	 * @param userID     用户ID
	 * @param encodeFlag 编码方式
	 * @param hashFlag   HASH算法标识
	 * @param indata     签名原文
	 * @param curveFlag  操作曲线标识
	 * @param publicKey  公钥数据
	 * @param Signature  签名值
	 * @return
	 * @throws TAException
	 */
	public boolean verifyEccSignature(byte[] userID, int encodeFlag, int hashFlag, byte[] indata, int curveFlag,
			byte[] publicKey, byte[] Signature) throws TAException {

		if (userID == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter userID Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter userID Invalid, cannot be null.");
		}
		if (indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter indata Invalid, cannot be null.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter indata Invalid, cannot be null.");
		}
		if (Signature == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter Signature Invalid, cannot be null.");
		}

		return hardLib.E6_verifyEccSignature(hashFlag, curveFlag, userID, encodeFlag, Signature, indata, publicKey);
	}

	/**
	 * 计算数据的HASH值，算法标识固定为20
	 * 
	 * @param data 需要HASH的数据
	 * @return HASH的结果
	 * @throws TAException
	 */
	public byte[] generateHASH(byte[] data) throws TAException {
		// 第一步调用H1计算HASH对象
		byte[] H1 = null;
		H1 = hardLib.H1_hashInit(20, new byte[0], new byte[0]);

		// 按4K分块计算
		int LEN = 4096;
		int begin = 0;
		byte[] mobel = new byte[LEN];
		// 第2步，循环调用H2计算Hash对象
		byte[] last = null;
		while (data.length - begin > LEN) {
			System.arraycopy(data, begin, mobel, 0, mobel.length);
			// last 是更新后的hash数据, mobel是需要进行计算的数据块
			last = hardLib.H2_hashUpdate(H1, mobel);
			begin = begin + LEN;
			// 将获得的hash数据放入H1,下次还可以接着进行hash计算
			H1 = last;
		}
		mobel = new byte[data.length - begin];
		System.arraycopy(data, begin, mobel, 0, mobel.length);
		byte[] result_H2 = hardLib.H2_hashUpdate(H1, mobel);
		// 最后的余数取出,经过最后一次运算
		byte[] result = hardLib.H3_hashFinal(result_H2);
		return result;
	}

	/**
	 * 计算数据的HASH值
	 * 
	 * @param data         需要HASH的数据
	 * @param sm2PublicKey SM2公钥
	 * @return HASH的结果
	 * @throws TAException
	 */
	public byte[] generateHASH(byte[] data, byte[] sm2PublicKey) throws TAException {
		// 第一步调用H1计算HASH对象
		byte[] H1 = null;

		H1 = hardLib.H1_hashInit(20, new byte[0], sm2PublicKey);

		// 按4K分块计算
		int LEN = 4096;
		int begin = 0;
		byte[] mobel = new byte[LEN];

		// 第2步，循环调用H2计算Hash对象
		byte[] last = null;
		while (data.length - begin > LEN) {
			System.arraycopy(data, begin, mobel, 0, mobel.length);
			// last 是更新后的hash数据, mobel是需要进行计算的数据块
			last = hardLib.H2_hashUpdate(H1, mobel);
			begin = begin + LEN;
			// 将获得的hash数据放入H1,下次还可以接着进行hash计算
			H1 = last;
		}
		mobel = new byte[data.length - begin];
		System.arraycopy(data, begin, mobel, 0, mobel.length);

		byte[] result_H2 = hardLib.H2_hashUpdate(H1, mobel);
		// 最后的余数取出,经过最后一次运算
		byte[] over = hardLib.H3_hashFinal(result_H2);
		return over;
	}

	/**
	 * 生成数据摘要
	 * 
	 * @param data        生成哈希值的原文
	 * @param hashAlgFlag HASH算法标识
	 * @param userId      用户ID
	 * @param publicKey   公钥
	 * @return 数据摘要
	 * @throws TAException
	 */
	public byte[] generateHASH(byte[] data, int hashAlgFlag, byte[] userId, byte[] publicKey) throws TAException {
		// 第一步调用H1计算HASH对象
		byte[] H1 = null;
		if (hashAlgFlag != 20) {
			H1 = hardLib.H1_hashInit(hashAlgFlag, new byte[0], new byte[0]);
		} else if (hashAlgFlag == 20 && publicKey != null) {
			H1 = hardLib.H1_hashInit(hashAlgFlag, userId, publicKey);
		} else if (hashAlgFlag == 20 && publicKey == null) {
			H1 = hardLib.H1_hashInit(20, new byte[0], new byte[0]);
		}
		// 按4K分块计算
		int LEN = 4096;
		int begin = 0;
		byte[] mobel = new byte[LEN];
		// 第2步，循环调用H2计算Hash对象
		byte[] last = null;
		while (data.length - begin > LEN) {
			System.arraycopy(data, begin, mobel, 0, mobel.length);
			// last 是更新后的hash数据, mobel是需要进行计算的数据块
			last = hardLib.H2_hashUpdate(H1, mobel);

			begin = begin + LEN;
			// 将获得的hash数据放入H1,下次还可以接着进行hash计算
			H1 = last;
		}
		mobel = new byte[data.length - begin];
		System.arraycopy(data, begin, mobel, 0, mobel.length);
		byte[] result_H2 = hardLib.H2_hashUpdate(H1, mobel);
		// 最后的余数取出,经过最后一次运算
		byte[] result = hardLib.H3_hashFinal(result_H2);
		return result;
	}

	/**
	 * 生成数据摘要
	 * 
	 * @param hashAlgFlag 算法标识
	 * @param data        数据
	 * @param ID          用户id
	 * @param pubKey      公钥
	 * @return 返回数据摘要
	 * @throws TAException
	 */
	public byte[] generateHASH(int hashAlgFlag, byte[] data, byte[] ID, byte[] pubKey) throws TAException {
		byte[] result = null;
		if (hashAlgFlag != 20)
			result = hardLib.singlePackageHash_3C(hashAlgFlag, data, new byte[0], new byte[0]);
		else if (hashAlgFlag == 20 && ID == null)
			result = hardLib.singlePackageHash_3C(hashAlgFlag, data, new byte[0], new byte[0]);
		else if (hashAlgFlag == 20 && ID != null)
			result = hardLib.singlePackageHash_3C(hashAlgFlag, data, ID, pubKey);

		return result;
	}

	/**
	 * 生成RSA密钥对
	 * 
	 * @param keyUseWay  密钥用途
	 * @param keyLen     密钥长度
	 * @param exponent   公钥指数
	 * @param storeIndex 密钥索引
	 * @param keyLabel   密钥标签
	 * @return           RSA密钥
	 * @throws TAException 
	 */
	public ArrayList<byte[]> genRSAKeyPair(int keyUseWay, int keyLen, int exponent, int storeIndex, String keyLabel)
			throws TAException {
		return hardLib.EI_genRSAKeyPair(keyUseWay, keyLen, 1, exponent, storeIndex, keyLabel);
	}

	/**
	 * 读取SM2公钥
	 * 
	 * @param storeIndex 密钥索引
	 * @return SM2公钥
	 * @throws TAException
	 */
	public byte[] getSM2PublicKey(int storeIndex) throws TAException {
		return hardLib.E2_getSM2PublicKey(storeIndex);
	}

	/**
	 * 生成SM2密钥对
	 * 
	 * @param storeIndex 密钥索引
	 * @param storeLabel 密钥标签
	 * @return SM2密钥对
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateSm2KeyPair(int storeIndex, String storeLabel) throws TAException {
		return hardLib.E7_generateSm2KeyPair(7, storeIndex, storeLabel);
	}

	/**
	 * 生成ECC密钥对
	 * 
	 * @param storeIndex 密钥索引
	 * @param curveFlag  生成密钥对的种类
	 * @param storeLabel 密钥标签
	 * @return ECC密钥对
	 * @throws TAException
	 */
	public ArrayList<byte[]> generateEccKeyPair(int storeIndex, int curveFlag, String storeLabel) throws TAException {
		return hardLib.E7_generateSm2KeyPair(curveFlag, storeIndex, storeLabel);
	}

	/**
	 * 读取对称密钥属性
	 * 
	 * @param keyIndex 密钥索引
	 * @return 对称密钥属性
	 * @throws TAException 
	 */
	public SymmKeyAttribute getKeyInfo(int keyIndex) throws TAException {
		if (keyIndex < MININDEX_KEYTABLE || keyIndex > MAXINDEX_KEYTABLE)
			return null;

		if (gSymmKeyAttrib[keyIndex - 1] == null) {
			ArrayList<String> r = hardLib.KG_readKeyInfo(keyIndex);
			if (r == null)
				return null;
			else if (r.size() == 0)
				return null;

			gSymmKeyAttrib[keyIndex - 1] = new SymmKeyAttribute();
			gSymmKeyAttrib[keyIndex - 1].keyType = Integer.parseInt(r.get(0), 16);
			gSymmKeyAttrib[keyIndex - 1].keyAlg = r.get(1).charAt(0);
			gSymmKeyAttrib[keyIndex - 1].keyCV = r.get(2);
			gSymmKeyAttrib[keyIndex - 1].label = r.get(3);
			gSymmKeyAttrib[keyIndex - 1].updateTime = r.get(4);
		}

		return gSymmKeyAttrib[keyIndex - 1];
	}

	/**
	 * 读取对称密钥属性
	 * 
	 * @param keyIndex   密钥索引
	 * @param ifRefresh  是否刷新
	 * @return           对称密钥属性
	 * @throws TAException 
	 */
	public SymmKeyAttribute getKeyInfo(int keyIndex, boolean ifRefresh) throws TAException {

		if (keyIndex < MININDEX_KEYTABLE || keyIndex > MAXINDEX_KEYTABLE)
			return null;

		if (gSymmKeyAttrib[keyIndex - 1] == null || ifRefresh == true) {
			ArrayList<String> r = hardLib.KG_readKeyInfo(keyIndex);

			if (r == null)
				return null;
			else if (r.size() == 0)
				return null;

			gSymmKeyAttrib[keyIndex - 1] = new SymmKeyAttribute();
			gSymmKeyAttrib[keyIndex - 1].keyType = Integer.parseInt(r.get(0), 16);
			gSymmKeyAttrib[keyIndex - 1].keyAlg = r.get(1).charAt(0);
			gSymmKeyAttrib[keyIndex - 1].keyCV = r.get(2);
			gSymmKeyAttrib[keyIndex - 1].label = r.get(3);
			gSymmKeyAttrib[keyIndex - 1].updateTime = r.get(4);
		}

		return gSymmKeyAttrib[keyIndex - 1];
	}

	/**
	 * 每次处理数据块的最大字节数
	 */
	public static int maxBlockSize = 4096;

	/**
	 * 单次缓冲区的最大长度
	 */
	private static final int MaxSizeSingleBuffer = 4096;

	private static final int FinalPaddingMode = 5;

	private static final String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
	private static final String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";
	private static final int CERT_REQ_LINE_LENGTH = 76;

	/**
	 * 加密消息块
	 * 
	 * @param keyIndex       密钥索引
	 * @param transformation 加密时想使用的算法/模式/填充
	 * @param initVector     缓冲的初始值
	 * @param inData         待加密数据
	 * @return               加密后的消息块
	 * @throws TAException
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation, byte[] initVector, byte[] inData)
			throws TAException {
		int encMode = 0;

		SymmKeyAttribute attrib = getKeyInfo(keyIndex);

		String[] algs = transformation.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",
					new Object[] { transformation });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",
					transformation);
		}

		if (algs[0].endsWith("AES")
				&& (attrib.keyAlg != 'N' && attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
				|| algs[0].endsWith("SM4") && (attrib.keyAlg != 'R')
				|| algs[0].endsWith("SM1") && (attrib.keyAlg != 'P')
				|| algs[0].endsWith("SM7") && (attrib.keyAlg != 'Q')
				|| algs[0].endsWith("DES")
				&& (attrib.keyAlg != 'Z' && attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
			Logger.appendError("Algument<%s> not match to key<%d>",
					new Object[] { algs[0], Integer.valueOf(keyIndex) });
			throw new TAException("Algument<%s> not match to key<%d>", algs[0], Integer.valueOf(keyIndex));
		}

		// 0: ECB, 1: CBC, 2: CFB, 3: OFB
		if (algs[1].equals("ECB"))
			encMode = 0;
		else if (algs[1].equals("CBC"))
			encMode = 1;
		else if (algs[1].equals("CFB"))
			encMode = 2;
		else if (algs[1].equals("OFB"))
			encMode = 3;
		else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.",
					new Object[] { algs[1] });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}

		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if (padMode == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.",
					new Object[] { algs[2] });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}

		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}

		byte[] inBlock = null;
		byte[] outBlock = null;
		int offset = 0; // 放入 outData 中的偏移量
		if (maxBlockSize < inData.length)
			inBlock = new byte[maxBlockSize];
		else
			inBlock = new byte[inData.length];

		System.arraycopy(inData, offset, inBlock, 0, inBlock.length); // 复制第一组数据
		// 从建立加密时就知道数据量，所以拥有足够的空间存储加密后数据
		// 会有个额外的加密块用于PaddingMode
		byte[] outData = new byte[inData.length + initVector.length + 16];

		while (inData.length - offset > maxBlockSize) {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType, Integer.valueOf(keyIndex), null, 0,
					null, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
			switch (encMode) {

			case 1:
			case 2:
				System.arraycopy(outBlock, outBlock.length - initVector.length, initVector, 0,
						initVector.length);
				break;
			case 3: {
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++)
					initVector[i] = (byte) (((inBlock[o + i]) ^ (outBlock[o + i])) & 0x00FF);
			}
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length); // 复制加密结果

			offset += outBlock.length;
			if (maxBlockSize > inData.length - offset)
				inBlock = new byte[inData.length - offset];
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length); // 复制下一组数据
		}

		int paddingMode = Driver.PaddingMode.getObject(algs[2]).getValue();
		if ((encMode == 3 || encMode == 2)
				&& paddingMode == Driver.PaddingMode.NONE.getValue()) { // NONE 填充模式 ，长度相同
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType, Integer.valueOf(keyIndex), null, 0,
					null, Driver.PaddingMode.PKCS_5.getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			byte[] ret = new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);

			return ret;
		} else {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType, Integer.valueOf(keyIndex), null, 0,
					null, paddingMode, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);

			return ret;
		}
	}

	/**
	 * 调用bufferEncrypt（..., byte[] initVector, byte[] inData)时，
	 * initVector 设为全零（DES类密钥8字节，其他16字节）
	 * 
	 * @param keyIndex
	 * @param transformation
	 * @param inData
	 * @return
	 * @throws TAException
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation, byte[] inData) throws TAException {
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		byte[] initVector = null;
		switch (attrib.keyAlg) {
		case 'X':
		case 'Y':
		case 'Z':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
			break;
		}
		return bufferEncrypt(keyIndex, transformation, initVector, inData);
	}


}
