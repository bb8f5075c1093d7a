package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.Utils.CTRUtils;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.logger.Logger;

public class hsmGeneralFinance {
	/**
	 * This is the chunk size in bytes for generalDataEnc and generalDataDec. It is public and
	 * mutable, so changing it affects every caller.
	 */
	public static int maxBlockSize = 4096;
	private static hsmGeneralFinance generalFinace = null;

	private HardLib hardLib = null;

	/**
	 * This is an inner, non-static class, so each instance needs an enclosing hsmGeneralFinance.
	 * Its fields are package-private and exposed only through getters.
	 */
	public class SymmKeyAttribute {
		int keyType;
		char keyAlg;
		String keyCV;
		String label;
		String updateTime;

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

	private static int MININDEX_KEYTABLE = 1;
	private static int MAXINDEX_KEYTABLE = 2048;
	private static SymmKeyAttribute[] gSymmKeyAttrib = new SymmKeyAttribute[hsmGeneralFinance.MAXINDEX_KEYTABLE];

	// 单例模式，构造函数私有化
	private hsmGeneralFinance(String conf) throws TAException {
		try {
			hardLib = HardLib.getInstance(conf);
		} catch (Exception e) {
			throw new TAException("initialization failed...", e);
		}
	}

	// 单例模式，构造函数私有化
	private hsmGeneralFinance(String conf, String pwd) throws TAException {
		// Unlike the one-argument constructor, only TAException is wrapped here; other exceptions
		// propagate unchanged.
		try {
			hardLib = HardLib.getInstance(conf, pwd);
		} catch (TAException e) {
			throw new TAException("initialization failed...", e);
		}
	}

	/**
	 * The first call wins. Whichever getInstance overload runs first fixes conf and pwd, and later
	 * arguments are ignored while the instance exists. This overload passes a null conf.
	 */
	public static synchronized hsmGeneralFinance getInstance() throws TAException {
		if (generalFinace == null) {
			generalFinace = new hsmGeneralFinance(null);
		}
		return generalFinace;
	}

	public static synchronized hsmGeneralFinance getInstance(String conf) throws TAException {
		if (generalFinace == null) {
			generalFinace = new hsmGeneralFinance(conf);
		}
		return generalFinace;
	}

	public static synchronized hsmGeneralFinance getInstance(String conf, String pwd) throws TAException {
		if (generalFinace == null) {
			generalFinace = new hsmGeneralFinance(conf, pwd);
		}
		return generalFinace;
	}

	/**
	 * 更新配置文件
	 * 
	 * @param config
	 *            配置文件路径
	 * @return 是否成功
	 * @throws TAException
	 */
	public synchronized boolean updateConfigure(String config) throws TAException {

		boolean b = hardLib.updateConfigure(config);

		return b;
	}

	public String[] getDeviceSerial() {
		return hardLib.getDeviceSerial();
	}

	/**
	 * 生成工作密钥。
	 * 
	 * @param keyType
	 *            工作密钥的克性密钥类型。参考【附录A】，此处只能填写普通DES、3DES、AES密钥类型
	 * @param keyFlag
	 *            密钥算法标志，见密钥密钥算法标志。
	 * @param storeKeyIndex
	 *            密钥存储索引值
	 * @param storeKeyLabel
	 *            密钥标签。用于安全专用标签，管理密钥用。
	 * @return 密钥密文及校验值
	 * @throws TAException
	 */
	public String[] genWorkKey(String keyType, char keyFlag, int storeKeyIndex, String storeKeyLabel)
			throws TAException {
		// A negative index is clamped to 0 rather than rejected.
		if (storeKeyIndex < 0) {
			storeKeyIndex = 0;
		}
		// keyType is first normalised by KeyUtil and then read as a hexadecimal number.
		keyType = KeyUtil.getKeyType(keyType);
		String[] result = hardLib.A0_GenWorkKey(Integer.parseInt(keyType, 16), keyFlag, storeKeyIndex, storeKeyLabel);
		return result;
	}

	public String[] generateZmkLetter(String SerilNo, char keyAlg, int hashAlgFlag) throws TAException {
		// SerilNo must be 1 to 128 characters long. It is hashed as bytes in the platform default
		// charset.
		if (SerilNo == null || SerilNo.length() == 0 || SerilNo.length() > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter SerilNo Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter SerilNo Ivnalid.");
		}
		byte[] hash = hardLib.singlePackageHash_3C(hashAlgFlag, SerilNo.getBytes(), null, null);
		if (hash == null || hash.length == 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Calculate hash Failed.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Calculate hash Failed.");
		}
		String[] key = hardLib.A0_GenWorkKey(0, keyAlg, 0, null);
		// Later steps use key[0] as the key and key[1] as its check value. The first 8 characters
		// of key[1] go on the letter, so it must be at least that long.
		if (key.length != 2) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
		}

		// Folds the hash in half: byte i is hash[i] XOR hash[len/2 + i], so a 32-byte hash gives
		// 16 bytes. With an odd hash length the last byte is ignored.
		byte[] x = new byte[hash.length / 2];
		for (int i = 0; i < x.length; i++) {
			x[i] = (byte) ((hash[i] ^ hash[hash.length / 2 + i]) & 0xff);
		}
		x = hardLib.S3_symmEncryptData(0, 0, key[0], null, 0, null, 0, null, x);
		if (x == null || x.length == 0) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "Calculate x Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "Calculate x Failed.");
		}

		String devCV = Forms.byteToHexString(x, 4);
		if (devCV == null) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "Calculate devCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "Calculate devCV Failed.");
		}

		// The print format is loaded before NF_printKeyLetter, so the letter uses this layout.
		hardLib.loadPrintFormat_PA(
				">L>L>L>L>013^0:>037^1>L>013^2:>037^" + "P>L>013^4:>037^5>L>013^6:>037^7>L>L>F"
						+ ">L>L>L>L>013^0:>037^1>L>013^3:>037^" + "Q>L>013^4:>037^5>L>013^6:>037^7>L>L>F");

		String field0 = null;
		String field2 = null;
		String field3 = null;
		String field4 = null;
		String field6 = null;
		field0 = new String("设备序列号 ");
		field2 = new String("第一成份 ");
		field3 = new String("第二成份 ");
		field4 = new String("密钥总检验值 ");
		field6 = new String("设备检验值 ");
		hardLib.NF_printKeyLetter(0, key[0], field0, SerilNo, field2, field3, field4, key[1].substring(0, 8), field6,
				devCV);

		// Returns the key, its check value and devCV, in that order.
		String[] ret = new String[] { key[0], key[1], devCV };
		return ret;
	}

	/**
	 * 利用密钥加密密钥生成工作密钥。
	 * 
	 * @param keyType
	 *            工作密钥的克性密钥类型。参考【附录A】，此处只能填写普通DES、3DES、AES密钥类型
	 * @param keyFlag
	 *            密钥算法标志，见密钥密钥算法标志。
	 * @param ZMKKey
	 *            加密密钥，int索引值或明文密钥（二选一）
	 * @param storeKeyIndex
	 *            密钥存储索引值
	 * @param storeKeyLabel
	 *            密钥标签。用于安全专用标签，管理密钥用。
	 * @return 密钥密文及校验值
	 * @throws TAException
	 */
	public String[] genWorkKeyEnc(String keyType, char keyFlag, Object ZMKKey, int storeKeyIndex, String storeKeyLabel)
			throws TAException {
		keyType = KeyUtil.getKeyType(keyType);
		// A negative index is clamped to 0 rather than rejected.
		if (storeKeyIndex < 0) {
			storeKeyIndex = 0;
		}
		String[] result = hardLib.A0_GenWorkKey(Integer.parseInt(keyType, 16), ZMKKey, keyFlag, storeKeyIndex,
				storeKeyLabel);
		// A first element shorter than 8 characters is treated as a failed response.
		if (result[0].length() < 8) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "Response result Abnormal");
		}
		return result;
	}

	/**
	 * 生成随机数
	 * 
	 * @param length
	 *            获取随机数的长度，以byte为单位，大于2048会自动分包接收
	 * @return 随机数（HexString）
	 * @throws TAException
	 */
	public String genRandom(int length) throws TAException {

		// Only negative lengths are rejected here; zero is passed on to the device.
		if (length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "the length must larger than 0 ...");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "the length must larger than 0 ...");
		}
		return Forms.byteToHexString(hardLib.generateRandom(length));
	}

	public void genRandom(byte[] random) throws TAException {
		// A null array returns without any device call. An empty array makes no calls either.
		if (random == null) {
			return;
		}
		int offset = 0;
		int length = 0;
		// fetch at most 2048 bytes per device call
		while (offset < random.length) {
			// For example, 5000 bytes are fetched as 2048, 2048 and then 904.
			length = random.length - offset > 2048 ? 2048 : random.length - offset;
			byte[] d = hardLib.generateRandom(length);
			System.arraycopy(d, 0, random, offset, d.length);
			offset += length;
		}
	}

	/**
	 * 数据加密，且对齐方式可指定为无、PKCS_7
	 * 
	 * @param keyType
	 *            密钥类型。参考【附录A】
	 * @param key
	 *            密钥密文的长度为16或32或48或128H）
	 * @param disperFactor
	 *            分散因子为8/16/32个HEX字符(hex)
	 * @param sessionType
	 *            0：不分散<br>
	 *            1：AES分散（分散因子必须为8、16或32字节长）<br>
	 *            2：SM4分散（分散因子必须为8、16或32字节长）<br>
	 *            3：按16字节随机数取分散因子，和数据生成MAC分散（分散因子必须为HEX 0)<br>
	 *            4：按16字节随机数取分散因子，和char* pWorkIV[in]生成IV分散（分散因子必须为HEX 0)<br>
	 * @param sessionFactor
	 *            会话分散因子
	 * @param algType
	 *            算法标志(3：数据分组首尾相同3DES；2：3DES；1：DES；4:AES)
	 * @param padFlag
	 *            0：无对齐<br>
	 *            1:PKCS_5<br>
	 *            4:PKCS_7<br>
	 * @param inData
	 *            数据无
	 * @param IV
	 *            初始向量
	 * @return 数据加密结果
	 * @throws TAException
	 */
	public byte[] generalDataEnc(int algType, String keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, byte[] inData, String IV) throws TAException {

		// Empty input is rejected before any device call.
		if (inData == null || inData.length == 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData", inData);
		}

		// When present, disperFactor must have an even number of hex characters.
		if (disperFactor != null) {
			if (disperFactor.length() % 2 != 0) {
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor length is error ...<%d>",
						disperFactor.length());
			}
		}

		keyType = KeyUtil.getKeyType(keyType);
		byte[] inBlock = null;
		byte[] outBlock = null;
		byte[] outData = null;
		// With a null IV the vector stays empty, and the chaining copies below move no bytes.
		byte[] initVector = new byte[0];// des + 8bytes
		if (IV != null) {
			initVector = Forms.hexStringToByte(IV);
		}
		int offset = 0;
		int order = 0;
		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);

		// The buffer holds the whole input plus the IV length plus 16 bytes, so padding added to
		// the last chunk still fits.
		outData = new byte[inData.length + initVector.length + 16];

		// Every chunk except the last is sent unpadded and is exactly maxBlockSize bytes long. The
		// last 1 to maxBlockSize bytes are left for the padded call after the loop. For example,
		// 10000 bytes with maxBlockSize 4096 gives two loop calls of 4096 bytes and a final call
		// of 1808.
		while (inData.length - offset > maxBlockSize) {
			if (algType == 4) {
				outBlock = hardLib.symmEncryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor,
						sessionType, sessionFactor, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector),
						inBlock);
				// For algType 4 the IV is advanced as a counter. order counts the IV-sized blocks
				// used so far, at least 1 per chunk, and handlerIV always gets the caller's
				// original IV plus that count. For example, a 16-byte IV and a 4096-byte chunk add
				// 256, so the third chunk starts at order 512. IV must be non-null on this path.
				int singleSize = (inBlock.length / (IV.length() / 2)) == 0 ? 1 : inBlock.length / (IV.length() / 2);
				order += singleSize;
				initVector = CTRUtils.handlerIV(IV.length() / 2, Forms.hexStringToByte(IV), order);
			} else {
				outBlock = hardLib.symmEncryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor,
						sessionType, sessionFactor, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector),
						inBlock);
			}
			// The next chunk's IV chains from this chunk. For algType 1 and 2 it is the last
			// IV-length bytes of the ciphertext. For algType 3 it is the XOR of the last plaintext
			// bytes with the matching ciphertext bytes. Any other algType keeps the IV unchanged.
			switch (algType) {
			case 1:
			case 2:
				System.arraycopy(outBlock, outBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xff);
				}
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			// Only the final, shorter chunk gets a new buffer. Full chunks reuse the maxBlockSize
			// buffer.
			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}

		// For algType 2 or 3 with no padding requested, the last chunk is still sent with PKCS_5.
		// The output is then cut back to inData.length, so the caller gets exactly as many bytes
		// as it passed in.
		if ((algType == 3 || algType == 2) && padFlag == Driver.PaddingMode.NONE.getValue()) {
			outBlock = hardLib.symmEncryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionType,
					sessionFactor, Driver.PaddingMode.PKCS_5.getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			outBlock = new byte[inData.length];
			System.arraycopy(outData, 0, outBlock, 0, outBlock.length);
		} else {
			outBlock = hardLib.symmEncryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionType,
					sessionFactor, padFlag, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			outBlock = new byte[offset];
			System.arraycopy(outData, 0, outBlock, 0, offset);
		}
		return outBlock;
	}

	/**
	 * 数据加密，且对齐方式可指定为无、ZERO_PADDING,、INTERNATIONAL、PKCS_5、ANSI_X9_23、PKCS_7
	 * 
	 * @param algType
	 *            加密算法标识，1：单DES；2：三DES；3：三DES（两次首尾相同）；4：AES；40：SM1；41：SM4
	 * @param srcKeyType
	 *            参考<kbd>密钥类型安全标签</kbd>
	 * @param srcKey
	 *            int索引值或明文密钥
	 * @param disperFactor
	 *            分散因子 为8/16/32个HEX字符(hex)
	 * @param sessionType
	 *            会话密钥标签
	 *            <ul>
	 *            <li>0：无</li>
	 *            <li>1：AES分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>2：SM4分散（分散因子必须为8、16或32字节长）</li>
	 *            </ul>
	 * @param sessionFactor
	 *            会话分散因子 由上一项决定
	 * @param padFlag
	 *            0：无对齐<br>
	 *            1：ZERO_PADDING<br>
	 *            2：INTERNATIONAL<br>
	 *            3:PKCS_5<br>
	 *            4:ANSI_X9_23<br>
	 *            5:PKCS_7<br>
	 * @param inData
	 *            待加密的数据
	 * @param IV
	 *            算法CBC模式向量值为8个字节
	 * @return 加密数据
	 */
	public String dataEnc(int algType, String srcKeyType, Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String inData, String IV) throws TAException {
		// A failed key-type lookup is only printed. The original srcKeyType is then parsed as
		// hexadecimal, so it must already be hex, or parseInt throws NumberFormatException.
		try {
			srcKeyType = KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null strings are replaced by empty ones before the device call.
		if (inData == null) {
			inData = "";
		}
		if (disperFactor == null) {
			disperFactor = "";
		}
		if (sessionFactor == null) {
			sessionFactor = "";
		}
		if (IV == null) {
			IV = "";
		}
		String[] result = hardLib.DataEnc_D3(algType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor,
				sessionType, sessionFactor, padFlag, inData, IV);
		// A first result of two characters or fewer is treated as failure.
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return Faild.");
		}
		return result[0];
	}

	/**
	 * 数据解密，且对齐方式可指定为无、ZERO_PADDING,、INTERNATIONAL、PKCS_5、ANSI_X9_23、PKCS_7
	 * 
	 * @param algType
	 *            加密算法标识，1：单DES；2：三DES；3：三DES（两次首尾相同）；4：AES；40：SM1；41：SM4
	 * @param srcKeyType
	 *            参考<kbd>密钥类型安全标签</kbd>
	 * @param srcKey
	 *            int索引值或明文密钥
	 * @param disperFactor
	 *            分散因子 为8/16/32个HEX字符(hex)
	 * @param sessionType
	 *            会话密钥标签
	 *            <ul>
	 *            <li>0：无</li>
	 *            <li>1：AES分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>2：SM4分散（分散因子必须为8、16或32字节长）</li>
	 *            </ul>
	 * @param sessionFactor
	 *            会话分散因子 由上一项决定
	 * @param padFlag
	 *            0：无对齐<br>
	 *            1：ZERO_PADDING<br>
	 *            2：INTERNATIONAL<br>
	 *            3:PKCS_5<br>
	 *            4:ANSI_X9_23<br>
	 *            5:PKCS_7<br>
	 * @param cipher
	 *            待解密的数据(hex)
	 * @param IV
	 *            算法CBC模式向量值为8个字节(hex)
	 * @return 解密数据
	 */
	public String dataDec(int algType, String srcKeyType, Object srcKey, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String cipher, String IV) throws TAException {
		// A failed key-type lookup is only printed. The original srcKeyType is then parsed as
		// hexadecimal, so it must already be hex, or parseInt throws NumberFormatException.
		try {
			srcKeyType = KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only cipher defaults to empty. disperFactor, sessionFactor and IV are passed on as
		// given, null included.
		if (cipher == null) {
			cipher = "";
		}
		String[] result = null;

		// Any exception from the device call is rethrown as a TAException that carries only its
		// message.
		try {
			result = hardLib.DataDec_D4(algType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, sessionType,
					sessionFactor, padFlag, cipher, IV);
		} catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return Faild. ");
		}
		return result[0];
	}

	/**
	 * 数据解密
	 * 
	 * @param keyType
	 *            密钥类型。参考【附录A】
	 * @param key
	 *            密钥密文的长度为16或32或48或128H）
	 * @param disperFactor
	 *            分散因子为8/16/32个HEX字符(hex)
	 * @param sessionType
	 *            0：不分散<br>
	 *            1：AES分散（分散因子必须为8、16或32字节长）<br>
	 *            2：SM4分散（分散因子必须为8、16或32字节长）<br>
	 *            3：按16字节随机数取分散因子，和数据生成MAC分散（分散因子必须为HEX 0)<br>
	 *            4：按16字节随机数取分散因子，和char* pWorkIV[in]生成IV分散（分散因子必须为HEX 0)<br>
	 * @param sessionFactor
	 *            会话分散因子
	 * @param algType
	 *            算法标志(3：数据分组首尾相同3DES；2：3DES；1：DES；4:AES)
	 * @param padFlag
	 *            0：无对齐<br>
	 *            1:PKCS_5<br>
	 *            4:PKCS_7<br>
	 * @param inData
	 *            待解密的数据(byte[])
	 * @param IV
	 *            初始向量
	 * @return 解密后的数据(byte[])
	 * @throws TAException
	 */
	public byte[] generalDataDec(int algType, String keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, byte[] inData, String IV) throws TAException {

		keyType = KeyUtil.getKeyType(keyType);
		if (inData == null || inData.length == 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData", inData);
		}
		byte[] inBlock = null;
		byte[] outBlock = null;
		byte[] outData = null;
		byte[] initVector = new byte[0];// des + 8bytes
		if (IV != null) {
			initVector = Forms.hexStringToByte(IV);
		}
		int offset = 0;
		int order = 0;
		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);

		outData = new byte[inData.length + initVector.length + 16];

		while (inData.length - offset > maxBlockSize) {
			if (algType == 4) {
				outBlock = hardLib.symmDecryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor,
						sessionType, sessionFactor, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector),
						inBlock);
				// This must use the same order arithmetic as generalDataEnc, so that each chunk
				// here is decrypted with the counter it was encrypted under.
				int singleSize = (inBlock.length / (IV.length() / 2)) == 0 ? 1 : inBlock.length / (IV.length() / 2);
				order += singleSize;
				initVector = CTRUtils.handlerIV(IV.length() / 2, Forms.hexStringToByte(IV), order);
			} else {
				outBlock = hardLib.symmDecryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor,
						sessionType, sessionFactor, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector),
						inBlock);
			}

			// For algType 1 and 2 the next IV is the last IV-length bytes of this chunk's
			// ciphertext input, taken from inBlock rather than outBlock. For algType 3 it is the
			// XOR of those input bytes with the matching output bytes.
			switch (algType) {
			case 1:
				System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xff);
				}
				break;
			default:
				break;
			}

			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;

			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		if ((algType == 3 || algType == 2) && padFlag == Driver.PaddingMode.NONE.getValue()) {
			byte[] tmpBlock = new byte[(inBlock.length + initVector.length - 1) / initVector.length
					* initVector.length];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
			outBlock = hardLib.symmDecryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionType,
					sessionFactor, Driver.PaddingMode.PKCS_5.getValue(), Forms.byteToHexString(initVector), inData);
			// A null device result adds nothing, and the bytes from earlier chunks are still
			// returned.
			if (outBlock != null) {
				// Only inBlock.length bytes of the device output are kept, so the result is as
				// long as the ciphertext.
				System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
				offset += inBlock.length;
			}
			outBlock = new byte[offset];
			System.arraycopy(outData, 0, outBlock, 0, offset);
		} else {
			outBlock = hardLib.symmDecryptData(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionType,
					sessionFactor, padFlag, Forms.byteToHexString(initVector), inBlock);
			if (outBlock != null) {
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset += outBlock.length;
			}
			outBlock = new byte[offset];
			System.arraycopy(outData, 0, outBlock, 0, offset);
		}
		return outBlock;
	}

	/**
	 * 计算mac.要求对齐方式为 <br>
	 * PKCS_5、<br>
	 * PKCS_7<br>
	 * ZERO_PADDING。<br>
	 * 其他对齐方式调用hsmEncData后，要取得对齐之后的数据，然后调用CalMAC
	 * 
	 * @param algType
	 *            加密算法标识，1：单DES；2：三DES；3：三DES（两次首尾相同）；4：AES；40：SM1；41：SM4
	 * @param valueType
	 *            计算校验值类型
	 * @param srcKeyType
	 *            参考<kbd>密钥类型安全标签</kbd>
	 * @param srcKey
	 *            int索引值或明文密钥
	 * @param disperFactor
	 *            分散因子
	 *            <ul>
	 *            <li>char* pDataEncKey[in]其长度为8/16/32个HEX字符</li>
	 *            <li>若加密密钥为索引值，则不允许做密钥分散运算</li>
	 *            </ul>
	 * @param sessionType
	 *            会话分散方式
	 *            <ul>
	 *            <li>0：不分散</li>
	 *            <li>1：AES分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>2：SM4分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>3：按16字节随机数取分散因子，和数据生成MAC分散（分散因子必须为HEX 0)</li>
	 *            <li>4：按15字节随机数取分散因子，和char* pWorkIV[in]生成分散（分散因子必须为HEX 0)</li>
	 *            </ul>
	 * @param sessionFactor
	 *            会话分散因子
	 * @param padFlag
	 *            填充方式
	 *            <ul>
	 *            <li>0：无对齐（长度必须为8或16的整数倍）</li>
	 *            <li>1：ZERO_PADDING</li>
	 *            <li>2：INTERNATIONAL</li>
	 *            <li>3：PKCS_5</li>
	 *            <li>4：ANSI_X9_23</li>
	 *            <li>5：PKCS_7</li>
	 *            </ul>
	 * @param inData
	 *            待计算MAC的数据
	 * @param IV
	 *            初始向量
	 * @return MAC计算结果
	 * @throws TAException
	 */
	public String calMAC(int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor,
			int sessionType, String sessionFactor, int padFlag, String inData, String IV) throws TAException {
		// A failed key-type lookup is only printed. The original srcKeyType is then parsed as
		// hexadecimal, so it must already be hex, or parseInt throws NumberFormatException.
		try {
			srcKeyType = KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When present, disperFactor must be a multiple of 16 characters long. The null-to-empty
		// defaults below apply only after these checks.
		if (!Validator.isNullOrEmpty(disperFactor) && Validator.lengthof(disperFactor) % 16 != 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "param : disperFactor length <%d> is error",
					Validator.lengthof(disperFactor));
		}

		if (Validator.isNullOrEmpty(inData)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
		}

		if (disperFactor == null) {
			disperFactor = "";
		}
		if (sessionFactor == null) {
			sessionFactor = "";
		}
		if (IV == null) {
			IV = "";
		}
		String[] result = hardLib.GenMAC_D0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor,
				sessionType, sessionFactor, padFlag, inData, IV);
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return Faild. <%s>");
		}
		return result[0];
	}

	/**
	 * 校验MAC。要求填充方式为 <br>
	 * PKCS_5、<br>
	 * PKCS_7、<br>
	 * ZERO_PADDING。<br>
	 * 其他加密方式调用hsmEncData函数后，要取得加密后的数据，然后再调用CalMAC
	 * 
	 * @param algType
	 *            加密算法标识<br>
	 *            1：单DES；2：三DES；3：三DES（两次首尾相同）；4：AES；40：SM1；41：SM4；
	 * @param valueType
	 *            计算校验值类型 0：1-8字节（ANS X.9-19，保留低8字节）
	 * @param srcKeyType
	 *            参考<kbd>密钥类型安全标签</kbd>
	 * @param srcKey
	 *            int索引值或明文密钥
	 * @param disperFactor
	 *            分散因子
	 *            <ul>
	 *            <li>char* pDataEncKey[in]其长度为8/16/32个HEX字符</li>
	 *            <li>若加密密钥为索引值，则不允许做密钥分散运算</li>
	 *            </ul>
	 * @param sessionType
	 *            会话分散方式
	 *            <ul>
	 *            <li>0：不分散</li>
	 *            <li>1：AES分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>2：SM4分散（分散因子必须为8、16或32字节长）</li>
	 *            <li>3：按16字节随机数取分散因子，和数据生成MAC分散（分散因子必须为HEX 0)</li>
	 *            <li>4：按15字节随机数取分散因子，和char* pWorkIV[in]生成分散（分散因子必须为HEX 0)</li>
	 *            </ul>
	 * @param sessionFactor
	 *            会话分散因子
	 * @param padFlag
	 *            填充方式
	 *            <ul>
	 *            <li>0：无对齐（长度必须为8或16的整数倍）</li>
	 *            <li>1：ZERO_PADDING</li>
	 *            <li>2：INTERNATIONAL</li>
	 *            <li>3：PKCS_5</li>
	 *            <li>4：ANSI_X9_23</li>
	 *            <li>5：PKCS_7</li>
	 *            </ul>
	 * @param inData
	 *            数据
	 * @param IV
	 *            初始向量
	 * @param MAC
	 *            MAC数据
	 * @return 是否校验成功
	 * @throws TAException
	 */
	public boolean verifyMAC(int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor,
			int sessionType, String sessionFactor, int padFlag, String inData, String IV, String MAC)
			throws TAException {
		// A failed key-type lookup is only printed. The original srcKeyType is then parsed as
		// hexadecimal, so it must already be hex, or parseInt throws NumberFormatException.
		try {
			srcKeyType = KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If KeyUtil.getKey fails, the key sent to the device is the empty string.
		String srckey = "";
		try {
			srckey = KeyUtil.getKey(srcKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (disperFactor == null) {
			disperFactor = "";
		}
		// An empty disperFactor passes this check, since 0 % 16 is 0.
		if (disperFactor.length() % 16 != 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*16H ...");
		}
		// sessionType must be in the range 0 to 4.
		if (sessionType < 0 || sessionType > 4) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...");
		}
		// Session types 1 and 2 need a sessionFactor of exactly 4 characters.
		if ((sessionType == 1 || sessionType == 2)
				&& (Validator.isNullOrEmpty(sessionFactor) || sessionFactor.length() != 4)) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionFactory is error ... ");
		}
		if (inData == null) {
			inData = "";
		}
		// inData is capped at 1968 characters.
		if (inData.length() > 1968) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "inData length can't >1968 ...<%d>",
					inData.length());
		}
		if (Validator.lengthof(IV) % 2 != 0) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "IV length is error ... ");
		}
		// MAC must have an even length and at least 2 characters, which is one byte.
		if (Validator.lengthof(MAC) % 2 != 0 || Validator.lengthof(MAC) / 2 < 1) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "MAC length is error ...");
		}
		boolean result = hardLib.CheckMAC_D1(algType, valueType, Integer.parseInt(srcKeyType, 16), srckey, disperFactor,
				sessionType, sessionFactor, padFlag, inData, IV, MAC);
		return result;
	}

}
