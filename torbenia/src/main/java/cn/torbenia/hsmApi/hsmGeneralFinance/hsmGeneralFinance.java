package cn.torbenia.hsmApi.hsmGeneralFinance;

import static cn.torbenia.common.ErrorCodes.FRMERR_PARAMETER;
import static cn.torbenia.common.ErrorCodes.FRMERR_PARAMETER_LENGTH;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.Utils.CTRUtils;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.logger.Logger;
import cn.torbenia.SJJ1310.devices.Driver.PaddingMode;
import cn.torbenia.hsmApi.hsmGeneralFinance.Utils.StringUtils;
import cn.torbenia.kits.encoders.Padding;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.p10.P10Utils.SJJ1310.PKCS10CertificationRequest;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

public class hsmGeneralFinance {
	/**
	 * This is the chunk size in bytes for generalDataEnc and generalDataDec. It is public and
	 * mutable, so changing it affects every caller.
	 */
	public static int maxBlockSize = 4096;
	private static hsmGeneralFinance generalFinance = null;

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
		if (generalFinance == null) {
			generalFinance = new hsmGeneralFinance(null);
		}
		return generalFinance;
	}

	public static synchronized hsmGeneralFinance getInstance(String conf) throws TAException {
		if (generalFinance == null) {
			generalFinance = new hsmGeneralFinance(conf);
		}
		return generalFinance;
	}

	public static synchronized hsmGeneralFinance getInstance(String conf, String pwd) throws TAException {
		if (generalFinance == null) {
			generalFinance = new hsmGeneralFinance(conf, pwd);
		}
		return generalFinance;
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

	public String[] generateZmkLetter(String serialNo, char keyAlg, int hashAlgFlag) throws TAException {
		// serialNo must be 1 to 128 characters long. It is hashed as bytes in the platform default
		// charset.
		if (serialNo == null || serialNo.length() == 0 || serialNo.length() > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter SerilNo Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter SerilNo Ivnalid.");
		}
		byte[] hash = hardLib.singlePackageHash_3C(hashAlgFlag, serialNo.getBytes(), null, null);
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
		field0 = "设备序列号 ";
		field2 = "第一成份 ";
		field3 = "第二成份 ";
		field4 = "密钥总检验值 ";
		field6 = "设备检验值 ";
		hardLib.NF_printKeyLetter(0, key[0], field0, serialNo, field2, field3, field4, key[1].substring(0, 8), field6,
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
					sessionFactor, padFlag, Forms.byteToHexString(initVector), tmpBlock);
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
		String srcKeyStr = "";
		try {
			srcKeyStr = KeyUtil.getKey(srcKey);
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
		boolean result = hardLib.CheckMAC_D1(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKeyStr, disperFactor,
				sessionType, sessionFactor, padFlag, inData, IV, MAC);
		return result;
	}


/**
 * Validates and normalises arguments, forwards them to the device library, and turns its
 * string-array replies into return values or TAExceptions.
 */

	/**
	 * <p>
	 * Description: 通用金融运算接口，不限算法和模式的MAC生成
	 * </p>
	 * @param algType int MAC算法
	 * @param valueType int MAC长度
	 * @param srcKeyType String 源密钥类型
	 * @param srcKey Object 源密钥值/索引
	 * @param disperFactor String	分散因子，32H*n
	 * @param sessionType int 会话类型，0-5
	 * @param sessionFactor String 会话因子，会话类型为1、2、5时不能为空
	 * @param padFlag int 填充标志
	 * @param inData String 待做MAC的数据
	 * @param IV String
	 * @return String 计算结果的MAC值
	 * @throws TAException
	 * @see TAException
	 */
	public String  generalCalMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
								  int sessionType,String sessionFactor, int padFlag, String inData, 
								  String IV
							    ) throws TAException
	{
		try {
				srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null dispersion factor becomes empty, which passes the multiple-of-32 check since 0 %
		// 32 == 0. A factor of 32 or 64 hex digits passes, while 48 is rejected.
		if ( disperFactor == null  ) {
			disperFactor = "";
		}
		if (disperFactor.length() % 32 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
		
		if (sessionType < 0 || sessionType > 5)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...<%d>", sessionType);
		// 会话类型1、2、5需要会话因子
		if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
		}	
		
		if (Validator.isNullOrEmpty(inData)) {  // 数据为空说明没有输入数据
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
		}
		
		// Only an odd IV length is rejected here; the device call receives the IV as given.
		if ( Validator.lengthof(IV) % 2 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "IV length is error ... ");

		String[] ret = null;
		try {
			// The normalised key type string is parsed as hexadecimal, so "0109" becomes 265.
			ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
					sessionType, sessionFactor, padFlag, inData, IV);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		return ret[0];
	}

	/**
	 * <p>
	 * Description: 通用金融运算接口，不限算法和模式的MAC生成，数据为二进制
	 * </p>
	 * @param inData byte[] 待做MAC的数据
	 * @return byte[] 计算结果的MAC值
	 * @throws TAException
	 * @see TAException
	 */
	public byte[] generalCalMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
			  					 int sessionType,String sessionFactor, int padFlag, byte[] inData, 
			  					 String IV
			    				) throws TAException
	{
		try {
				srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( disperFactor == null  ) {
			disperFactor = "";
		}
		if (disperFactor.length() % 32 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
		
		if (sessionType < 0 || sessionType > 5)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...<%d>", sessionType);

		// 会话类型1、2、5需要会话因子
		if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
		}
		
		// Only null is rejected here, so an empty byte array is passed on.
		if (inData == null) {  // 数据为空说明没有输入数据
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
		}
		
		if ( Validator.lengthof(IV) % 2 != 0 )
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "IV length is error ... ");

		String[] ret = null;
		try {
			ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
					sessionType, sessionFactor, padFlag, inData, IV);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		// The device returns the MAC as hex, and this overload decodes it into bytes.
		return  Forms.hexStringToByte(ret[0]);
	}

/**
 * 
 * <p>
 * Description: 通用金融运算接口，不限算法和模式的MAC校验
 * </p>
 * @param algType int MAC算法
 * @param valueType int MAC长度，0-44
 * @param srcKeyType String 源密钥类型
 * @param srcKey Object 源密钥值/索引
 * @param disperFactor String	分散因子，32H*n
 * @param sessionType int 会话类型，0-5
 * @param sessionFactor String 会话因子，会话类型为1、2、5时不能为空
 * @param padFlag int 填充标志
 * @param inData String 待做MAC的数据，不超过3936H
 * @param IV String
 * @param desMac String 目标MAC
 * @return boolean 校验结果
 * @throws TAException
 * @see TAException
 */
public boolean  generalVerifyMAC( int algType, int valueType, String srcKeyType, Object srcKey, String disperFactor, 
									int sessionType,String sessionFactor, int padFlag, String inData, 
									String IV, String desMac
									) throws TAException
{
	// The MAC length must lie in 0-44. It is checked before any other argument.
	if (valueType < 0 || valueType > 44)
		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "the value of valueType <%d> is error", valueType);

	srcKeyType =  KeyUtil.getKeyType(srcKeyType);
	if ( disperFactor == null  ) {
		disperFactor = "";
	}
	if (inData == null ) {
		inData = ""; 
	}
	if (desMac == null ) {
		desMac = "";
	}
	
	if (disperFactor.length() % 32 != 0) 
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "disperFactor must n*32H ...");
	if (sessionType < 0 || sessionType > 5)
		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "sessionType error...");
	// 会话类型1、2、5需要会话因子
	if ((sessionType == 1 || sessionType == 2 || sessionType == 5) && Validator.isNullOrEmpty(sessionFactor)) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "sessionFactory is error ... ");
	}	
	// inData is limited to 3936 characters after null has been turned into an empty string. Empty
	// data passes this check.
	if ( inData.length() > 3936 ) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "inData length can't >3936H ...");
	}
	if ( Validator.lengthof(IV) % 2 != 0 ) {
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "IV length is error ... ");
	}

	String[] ret = null;
	try {
		ret = hardLib.GenMAC_S0(algType, valueType, Integer.parseInt(srcKeyType, 16), srcKey, disperFactor, 
				sessionType, sessionFactor, padFlag, inData, IV);
	} catch (NumberFormatException e) {
		e.printStackTrace();
	}
	catch (Exception e) {
		// Device errors during verification are reported as FRMERR_CHECK, not with the plain
		// message used by generalCalMAC.
		throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
	}
	// The comparison ignores case, so a MAC that differs only in hex letter case still verifies. A
	// null expected MAC has already become "" at this point.
	if ( desMac.equalsIgnoreCase(ret[0])) {
		return true;
	}

	return false;
}

    /**
     * 
     * <p>
     * Description: 校验ARQC并生成ARPC
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param transactionData String 交易数据
     * @param ARQC String 授权请求密文
     * @param ARC String 授权响应代码
     * @return String[] 返回数据
     * @throws TAException
     */
    public String[] verifyCipherAndGenARPC(Object MDKSrcKey, String serialNum, String ATC, 
    							  		String transactionData, String ARQC, String ARC) throws TAException
    {
    		String[] ret = null;
    		try {
    			ret =  hardLib.checkCipherAndGenARPC_K6(1, MDKSrcKey, serialNum, ATC, transactionData, ";", ARQC, ARC);
    		}
    		catch (Exception e) {  
    			throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
    		}
    		// The device reply starts with a code. When it is "01", the next two entries move down
    		// one place. Otherwise only the second entry moves into slot 0. The array keeps its
    		// length, so later slots still hold their old values.
    		if (ret[0].equals("01")) {
    			ret[0] = ret[1];
    			ret[1] = ret[2];
    		} else {
    			ret[0] = ret[1];
    		}
    		return ret;
    }
    
    /**
     * Two 16-hex-digit (8-byte) constants: all zeros serve as IV blocks and padding, all F as the
     * complement mask.
     */
    private static String str16H_0 = "0000000000000000";
    private static String str16H_F = "FFFFFFFFFFFFFFFF";
    
    /**
     * <p>
     * Description: 由序列号生成分散因子
     * </p>
     * @param serialNum String
     * @return String 分散因子
     */
    private String PBOC_MakeDisperFactor(String serialNum)
    {
    	String disperFactor = null;
    	
    	if ((serialNum == null) || (serialNum.length() == 0) || (!Forms.isHexadecimal(serialNum))) {
    		return null;
    	}
    	String str = str16H_0 + serialNum;
    	str = str.substring(str.length() - str16H_0.length(), str.length());
    	byte[] serial = Forms.hexStringToByte(str);
    	disperFactor = str;
    	try {
    		serial = Forms.XOR(serial, Forms.hexStringToByte(str16H_F));
    	} catch (TAException e) {
    		Logger.appendError(ErrorCodes.FRMERR_FAILED, "Failed makeDisperFactor with serialNum<%s>", serialNum);
    		return null;
    	}
    	disperFactor=disperFactor + Forms.byteToHexString(serial);
    	return disperFactor;
    }
    
    /**
     * <p>
     * Description: 由交易序列计数器生成会话因子
     * </p>
     * @param ATC String
     * @return String 会话因子
     */
	private String PBOC_MakeSessionFactor(String ATC)
	{
		String sessionFactor = null;
    	if ((ATC == null) || (ATC.length()!=4) || (!Forms.isHexadecimal(ATC))) {
    		return null;
    	}
    	byte[] atc = Forms.hexStringToByte(ATC);
    	byte[] factor = new byte[16];
    	factor[6] = atc[0];
    	factor[7] = atc[1];
    	factor[14] = (byte) (atc[0] ^ 0xFF);
    	factor[15] = (byte) (atc[1] ^ 0xFF);
    	
    	sessionFactor = Forms.byteToHexString(factor);
    	return sessionFactor;
	}
	
	/**
     * <p>
     * Description: 校验AC
     * </p>
     * @param ACKey Object
     * @param serialNum String
     * @param ATC String
     * @param transationData String
     * @param ARQC String
     * @return boolean
     * @throws Exception
     */
	public boolean PBOC_CheckAC(Object ACKey, String serialNum, String ATC, String transationData
								, String ARQC) throws Exception
	{
		char keyAlg = 0;
		int macMode = 1;
		int keyType = 0x0109;

		// An Integer key is a stored index whose algorithm and type are looked up. For a String
		// key, its first character is the algorithm flag and the type stays 0x0109.
		if (ACKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) ACKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (ACKey instanceof String) {
			keyAlg = ((String) ACKey).charAt(0);
		}
		
		String IV  = str16H_0;
		// Keys with algorithm flag 'X' or 'U' use MAC mode 3 with a 16-hex-digit IV. All other
		// flags, including the 0 left by a key that is neither Integer nor String, use mode 1 with
		// a 32-hex-digit IV.
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			macMode = 3; 
		} else {
			IV += str16H_0;
		}

		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		// Session type 2 is one of the types that needs a session factor, so an ATC that yields no
		// factor falls back to type 0.
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		String[] rv = hardLib.GenMAC_S0(
				macMode, 8, keyType, ACKey, disperFactor,
				sessionType, sessionFactor, 1, transationData, IV);
		
		return ARQC.equalsIgnoreCase(rv[0]);
	}
	
	/**
     * <p>
     * Description: 生成ARPC
     * </p>
     * @param ACKey Object
     * @param serialNum String
     * @param ATC String
     * @param transationData String
     * @param ARQC String
     * @param ARC String
     * @return String AC校验失败时为null
     * @throws Exception
     */
	public String PBOC_GenerateARPC(Object ACKey, String serialNum, String ATC, String transationData
								, String ARQC, String ARC) throws Exception
	{
		// A failed AC check returns null before any ARPC is computed. Exceptions from the check
		// propagate unchanged.
		boolean check = this.PBOC_CheckAC(ACKey, serialNum, ATC, transationData, ARQC);
		if (!check) {
			return null;
		}
		
		char keyAlg = 0;
		int keyType = 0x0109;
		byte[] x = null;
		if (ACKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) ACKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (ACKey instanceof String) {
			keyAlg = ((String) ACKey).charAt(0);
		}
		// The response block is 8 bytes for 'X'/'U' keys and 16 bytes otherwise. ARQC must decode
		// to no more bytes than this, or the XOR loop below indexes past the end.
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			x = new byte[8];
		} else {
			x = new byte[16];
		}

		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}

		// A valid 4-hex-digit ARC fills the first two bytes. Otherwise those bytes stay zero
		// before the ARQC is XORed over the block.
		if (ARC != null && ARC.length() == 4 && Forms.isHexadecimal(ARC)){
    		byte[] arc = Forms.hexStringToByte(ARC);
    		x[0] = arc[0];
    		x[1] = arc[1];
    	}
		byte[] arqc = Forms.hexStringToByte(ARQC);
		for (int i = 0; i < arqc.length; i++) {
			x[i] ^= arqc[i];
		}
		
		// The response block is encrypted with mode 5 and no IV, and the result is returned as
		// hex.
		byte[] arpc = hardLib.symmEncryptData(0, keyType, ACKey, disperFactor,
										sessionType, sessionFactor, 5, null, x);
		String sarpc = Forms.byteToHexString(arpc);
		
		return sarpc;
	}
	
	/**
     * <p>
     * Description: PBOC用UDK加密脚本data
     * </p>
     * @param UDKey Object
     * @param serialNum String
     * @param ATC String
     * @param sciptDataHex String
     * @return String
     * @throws TAException
     */
	public String PBOC_EncryptScript(Object UDKey, String serialNum, String ATC, String sciptDataHex) throws TAException
	{
		char keyAlg = 0;
		int keyType = 0x0109;
		
		if (UDKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) UDKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (UDKey instanceof String) {
			keyAlg = ((String) UDKey).charAt(0);
		}
		
		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		// Script encryption uses mode 0 with no IV, and the session factor rules are the same as
		// for the MAC methods.
		byte[] cipher = hardLib.symmEncryptData(0, keyType, UDKey, disperFactor,
				sessionType, sessionFactor, 0, null, Forms.hexStringToByte(sciptDataHex));

		String scipherHex = Forms.byteToHexString(cipher);
		
		return scipherHex;
	}
	
	/**
     * <p>
     * Description: PBOC计算脚本MAC
     * </p>
     * @param UDKey Object
     * @param serialNum String
     * @param ATC String
     * @param sciptDataHex String
     * @return String
     * @throws Exception
     */
	public String PBOC_CalScriptMac(Object UDKey, String serialNum, String ATC, String sciptDataHex) throws Exception 
	{
		char keyAlg = 0;
		int macMode = 1;
		int keyType = 0x0109;

		if (UDKey instanceof Integer) {
			SymmKeyAttribute attr = getKeyInfo((int) UDKey);
			keyAlg = attr.getKeyAlgFlag();
			keyType = attr.getKeyType();
		} else if (UDKey instanceof String) {
			keyAlg = ((String) UDKey).charAt(0);
		}
		
		// Same IV and mode choice as PBOC_CheckAC.
		String IV  = str16H_0;
		if (keyAlg == 'X' || keyAlg == 'U')
		{
			macMode = 3; 
		} else {
			IV += str16H_0;
		}
		
		String disperFactor = this.PBOC_MakeDisperFactor(serialNum);
		String sessionFactor = PBOC_MakeSessionFactor(ATC);
		int sessionType=2;
		if (sessionFactor == null) {
			sessionType = 0;
		}
		
		String[] rv = hardLib.GenMAC_S0(
				macMode, 8, keyType, UDKey, disperFactor,
				sessionType, sessionFactor, 1, sciptDataHex, IV);
		
		return rv[0];
	}
	
	
    /**
     * <p>
     * Description: 加密脚本
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param data String 数据，不超过1968
     * @return String 加密后的data
     * @throws TAException
     */
    public String encryptScript( Object MDKSrcKey, String serialNum, String ATC, String data
    						   ) throws TAException
	{
    	if (serialNum == null) {
    		serialNum = "";
    	}
    	
    	if (ATC == null) {
    		ATC = "";
    	}
    	
    	// The length is checked before null is replaced, so the 1968 limit applies only to
    	// non-null data.
    	if ( Validator.lengthof(data) > 1968 ) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "data length can't > 1968...");

    	}
    	
    	if ( data == null ) {
    		data = "";
    	}

    	String[] ret =  hardLib.scriptEnc_K2(MDKSrcKey, serialNum, ATC, data);
    	return ret[0];
    }
    
    /**
     * <p>
     * Description: 计算脚本MAC
     * </p>
     * @param MDKSrcKey Object MDK源密钥
     * @param serialNum String
     * @param ATC String 交易序列计数器
     * @param data String 数据
     * @return String 计算出的脚本MAC
     * @throws TAException
     */
    public String calScriptMAC( Object MDKSrcKey, String serialNum, String ATC, String data
    						) throws TAException
	{
    	if (serialNum == null) {
    		serialNum = "";
    	}
    	
    	if (ATC == null) {
    		ATC = "";
    	}
    	
    	if ( data == null ) {
    		data = "";
    	}
    	
    	String[] ret =  hardLib.calScriptMAC_K4(MDKSrcKey, serialNum, ATC, data);
    	return ret[0];
    }
    
    
	/**
	 * 
	 * <p>
	 * Description: 校验ARQC
	 * </p>
	 * @param MDKSrcKey Object
	 * @param serialNum String
	 * @param ATC String
	 * @param transactionData String 交易数据
	 * @param ARQC String 16H
	 * @return boolean 校验结果
	 * @throws TAException
	 */
	public boolean verifyARQC(Object MDKSrcKey, String serialNum, String ATC
			, String transactionData, String ARQC) 
					throws TAException 
	{
		if (ARQC == null) {
			ARQC = "";
		}
		// ARQC must be exactly 16 hex digits. Null is turned into "" so it fails with a length
		// error.
		if (ARQC.length()!=16) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"ARQC length is error,it must be 16H");
		}
		try {
			// Mode 0 and ";" as the separator are fixed for this check, and every device error
			// becomes FRMERR_CHECK.
			boolean result = hardLib.checkARQC_K6(0, MDKSrcKey, serialNum, ATC, transactionData, ";", ARQC);
			return result;
		}catch (Exception e) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, e.getMessage());
		}
	}
	
	/**
	 * 
	 * <p>
	 * Description: 生成ARPC
	 * </p>
	 * @param MDKSrcKey Object
	 * @param serialNum String
	 * @param ATC String
	 * @param ARQC String
	 * @param ARC String
	 * @return String 生成的ARPC
	 * @throws TAException
	 */
	public String genARPC(Object MDKSrcKey, String serialNum, String ATC
			, String ARQC, String ARC) 
					throws TAException 
	{
		String[] result;
		try {
			result =  hardLib.genARPC_K6(2, MDKSrcKey, serialNum, ATC, ARQC, ARC);
		} catch (Exception e) {
			throw new TAException(e.getMessage());
		}
		// Only a "00" code counts as success, and the ARPC is taken from the second entry.
		if(!"00".equals(result[0])) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code = "+result[0]);
		}
		return result[1];
	}
	
	/**
	 * 
	 * <p>
	 * Description: 导出工作密钥
	 * </p>
	 * @param targetKeyType String 目的密钥类型
	 * @param zmkKey Object 导出密钥用的密钥
	 * @param targetKey Object 待导出的密钥
	 * @param targetKeyFlag char 
	 * @return String[] 
	 * @throws TAException
	 */
	public String[] exportWorkKey(String targetKeyType
			, Object zmkKey, Object targetKey, char targetKeyFlag) 
					throws TAException 
	{
		targetKeyType =  KeyUtil.getKeyType(targetKeyType);
		
		String[] result = hardLib.exportWorkKey_A8(Integer.parseInt(targetKeyType, 16), zmkKey, targetKey, targetKeyFlag);
		// A first entry of two characters or fewer is treated as an error code, not as key data.
		if(result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "return error code <%s>...", result[0]);
		}
		return result;
	} 
	

	/**
	 * 
	 * <p>
	 * Description: 导入工作密钥
	 * </p>
	 * @param importedKeyType String 待导入密钥类型
	 * @param zmkKey Object 解密导入密钥用的密钥
	 * @param importKeyCipherByZmk String 待导入密钥密文
	 * @param importedKeyAlgFlag char 待导入密钥对应算法
	 * @param storeKeyIndex int 导入密钥存储索引，0表示不存索引，1-2048表示密钥索引，超出范围按0处理
	 * @param storeKeyLabel String 导入密钥标签
	 * @return String[] 
	 * @throws TAException
	 */
	public String[] importWorkKey(String importedKeyType, Object zmkKey, String importKeyCipherByZmk 
			, char importedKeyAlgFlag, int storeKeyIndex, String storeKeyLabel) 
			throws TAException 
	{
		importedKeyType =  KeyUtil.getKeyType(importedKeyType);
		
		if (storeKeyLabel == null) {
			storeKeyLabel = "";
		}
		
		// Any index outside 0-2048 is treated as 0, so 3000 becomes 0 and the key is passed with
		// flag 'L' instead of 'K'.
		if (storeKeyIndex < 0 || storeKeyIndex > MAXINDEX_KEYTABLE) {
			storeKeyIndex = 0;
		}
		
		String storeFlag  = (storeKeyIndex == 0 ? "L" : "K");
		String[] result = hardLib.importWorkKey_A6(Integer.parseInt(importedKeyType, 16), zmkKey
				, importKeyCipherByZmk, importedKeyAlgFlag, storeFlag.charAt(0), storeKeyIndex, storeKeyLabel);
		if(result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code <%s>...", result[0]);
		}
		return result;
	}
	
	/**
     * 
     * <p>
     * Description: 加载打印格式
     * </p>
     * @param data String 打印格式数据
     * @return boolean 是否加载成功
     * @throws TAException
     * @see TAException
     */
    public boolean loadPrintFormat(String data) 
                    throws TAException
    {
    	String[] result = hardLib.loadPrintFormat_PA(data);
    	// Only reply code "00" counts as a successful load.
    	if("00".equals(result[0])) {
    		return true;
    	}
    	return false;
    }
			  
	/**
	 * 
	 * <p>
	 * Description: 打印密钥成分信息
	 * </p>
	 * @param keyType String
	 * @param keyAlgFlag char
	 * @param printFields String[]
	 * @return String[]
	 * @throws TAException
	 */
	public String[] printKeyElement(String keyType, char keyAlgFlag, String... printFields) 
			throws TAException
	{
		keyType =  KeyUtil.getKeyType(keyType);
		String[] result = null;
		try {
			result = hardLib.printKey_A2(Integer.parseInt(keyType, 16), keyAlgFlag, printFields);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		if(!"00".equals(result[0])) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return error code <%s>", result[0]);
		}
		// After a "00" code, the two payload entries are shifted to slots 0 and 1. Slot 2 keeps
		// its previous value.
		result[0] = result[1];
		result[1] = result[2];
		return result;
	}
	
	/**
     * 
     * <p>
     * Description: 分散密钥并返回该密钥
     * </p>
     * @param srcKeyType String 密钥类型
     * @param srcKey Object 父密钥/索引
     * @param subKeyType String 子密钥类型
     * @param subKeyAlgFlag char 子密钥算法标志
     * @param disperAlgType int 密钥分散算法，为5时使用IV
     * @param disperFactor String 分散因子
     * @param IV String
     * @param storeKeyIndex int 待存储密钥索引，0表示不存储
     * @param storeKeyLabel String 存储密钥标签
     * @return String[]
     * @throws TAException
     * @see TAException
     */
    public String[] diverAndGenNewKey(String srcKeyType, Object srcKey, String subKeyType, char subKeyAlgFlag,
                                int disperAlgType, String disperFactor, String IV, int storeKeyIndex, String storeKeyLabel
                                ) 
                    throws TAException
    {
    	srcKeyType =  KeyUtil.getKeyType(srcKeyType);
		subKeyType =  KeyUtil.getKeyType(subKeyType);
		// An index of 0 is passed to the device as -1; all other values pass unchanged.
		if(storeKeyIndex == 0) {
			storeKeyIndex = -1;
		}
    	// The IV is forwarded only for dispersion algorithm 5; every other algorithm receives an
    	// empty string.
    	String[] result = hardLib.disperGenKey_KD(Integer.parseInt(srcKeyType, 16), srcKey, Integer.parseInt(subKeyType, 16),
				subKeyAlgFlag, disperAlgType, disperAlgType == 5 ?
																							IV : "", disperFactor, storeKeyIndex, storeKeyLabel);
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error");
        }
		return result;
    }
    
    /**
     * 
     * <p>
     * Description: 生成CVV
     * </p>
     * @param CVK Object
     * @param mainAccount String 主账号
     * @param deadTime int
     * @param serviceCode int 服务代码
     * @return String 已生成的CVV
     * @throws TAException
     * @see TAException
     */
    public String genCVV(Object CVK, String mainAccount, int deadTime, int serviceCode) 
                   throws TAException
    {
    	String[] result;
		try {
			result = hardLib.genCVV_CW(CVK, mainAccount, ";", String.format("%04d", deadTime), String.format("%03d", serviceCode));
		}  catch (Exception e) {  
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
		return result[0];
    }

    /**
     * 
     * <p>
     * Description: 校验CVV
     * </p>
     * @param CVK Object
     * @param CVV String
     * @param mainAccount String 主账号
     * @param validity int 有效期
     * @param serviceCode int 服务代码
     * @return boolean 校验结果
     * @throws TAException
     * @see TAException
     */
    public boolean verifyCVV(Object CVK, String CVV, String mainAccount, int validity, int serviceCode)
                   throws TAException
    {
    	String[] result = null;
		try {
			result = hardLib.checkCVV_CY(CVK, CVV, mainAccount, ";", String.format("%04d", validity), String.format("%03d", serviceCode));
		} catch (Exception e) {
			// A TAException from the device call counts as a failed check and returns false. Any
			// other exception is rethrown with FRMERR_UNKNOWN.
			if (e instanceof TAException) {
				return false;
			}
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, e.getMessage());
		}
		// Any reply code other than "00" is a failed check.
		if(!"00".equals(result[0])) {
			return false;
		} else {
			return true;
		}
    }

    /**
     * 
     * <p>
     * Description: 生成随机PIN
     * </p>
     * @param account String 账号，12位
     * @param pinLen int 随机PIN长度
     * @return String 已生成并通过LMK加密的PIN
     * @throws TAException
     * @see TAException
     */
    public String genRandPIN(String account, int pinLen) 
                   throws TAException
    {
    	if (account == null) {
    		account = "";
    	}
    	// The account must be exactly 12 characters. Null is treated as empty and rejected with
    	// length 0.
    	if (account.length() != 12) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
    	}
    	String[] result = hardLib.genPIN_JA(account, pinLen);
    	if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
    	return result[0];
    }

    /**
     * 
     * <p>
     * Description: 用LMK加密PIN
     * </p>
     * @param pinPlainText String PIN明文
     * @param account String 账号，12位
     * @return String 通过LMK加密的PIN
     * @throws TAException
     * @see TAException
     */
    public String encPINByLmk(String pinPlainText, String account) 
                   throws TAException
    {
    	if (account == null) {
    		account = "";
    	}
    	// Same 12-character account rule as genRandPIN.
    	if (account.length() != 12) {
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
    	}
    	String[] result = hardLib.encPIN_BA(pinPlainText, account);
    	if (result[0].length() <= 2) {
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
        }
    	return result[0];
    }
	
	/**
	 * Encrypt a clear PIN under the LMK (BA) and translate it to the given
	 * ZPK (JG).
	 * 
	 * @param ZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param PINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            String type. Account or card number. Only the 12 digits on the
	 *            right side of account parameter without the check digit are
	 *            used to form the PIN block format.
	 * @param pin
	 *            String. The clear PIN.
	 * @return Encrypted PIN encrypted using ZPK given in parameter
	 *         <code>ZPKKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 * 
	 */
	public String encPinByZpk(Object ZPKKey, int PINBLOCKForm, String account, String pin) throws TAException {
		// A null or empty account becomes eighteen '0' characters, so the later 12-character slice
		// is "000000000000" and the format-4 padding below never applies to it.
		if(account == null || account.length() == 0)		account = "000000000000000000";
		// Guards the substring on the next line. An account shorter than 12 characters would make
		// substring(length-12) throw StringIndexOutOfBoundsException, so it is rejected here with
		// FRMERR_PARAMETER_LENGTH instead.
		if(account.length() < 12)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
 		// BA receives only the rightmost 12 characters exactly as given, with no check digit
 		// removed. For example, a 16-character account "1234567890123456" gives substring(4) =
 		// "567890123456".
 		String lmkPin[] = hardLib.encPIN_BA(pin, account.substring(account.length()-12));

		// A null array, a null first element, or a result of two characters or fewer is treated as
		// a failed BA command. Nothing is sent to JG in that case.
		if(lmkPin == null || lmkPin[0] == null || lmkPin[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "BA return result is error...");
		// format 4 needs an 18-character account, padded with 'F'
		if(PINBLOCKForm == 4 && account.length() < 18)
			account = (account + "FFFFFFFF").substring(0, 18);
		// JG gets the whole account, padded to 18 characters for format 4, not the 12-character
		// slice given to BA. The padding is done after BA, so BA always sees the unpadded digits.
		// For example, a 14-character account with format 4 becomes those 14 characters followed
		// by "FFFF".
		String result[] = hardLib.LmkToZpkTransferEncPIN_JG(ZPKKey, PINBLOCKForm, account, lmkPin[0]);

		// The same length rule as for BA applies here. A reply of at most two characters is an
		// error, not a PIN block.
		if(result == null || result[0] == null || result[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "JG return result is error...");
		// The caller receives the PIN block under the ZPK, not the intermediate LMK form produced
		// by BA.
		return result[0];
	}
	
	/**
	 * Reverses encPinByZpk: JE moves the PIN block from the ZPK to the LMK, then NG returns the
	 * clear PIN. Unlike encPinByZpk, there is no length check. An account of 1 to 11 characters
	 * passes JE and then throws StringIndexOutOfBoundsException at the NG step.
	 */
	public String decPinByZpk(Object srcZPKKey, String srcPINBLOCKCipher, int PINBLOCKForm, String account) throws TAException{
		// A null cipher is sent as an empty string, so HardLib gets a non-null value.
		if(srcPINBLOCKCipher == null)	srcPINBLOCKCipher = "";
		// Same default as encPinByZpk: eighteen '0' characters, whose rightmost 12 are all '0'.
		if(account == null || account.length() == 0)		account = "000000000000000000";
		String paddedAccount = null;
		// Only the copy sent to JE is padded with 'F' for format 4. The original account is kept
		// for the NG slice.
		if(PINBLOCKForm == 4 && account.length() < 18)
			paddedAccount = (account + "FFFFFFFF").substring(0, 18);
		else
			paddedAccount = account;
		// Only cipher[0] is read. The array returned by JE is not checked for null or length.
		String cipher[] = hardLib.ZpkToLmkTransferEncPIN_JE(srcZPKKey, srcPINBLOCKCipher, PINBLOCKForm, paddedAccount);

		// The slice is taken from the unpadded account. The 'F' padding therefore never reaches
		// NG. For example, with a 14-character account NG gets characters 2 to 13 of the original.
		return hardLib.decPin_NG(cipher[0], account.substring(account.length()-12));
	}
	
	/**
	 * The list is passed to SP_setWeakPin as is. The boolean result comes from HardLib unchanged.
	 */
	public boolean weakPinSet(ArrayList<String> weakPinSet) throws TAException{
		return hardLib.SP_setWeakPin(weakPinSet);
	}
	
	/**
	 * Straight delegation; all arguments keep their order. Any weak PINs in addWeakPinSet are
	 * handed to CP_checkWeakPin together with the cipher being checked.
	 */
	public boolean weakPinCheck(int keyType, Object key, int pinblockType, String pinCipher, String pan, ArrayList<String> addWeakPinSet)throws TAException{
		return hardLib.CP_checkWeakPin(keyType, key, pinblockType, pinCipher, pan, addWeakPinSet);
	}
	/**
	 * Transfer the ciphertext of PIN from LMK to ZPK.
	 * 
	 * @param ZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param PINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            Account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @param PINCipher
	 *            PIN which under LMK and was encrypted by BA Interface. It is
	 *            the PIN under the same key and with same algorithm and same
	 *            padding mode as the data encrypted by some BA command.
	 * @return New encrypted PIN which encrypted with ZPK given in parameter
	 *         <code>ZPKKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information..
	 * 
	 */
	public String transferPinLMK2ZPK(Object ZPKKey, int PINBLOCKForm, String account, String PINCipher) throws TAException {
		// Null inputs become empty strings. Unlike encPinByZpk, the account goes to JG whole,
		// without a 12-character slice or format-4 'F' padding.
		if(account == null)
			account = "";
		if(PINCipher == null)
			PINCipher = "";
		String result[] = hardLib.LmkToZpkTransferEncPIN_JG(ZPKKey, PINBLOCKForm, account, PINCipher);
		
		// A reply of two characters or fewer is reported as FRMERR_CHECK. The array and its first
		// element are dereferenced without a null check.
		if(result[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
		return result[0];
	}
	
	/**
	 * Transform the PIN from one zone encryption key to another zone.
	 * 
	 * @param ZPK1
	 *            The information of ZPK1 key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param ZPK2
	 *            The information of ZPK2 key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN. The structure of the result depends on the
	 *            value of PINBlockFormat. The ciphertext is encrypted under ZPK
	 *            key given in parameter <code>ZPK1</code>.
	 * @param srcPINBLOCKForm
	 *            Pin Block format. 1-byte integer value field. Range [01-04].
	 *            01: ANSI X9.8, plain account without trailing check digit.
	 * @param dstPINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            Account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @return New ciphertext of PIN which is generated under ZPK given in
	 *         parameter <code>ZPK2</code>.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPinZPK12ZPK2(Object ZPK1, Object ZPK2, String srcPINBLOCKCipher, int srcPINBLOCKForm, int dstPINBLOCKForm, String account) throws TAException {		
		// Null inputs are replaced by empty strings before CC. The account is passed whole, and
		// any 12-digit selection is left to HardLib.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(account == null)
			account = "";
		
		// The fixed 12 sits between the two keys and the cipher for every call. Both PIN block
		// formats are passed through unchecked.
		String result[] = hardLib.Zpk1ToZpk2TransferEncPIN_CC(ZPK1, ZPK2, 12, srcPINBLOCKCipher, srcPINBLOCKForm, dstPINBLOCKForm, account);
		if(result[1] == "")
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return errorcode <%s>", result[0]);
		// The translated PIN block is the second element. The first element is the value quoted in
		// the exception message above.
		return result[1];
	}
	
	/**
	 * Transfer the ciphertext of PIN from ZPK to LMK.
	 * 
	 * @param srcZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN which is encrypted with ZPK key given in
	 *            parameter <code>srcZPKKey</code>.
	 * @param account
	 *            account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @return PIN under LMK, by which all PIN data which encrypted by JE
	 *         interface may be encrypted.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPinZPK2LMK(Object srcZPKKey, String srcPINBLOCKCipher, int PINBLOCKForm, String account) throws TAException {
		// Same defaulting as transferPinLMK2ZPK. A null cipher or account becomes an empty string.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(account == null)
			account = "";
		
		// No format-4 padding is applied here, unlike decPinByZpk. The result array is not checked
		// before its first element is returned.
		String result[] = hardLib.ZpkToLmkTransferEncPIN_JE(srcZPKKey, srcPINBLOCKCipher, PINBLOCKForm, account);

		return result[0];
	}
	
	/**
	 * Transform the PIN from one zone encryption key to another zone.
	 * 
	 * @param srcKeyType
	 *            Source encryption key type. 2-bytes hexadecimal string field.
	 *            Range ["0000", "0001"] 0x0000: LMK encrypted; 0x0001:
	 *            Encrypted under a ZEK.
	 * @param srcKey
	 *            Source encryption key. If the encryption type identifier is
	 *            0x0000 then this is lmk index [0x0000, 0x0999]; otherwise, it
	 *            is a ZEK encrypted under the LMK.
	 * @param dstKeyType
	 *            Destination encryption key type. 2-bytes hexadecimal string
	 *            field. Range ["0000", "0001"] 0x0000: LMK encrypted; 0x0001:
	 *            Encrypted under a ZEK.
	 * @param dstKey
	 *            Destination encryption key. If the encryption type identifier
	 *            is 0x0000 then this is lmk index [0x0000, 0x0999]; otherwise,
	 *            it is a ZEK encrypted under the LMK.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN. The structure of the result depends on the
	 *            value of PINBLOCKFormat. The ciphertext is encrypted under the
	 *            key given in parameter <code>srcKey</code>.
	 * @param srcPINBLOCKForm
	 *            Source PIN Block format in ZPK encryption mode. Integer. Range
	 *            [1-4] 1: AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special
	 *            PinBlock Format: Standard PinBlock Format: The first 16 digits
	 *            pin are returned, fill up 6 chartor 'F' at the end.
	 * @param srcAccount
	 *            Source Account or card number. Only the 12 digits on the right
	 *            side of account parameter without the check digit are used to
	 *            form the PIN block format.
	 * @param dstPINBLOCKForm
	 *            Destination PIN block format. 1-byte integer value field.
	 *            Range [1-4]. 1: AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special
	 *            PinBlock Format: Standard PinBlock Format: The first 16 digits
	 *            pin are returned, fill up 6 chartor 'F' at the end.
	 * @param dstAccount
	 *            Destination Account or card number. Only the 12 digits on the
	 *            right side of account parameter without the check digit are
	 *            used to form the PIN block format.
	 * @return New ciphertext of PIN which is encrypted with the key given in
	 *         parameter <code>dstKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPin(String srcKeyType, Object srcKey, String dstKeyType, Object dstKey, String srcPINBLOCKCipher, int srcPINBLOCKForm
			, String srcAccount, int dstPINBLOCKForm, String dstAccount) throws TAException {
		// Both key types must come out of getKeyType as hexadecimal text, because they are parsed
		// with radix 16 below. For example, "0001" becomes 1, and "0000" becomes 0. Text that is
		// not hex makes parseInt throw NumberFormatException.
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		dstKeyType = KeyUtil.getKeyType(dstKeyType);
		// Cipher and both accounts default to empty strings. The two key objects are passed on as
		// given, with no null check.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(srcAccount == null)
			srcAccount = "";
		if(dstAccount == null)
			dstAccount = "";
		
		// The key types go to TI as integers while the keys stay as objects. The fixed 12 is
		// passed on every call, as in transferPinZPK12ZPK2.
		String result[] = hardLib.ZTToZTTransferEncPIN_TI(Integer.parseInt(srcKeyType, 16), srcKey, Integer.parseInt(dstKeyType, 16), dstKey
				, 12, srcPINBLOCKCipher, srcPINBLOCKForm, srcAccount, dstPINBLOCKForm, dstAccount);
		
		// Only the first element of the TI reply is returned. It is not checked for null or
		// length.
		return result[0];
	}
	
	/**
	 * Translate SM2 algorithm cipher text to PIN under ZPK.
	 * @param privateKey Private key index or private key.
	 * @param pinCipherType PIN cipher type. 0x00 = GM/T 0009-2012, 0x01 = GM/T 0003-2012.
	 * @param zpk PIN decrypt key. format: scheme + lmk encrypt or index + lmk id. scheme can't be 'X'.
	 * @param pinblockType Scheme and pin block type. 01 = ANSI X9.8 on trailing 12 digits account number,
						03 = ISO 9564-1 01 on trailing 12 digits account number, 04 = Japanese JIS-II 
						format 4, the account number does not include the last check digit.
	 * @param pan Account number.
	 * @param srcPinCipher PIN SM2 algorithm cipher text.
	 * @return String[2]{cipher_length_type, cipher_value} 
	 * 		   <p>cipher_length_type Cipher value length and type. Length(2 byte is hexadecimal value) + type('L' or 'C').
	 * 		   <p>cipher_value Cipher value.
	 * @throws TAException
	 */
	public String[] transferPinSm2ToZpk(int privateKey, int pinCipherType, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		// All four SM2 overloads make the same N8 call with a leading 7 and an asymmetric pad flag
		// of 0. They differ only in whether privateKey and zpk are an index or a value.
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same call as the int-key overload, with the private key passed as bytes.
	 */
	public String[] transferPinSm2ToZpk(byte[] privateKey, int pinCipherType, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same N8 call; here the ZPK is a string, as described for zpk above.
	 */
	public String[] transferPinSm2ToZpk(int privateKey, int pinCipherType, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key and string ZPK. The fixed arguments stay the same as in the other SM2
	 * overloads.
	 */
	public String[] transferPinSm2ToZpk(byte[] privateKey, int pinCipherType, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Translate RSA algorithm cipher text to PIN under ZPK.
	 * @param privateKey Private key index or private key.
	 * @param pinCipherType PIN cipher type. 0x00 = GM/T 0009-2012, 0x01 = GM/T 0003-2012., but just support 0x01.
	 * @param padFlagAsymm Pad mode flag. 0x01 = PKCS#1 V1.5, 0x02 = OAEP SHA-1.
	 * @param zpk PIN decrypt key.
	 * @param pinblockType Scheme and pin block type. 01 = ANSI X9.8 on trailing 12 digits account number,
	 					33 = ISO 9564-1 01 on trailing 12 digits account number, 04 = Japanese JIS-II 
	 					format 4, the account number does not include the last check digit.
	 * @param pan Account number.
	 * @param srcPinCipher PIN RSA cipher text.
	 * @return String[2]{cipher_length_type, cipher_value} 
	 * 		   <p>cipher_length_type Cipher value length and type. Length(2 byte is hexadecimal value) + type('L' or 'C').
	 * 		   <p>cipher_value Cipher value.
	 * @throws TAException
	 */
	public String[] transferPinRsaToZpk(int privateKey, int pinCipherType, int padFlagAsymm, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		// The RSA overloads make the same N8 call as the SM2 ones. They pass a leading 1 instead
		// of 7 and forward the caller's padFlagAsymm instead of 0.
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same as the int-ZPK RSA overload, with the ZPK as a string.
	 */
	public String[] transferPinRsaToZpk(int privateKey, int pinCipherType, int padFlagAsymm, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key with an integer ZPK; the arguments are otherwise unchanged.
	 */
	public String[] transferPinRsaToZpk(byte[] privateKey, int pinCipherType, int padFlagAsymm, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key and string ZPK; same fixed leading 1.
	 */
	public String[] transferPinRsaToZpk(byte[] privateKey, int pinCipherType, int padFlagAsymm, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	//RSAPublicKey
	/**
	 * RSA operation, using the RSA public key to encrypt the specified clear text with the special pad mode. 
	 * @param padFlag PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Clear data which is be encrypted, support variable length(MAX_RSA_LEN >= indata >= 1).
	 * @param key  RSA key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is rsa public key structure.
	 * @return Encrypted data. Ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] RsaPublicKeyEnc(int padFlag, byte[] indata, int key) throws TAException {
		byte[] result = null;
		// HardLib takes the key first and the pad flag second, the reverse of this method's
		// parameter order. Keep that in mind when adding parameters.
		result = hardLib.rsaEncryptData(key, padFlag, indata); 
		return result;
	}
	
	public byte[] RsaPublicKeyEnc(int padFlag, byte[] indata, byte[] key) throws TAException {
		byte[] result = null;
		// Same argument reordering as the index overload. The key bytes go first.
		result = hardLib.rsaEncryptData(key, padFlag, indata); 
		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to encrypt the specified clear text with the OAEP pad mode.
	 * @param mgfHashAlg MGF hash algorithm.
	 * @param OAEPdata Data block(ASCII format), support variable length.
	 * @param indata Clear data which is be encrypted, support variable length(MAX_RSA_LEN >= indata >= 1).
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is rsa public key structure.
	 * @return Enrypted ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] RsaPublicKeyEnc(int mgfHashAlg, byte[] OAEPdata, byte[] indata, byte[] key) throws TAException{
		// OAEPdata is required, so null is logged and then thrown as FRMERR_PARAMETER_NULL. indata
		// and key are not checked here.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaEncryptData_3A(mgfHashAlg, OAEPdata, indata, key);
		
		return result;
	}
	
	public byte[] RsaPublicKeyEnc(int mgfHashAlg, byte[] OAEPdata, byte[] indata, int key) throws TAException{
		// Same OAEPdata rule as the byte-array key overload. The error is logged before it is
		// thrown, so it is recorded even if the caller swallows the exception.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaEncryptData_3A(mgfHashAlg, OAEPdata, indata, key);
		
		return result;
	}
	
	//RSAPrivateKey
	/**
	 * RSA operation, using the RSA private key to decrypt the specified cipher text with the special pad mode.
	 * @param padFlag   PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @param inData The data which is be decrypted.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] RsaPrivateKeyDec(int padFlag, int key, byte[] inData) throws TAException {
		byte[] result = null;
		// Key first, pad flag second, data last in the HardLib call, regardless of this method's
		// parameter order.
		result = hardLib.rsaDecryptData(key, padFlag, inData); 
		return result;
	}
	
	public byte[] RsaPrivateKeyDec(int padFlag, byte[] key, byte[] inData) throws TAException {
		byte[] result = null;
		result = hardLib.rsaDecryptData(key, padFlag, inData); 
		return result;
	}
	
	/**
	 * RSA operation, using the RSA private key to decrypt the specified cipher text with the OAEP pad mode.
	 * @param MgfHashAlg MGF hash algorithm.
	 * @param OAEPdata Datablock.
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @param inData Decoded data.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] RsaPrivateKeyDec(int MgfHashAlg, byte[] OAEPdata, byte[] key, byte[] inData) throws TAException {
		// Only OAEPdata is checked for null. A null key or inData is passed through to 3B.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaDecryptData_3B(MgfHashAlg, OAEPdata, key, inData); 
		return result;
	}
	
	public byte[] RsaPrivateKeyDec(int MgfHashAlg, byte[] OAEPdata, int key, byte[] inData) throws TAException {
		// Same null rule as the byte-array key overload.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaDecryptData_3B(MgfHashAlg, OAEPdata, key, inData); 
		return result;
	}
	
	//Signature
	/**
	 * RSA operation, using the RSA private key to generate signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param padFlag    PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Clear text .
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @return Signature.
	 * @throws TAException
	 */
	public byte[] genRsaSignature(int hashFlag, int padFlag, byte[] indata, int key) throws TAException{
		byte[] result = null;
		// HardLib order is key, pad flag, hash flag, data. This reverses the public
		// hashFlag-then-padFlag order.
		result = hardLib.rsaGenerateSignature(key, padFlag, hashFlag, indata);
		
		// A null or empty signature from HardLib is turned into FRMERR_CHECK, so a successful
		// return always holds at least one byte.
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	public byte[] genRsaSignature(int hashFlag, int padFlag, byte[] indata, byte[] key) throws TAException{
		byte[] result = null;
		// Same reordering and empty-result check as the index overload.
		result = hardLib.rsaGenerateSignature(key, padFlag, hashFlag, indata);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * RSA operation, using the RSA private key to generate signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param mgfHashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param OAEPdata Data block.
	 * @param indata Clear text .
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @return Signature.
	 * @throws TAException
	 */
	public byte[] genRsaSignature(int hashFlag, int mgfHashFlag, byte[] OAEPdata, byte[] indata, byte[] key) throws TAException{
		// OAEPdata must be non-null for this overload. The call below passes a fixed 2 and a fixed
		// 'K' on every call.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		// mgfHashFlag is placed after the fixed 2, not next to hashFlag. The key is passed last.
		result = hardLib.EW_rsaGenerateSignature(hashFlag, 2, mgfHashFlag, OAEPdata, indata, 'K', key);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * Makes the same EW call as the byte-array key overload, with the same empty-result check.
	 */
	public byte[] genRsaSignature(int hashFlag, int mgfHashFlag, byte[] OAEPdata, byte[] indata, int key) throws TAException{
		byte[] result = null;
		result = hardLib.EW_rsaGenerateSignature(hashFlag, 2, mgfHashFlag, OAEPdata, indata, 'K', key);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to check the signature for the clear text. 
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param padFlag    PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Data. As source data for generate signature.
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm,
	 *  if it is byte array, it is rsa public key structure.
	 * @param Signature Signature data.
	 * @throws TAException
	 */
	public boolean verifyRsaSignature(int hashFlag, int padFlag, byte[] indata, int key, byte[] Signature) throws TAException {
		boolean result = false;
 		// Key first, then pad flag and hash flag, then data and signature. The boolean result
 		// comes from HardLib unchanged.
 		result = hardLib.rsaVerifySignature(key, padFlag, hashFlag, indata, Signature);
 		return result;
		
	}
	
	public boolean verifyRsaSignature(int hashFlag, int padFlag, byte[] indata, byte[] key, byte[] Signature) throws TAException {
		boolean result = false;
 		// Same argument order as the index overload.
 		result = hardLib.rsaVerifySignature(key, padFlag, hashFlag, indata, Signature);
 		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to check the signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param MgfFlag    Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param OAEPdata Data block, as OAEP pad.
	 * @param indata Data. As source data for generate signature.
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm,
	 *  if it is byte array, it is rsa public key structure.
	 * @param Signature Signature data.
	 * @throws TAException
	 */
	public boolean verifyRsaSignature(int hashFlag, int MgfFlag, byte[] OAEPdata, byte[] indata, byte[] key, byte[] Signature) throws TAException {
		// The result starts as false but is always overwritten by the EY call, or an exception is
		// thrown.
		boolean result = false;
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		// EY takes the signature before the data, the opposite of this method's
		// indata-then-Signature parameter order.
		result = hardLib.EY_rsaVerifySignature(hashFlag, 2, MgfFlag, OAEPdata, Signature, indata, 'K', key);
		return result;
	}
	
	public boolean verifyRsaSignature(int hashFlag, int MgfFlag, byte[] OAEPdata, byte[] indata, int key, byte[] Signature) throws TAException {
		boolean result = false;
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		// Same argument order as the byte-array key overload: the signature comes before indata.
		result = hardLib.EY_rsaVerifySignature(hashFlag, 2, MgfFlag, OAEPdata, Signature, indata, 'K', key);
		return result;
	}
	
	//SM2PublicKey
	/**
	 * Using the sm2 public key to encrypt the specified clear text. 
	 * @param inData Clear data which is be encrypted, support variable length(MAX_SM2_LEN >= indata >= 1).
	 * @param key SM2 key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is sm2 public key structure.
	 * @return Enypted ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] SM2PublicKeyEnc(byte[] inData, int key) throws TAException{
		byte[] result = null;
		// Only inData is checked. A null byte-array key is passed through to E3.
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataBySM2PublicKey(inData, key); 

		return result;
	}
	
	/**
	 * ECC counterpart of SM2PublicKeyEnc. curveFlag selects the curve and is passed between the
	 * data and the key.
	 */
	public byte[] EccPublicKeyEnc(byte[] inData, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataByECCPublicKey(inData, curveFlag, key); 

		return result;
	}
	
	/**
	 * Same null rule as the index overload of SM2PublicKeyEnc.
	 */
	public byte[] SM2PublicKeyEnc(byte[] inData, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataBySM2PublicKey(inData, key); 

		return result;
	}
	
	/**
	 * Same as the index ECC overload, with the key as bytes.
	 */
	public byte[] EccPublicKeyEnc(byte[] inData, int curveFlag, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataByECCPublicKey(inData, curveFlag, key); 

		return result;
	}
	
	/**
	 * Using the sm2 private key to decrypt the specified cipher text.
	 * @param inData   The date which is be decrypted(MAX_SM2_LEN >= indata >= 1)).
	 * @param key SM2 key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is sm2 private key structure.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] SM2PrivateKeyDec(byte[] inData, int key) throws TAException{
		byte[] result = null;
		// A null inData is logged and thrown before any HardLib call is made.
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataBySM2privateKey(inData, key); 
		
		return result;
	}
	
	/**
	 * ECC decryption with an explicit curveFlag. The inData null rule is the same as for SM2.
	 */
	public byte[] EccPrivateKeyDec(byte[] inData, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataByECCprivateKey(inData, curveFlag, key); 
		
		return result;
	}
	
	/**
	 * Byte-array key variant. Only inData is checked for null.
	 */
	public byte[] SM2PrivateKeyDec(byte[] inData, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataBySM2privateKey(inData, key); 
		
		return result;
	}
	
	/**
	 * Byte-array key ECC variant; curveFlag is passed through.
	 */
	public byte[] EccPrivateKeyDec(byte[] inData, int curveFlag, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataByECCprivateKey(inData, curveFlag, key); 
		
		return result;
	}
	
	//Signature
	/**
	 * Using the sm2 private key to generate signature for the clear text.
	 * @param userID UserID data, support variable length.
	 * @param flag   Calculate ZA flag, 0x00 = false, 0x01 = true.
	 * @param indata Clear text data, support variable length(MAX_SM2_LEN >= indata >= 1).
	 * @param key Index of the SM2 private key stored in hsm.
	 * @return Signature generated by this method.
	 * @throws TAException
	 */
	public byte[] genSM2Signature(byte[] userID, int flag, byte[] indata, int key) throws TAException{
		byte[] result = null;
		// The null check covers indata only. userID goes to E5 as given.
		if(indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		// Two empty byte arrays are passed in fixed positions on every call. The ZA flag goes
		// last.
		result = hardLib.E5_genSM2Signature(userID, indata, key, new byte[]{}, new byte[]{}, flag);
		
		// A null or empty signature is reported as FRMERR_CHECK, not returned.
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");
		return result;
	}
	
	public byte[] genEccSignature(byte[] userID, int encodeFlag, int hashFlag, byte[] indata, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		// encodeFlag is passed last and hashFlag first. One empty byte array sits before
		// encodeFlag.
		result = hardLib.E5_genEccSignature(hashFlag, curveFlag, userID, indata, key, new byte[]{}, encodeFlag);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");
		return result;
	}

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
		return hardLib.H3_hashFinal(result_H2);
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
		initVector = initVector.clone(); // chaining updates a copy, not the caller's IV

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

/**
 * 通用金融安全服务模块
 */
    /***
     * 接口名称：对称密钥分组解密
     * 接口说明：本接口使用对称密钥(根据密钥索引)对密文分组数据进行对称算法解密
     * 参数说明：int keyIndex         	解密密钥索引
     * String transformation 算法/模式/填充，例如 AES/CBC/NoPadding
     *       模式可为 ECB、CBC、CFB、OFB
     * byte[] initVector    	解密初始化向量
     * byte[] inData        	待解密密文数据
     * 参数返回：解密后的数据
     *
     * 异常返回：抛出异常
     */
    public byte[] bufferDecrypt(int keyIndex, String transformation, byte[] initVector, byte[] inData) throws TAException {
        int encMode = 0;
        SymmKeyAttribute attrib = getKeyInfo(keyIndex);

        String[] algs = transformation.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
        }

        if (algs[0].endsWith("AES") && (attrib.keyAlg != 'N' && attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
                || algs[0].endsWith("SM4") && (attrib.keyAlg != 'R')
                || algs[0].endsWith("SM1") && (attrib.keyAlg != 'P')
                || algs[0].endsWith("SM7") && (attrib.keyAlg != 'Q')
                || algs[0].endsWith("DES") && (attrib.keyAlg != 'Z' && attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
            Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0], keyIndex);
            throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0], keyIndex);
        }
        if (algs[1].equals("ECB")) {
            encMode = 0;
        } else if (algs[1].equals("CBC")) {
            encMode = 1;
        } else if (algs[1].equals("CFB")) {
            encMode = 2;
        } else if (algs[1].equals("OFB")) {
            encMode = 3;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
            throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
        }

        Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
        if (padMode == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Padding Mode <%s> Invalid.", algs[2]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Padding Mode <%s> Invalid.", algs[2]);
        }

        if (inData == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
        }

        byte[] inBlock = null;
        byte[] outBlock = null;
        int offset = 0;

        //1.解密数据分组
        if (maxBlockSize < inData.length) {
            inBlock = new byte[maxBlockSize];
        } else {
            inBlock = new byte[inData.length];
        }
        System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
        //输出缓冲按密文长度加余量申请
        byte[] outData = new byte[inData.length + initVector.length + 16];
        initVector = initVector.clone(); // chaining updates a copy, not the caller's IV
        //2.分块解密数据
        while (inData.length - offset > maxBlockSize) {
            //2.1 单块解密，不填充
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
            //2.2 更新初始化向量
            switch (encMode) {
                case 0:    //ECB
                    break;
                case 1:    //CBC
                    //本块的最后一段密文作为下块的初始化向量
                    System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
                    break;
                case 2:    //CFB
                    //本块的最后一段密文作为下块的初始化向量
                    System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
                    break;
                case 3:    //OFB
                    //本块的密文与原文的异或结果作为下块的初始化向量
                    int o = inBlock.length - initVector.length;
                    for (int i = 0; i < initVector.length; i++) {
                        initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xff);
                    }
                    break;
                default:
                    break;
            }
            //2.3 解密结果写入输出
            System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
            //2.4 偏移输出长度
            offset += outBlock.length;
            //2.5 定位下一块的解密数据
            if (maxBlockSize > inData.length - offset) {
                inBlock = new byte[inData.length - offset];
            }
            System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
        }

        //3.CFB/OFB无填充时，补齐到初始化向量长度的整数倍后解密
        if ((encMode == 3 || encMode == 2) && padMode.getValue() == Driver.PaddingMode.NONE.getValue()) {
            byte[] tmpBlock = null;
            //1.填满初始化向量的整数倍
            tmpBlock = new byte[((inBlock.length + initVector.length - 1) / initVector.length) * initVector.length];
            System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, padMode.getValue(), Forms.byteToHexString(initVector), tmpBlock);
            //2.填满后取原文长度结果
            if (outBlock != null) {
                System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
                offset += inBlock.length;
            }
            byte[] ret = new byte[offset];
            System.arraycopy(outData, 0, ret, 0, offset);
            return ret;
        } else //4.解密最后一块
        {
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, padMode.getValue(), Forms.byteToHexString(initVector), inBlock);
            //5.获取解密结果
            if (outBlock != null) {
                System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
                offset += outBlock.length;
            }
            byte[] ret = new byte[offset];
            System.arraycopy(outData, 0, ret, 0, offset);
            return ret;
        }
    }

    /***
     * 接口名称：对称密钥解密
     * 接口说明：本接口使用对称密钥(根据密钥索引)对密文分组数据进行对称算法解密，初始化向量全零
     * 参数说明：int keyIndex         	解密密钥索引
     * String transformation 算法/模式/填充，例如 AES/CBC/NoPadding
     * byte[] inData        	待解密密文数据
     * 参数返回：解密后的数据
     *
     * 异常返回：抛出异常
     */
    public byte[] bufferDecrypt(int keyIndex, String transformation, byte[] inData) throws TAException {
        SymmKeyAttribute attrib = getKeyInfo(keyIndex);
        byte[] initVector = null;
        switch (attrib.keyAlg) {
            case 'Z':    //DES
            case 'X':
            case 'Y':
                initVector = new byte[8];
                break;
            default: //AES,SM1/SM4/SM7
                initVector = new byte[16];
                break;
        }
        return bufferDecrypt(keyIndex, transformation, initVector, inData);
    }

    /********************************************************
     * 接口名称：大数据块分组加密
     * 接口说明：大批量数据 分块加密
     * 参数说明：int algType 模式标识
     * Object key 第1种：Key索引（int）；第2种：明文密钥（byte[]）
     * int padFlag 填充模式
     * String iv    Hex格式的IV数据
     * byte[] data 待加密数据
     * 返 回 值：byte[] 加密后的数据
     * 异常返回：抛出异常
     ***********************************************************/
    public byte[] bigDatageneralEnc(int algType, Object key, int padFlag, String iv, byte[] data) throws TAException {
        Bytes inBuff = new Bytes(data);
        Bytes retBuff = new Bytes();
        byte[] bIv = new byte[0];
        if (iv != null) {
            bIv = new byte[iv.length() / 2];
        }

        while (inBuff.remainLength() > maxBlockSize) {
            byte[] snd = inBuff.ReadByteArray(maxBlockSize);
            byte[] rcv = this.hardLib.S3_symmEncryptData(algType, 10, key, "", 0, "", 5, iv, snd);
            switch (algType) {
                case 0: // Nothing to do
                    break;
                case 1:// Get new block data
                case 2:
                    System.arraycopy(rcv, rcv.length - bIv.length, bIv, 0, bIv.length);
                    break;
                case 3:
                    for (int i = 0; i < bIv.length; i++) {
                        bIv[i] = (byte) (snd[maxBlockSize - bIv.length + i] ^ rcv[maxBlockSize - bIv.length + i]);
                    }
                    break;
                default:
                    break;
            }
            iv = Forms.byteToHexString(bIv);
            retBuff.appendBuffer(rcv);
        }
        if (inBuff.remainLength() > 0) {
            byte[] tmp = inBuff.ReadByteArray(maxBlockSize);
            tmp = this.hardLib.S3_symmEncryptData(algType, 10, key, "", 0, "", padFlag, iv, tmp);
            retBuff.appendBuffer(tmp);
        }
        return retBuff.getBytes();
    }

    /********************************************************
     * 接口名称：大数据块分组解密
     * 接口说明：大批量数据 分块解密
     * 参数说明：int algType 模式标识
     * Object key 第1种：Key索引（int）；第2种：明文密钥（byte[]）
     * int padFlag 填充模式
     * String iv    Hex格式的IV数据
     * byte[] data 待解密数据
     * 返 回 值：byte[] 解密后的数据
     * 异常返回：抛出异常
     ***********************************************************/
    public byte[] bigDatageneralDnc(int algType, Object key, int padFlag, String iv, byte[] data) throws TAException {
        Bytes inBuff = new Bytes(data);
        Bytes retBuff = new Bytes();
        byte[] bIv = new byte[0];
        if (iv != null) {
            bIv = new byte[iv.length() / 2];
        }

        while (inBuff.remainLength() > maxBlockSize) {
            byte[] snd = inBuff.ReadByteArray(maxBlockSize);
            byte[] rcv = this.hardLib.S4_symmDecryptData(algType, 10, key, "", 0, "", 5, iv, snd);
            switch (algType) {
                case 0: // Nothing to do
                    break;
                case 1:// Get new block data
                case 2:
                    System.arraycopy(snd, snd.length - bIv.length, bIv, 0, bIv.length);
                    break;
                case 3:
                    for (int i = 0; i < bIv.length; i++) {
                        bIv[i] = (byte) (snd[maxBlockSize - bIv.length + i] ^ rcv[maxBlockSize - bIv.length + i]);
                    }
                    break;
                default:
                    break;
            }
            iv = Forms.byteToHexString(bIv);
            retBuff.appendBuffer(rcv);
        }
        if (inBuff.remainLength() > 0) {
            byte[] tmp = inBuff.ReadByteArray(maxBlockSize);
            tmp = this.hardLib.S4_symmDecryptData(algType, 10, key, "", 0, "", padFlag, iv, tmp);
            retBuff.appendBuffer(tmp);
        }
        return retBuff.getBytes();
    }

    /**********************************************************
     * 接口名称：SM2公钥加密对称密钥
     * 接口说明：使用SM2公钥加密一个对称密钥
     * 用于使用SM2方式的金融机构密钥导出时使用(TCP串)。
     * 参数说明：byte[] sm2PublicKey:SM2公钥数据 (SM2公钥结构体)
     * String keyType:密钥类型兵 秘钥种类及算法
     * char keyFlag:密钥属性
     * Object symmKey:密钥 Byte 数据
     * String deriveFactor派生因子
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * String[3]	String密钥类型控制矢量值KTCV
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ExportSymmkey(byte[] sm2PublicKey, String keyType, char keyFlag, Object symmKey, String deriveFactor) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] mac = null;
        mac = this.hardLib.TQ_produceSM2MAC(7, sm2PublicKey, null);
        keyType = KeyUtil.getKeyType(keyType);
        String[] result = this.hardLib.TX_sm2ExportSymmKey(7, Integer.parseInt(keyType, 16), symmKey, deriveFactor, sm2PublicKey, null, mac);
        return result;
    }

    /**********************************************************
     * 接口名称：SM2私钥解密对称密钥
     * 接口说明：使用SM2私钥解密导入一个对称密钥
     * 用于使用SM2方式的金融机构密钥导入时使用(TCP串)。
     * 参数说明：String keyType 密钥类型兵 秘钥种类及算法
     * char keyFlag 密钥属性
     * int storeKeyIndex 存储密钥索引号
     * String storeKeyLabel	存储密钥LABEL
     * String check 校验模式
     * byte[] data 校验数据
     * Object PrivateKey SM2存储密钥私钥（密文或索引）
     * 返 回 值： String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2私钥解密后再重新加密后的密钥密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ImportSymmkey(String keyType, char keyFlag, int storeKeyIndex, String storeKeyLabel, String check, byte[] data, Object PrivateKey) throws TAException {
        keyType = KeyUtil.getKeyType(keyType);
        //结构校验
        if (storeKeyLabel.length() > 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
        }
        String[] result = this.hardLib.TY_sm2ImportSymmKey(7, Integer.parseInt(keyType, 16), keyFlag, storeKeyIndex, storeKeyLabel, check, data, PrivateKey);
        return result;
    }

    /**
     * 电子签名
     *
     * @param data
     * @param eccPrivateKey
     * @param codeFormat
     */
    public byte[] generateSignature(byte[] data, Object eccPrivateKey, int codeFormat) throws TAException {
        if (data.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length Faild.", data.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length Faild.", data.length);
        }
        if (codeFormat != 0 && codeFormat != 1) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }
        return this.hardLib.ED_genEccSignature(7, data, eccPrivateKey, codeFormat);
    }

    /**
     * 验证电子签名
     *
     * @param signCodeFormat
     * @param signature
     * @param srcData
     * @param eccPublicKey
     */
    public boolean verifySignature(int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException {
        if (srcData.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcData.length <%d> Invalid.", srcData.length);
        }

        if (signature.length < 64 || signature.length > 80) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter signature.length <%d> Invalid.", signature.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter signature.length <%d> Invalid.", signature.length);
        }

        return this.hardLib.EF_verifyEccSignature(7, signCodeFormat, signature, srcData, eccPublicKey);
    }

    /**********************************************************
     * 接口名称：rsa私钥导入对称密钥
     * 接口说明：使用rsa私钥解密导入对称密钥
     * 参数说明：RSA私钥
     * @param keyType:密钥类型: String 秘钥种类及算法
     * @param keyFlag:密钥属性：char 密钥属性
     * @param storeKeyIndex:存储密钥索引号
     * @param storeKeyLabel:存储密钥LABEL
     * @param check:校验模式:
     * @param data:校验数据
     * @param PrivateKey:RSA存储密钥私钥:（密文或索引）
     * 返回： String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用RSA公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     **********************************************************/

    public String[] rsaImportSymmkey(String keyType, char keyFlag, int storeKeyIndex, String storeKeyLabel, String check, byte[] data, Object PrivateKey) throws TAException {
        keyType = KeyUtil.getKeyType(keyType);
        //结构校验
        if (storeKeyLabel.length() > 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
        }

        String[] result = this.hardLib.rsaImportSymmKey(PrivateKey, 1, Integer.parseInt(keyType, 16), keyFlag, storeKeyIndex, storeKeyLabel, check, data);
        return result;
    }

    /**********************************************************
     * 接口名称：RSA公钥加密对称密钥
     * 接口说明：使用RSA公钥加密一个对称密钥
     * 用于使用RSA方式的金融机构密钥导出时使用(TCP串)。
     * 参数说明：
     * @param RsaPublicKey：RSA公钥：（公钥数据或索引）
     * @param keyType :密钥类型：String
     * @param symmKey：密钥 :
     * @param deriveFactor: String
     * @param publickeyAuthData: 认证数据：byte[]
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用RSA公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * 异常返回：抛出异常
     ***********************************************************/

    public Object[] rsaExportSymmkey(Object RsaPublicKey, String keyType, Object symmKey, String deriveFactor, byte[] publickeyAuthData) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] rsaPublicKey = null;
        if (RsaPublicKey instanceof Integer) {
            rsaPublicKey = this.hardLib.ER_getRsaPublicKey((Integer) RsaPublicKey);
        } else if (RsaPublicKey instanceof byte[]) {
            rsaPublicKey = (byte[]) RsaPublicKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.");
        }
        byte[] mac = this.hardLib.EO_produceRSAMAC(1, rsaPublicKey, publickeyAuthData);
        keyType = KeyUtil.getKeyType(keyType);
        Object[] result = this.hardLib.rsaExportSymmKey(RsaPublicKey, publickeyAuthData, mac, 1, Integer.parseInt(keyType, 16), symmKey, deriveFactor);
        return result;
    }


    /**********************************************************
     * 接口名称：SM2公钥加密对称密钥
     * 接口说明：使用SM2公钥加密一个对称密钥
     * 用于使用SM2方式的密钥导出时使用(SSL串)。
     * 参数说明：Object sm2PublicKey：SM2公钥:（公钥数据byte[]或索引）
     * String keyType:密钥类型兵 秘钥种类及算法 String
     * Object symmKey:密钥 Byte 数据
     * String deriveFactor：String
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * String[3]	String密钥类型控制矢量值KTCV
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ExportSymmkey(Object sm2PublicKey, String keyType, Object symmKey, String deriveFactor) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] sm2publicKey = null;
        if (sm2PublicKey instanceof Integer) {
            sm2publicKey = this.hardLib.E2_getSM2PublicKey((Integer) sm2PublicKey);
        } else if (sm2PublicKey instanceof byte[]) {
            sm2publicKey = (byte[]) sm2PublicKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter sm2PublicKey Invalid, 'int' or 'byte[]'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter sm2PublicKey Invalid, 'int' or 'byte[]'.");
        }
        byte[] mac = this.hardLib.TQ_produceSM2MAC(7, sm2publicKey, null);
        keyType = KeyUtil.getKeyType(keyType);
        String[] result = this.hardLib.TX_sm2ExportSymmKey(7, Integer.parseInt(keyType, 16), symmKey, deriveFactor, sm2PublicKey, null, mac);
        return result;
    }


    /**********************************************************
     * 接口名称：getRSAPublicKey
     * 接口说明：获取RSA公钥值
     * 参数说明：int keyIndex		RSA存储密钥索引
     * 返 回 值：byte[] RSA公钥数据
     * 异常返回：抛出异常
     ***********************************************************/

    public byte[] getRSAPublicKey(int keyIndex) throws TAException {
        byte[] RSAPublicKey = this.hardLib.ER_getRsaPublicKey(keyIndex);
        return RSAPublicKey;
    }

    /**********************************************************
     * 接口名称：genOutRsaKeyPair
     * 接口说明：产生RSA密钥对
     * 参数说明：int keyLen密钥模长：8的倍数
     * int exponent公钥指数：3 、65537
     *
     * 返 回 值：RSA密钥对数据
     * 异常返回：抛出异常
     ***********************************************************/
    public ArrayList<byte[]> genOutRsaKeyPair(int keyLen, int exponent) throws TAException {
        if (keyLen % 8 != 0) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter keyLen<%d> Faild.", keyLen);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter keyLen<%d> Faild.", keyLen);
        }
        if (exponent != 3 && exponent != 65537) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter exponent<%d> Faild.", exponent);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter exponent<%d> Faild.", exponent);
        }
        return this.hardLib.EH_genRSAKeyPair(keyLen, exponent);
    }

    /**********************************************************
     * 接口名称：genOutSm2KeyPair
     * 接口说明：产生SM2密钥对
     * 参数说明：无
     * 返 回 值：
     * 把SM2的密钥对转换成byte数据
     * 异常返回：抛出异常
     ***********************************************************/
    public ArrayList<byte[]> genOutSm2KeyPair() throws TAException {
        return this.hardLib.E8_genSM2KeyPair();
    }

    /**********************************************************
     * 接口名称：generalCalMAC
     * 接口说明：计算通用MAC
     * 参数说明：Object key:密钥 可以是密钥索引号 索引对，密文
     * String inData数据 hex
     * 返 回 值：
     * //返回一块 数据作为mac
     * 异常返回：抛出异常
     ***********************************************************/
    public String generalCalMAC(Object key, String inData) throws TAException {
        if (Validator.isNullOrEmpty(inData)) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
        }
        //1补齐到8字节的倍数
        while (inData.length() % 16 != 0) {
            inData = inData + "0";
        }
        byte[] data = Forms.hexStringToByte(inData);
        if (data.length > 0X1000) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter data.length <%d> Faild.", data.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter data.length <%d> Faild.", data.length);
        }
        //2分块 异或
        byte[] IV = Forms.hexStringToByte("0000000000000000");
        byte[] result = new byte[8];
        int times = 0;
        while ((data.length - times) > 0) {
            byte[] temp = new byte[8];
            System.arraycopy(data, times, temp, 0, 8);
            for (int i = 0; i < temp.length; i++) {
                result[i] = (byte) (IV[i] ^ temp[i]);
            }
            times = times + 8;
            IV = result;
        }
        String ret = null;
        if (key instanceof Integer) {
            ArrayList<String> KG = this.hardLib.KG_readKeyInfo((Integer) key);
            if (KG.get(1).endsWith("Z")) {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x00, 0x00, key, "", result);
            } else {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x01, 0x00, key, "", result);
            }
        }
        if (key instanceof String) {
            if (((String) key).startsWith("Z")) {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x00, 0x00, key, "", result);
            } else {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x01, 0x00, key, "", result);
            }
        }
        return ret;
    }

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
		byte[] result = null;
		// PINBLOCK格式4时，PAN不足18位右补F
		if (PINBLOCK == 4 && pan.length() < 18) {
			pan = (pan + "FFFFFFFF").substring(0, 18);
		}
		result = hardLib.N7_TransferPinCipherTpk2PublicKey(tpkKey, tpkPIN, PINBLOCK, pan, publicKeyFlag, publicKey,
				keyCheck, publicKeyMAC, 1, "", publicKeyPINBLOCK, publicKeyPadding);
		return result;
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
				proKeyDisperFactor, ' ', keyIndex, priKeyData, extendFlag, padFlag, outputFormat, IV);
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

/**
 * Validates caller arguments and forwards them to hardLib. Each rejection is logged through
 * Logger.appendError and then thrown as a TAException carrying the same error code and message.
 */

	/**
	 * Accepts the target flags L, M, N, P, Q, R, T, U, X, Y and Z. The two derive methods below
	 * accept a smaller set without M, T, Y and Z.
	 */
	public String[] genRandomKey(String keyType, char tarComponentFlag,
			char keyStoreFlag, int keyIndex, String keyLabel)
			throws Exception {

		// The mapped type is later parsed as hexadecimal, so "10A" becomes 266. A result that is
		// not hex throws NumberFormatException.
		keyType = KeyUtil.getKeyType(keyType);
		// Index 0 drops the label. With store flag 'K' the range check below rejects index 0
		// first, so the length check never reads this null.
		if (keyIndex == 0) {
			keyLabel = null;
		}

		String[] retStr = null;
		String[] testStr;
		switch (tarComponentFlag) {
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
		case 'Z':
			if (keyStoreFlag == 'K') {
				if ((keyIndex < MININDEX_KEYTABLE) || (keyIndex > MAXINDEX_KEYTABLE)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex Invalid."
									+ "<%d>", new Object[] { keyIndex });
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex Invalid."
									+ "<%d>", keyIndex);
				}
				// Only reached for 'K' with an index in 1-2048. Labels of up to 16 characters
				// pass, and 17 is rejected.
				if (keyLabel.length() > 16) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of parameter keyTag Invalid."
									+ "<%d>", new Object[] { keyLabel.length() });
					throw new TAException(
							ErrorCodes.FRMERR_PARAMETER_LENGTH,
							"Length of parameter keyTag Invalid."
									+ "<>%d", keyLabel.length());
				}
			}			
			testStr = hardLib.KR_genRandomKey(Integer.parseInt(keyType, 16), tarComponentFlag, keyStoreFlag, keyIndex, keyLabel);
			// The reply must have at least two entries, both non-empty. Otherwise it is reported
			// as FRMERR_CHECK, and this check exists only in this method.
			if ((testStr[0].length() == 0) || (testStr[1].length() == 0))
			{
				throw new TAException(ErrorCodes.FRMERR_CHECK, "返回结果错误");
			}
			retStr = testStr;
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter keyFlag <%c> Invalid.",
					new Object[] { tarComponentFlag });
			throw new TAException(
					ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter keyFlag <%c> Invalid.",
					tarComponentFlag);
		}
		return retStr;
	}

	/**
	 * The source key must be non-null. deriveFlag must be 0-5, and only flag 5 constrains IV.
	 */
	public String[] deriveSymmKey(String srcKeyType, Object oldCompFlag,
			String tarKeyType, char tarCompFlag, int deriveFlag, String IV,
			String deriveFactor, char keystoreFlag, int keyIndex,
			String keyLabel) throws TAException {
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		if (oldCompFlag == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter srcKey <%c> Invalid.", new Object[] { oldCompFlag });
			throw new TAException(
					ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter srcKey <%c> Invalid.", oldCompFlag);
		}
		tarKeyType = KeyUtil.getKeyType(tarKeyType);
		String[] retStr = null;
		String[] testStr;
		switch (tarCompFlag) {
		case 'L':

		case 'N':

		case 'P':

		case 'Q':

		case 'R':

		case 'U':

		case 'X':
			if ((deriveFlag >= 0) && (deriveFlag <= 5)) {
			} else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Value of parameter deriveFlag <%d> Invalid."
				, new Object[] { deriveFlag });
				throw new TAException( ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter deriveFlag <%d> Invalid."
						,deriveFlag);
			}

			// Flag 5 needs an IV of exactly 32 characters. For flags 0-4 the IV is forwarded as
			// given, including null.
			if ((deriveFlag==5) && ((IV == null) || (IV.length() != 32))) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter IV <%s> Invalid."
						,new Object[] { IV });
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter IV <%s> Invalid."
						,IV);
			}

			// A null factor is rejected rather than defaulted, unlike the dispersion factors in
			// exportKeyByTranserKey.
			if (deriveFactor == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter deriveFactor <null> Invalid."
						, new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter deriveFactor <null> Invalid.");
			}
			
			if (keystoreFlag == 'K') {
				if (keyIndex < MININDEX_KEYTABLE || keyIndex > MAXINDEX_KEYTABLE) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter tarIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, new Object[] { keyIndex });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter tarIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, keyIndex);
				}
				if (keyLabel.length() > 16 || keyLabel.length() < 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							"Value of parameter tarKeyTag.length <%#X> Invalid." +
							"Out of Range ( 0-16)"
							, new Object[] { keyLabel.length() });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, 
							"Value of parameter tarKeyTag.length <%#X> Invalid." +
							"Out of Range ( 0-16 )"
							, keyLabel.length());
				}
			}
			
			// keystoreFlag only decides whether the index and label checks run; it is not passed
			// on to hardLib here.
			testStr = hardLib.deriveSymmKey(Integer.parseInt(srcKeyType, 16), oldCompFlag, 
					Integer.parseInt(tarKeyType, 16), tarCompFlag, deriveFlag, IV, deriveFactor,
					keyIndex, keyLabel);
			retStr = testStr;
			break;

		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter tarKeyAlg <%c> Invalid.", new Object[] { tarCompFlag });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter tarKeyAlg <%c> Invalid.", tarCompFlag);
		}
		return retStr;
	}

	/**
	 * Same target flags as deriveSymmKey. Here the store flag is forwarded to hardLib, and the
	 * vector is normalised per mode.
	 */
	public String[] disGenNewKey(String srcKeyType, Object srcKeySp,
			String newSubKeyType, char newSubKeyFlag, int disAlgMode,
			String vector, int loopNum, String disInfo, char keyStoreFlag,
			int keyIndex, String keyLabel) throws TAException {
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		if (srcKeySp == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter srcKey <%c> Invalid.", new Object[] { srcKeySp });
			throw new TAException(
					ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Value of parameter srcKey <%c> Invalid.", srcKeySp);
		}
		newSubKeyType = KeyUtil.getKeyType(newSubKeyType);
		String[] returnValue = null;
		String[] retStr = null;
		switch (newSubKeyFlag) {
		case 'L':

		case 'N':

		case 'P':

		case 'Q':

		case 'R':

		case 'U':

		case 'X':
			if ((disAlgMode < 0) || (disAlgMode > 16)) {
				Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
						"Value of parameter disAlgModel <%d> Invalid.",
						new Object[] {
							Integer.valueOf(disAlgMode)
							});
				throw new TAException(
						ErrorCodes.FRMERR_ALGORITHM_INVALID,
						"Value of parameter disAlgModel <%d> Invalid.",
						new Object[] {
							Integer.valueOf(disAlgMode)
							});
			}
			// Mode 5 needs a 32-character vector. Every other mode sends an empty vector, whatever
			// the caller supplied.
			if(disAlgMode==5)
			{
				if(vector.length() == 32)
				{}
				else
				{
					Logger.appendError("Value of parameter IV <%s> Invalid."
							,new Object[]
							{
									vector
							}
							);
					throw new TAException("Value of parameter IV <%s> Invalid."
							, vector
						);
				}
			}
			else
			{
				vector = "";
			}
			// Mode 4 needs at least 2 rounds with no upper limit and reports
			// FRMERR_PARAMETER_LENGTH. Other modes need 1-255 and report FRMERR_ALGORITHM_INVALID.
			if (disAlgMode == 4) {
				if (loopNum < 2)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter disperSeries <%d> Invalid."
							, new Object[] { loopNum });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
							"Value of parameter disperSeries <%d> Invalid."
							, loopNum);
				}
			} else if ((loopNum < 1) || (loopNum > 255)) {
				Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, 
						"Value of parameter disperSeries <%d> Invalid."
						, new Object[] { loopNum });
				throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, 
						"Value of parameter disperSeries <%d> Invalid."
						, loopNum);
			}
			
			if (keyStoreFlag == 'K') {
				if(keyIndex < MININDEX_KEYTABLE || keyIndex > MAXINDEX_KEYTABLE)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, new Object[] { keyIndex });
					throw new TAException( ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyIndex <%#X> Invalid." +
							"Out of Range ( 1-2048 )"
							, keyIndex);
				}
				if(keyLabel.length()>16 || keyLabel.length() < 0)
				{
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyLabel.length <%#X> Invalid." +
							"Out of Range ( 0-16)"
							, new Object[] { keyLabel.length() });
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keyLabel.length <%#X> Invalid." +
							"Out of Range ( 0-16 )"
							, keyLabel.length());
				}
			}
			
			retStr = hardLib.KJ_disGenNewKey(Integer.parseInt(srcKeyType, 16),srcKeySp, Integer.parseInt(newSubKeyType, 16),
					newSubKeyFlag, disAlgMode, vector, loopNum, disInfo, keyStoreFlag, 
					keyIndex, keyLabel);
			returnValue = retStr;
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter subKeyFlag <%c> Invalid.",
					new Object[] { Character.valueOf(newSubKeyFlag) });
			throw new TAException(
					ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Value of parameter subKeyFlag <%c> Invalid.",
					new Object[] { Character.valueOf(newSubKeyFlag) });
		}
		return returnValue;
	}

	/**
	 * Checks run in this order: input key, its factor, output key, its factor, MAC type and key,
	 * keyHead, comandHead, IV. The first failure is the one reported.
	 */
	public String[] exportKeyByTranserKey(int encAlgModel, int calMacAlgModel,
			int returnMacType, int inputKeyType, Object inputKeyComp,
			String inputKeydisp, String outputKALType, Object outKeyComp,
			String outKeyPar, int macKeyType, Object macKey,
			String macKeyPar, String keyHead, String comandHead,
			String timeStamp, String IV) throws TAException {
			if (inputKeyComp == null) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
						"Value of parameter proKey <%d> Invalid." 
								, new Object[] { inputKeyComp });
				throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
						"Value of parameter proKey <%d> Invalid." 
						, inputKeyComp);
			}
			// A null factor becomes "", and 0 % 16 == 0, so omitting it passes the length check
			// below.
			if (inputKeydisp == null) {
				inputKeydisp = "";
			}
			// Factor lengths must be a multiple of 16 characters, so 32 passes and 20 is rejected.
			if (inputKeydisp.length()%16 != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter proDisperFactor <%d> Invalid." 
						, new Object[] { inputKeydisp } );
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
						"Value of parameter proDisperFactor <%d> Invalid." 
						, inputKeydisp );
			}
			// Only the output key type is mapped and hex-parsed. inputKeyType goes to hardLib as
			// the raw int.
			outputKALType = KeyUtil.getKeyType(outputKALType);
			if (outKeyComp == null) {
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, 
					 "Value of parameter exportKey <%d> Invalid." 
					 	 , new Object[] { outKeyComp } );
		 throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
				 "Value of parameter exportKey <%d> Invalid." 
				 	,outKeyComp );
	 }
	 if ( outKeyPar  == null )
	 {
		 outKeyPar = "";
	 }
	 if ( outKeyPar.length()  % 16 != 0)
	 {
		 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
				 "Value of parameter exporKeyDisperFactor <%d> Invalid." 
				 	, new Object[] { outKeyPar } );
		 throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
				 "Value of parameter exporKeyDisperFactor <%d> Invalid." 
				 	, outKeyPar );
	 }
	 
	 // Only 0, 265 and 2457 are accepted.
	 if ((macKeyType != 0) && (macKeyType != 265) && (macKeyType != 2457)) {
		 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
				 "Value of parameter macKeyType <%d> Invalid." 
				 	, new Object[] { macKeyType });
		 throw new TAException( ErrorCodes.FRMERR_PARAMETER, 
				 "Value of parameter macKeyType <%d> Invalid."
				 ,macKeyType);
	}
	// Type 2457 skips both MAC checks, so macKey and macKeyPar reach hardLib exactly as given,
	// nulls included.
	if (macKeyType != 2457) {
		if (macKey == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,
					"Value of parameter macKey <%d> Invalid." 
						, new Object[] { macKey });
			throw new TAException( ErrorCodes.FRMERR_PARAMETER_NULL, 
					"Value of parameter macKey <%d> Invalid." 
					,macKey );
		}
		if (macKeyPar == null) {
			macKeyPar = "";
		}
		if (macKeyPar.length() % 16 != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter macKeyDisperFactor <%d> Invalid." 
						, new Object[] { macKeyPar });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,
					"Value of parameter macKeyDisperFactor <%d> Invalid." 
						, macKeyPar);
		}
	}
    // keyHead and comandHead are both required; a null in either one ends in the matching else
    // branch.
    if (keyHead != null) 
    {
      if ( keyHead.length() < 0 && keyHead.length() > 32 )
      {
    	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    			  "Value of parameter keyHead <%d> Invalid." 
    			  	, new Object[] { keyHead } );
    	  throw new TAException(ErrorCodes.FRMERR_PARAMETER,
    			  "Value of parameter keyHead <%d> Invalid." 
    			  	, keyHead );
      }
      if (comandHead != null) 
      {
    	  if ( comandHead.length() < 0 && comandHead.length() > 32 )
          {
        	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
        			  "Value of parameter commandHead <%d> Invalid." 
        			  	, new Object[] { comandHead } );
        	  throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
        			  "Value of parameter commandHead <%d> Invalid." 
        			  	, comandHead );
          }
        // A missing timestamp is sent as an empty string.
        if (timeStamp == null) {
          timeStamp = "";
        }
        // The IV must be non-null with a length that is a multiple of 8. An empty IV passes, since
        // 0 % 8 == 0.
        if ((IV != null) && (IV.length() % 8 == 0)) {
        	
        	String[] retStr = null;
        	String[] testStr;
        	testStr = hardLib.KH_exportKeyByTranserKey(
        			encAlgModel, calMacAlgModel, returnMacType, inputKeyType, inputKeyComp, inputKeydisp, 
        			Integer.parseInt(outputKALType, 16), outKeyComp, outKeyPar, macKeyType, macKey, macKeyPar,
        			keyHead, comandHead,timeStamp,IV);
			
			retStr = testStr;
			return retStr;
        }
        else
        { 
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid." ,new Object[] { IV });
        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of parameter IV <%d> Invalid." ,IV);
        }
      }
      else 
      {
    	  Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    			  "Value of parameter commandHead <%d> Invalid." 
    			  	, new Object[] { comandHead });
      throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
    		  "Value of parameter commandHead <%d> Invalid." 
    		  	, comandHead);
      }
}
    else 
    {
     Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
    		 "Value of parameter keyHead <%d> Invalid." 
    		 	, new Object[] { keyHead } );
     throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
    		 "Value of parameter keyHead <%d> Invalid." 
    		 	, keyHead );
    }
}

/**
 * Thin wrapper over the HardLib calls. Every check logs through Logger.appendError and then throws
 * a TAException with the same code and message, so the log and the exception always agree.
 */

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
					if (imporKeyIndex < MININDEX_KEYTABLE || imporKeyIndex > MAXINDEX_KEYTABLE) {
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
					if ((Integer) macKey > MAXINDEX_KEYTABLE || (Integer) macKey < MININDEX_KEYTABLE) {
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

/**
 * Each method checks its arguments first and then makes one call into hardLib, returning that
 * call's result unchanged. Every rejection is logged through Logger.appendError and then thrown as
 * a TAException with the same code and message, so no invalid argument reaches the hardware
 * library.
 */
	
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
				if(((Integer) proKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) proKey).intValue() < MININDEX_KEYTABLE){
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
				if(((Integer) exportKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) exportKey).intValue() < MININDEX_KEYTABLE){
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
				if(((Integer) proKey).intValue() < MININDEX_KEYTABLE || ((Integer) proKey).intValue() > MAXINDEX_KEYTABLE){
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
			if(imporKeyIndex < MININDEX_KEYTABLE || imporKeyIndex > MAXINDEX_KEYTABLE){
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
		if(keyIndex < MININDEX_KEYTABLE || keyIndex > MAXINDEX_KEYTABLE){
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
				if(((Integer) srcKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) srcKey).intValue() < MININDEX_KEYTABLE){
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

/**
 * Entry points that check arguments and pass them unchanged to hardLib. Each check logs through
 * Logger.appendError and then throws TAException with the same code and message. The checks run in
 * order, so the first failing one sets the error code. A null String argument fails with
 * NullPointerException rather than TAException, except testMAC.
 */

	public String[] encExportKey(int encAlgModel, Object proKey, String keyData, String cardCounter, int keyHeadLength,
			int disperSeries, String disperFactor, List<List<Object>> UDK) throws TAException {
		
		String[] result;

		// Only null is rejected. An Integer must lie in 1..2048, and any other non-null type, such
		// as a String, passes unchecked.
		if (null != proKey) {
			if (proKey instanceof Integer) {
				if ((Integer) proKey > MAXINDEX_KEYTABLE || (Integer) proKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter proKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		{
			// keyData must be exactly 12 characters and cardCounter exactly 4. The same two rules
			// apply in every method here.
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// Only the upper bound is checked here. The lower limit comes from the UDK loop,
			// because every entry's element 2 must have a half-length equal to this value.
			if (keyHeadLength > 32) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Value of parameter keyHeadLength <%d> Invalid.",keyHeadLength);
			}

			if(disperSeries > 8||disperSeries < 1){
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.", disperSeries);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter disperSeries <%d> Invalid.",disperSeries);
			}

			// Any multiple of 32 characters passes, including 0, so an empty disperFactor is
			// accepted. disperSeries is not compared with this length.
			if (disperFactor.length() % 32 != 0) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",
						disperFactor.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",
						disperFactor.length());
			}
			// UDK must hold between 1 and 8 entries. An empty list fails here before any entry is
			// touched.
			if (UDK.size() > 8 || UDK.size() < 1) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter UDK <%d> Invalid.",
						UDK.size());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter UDK <%d> Invalid.",
						UDK.size());
			}
			// This loop rewrites the caller's UDK lists in place. Element 0 is replaced with the
			// KeyUtil.getKeyType result, and hardLib receives the rewritten lists. Each inner list
			// needs at least three elements, with Strings at indexes 0 and 2.
			for(int i =0;i < UDK.size();++i){
				List<Object> list = UDK.get(i);
				String exportkeyType = KeyUtil.getKeyType((String)list.get(0));
				list.set(0, exportkeyType);
				Object exportKeyType = list.get(1);
				// Same rule as proKey: null fails, an Integer must be 1..2048, and other types
				// pass as they are.
				if (null != exportKeyType) {
					if (exportKeyType instanceof Integer) {
						if ((Integer) exportKeyType > MAXINDEX_KEYTABLE || (Integer) exportKeyType < MININDEX_KEYTABLE) {
							Logger.appendError(FRMERR_PARAMETER,
									"Value of parameter exportKeyType Invalid, between '1' and '2048'");
							throw new TAException(FRMERR_PARAMETER,
									"Value of parameter exportKeyType Invalid, between '1' and '2048'");
						}
					}
				} else {
					Logger.appendError(FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.");
					throw new TAException(FRMERR_PARAMETER, "Type of parameter exportKey Invalid, 'int' or 'String'.");
				}
				String exportkeyHeadLength = (String) list.get(2);
				// Integer division halves the length, so with keyHeadLength 16 a 32- or
				// 33-character entry passes. Since UDK is never empty here, a negative
				// keyHeadLength can never match and always fails at this point.
				if(exportkeyHeadLength.length()/2 != keyHeadLength){
					Logger.appendError(FRMERR_PARAMETER, "Length of parameter exportkeyHeadLength <%d> Invalid.",
							exportkeyHeadLength);
					throw new TAException(FRMERR_PARAMETER, "Length of parameter exportkeyHeadLength <%d> Invalid.",
							exportkeyHeadLength);
				}
			}
		}

		// The result array is returned as hardLib gives it, with no check on its size or content.
		result = hardLib.G2_encExportKey(encAlgModel, proKey, keyData, cardCounter, keyHeadLength, disperSeries,disperFactor,UDK);
		return result;
	}

	/**
	 * Applies the same srcKey, keyData, cardCounter, confData and paddingFlag rules as encData,
	 * then calls G3_encConfidentialData.
	 */
	public String encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > MAXINDEX_KEYTABLE || (int) srcKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{

			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// The limit applies to the character count, so at most 984 characters are accepted.
			if (confData.length() > 984) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
			}

			// Only the upper bound is checked, so a negative paddingFlag reaches hardLib.
			if (paddingFlag > 5) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}

		}

		result = hardLib.G3_encConfidentialData(encAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag);
		return result;
	}

	/**
	 * Same checks as encConfidentialData, then calls G4_encData.
	 */
	public String encData(int encAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > MAXINDEX_KEYTABLE || (int) srcKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{

			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}

			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			if (confData.length() > 984) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter confData <%d> Invalid.",
						confData.length());
			}

			if (paddingFlag > 5) {
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}

		}

		result = hardLib.G4_encData(encAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag);
		return result;
	}

	/**
	 * Length failures in this method and in testDataMAC report FRMERR_PARAMETER, where the other
	 * methods use FRMERR_PARAMETER_LENGTH.
	 */
	public String encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV) throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > MAXINDEX_KEYTABLE || (int) srcKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}
	
			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			if (confData.length() > 984) {
				
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
				throw new TAException(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
			}
	
			if (paddingFlag > 5) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			}
			// Only values above 1 are rejected, so a negative ICVFlag passes.
			if (ICVFlag > 1) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter ICVFlag Invalid", ICVFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter ICVFlag Invalid", ICVFlag);
			}
	
			// ICV is required whatever the value of ICVFlag. It must be 16 or 17 characters,
			// because integer division gives 8 for both.
			if (ICV.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Length of parameter paddingFlag <%d> Invalid.",
						paddingFlag);
			}
		}

		result = hardLib.G5_encDataMAC(macAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag,ICVFlag,ICV);
		return result;
	}

	/**
	 * Same checks as encDataMAC, apart from the halved confData limit and the testMAC null check.
	 * Returns the array from G6_testDataMAC unchanged.
	 */
	public String[] testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV,String testMAC) throws TAException {
		String[] result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > MAXINDEX_KEYTABLE || (int) srcKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {
				Logger.appendError(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
				throw new TAException(FRMERR_PARAMETER, "Length of keyData keyData <%d> Invalid.",
						keyData.length());
			}
	
			if (cardCounter.length() != 4) {
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
				throw new TAException(FRMERR_PARAMETER, "Length of parameter cardCounter <%d> Invalid.",
						cardCounter.length());
			}

			// Here the limit applies to half the character count, so up to 1969 characters pass
			// (1969 / 2 = 984), unlike the character-count limit in the other methods.
			int len = confData.length()/2;
			if (len > 984) {
				
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
				throw new TAException(FRMERR_PARAMETER, "Value of parameter confDataLength Invalid, between '0' and '984' byte");
			}
	
			if (paddingFlag > 5) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid",paddingFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter paddingFlag <%d> Invalid", paddingFlag);
			}
			if (ICVFlag > 1) {

				Logger.appendError(FRMERR_PARAMETER, "Value of parameter ICVFlag  <%d> Invalid", ICVFlag);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter  <%d> ICVFlag Invalid", ICVFlag);
			}
	
			if (ICV.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER, "Length of parameter ICV <%d> Invalid.",ICV);
				throw new TAException(FRMERR_PARAMETER, "Length of parameter ICV <%d> Invalid.",ICV);
			}
			// Only null is rejected. The content and length of testMAC are passed through
			// unchecked.
			if (testMAC == null) {
	
				Logger.appendError(FRMERR_PARAMETER, "Value of parameter testMAC  <%d> Invalid", testMAC);
				throw new TAException(FRMERR_PARAMETER, "Value of parameter testMAC  <%d> Invalid", testMAC);
			}
		}

		result = hardLib.G6_testDataMAC(macAlgModel, srcKey, keyData, cardCounter, confData, paddingFlag,ICVFlag,ICV,testMAC);
		return result;
	}

	/**
	 * Checks srcKey and the lengths of keyData and the three challenge and cipher values. keyData
	 * is not paired with a cardCounter here.
	 */
	public String externalAuthentication(Object srcKey, String keyData, String hostChallenge, String cardChallenge, String cardCipher)
			throws TAException {
		String result;
		if (null != srcKey) {
			if (srcKey instanceof Integer) {
				if ((int) srcKey > MAXINDEX_KEYTABLE || (int) srcKey < MININDEX_KEYTABLE) {
					Logger.appendError(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
					throw new TAException(FRMERR_PARAMETER,
							"Value of parameter srcKey Invalid, between '1' and '2048'");
				}
			}
		} else {
			Logger.appendError(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");
		}
		{
	
			if (keyData.length() != 12) {

				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",  keyData.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.", keyData.length());
			}
	
			// hostChallenge, cardChallenge and cardCipher must each be 16 or 17 characters,
			// because integer division of the length must give 8.
			if (hostChallenge.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter hostChallenge <%d> Invalid.", hostChallenge.length());
			}
	
			if (cardChallenge.length()/2 != 8) {
	
				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardChallenge <%d> Invalid.", cardChallenge.length());
			}
			if (cardCipher.length()/2 != 8) {

				Logger.appendError(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
				throw new TAException(FRMERR_PARAMETER_LENGTH, "Length of parameter cardCipher <%d> Invalid.", cardCipher.length());
			}
		}

		result = hardLib.G7_externalAuthentication(srcKey, keyData, hostChallenge, cardChallenge, cardCipher);
		return result;
	}

/**
 * Validates parameters and forwards key-protection and PIN-block operations to the hardware library.
 */

    /**
     * Validates the parameters and passes the KMC session key request to the device.
     *
     * @throws TAException
     */
    public String[] proEncKMCSessionKey(final int encAlgModel, String proKeyType, final Object proKey,
                                        final String prodisperFactor, final int proKeysessionType, final String proKeysessionFactor,
                                        final Object keyderivationKey, final String keydata, final String cardCounter) throws TAException {
        // The normalized type is parsed as hexadecimal only at the device call. A non-hex result
        // therefore throws NumberFormatException after all other checks have passed.
        proKeyType = KeyUtil.getKeyType(proKeyType);
        String proKeyStr = null;
        if (proKey instanceof Integer) {
            if (((Integer) proKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) proKey).intValue() < MININDEX_KEYTABLE) {
                // Every check logs the error and then throws with the same code and message, so
                // the log keeps an entry matching each TAException the caller receives.
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
            }
            // An index from 1 to 2048 becomes a slot name with four zero-padded digits: 7 gives
            // "K0007" and 2048 gives "K2048". A String proKey is sent as given, with no format
            // check.
            proKeyStr = String.format("K%04d", (Integer) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        // Integer division lets through any length up to 127 characters: 127 / 32 is 3 and passes,
        // while 128 / 32 is 4 and fails. An empty factor passes, and null throws
        // NullPointerException from length().
        if (prodisperFactor.length() / 32 > 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter prodisperFactor <%d> Invalid.", prodisperFactor.length());
        }
        // Session types 0 through 5 are accepted.
        if (proKeysessionType < 0 || proKeysessionType > 5) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionType <%d> Invalid.", proKeysessionType);
        }
        // The required factor length depends on the session type. Type 1 needs 16 characters,
        // types 2 and 5 need 32, and types 0, 3 and 4 leave the factor unchecked, so it may be
        // null for them.
        if (proKeysessionType == 1 && proKeysessionFactor.length() != 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }
        if ((proKeysessionType == 2 || proKeysessionType == 5)
                && proKeysessionFactor.length() != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter proKeysessionFactor <%s> Invalid.", proKeysessionFactor);
        }
        String keyderivationKeyStr = null;
        if (keyderivationKey instanceof Integer) {
            if (((Integer) keyderivationKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) keyderivationKey).intValue() < MININDEX_KEYTABLE) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter keyderivationKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter keyderivationKey Invalid, between '1' and '2048'");
            }
            keyderivationKeyStr = String.format("K%04d", (Integer) keyderivationKey);
        } else if (keyderivationKey instanceof String) {
            keyderivationKeyStr = (String) keyderivationKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter keyderivationKey Invalid, 'int' or 'String'.");
        }
        // keydata must be exactly 12 characters and cardCounter exactly 4. A null value fails here
        // with NullPointerException rather than TAException.
        if (keydata.length() != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keydata <%d> Invalid.", keydata.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keydata <%d> Invalid.", keydata.length());
        }
        if (cardCounter.length() != 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // The array comes back from the device as is, and no check is made on its size or
        // contents.
        final String[] result = hardLib.G8_proEncKMCSessionKey(
                encAlgModel, Integer.parseInt(proKeyType, 16), proKeyStr, prodisperFactor,
                proKeysessionType, proKeysessionFactor, keyderivationKeyStr,
                keydata, cardCounter);
        return result;
    }

    /**
     * Validates the parameters and passes the RSA key protection request to the device.
     *
     * @throws TAException
     */
    public List<byte[]> proRSAKey(final int encAlgModel, final Object proKey, final String keyData,
                                  final String cardCounter, final char keyStoreFlag, final int tarIndex,
                                  final String privateKey) throws TAException {
        // A null proKey skips every check and ends in the error after this block. Only an Integer
        // proKey is range-checked. Any other non-null object, String or not, goes to the device
        // unchanged and is not formatted as "K%04d".
        if (proKey != null) {
            if (proKey instanceof Integer) {
                if (((Integer) proKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) proKey).intValue() < MININDEX_KEYTABLE) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter proKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter proKey Invalid, between '1' and '2048'");
                }
            }
            if (keyData.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",
                        keyData.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyData <%d> Invalid.",
                        keyData.length());
            }
            if (cardCounter.length() != 4) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            }
            // With flag 'K' any tarIndex is accepted, including values above 99. Every other flag
            // caps tarIndex at 99, and negative values are not rejected here.
            if (keyStoreFlag != 75 && tarIndex > 99) { // 75 is 'K'
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarIndex <%d> Invalid.", tarIndex);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarIndex <%d> Invalid.", tarIndex);
            }
            // Indexes 99 and 9999 require privateKey. For every other index privateKey may be
            // null.
            if ((tarIndex == 99 || tarIndex == 9999) && privateKey == null) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter privateKey <%d> Invalid.", privateKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter privateKey <%d> Invalid.", privateKey);
            }
            return hardLib.GF_proRSAKey(
                    encAlgModel, proKey, keyData, cardCounter, keyStoreFlag, tarIndex, privateKey);
        }
        // This is reached only when proKey is null.
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
        throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
    }


    /**
     * Validates the parameters and passes the SM2 key protection request to the device.
     *
     * @throws TAException
     */
    public List<byte[]> proSM2Key(final int encAlgModel, final Object proKey, final String keyData,
                                  final String cardCounter, final int tarKeyAlg, final int tarIndex,
                                  final String SM2PublicKey, final String SM2privateKey) throws TAException {
        String proKeyStr = null;
        // Here an Integer key is converted to its "K%04d" name, and any type other than Integer or
        // String is rejected before the other checks.
        if (proKey instanceof Integer) {
            if (((Integer) proKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) proKey).intValue() < MININDEX_KEYTABLE) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proKey Invalid, between '1' and '2048'");
            }
            proKeyStr = String.format("K%04d", (Integer) proKey);
        } else if (proKey instanceof String) {
            proKeyStr = (String) proKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter proKey Invalid, 'int' or 'String'.");
        }
        if (keyData.length() != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keyData <%d> Invalid.", keyData.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter keyData <%d> Invalid.", keyData.length());
        }
        if (cardCounter.length() != 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
        }
        // Only algorithm values 7 and 256 are accepted.
        if (tarKeyAlg != 7 && tarKeyAlg != 256) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarKeyAlg <%d> Invalid.", tarKeyAlg);
        }
        // Valid indexes are 1 to 64, plus 9999. Only 9999 triggers the key-material checks below.
        if ((tarIndex < 1 || tarIndex > 64) && tarIndex != 9999) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarIndex <%d> Invalid.", tarIndex);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter tarIndex <%d> Invalid.", tarIndex);
        }
        // With index 9999 the public key must be non-null and the private key non-empty. A null
        // private key throws NullPointerException from length(). For other indexes both keys may
        // be null.
        if (tarIndex == 9999) {
            if (SM2PublicKey == null) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2PublicKey <%d> Invalid.", SM2PublicKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2PublicKey <%d> Invalid.", SM2PublicKey);
            }
            if (SM2privateKey.length() == 0) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2privateKey <%d> Invalid.", SM2privateKey);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter SM2privateKey <%d> Invalid.", SM2privateKey);
            }
        }
        return hardLib.G0_proSM2Key(
                encAlgModel, proKeyStr, keyData, cardCounter, tarKeyAlg, tarIndex, SM2PublicKey, SM2privateKey);
    }


    /**
     * Validates the parameters and has the device translate a PIN block from the
     * source format to the target format.
     *
     * @throws TAException
     */
    public String tKEncPINChangeKMC(String srcKeyType, final Object srcKey, final Object srcKMCKey, final String keyData,
                                    final String cardCounter, final String srcPINBLOCKCipher, final int srcPINBLOCKFormat,
                                    final String srcPINBLOCKId, final int tarPINBLOCKFormat, final String tarPINBLOCKId) throws TAException {
        // The type is normalized before any null check, so this runs even when the call is later
        // rejected. It is parsed as hexadecimal at the device call, so "10" is sent as 16 and a
        // non-hex value throws NumberFormatException.
        srcKeyType = KeyUtil.getKeyType(srcKeyType);
        // Because of the nesting, a null srcKey is reported before srcKMCKey is looked at, and
        // both must be non-null to reach the device call. Integer keys are only range-checked and
        // passed on unconverted.
        if (srcKey != null) {
            if (srcKey instanceof Integer) {
                if (((Integer) srcKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) srcKey).intValue() < MININDEX_KEYTABLE) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
            if (srcKMCKey != null) {
                if (srcKMCKey instanceof Integer) {
                    if (((Integer) srcKMCKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) srcKMCKey).intValue() < MININDEX_KEYTABLE) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcKMCKey Invalid, between '1' and '2048'");
                    }
                }
                // A wrong keyData length is reported here with FRMERR_PARAMETER, while the
                // cardCounter check below uses FRMERR_PARAMETER_LENGTH.
                if (keyData.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Length of parameter keyData <%d> Invalid.", keyData.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Length of parameter keyData <%d> Invalid.", keyData.length());
                }
                if (cardCounter.length() != 4) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter cardCounter <%d> Invalid.", cardCounter.length());
                }
                // Integer division means only ciphertexts shorter than 32 characters pass. A
                // length of 31 gives 0 and is accepted, while 32 gives 1 and is rejected.
                if (srcPINBLOCKCipher.length() / 32 != 0) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
                }
                // Only values above 99 are rejected, so negative formats reach the device.
                if (srcPINBLOCKFormat > 99) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcPINBLOCKFormat <%d> Invalid.", srcPINBLOCKFormat);
                }
                // Format 4 allows an identifier of up to 18 characters, including an empty one.
                // Every other format needs exactly 12, and the target identifier follows the same
                // rule.
                if (srcPINBLOCKFormat == 4) {
                    if (srcPINBLOCKId.length() > 18) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                    }
                } else if (srcPINBLOCKId.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter srcPINBLOCKId <%d> Invalid.", srcPINBLOCKId.length());
                }
                if (tarPINBLOCKFormat > 99) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat);
                }
                if (tarPINBLOCKFormat == 4) {
                    if (tarPINBLOCKId.length() > 18) {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                                "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                    }
                } else if (tarPINBLOCKId.length() != 12) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                            "Length of parameter tarPINBLOCKId <%d> Invalid.", tarPINBLOCKId.length());
                }
                return hardLib.GD_TKEncPINChangeKMC(
                        Integer.parseInt(srcKeyType, 16), srcKey, srcKMCKey, keyData, cardCounter, srcPINBLOCKCipher,
                        srcPINBLOCKFormat, srcPINBLOCKId, tarPINBLOCKFormat, tarPINBLOCKId);
            }
            // This is reached only when srcKMCKey is null. An object of another type does not end
            // here.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKMCKey Invalid, 'int' or 'String'.");
        }
        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                "Type of parameter srcKey Invalid, 'int' or 'String'.");
        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                "Type of parameter srcKey Invalid, 'int' or 'String'.");
    }

/**
 * Each method checks its arguments against the chosen plan and mode, then passes them to HardLib.
 * Every rejection is logged with Logger.appendError before the TAException with the same message
 * is thrown. The native call runs only after all checks pass.
 */

    // EMV磁条卡交易验证ARQC
    public String[] eMVchackingARQC(int modelAlg, // 模式算法标识
            int planId, // EMV方案
            Object MKAC, // AC主密钥
            String IVAC, // AC主密钥密文的IV
            String PANOrder, // 卡帐号序号
            String parameteBH, // PAR参数包含AIP
            String ATC, // 应用交易计数器
            String transctionsData, // 交易数据
            String applicationCipher, // 卡片计算的密文
            String ARC, // 授权响应码
            String CSU, // CSU
            String data) throws TAException
    {
        // 1.判断入参是否正确
        if (modelAlg > 4)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter modelAlg <%d> Invalid.",
                    new Object[]{modelAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter modelAlg <%d> Invalid.", modelAlg);
        }
        // planId values up to 3 pass, including negatives, and 9 is also allowed. Values from 4 to
        // 8 and from 10 upward are rejected.
        if (planId > 3 && planId != 9)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter planId <%d> Invalid.",
                    new Object[]{planId});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter planId <%d> Invalid.", planId);
        }

        // 判断工作密钥是否符合规定
        if (MKAC != null)
        {
            // 判断MKAC 类型
            if (MKAC instanceof Integer)
            {
                // An Integer key is taken as an index and must be 1 to 2048. Any other non-null
                // object, such as a String key name, passes to the native layer without checks
                // here. Only null is rejected.
                if ((Integer) MKAC > MAXINDEX_KEYTABLE || (Integer) MKAC < MININDEX_KEYTABLE)
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter MKAC Invalid, between '1' and '2048'", new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter MKAC Invalid, between '1' and '2048'");
                }
            }
        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter MKAC Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter MKAC Invalid, 'int' or 'String'.");
        }

        // IVAC must be non-null when planId is 0 or 1. A null here throws NullPointerException
        // from length() instead of TAException. The same holds for the other String fields checked
        // with length() below.
        if ((planId == 0 || planId == 1) && IVAC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IVAC <%s> Invalid.",
                    new Object[]{IVAC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IVAC <%s> Invalid.", IVAC);
        }
        // Plans 1 and 3 need a PANOrder of 8 to 99 characters. This rejection carries only a
        // message, with no ErrorCodes value.
        if ((planId == 1 || planId == 3) && !(PANOrder.length() <= 99 && PANOrder.length() >= 8))
        {
            Logger.appendError("Length of parameter PANOrder <%d> Invalid.", Integer.valueOf(PANOrder.length()));
            throw new TAException("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
        }
        // Only null is rejected here, so an empty parameteBH passes for plans 0 and 1.
        if ((planId == 0 || planId == 1) && parameteBH == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter parameteBH <%s> Invalid.",
                    new Object[]{parameteBH});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter parameteBH <%s> Invalid.",
                    parameteBH);
        }
        // ATC and applicationCipher must be non-empty for every plan.
        if (ATC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ATC <%s> Invalid.",
                    new Object[]{ATC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ATC <%s> Invalid.", ATC);
        }
        // Plans 0, 1 and 3 need transaction data. Plan 2 needs ARC instead.
        if ((planId == 0 || planId == 1 || planId == 3) && transctionsData.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter transctionsData <%s> Invalid.", new Object[]{transctionsData});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter transctionsData <%s> Invalid.", transctionsData);
        }
        if (applicationCipher.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter applicationCipher <%s> Invalid.", new Object[]{applicationCipher});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
        }
        if ((planId == 1 || planId == 2) && ARC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ARC <%s> Invalid.",
                    new Object[]{ARC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ARC <%s> Invalid.", ARC);
        }
        // CSU and data must both be non-empty for plan 3.
        if (planId == 3 || planId == 4)
        {
            if (CSU.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter CSU <%s> Invalid.",
                        new Object[]{CSU});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter CSU <%s> Invalid.", CSU);
            }
            if (data.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter data <%s> Invalid.",
                        new Object[]{data});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter data <%s> Invalid.", data);
            }
        }

        // 2.调用本地接口
        String[] result = hardLib.KW_EMVchackingARQC(modelAlg, planId, MKAC, IVAC, PANOrder, parameteBH, ATC,
                transctionsData, applicationCipher, ARC, CSU, data);
        // The native result array is returned as it is, with no check on its length or content.
        return result;
    }

    // EMV磁条卡交易联机PIN验证
    public String[] eMVchackingPIN(int modelAlg, int planId, Object mksmi, String ivsmi, String panOrder,
            String parameteBH, String atc, String ac, String proData, Object mksmc, String ivsmc, Object tk, int offset,
            String cipherData, int srcPINType, Object srcPINEncKey, int srcPinblockAlg, int tarPinblockAlg, String id,
            Object mkac) throws TAException
    {
        // 判断密钥类型
        String mksmiStr = null;
        // This method has no range check on modelAlg or planId. Only the plan-dependent field
        // checks below apply.
        if (mksmi instanceof Integer)
        {
            if ((Integer) mksmi > MAXINDEX_KEYTABLE || (Integer) mksmi < MININDEX_KEYTABLE)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter mksmi Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter mksmi Invalid, between '1' and '2048'");
            }
            // An Integer index becomes a fixed-width name, so 7 becomes "K0007" and 2048 becomes
            // "K2048". The native call always receives a String for mksmi. The other key
            // parameters go through as the original Object.
            mksmiStr = String.format("K%04d", (Integer) mksmi);
        } else if (mksmi instanceof String)
        {
            mksmiStr = (String) mksmi;
        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmi Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmi Invalid, 'int' or 'String'.");
        }
        // modelAlg 0 makes ivsmi required for every plan. Otherwise it is required only for plans
        // 0, 1 and 4. The same rule decides whether parameteBH and atc are required.
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && ivsmi.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ivsmi <%s> Invalid.",
                    new Object[]{ivsmi});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ivsmi <%s> Invalid.", ivsmi);
        }
        // Only plans 4 and 7 need a non-empty panOrder.
        if ((planId == 7 || planId == 4) && panOrder.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    new Object[]{panOrder.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    panOrder.length());
        }
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && parameteBH.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter parameteBH <%d> Invalid.",
                    new Object[]{parameteBH.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter parameteBH <%d> Invalid.",
                    parameteBH.length());
        }
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4 || planId == 9) && atc.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    new Object[]{atc.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    atc.length());
        }
        // Plans 5, 6 and 7 need the AC value.
        if ((planId == 5 || planId == 6 || planId == 7) && ac.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ac <%d> Invalid.",
                    new Object[]{ac.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ac <%d> Invalid.",
                    ac.length());
        }
        // mksmc is checked only when modelAlg is 2 or 4. For other modes it is passed on
        // unchecked, and may be null.
        if (modelAlg == 2 || modelAlg == 4)
        {
            if (mksmc != null)
            {
                // 判断密钥类型
                if (mksmc instanceof Integer)
                {
                    if ((Integer) mksmc > MAXINDEX_KEYTABLE || (Integer) mksmc < MININDEX_KEYTABLE)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter mksmc Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter mksmc Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmc Invalid, 'int' or 'String'.",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter mksmc Invalid, 'int' or 'String'.");
            }
        }

        // modelAlg cannot be 0 and also 2 or 4, so this applies only when modelAlg is 2 or 4 and
        // planId is 0, 1 or 4. For example, modelAlg 2 with planId 1 requires ivsmc, but modelAlg
        // 2 with planId 5 does not.
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && (modelAlg == 2 || modelAlg == 4))
        {
            if (ivsmc.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ivsmc <%d> Invalid.",
                        new Object[]{ivsmc.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ivsmc <%d> Invalid.",
                        ivsmc.length());
            }
        }
        // 判断密钥是否符合标准
        if (modelAlg == 2)
        {
            if (tk != null)
            {
                // 判断密钥类型
                if (tk instanceof Integer)
                {
                    if ((Integer) tk > MAXINDEX_KEYTABLE || (Integer) tk < MININDEX_KEYTABLE)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter tk Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter tk Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tk Invalid, 'int' or 'String'.",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tk Invalid, 'int' or 'String'.");
            }
        }
        // modelAlg 4 requires srcPINType to be 0 or 1 and srcPINEncKey to be non-null. An Integer
        // srcPINEncKey must be 1 to 2048.
        if (modelAlg == 4)
        {
            if (srcPINType != 0 && srcPINType != 1)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINType <%d> Invalid.",
                        new Object[]{srcPINType});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINType <%d> Invalid.",
                        srcPINType);
            }
            if (srcPINEncKey != null)
            {
                // 判断密钥类型
                if (srcPINEncKey instanceof Integer)
                {
                    if ((Integer) srcPINEncKey > MAXINDEX_KEYTABLE || (Integer) srcPINEncKey < MININDEX_KEYTABLE)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
            }
            // The length is halved with integer division, so up to 37 characters pass and 38 or
            // more fail. An empty id also passes this check.
            if (id.length() / 2 > 18)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter id Invalid, between '1' and '18'", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter id Invalid, between '1' and '18'");

            }
            // Compared in decimal, so 41 and 42 here are 0x29 and 0x2a. mkac is checked only when
            // modelAlg is 4 and one of these formats is used. Otherwise mkac goes to the native
            // call unchecked, and may be null.
            if ((srcPinblockAlg == 41 || srcPinblockAlg == 42))
            {
                if (mkac != null)
                {
                    // 判断密钥类型
                    if (mkac instanceof Integer)
                    {
                        if ((Integer) mkac > MAXINDEX_KEYTABLE || (Integer) mkac < MININDEX_KEYTABLE)
                        {
                            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                    "Value of parameter mkac Invalid, between '1' and '2048'", new Object[0]);
                            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                    "Value of parameter mkac Invalid, between '1' and '2048'");
                        }
                    }
                } else
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mkac Invalid, 'int' or 'String'.",
                            new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Type of parameter mkac Invalid, 'int' or 'String'.");
                }
            }
        }

        // 调用本地接口
        String[] result = hardLib.KY_EMVchackingPIN(modelAlg, planId, mksmiStr, ivsmi, panOrder, parameteBH, atc, ac,
                proData, mksmc, ivsmc, tk, offset, cipherData, srcPINType, srcPINEncKey, srcPinblockAlg, tarPinblockAlg,
                id, mkac);
        return result;
    }

    // PBOC借贷分离将PIN从应用密钥转加密到终端密钥
    public String pbocchackingPIN(int planId, String appKeyType, // 应用主密钥类型
            Object applicationMainKey, // 应用主密钥
            String panOrder, // 卡帐号序号
            String atc, // 应用交易计数器
            int pinblockFormat1, // 应用密钥算法模式标识
            int pinInputAlg, // PIN输入方式密钥算法模式标识
            String proPINNew, // 应用密钥密文PIN
            String proPINOld, // 应用密钥密文PIN
            Object srcPINEncKey, // 工作区密钥
            int pinblockFormat2, // 工作区密钥算法模式标识
            String newPinCipher, // 终端密钥密文PIN
            String oldPinCipher, // 终端密钥密文PIN
            String id // 帐号或卡识别码
    ) throws TAException
    {

        // 转换应用主密钥类型
        appKeyType = KeyUtil.getKeyType(appKeyType);
        // The application master key must be non-null. An Integer value must be 1 to 2048.
        if (applicationMainKey != null)
        {
            // 判断应用主密钥类型
            if (applicationMainKey instanceof Integer)
            {
                if ((Integer) applicationMainKey > MAXINDEX_KEYTABLE || (Integer) applicationMainKey < MININDEX_KEYTABLE)
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter applicationMainKey Invalid, between '1' and '2048'", new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter applicationMainKey Invalid, between '1' and '2048'");
                }
            }

        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter applicationMainKey Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
        }

        // panOrder must be non-empty. No upper length is checked here.
        if (panOrder.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    new Object[]{panOrder.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    panOrder.length());
        }
        // Integer division means both 4 and 5 characters pass, since 4/2 and 5/2 are both 2.
        // Lengths 0 to 3 and 6 or more are rejected.
        if (atc.length() / 2 != 2)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    new Object[]{atc.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    atc.length());
        }

        // 判断入参是否正确
        if (pinblockFormat1 != 0x22 && pinblockFormat1 != 0x23
                && pinblockFormat1 != 0x29 && pinblockFormat1 != 0x2a)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter pinblockFormat1 <%d> Invalid.", new Object[]{pinblockFormat1});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
        }
        if (pinInputAlg > 3 && pinInputAlg < 1)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter pinInputAlg <%d> Invalid.",
                    new Object[]{pinInputAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter pinInputAlg <%d> Invalid.",
                    pinInputAlg);
        }
        // A pinInputAlg of 1 takes the application-key ciphertext path. Any other value takes the
        // terminal-key path and requires srcPINEncKey, pinblockFormat2 and newPinCipher instead.
        if (pinInputAlg == 1)
        {
            if (proPINNew.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINNew <%s> Invalid.", new Object[]{proPINNew});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINNew <%s> Invalid.", proPINNew);
            }

            // Format 0x2a (42) is the only one that also needs the old PIN ciphertext. This holds
            // on both branches.
            if (pinblockFormat1 == 0x2a && proPINOld.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINOld <%s> Invalid.", new Object[]{proPINOld});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINOld <%s> Invalid.", proPINOld);
            }
        } else
        {
            // 判断工作区密钥类型
            if (srcPINEncKey != null)
            {
                if (srcPINEncKey instanceof Integer)
                {
                    if ((Integer) srcPINEncKey > MAXINDEX_KEYTABLE || (Integer) srcPINEncKey < MININDEX_KEYTABLE)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
            }
            // Only an upper bound applies, so negative formats pass.
            if (pinblockFormat2 > 99)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter pinblockFormat2 <%d> Invalid.", new Object[]{pinblockFormat2});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
            }
            if (newPinCipher.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter newPinCipher <%s> Invalid.", new Object[]{newPinCipher});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter newPinCipher <%s> Invalid.", newPinCipher);
            }
            if (pinblockFormat1 == 0x2a && oldPinCipher.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter oldPinCipher <%s> Invalid.", new Object[]{oldPinCipher});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter oldPinCipher <%s> Invalid.", oldPinCipher);
            }
        }
        // pinblockFormat2 is range-checked only on the terminal-key branch, but it decides the id
        // rule for both branches. Format 4 allows an id of 0 to 18 characters. Every other format
        // needs exactly 12.
        if (pinblockFormat2 == 4)
        {
            if (id.length() > 18)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", new Object[]{id.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
            }
        } else
        {
            if (id.length() != 12)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", new Object[]{id.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
            }
        }

        // 调用本地接口实现
        String result = hardLib.KX_PBOCchackingPIN(planId, Integer.parseInt(appKeyType, 16), applicationMainKey,
                panOrder, atc, pinblockFormat1, pinInputAlg, proPINNew, proPINOld, srcPINEncKey, pinblockFormat2,
                newPinCipher, oldPinCipher, id);
        // The native result string is returned unchanged.
        return result;
    }

/**
 * PIN block encryption entry points, which check their arguments and then pass
 * the call to the hardware library.
 */

    /**
     * Re-encrypt a number PIN block; keys may be integer indices or strings, and all arguments are validated before dispatch.
     *
     * @param srcKey             source key (Integer index or String)
     * @param srcKeyDisperSeries source key dispersion series
     * @param srcKeyDisperFactor source key dispersion factor
     * @param srcKeySessionAlg   source key session algorithm code
     * @param srcKeySessionFactor source key session factor
     * @param tarKey             target key (Integer index or String)
     * @param tarKeyDisperSeries target key dispersion series
     * @param tarKeyDisperFactor target key dispersion factor
     * @param tarKeySessionAlg   target key session algorithm code
     * @param tarKeySessionFactor target key session factor
     * @param maxPINLength   maximum PIN length
     * @param srcPINBLOCKCipher source PIN block ciphertext
     * @param srcPINBLOCKFormat source PIN block format
     * @param srcId              source id
     * @param tarPINBLOCKFormat  target PIN block format
     * @param tarId              target id
     * @return re-encrypted PIN block
     */
    public String numberPINBLOCKEnc(Object srcKey,
                                    int srcKeyDisperSeries, String srcKeyDisperFactor, int srcKeySessionAlg,
                                    String srcKeySessionFactor, Object tarKey, int tarKeyDisperSeries, String tarKeyDisperFactor,
                                    int tarKeySessionAlg, String tarKeySessionFactor, int maxPINLength, String srcPINBLOCKCipher,
                                    int srcPINBLOCKFormat, String srcId, int tarPINBLOCKFormat, String tarId)
            throws TAException {

        // to check the value of incoming parameter srcKey
        if (srcKey != null) {
            // Only a null key is refused. An Integer must lie in 1..2048, while a String or any
            // other non-null object goes on to the hardware call unchecked.
            if (srcKey instanceof Integer) {
                // Both bounds are inclusive: 1 and 2048 pass, 0 and 2049 fail.
                if (((Integer) srcKey > MAXINDEX_KEYTABLE) || ((Integer) srcKey < MININDEX_KEYTABLE)) {
                    // Every check logs first and then throws with the same code and message, so
                    // each rejected call leaves exactly one log entry.
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");

                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            // Reached only when srcKey is null. The message names the accepted types, but no type
            // test leads here.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");

            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        // to check the value of incoming parameter srcKeyDisperSeries
        if (srcKeyDisperSeries > 8) {
            // Only the upper bound is tested, so negative series values reach the hardware call.
            // The source side allows up to 8, while tarKeyDisperSeries below allows only up to 3.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeyDisperSeries <%d> Invalid.",
                    srcKeyDisperSeries);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeyDisperSeries <%d> Invalid.",
                    srcKeyDisperSeries);
        }
        // to check the length of incoming parameter srcKeyDisperFactor
        if (srcKeyDisperFactor.length() != 8 * 2 && srcKeyDisperFactor.length() != 0) {
            // A dispersion factor is either empty or exactly 16 characters (8 * 2). A null factor
            // throws NullPointerException from length() instead of TAException.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
        }
        // to check the value of incoming parameter srcKeySessionAlg
        if (srcKeySessionAlg > 4) {
            // Codes above 4 are refused; negative codes are not.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeySessionAlg <%d> Invalid.",
                    srcKeySessionAlg);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeySessionAlg <%d> Invalid.",
                    srcKeySessionAlg);
        }
        // to check the length of incoming parameter srcKeySessionFactor
        if ((srcKeySessionAlg == 1 || srcKeySessionAlg == 2) && srcKeySessionFactor.length() / 2 != 2) {
            // Integer division lets both 4 and 5 characters pass: 4/2 and 5/2 are 2, while 3/2 is
            // 1 and 6/2 is 3. The factor is read only when the session algorithm is 1 or 2, so for
            // any other code it may be null.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
        }
        // The target key follows the srcKey rule: null is refused, an Integer must be 1..2048, and
        // other objects pass unchecked.
        if (tarKey != null) {
            // to check the value of incoming parameter tarKey
            if (tarKey instanceof Integer) {
                if (((Integer) tarKey > MAXINDEX_KEYTABLE) || ((Integer) tarKey < MININDEX_KEYTABLE)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");

                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tarKey Invalid, 'int' or 'String'.");

            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        // to check the value of incoming parameter tarKeyDisperSeries
        if (tarKeyDisperSeries > 3) {
            // The limit here is 3, not the 8 allowed for srcKeyDisperSeries; negative values still
            // pass.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeyDisperSeries <%d> Invalid.",
                    tarKeyDisperSeries);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeyDisperSeries <%d> Invalid.",
                    tarKeyDisperSeries);
        }
        // to check the length of incoming parameter tarKeyDisperFactor
        if (tarKeyDisperFactor.length() != 8 * 2 && tarKeyDisperFactor.length() != 0) {
            // Same rule as the source factor: empty or exactly 16 characters.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
        }
        // to check the value of incoming parameter tarKeySessionAlg
        if (tarKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeySessionAlg <%d> Invalid.",
                    tarKeySessionAlg);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeySessionAlg <%d> Invalid.",
                    tarKeySessionAlg);
        }
        // to check the length of incoming parameter tarKeySessionFactor
        if ((tarKeySessionAlg == 1 || tarKeySessionAlg == 2) && tarKeySessionFactor.length() / 2 != 2) {
            // Same integer-division rule as the source factor: lengths 4 and 5 pass, 6 does not.
            // The factor is read only for algorithms 1 and 2.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
        }
        // to check the value of incoming parameter maxPINLength
        if (maxPINLength != 12) {
            // 12 is the only accepted maximum PIN length.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter maxPINLength <%d> Invalid.",
                    maxPINLength);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter maxPINLength <%d> Invalid.",
                    maxPINLength);
        }
        // to check the length of incoming parameter srcPINBLOCKCipher
        if (srcPINBLOCKCipher.length() % 16 != 0) {
            // Any multiple of 16 characters passes, including an empty string, since 0 % 16 is 0.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        // to check the value of incoming parameter srcPINBLOCKFormat
        if (srcPINBLOCKFormat > 99) {
            // The format is checked before srcId because it decides which length rule applies to
            // the id.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat);
        }
        // to check the length of incoming parameter srcId
        if (srcPINBLOCKFormat == 4) {
            // Format 4 accepts an id of 0 to 18 characters, including an empty one. Every other
            // format needs exactly 12.
            if (srcId.length() > 18) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());
            }
        } else {
            if (srcId.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());
            }
        }
        // to check the value of incoming parameter tarPINBLOCKFormat
        if (tarPINBLOCKFormat > 99) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarPINBLOCKFormat <%d> Invalid.",
                    tarPINBLOCKFormat);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarPINBLOCKFormat <%d> Invalid.",
                    tarPINBLOCKFormat);
        }
        // to check the length of incoming parameter tarId
        if (tarPINBLOCKFormat == 4) {
            // Same rule as srcId: format 4 allows up to 18 characters, any other format needs
            // exactly 12.
            if (tarId.length() > 18) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());
            }
        } else {
            if (tarId.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());
            }
        }

        // Reached only after every check above passes. The hardware result is returned as given.
        String retData = hardLib.D7_numberPINBLOCKEnc(srcKey, srcKeyDisperSeries, srcKeyDisperFactor, srcKeySessionAlg,
                srcKeySessionFactor, tarKey, tarKeyDisperSeries, tarKeyDisperFactor, tarKeySessionAlg,
                tarKeySessionFactor, maxPINLength, srcPINBLOCKCipher, srcPINBLOCKFormat, srcId, tarPINBLOCKFormat,
                tarId);

        return retData;
    }
    /**
     * Same re-encryption as numberPINBLOCKEnc, but each key also carries a key type. The type
     * string is replaced by what KeyUtil.getKeyType returns, then sent to the hardware as an int
     * read in base 16. The argument checks match numberPINBLOCKEnc rule for rule.
     */
    public String s7_numberPINBLOCKEnc(String srcKeyType, Object srcKey, 
            int srcKeyDisperSeries, String srcKeyDisperFactor,
            int srcKeySessionAlg, String srcKeySessionFactor,
            String tarKeyType, Object tarKey, 
            int tarKeyDisperSeries, String tarKeyDisperFactor,
            int tarKeySessionAlg, String tarKeySessionFactor,
            int maxPINLength, String srcPINBLOCKCipher,
            int srcPINBLOCKFormat, String srcId,
            int tarPINBLOCKFormat, String tarId)
            throws TAException
    {

        // 检查srcKeyType参数
        srcKeyType = KeyUtil.getKeyType(srcKeyType);
        // 检查srcKey参数
        if(srcKey != null) {
            // Same key rule as numberPINBLOCKEnc: null is refused, an Integer must be 1..2048,
            // other objects pass unchecked.
            if(srcKey instanceof Integer) {
                if( ((Integer) srcKey > MAXINDEX_KEYTABLE) ||  
                    ((Integer) srcKey < MININDEX_KEYTABLE)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            // Reached only for a null srcKey.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        // 检查srcKeyDisperSeries参数
        if (srcKeyDisperSeries > 8) {
            // The upper limit is 8 and negative values pass, as in numberPINBLOCKEnc.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
        }        
       // 检查srcKeyDisperFactor参数长度
        if (srcKeyDisperFactor.length() != 16) {
            // Reached only when the length is not 16, so an empty factor is the one other length
            // accepted.
            if (srcKeyDisperFactor.length() != 0) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                       "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
            }
        }
        // 检查srcKeySessionAlg参数
        if(srcKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
            "Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
        } 
        // 检查srcKeySessionFactor参数
        if ((srcKeySessionAlg == 1) || (srcKeySessionAlg == 2)){
            // Lengths 4 and 5 both pass because 5/2 is 2 in integer division. Other algorithm
            // codes never read the factor.
            if (srcKeySessionFactor.length() / 2 != 2) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
            }
        }    

        // 检查tarKeyType参数
        tarKeyType = KeyUtil.getKeyType(tarKeyType);
        // 检查tarKey参数
        if(tarKey != null)
        {
            // The target key follows the same rule as srcKey. Its type was already converted
            // above, so KeyUtil.getKeyType runs before this check.
            if(tarKey instanceof Integer) {
                if( ((Integer) tarKey > MAXINDEX_KEYTABLE) ||  
                    ((Integer) tarKey < MININDEX_KEYTABLE)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        // 检查tarKeyDisperSeries参数
        if (tarKeyDisperSeries > 3) {
            // The target limit is 3, lower than the source limit of 8.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
        }        
       // 检查tarKeyDisperFactor参数长度
        if (tarKeyDisperFactor.length() !=0) {
            // The same empty-or-16 rule as the source factor, with the two tests nested in the
            // other order.
            if (tarKeyDisperFactor.length() != 16) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                       "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
            }
        }

        // 检查tarKeySessionAlg参数
        if(tarKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
            "Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
        } 
        // 检查tarKeySessionFactor参数
        if ((tarKeySessionAlg == 1) || (tarKeySessionAlg == 2)){
            // Same 4-or-5-character rule as srcKeySessionFactor.
            if (tarKeySessionFactor.length()/2 != 2) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
            }
        }  
    
        // 检查maxPINLength参数
        if(maxPINLength != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
        }  
    
        // 检查srcPINBLOCKCipher参数
        if(srcPINBLOCKCipher.length() % 16 != 0) {                    
            // An empty cipher string passes, since 0 % 16 is 0.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length()); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length()); 
        }    
        // 检查srcPINBLOCKFormat参数 
        if(srcPINBLOCKFormat > 99)   
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                 srcPINBLOCKFormat); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat); 
         }    
        // 检查srcId参数
        if(srcPINBLOCKFormat == 4) {
            // Format 4 takes an id of 0 to 18 characters. Any other format needs exactly 12.
            if(srcId.length() > 18) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
            }
        } 
        else {
            if(srcId.length() != 12) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
            }
        }
    
        // 检查tarPINBLOCKFormat参数 
        if(tarPINBLOCKFormat > 99)   
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat); 
         }    
 
         // 检查tarId参数
        if(tarPINBLOCKFormat == 4){
            // Same format-dependent id rule as srcId.
            if(tarId.length() > 18) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
            }
        } 
        else {
            if(tarId.length() != 12) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
            }
        }    
        // Both types are parsed only after all argument checks pass. A type string that is not
        // hexadecimal throws NumberFormatException, not TAException. For example, "1F" becomes 31.
        int srcKeyTypeValue = Integer.parseInt(srcKeyType,16);
        int tarKeyTypeValue = Integer.parseInt(tarKeyType,16);        
        String retData = hardLib.S7_numberPINBLOCKEnc(srcKeyTypeValue, srcKey, srcKeyDisperSeries,
                srcKeyDisperFactor, srcKeySessionAlg, srcKeySessionFactor, tarKeyTypeValue, tarKey,  
                tarKeyDisperSeries, tarKeyDisperFactor, tarKeySessionAlg, tarKeySessionFactor, 
                maxPINLength, srcPINBLOCKCipher, srcPINBLOCKFormat, srcId, tarPINBLOCKFormat, tarId);

        return retData;
    }    

/**
 * Each public method checks its arguments first and then makes one HardLib call. On a bad argument
 * it logs the error with Logger.appendError and then throws a TAException with the same code and
 * message, so the log entry always comes before the exception.
 */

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
				if (((Integer) tpkKey).intValue() > MAXINDEX_KEYTABLE || ((Integer) tpkKey).intValue() < MININDEX_KEYTABLE) {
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
			 if((srcKey instanceof Integer) && (((Integer)srcKey).intValue() > MAXINDEX_KEYTABLE || ((Integer)srcKey).intValue() < MININDEX_KEYTABLE))
			 {
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKey Invalid, between '1' and '2048'");
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter srcKey Invalid, between '1' and '2048'");
			 }
		 
			// tarKeyType is converted before tarKey is checked, and it is parsed as hexadecimal
			// when the device is called.
			tarKeyType = KeyUtil.getKeyType(tarKeyType);
			if(tarKey != null)
			{
				if((tarKey instanceof Integer) && (((Integer)tarKey).intValue() > MAXINDEX_KEYTABLE || ((Integer)tarKey).intValue() < MININDEX_KEYTABLE))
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
				if (((Integer) zmkCipher).intValue() > MAXINDEX_KEYTABLE
						|| ((Integer) zmkCipher).intValue() < MININDEX_KEYTABLE) {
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
			if((zmkCipher instanceof Integer) && (((Integer)zmkCipher).intValue() > MAXINDEX_KEYTABLE || ((Integer)zmkCipher).intValue() < MININDEX_KEYTABLE))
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
			if((zpkCipherZMK instanceof Integer) && (((Integer)zpkCipherZMK).intValue() > MAXINDEX_KEYTABLE || ((Integer)zpkCipherZMK).intValue() < MININDEX_KEYTABLE))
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
			if((zmkCipher instanceof Integer) && (((Integer)zmkCipher).intValue() > MAXINDEX_KEYTABLE || ((Integer)zmkCipher).intValue() < MININDEX_KEYTABLE))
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
			if((zpkcipherLMK instanceof Integer) && (((Integer)zpkcipherLMK).intValue() > MAXINDEX_KEYTABLE || ((Integer)zpkcipherLMK).intValue() < MININDEX_KEYTABLE))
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
			if ((zmkCipher instanceof Integer) && (((Integer) zmkCipher).intValue() > MAXINDEX_KEYTABLE || ((Integer) zmkCipher).intValue() < MININDEX_KEYTABLE)) {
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

// Parameter-checking wrappers for key synchronisation, MAC calculation and verification,
// which validate their arguments and then delegate to the hardware library.

	/**
	 * Converts a ZEK from encryption under a ZMK to encryption under the LMK.
	 * Key indexes must lie between 1 and 2048.
	 */
	public String[] zekSynZMKToLMK(int keyTypeAlg, Object zmkCipher, Object zekCipherZMK, char KeyAlgZMK,
			char keyAlgLMK, int keySynTept) throws TAException {

		// An Integer key is treated as an index and range-checked; a String is passed on without
		// content checks. Only null is rejected outright, so objects of any other type reach the
		// hardware library unchecked.
		if (zmkCipher != null) {
			// The range is inclusive, so 1 and 2048 pass and 0 and 2049 fail. zmkCipher is checked
			// before zekCipherZMK, so only the first bad argument is reported.
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > MAXINDEX_KEYTABLE || (Integer) zmkCipher < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			// keySynTept is checked only after both keys pass. keyTypeAlg and the two algorithm
			// characters go to the hardware library unchecked.
			if (zekCipherZMK != null) {
				if (zekCipherZMK instanceof Integer && ((Integer) zekCipherZMK > MAXINDEX_KEYTABLE || (Integer) zekCipherZMK < MININDEX_KEYTABLE)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekCipherZMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekCipherZMK Invalid, between '1' and '2048'");
				}
				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.FK_zekSynZMKToLMK(keyTypeAlg, zmkCipher, zekCipherZMK, KeyAlgZMK,
						keyAlgLMK, keySynTept);

				return retStrings;

			}
			// Reached only when zekCipherZMK is null, despite the wording about its type.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekCipherZMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekCipherZMK Invalid, 'int' or 'String'.");
		}
		// Reached only when zmkCipher is null. Each rejection is logged and then thrown with the
		// same code and message.
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Converts a ZEK from encryption under the LMK to encryption under a ZMK.
	 * Key indexes must lie between 1 and 2048.
	 */
	public String[] zekSynLMKToZMK(int keyTypeAlg, Object zmkCipher, Object zekcipherLMK, char KeyAlgZMK,
			char keyAlgLMK, int keySynTept) throws TAException {

		// Same checks in the same order as zekSynZMKToLMK; only the hardware call differs.
		if (zmkCipher != null) {
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > MAXINDEX_KEYTABLE || (Integer) zmkCipher < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}
			if (zekcipherLMK != null) {
				if (zekcipherLMK instanceof Integer && ((Integer) zekcipherLMK > MAXINDEX_KEYTABLE || (Integer) zekcipherLMK < MININDEX_KEYTABLE)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekcipherLMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zekcipherLMK Invalid, between '1' and '2048'");
				}
				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.FM_zekSynLMKToZMK(keyTypeAlg, zmkCipher, zekcipherLMK, KeyAlgZMK,
						keyAlgLMK, keySynTept);

				return retStrings;

			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekcipherLMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zekcipherLMK Invalid, 'int' or 'String'.");
		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Takes a single key argument. The Integer range check and the keySynTept check run first, and
	 * then the call goes to the hardware library.
	 */
	public String[] makeOneTMK(Object tmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		if (tmkCipher != null) {
			if (tmkCipher instanceof Integer && ((Integer) tmkCipher > MAXINDEX_KEYTABLE || (Integer) tmkCipher < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'");
			}

			// keySynTept must be 0 or 1
			if (keySynTept != 1 && keySynTept != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						new Object[]{keySynTept});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						keySynTept);
			}

			String[] retStrings = hardLib.HC_makeOneTMK(tmkCipher, KeyAlgZMK, keyAlgLMK, keySynTept);

			return retStrings;

		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tmkCipher Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter tmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Identical checks to makeOneTMK; only the hardware call differs.
	 */
	public String[] makeOneTAK(Object tmkCipher, char KeyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		if (tmkCipher != null) {
			if (tmkCipher instanceof Integer && ((Integer) tmkCipher > MAXINDEX_KEYTABLE || (Integer) tmkCipher < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter tmkCipher Invalid, between '1' and '2048'");
			}
			// keySynTept must be 0 or 1
			if (keySynTept != 1 && keySynTept != 0) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						new Object[]{keySynTept});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
						keySynTept);
			}

			String[] retStrings = hardLib.HA_makeOneTAK(tmkCipher, KeyAlgZMK, keyAlgLMK, keySynTept);

			return retStrings;

		}
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter tmkCipher Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter tmkCipher Invalid, 'int' or 'String'.");
	}

	public String[] takSynZMKToLMK(Object zmkCipher, Object takCipherZMK, char KeyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		if (zmkCipher != null) {
			if (zmkCipher instanceof Integer && ((Integer) zmkCipher > MAXINDEX_KEYTABLE || (Integer) zmkCipher < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter zmkCipher Invalid, between '1' and '2048'");
			}

			// The messages in this branch name zpkCipherZMK, but the value checked is
			// takCipherZMK.
			if (takCipherZMK != null) {
				if (takCipherZMK instanceof Integer && ((Integer) takCipherZMK > MAXINDEX_KEYTABLE || (Integer) takCipherZMK < MININDEX_KEYTABLE)) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zpkCipherZMK Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter zpkCipherZMK Invalid, between '1' and '2048'");
				}

				// keySynTept must be 0 or 1
				if (keySynTept != 1 && keySynTept != 0) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keySynTept <%d> Invalid.",
							new Object[]{keySynTept});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter keySynTept <%d> Invalid.", keySynTept);
				}

				String[] retStrings = hardLib.MI_takSynZMKToLMK(zmkCipher, takCipherZMK, KeyAlgZMK, keyAlgLMK,
						keySynTept);

				return retStrings;

			}
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter zpkCipherZMK Invalid, 'int' or 'String'.");
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.", new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter zmkCipher Invalid, 'int' or 'String'.");
	}

	/**
	 * Returns the MAC string from the hardware library. The key is checked before the data length.
	 */
	public String takCountDataMAC(Object takKey, String data) throws TAException {
		if (takKey != null) {
			if (takKey instanceof Integer && ((Integer) takKey > MAXINDEX_KEYTABLE || (Integer) takKey < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'");
			}

			// data is hex text, at most 4096 bytes
			if (data.length() / 2 > 4096) {
				// Worked numbers for the length check above: 8192 hex characters give 4096 bytes
				// and pass. Integer division makes 8193 give 4096 as well, so it also passes,
				// while 8194 gives 4097 and fails.
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						new Object[]{data.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						data.length());
			}

			String retString = hardLib.MA_takCountDataMAC(takKey, data);

			return retString;
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter takKey Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter takKey Invalid, 'int' or 'String'.");
	}

	/**
	 * The MAC to verify is checked before the data, and whatever string the hardware library
	 * returns is passed back as the result.
	 */
	public String checkDataMAC(Object takKey, String AMC, String data) throws TAException {
		if (takKey != null) {
			if (takKey instanceof Integer && ((Integer) takKey > MAXINDEX_KEYTABLE || (Integer) takKey < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter takKey Invalid, between '1' and '2048'");
			}

			// The MAC must be exactly 8 characters; both shorter and longer values are rejected.
			if (AMC.length() != 8) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter AMC <%d> Invalid.",
						new Object[]{AMC.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter AMC <%d> Invalid.",
						AMC.length());
			}

			// Same hex length limit as takCountDataMAC: up to 8193 characters pass.
			if (data.length() / 2 > 4096) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						new Object[]{data.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Length of parameter data <%d> Invalid.",
						data.length());
			}

			String retString = hardLib.MC_checkDataMAC(takKey, AMC, data);

			return retString;
		}

		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter takKey Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter takKey Invalid, 'int' or 'String'.");
	}

	/**
	 * The IV is checked first, then data, then Key, so an IV error hides later errors. Unlike the
	 * other methods, data here is raw bytes, not hex text.
	 */
	public String zpkCalculateMAC(int Flag, String IV, Object Key, byte[] data, int inputMacLength) throws TAException {
		// modes 2 and 3 take an IV of 16 or 32 characters
		switch (Flag) {
		case 2:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						IV.length());
			}
			break;
		case 3:
			if (IV.length() != 16 && IV.length() != 32) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						new Object[]{IV.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
						IV.length());
			}
			break;
		}

		// The limit is on byte count and is inclusive: 4096 bytes pass and 4097 fail. A null array
		// is rejected here too.
		if (data == null || data.length > 4096) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "value of parameter data <%d> Invalid.",
					new Object[]{data});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "value of parameter data <%d> Invalid.", data);
		}

		if (Key != null) {
			if (Key instanceof Integer && ((Integer) Key > MAXINDEX_KEYTABLE || (Integer) Key < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key Invalid, between '1' and '2048'", new Object[0]);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of parameter Key Invalid, between '1' and '2048'");
			}
		} else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter Key Invalid, 'int' or 'String'.",
					new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
					"Type of parameter Key Invalid, 'int' or 'String'.");
		}

		String retString = null;
		switch (Flag) {
		// For modes 0 and 1, the IV passed in is not examined at all and an empty string is sent
		// in its place.
		case 0:
		case 1:
			// no IV for these modes
			retString = hardLib.calculateMAC_UQ(Flag, Key, "", data, inputMacLength);

			break;
		// Modes 2 and 3 send the caller's IV, already length-checked above.
		case 2:
		case 3:
			retString = hardLib.calculateMAC_UQ(Flag, Key, IV, data, inputMacLength);
			break;
		}

		return retString;
	}

	/**
	 * The Key is range-checked first, then the mode and IV, and the data length last. keyType,
	 * keyLength and dataType go to the hardware library unchecked.
	 */
	public String calculateMAC(int Flag, int keyType, int keyLength, int dataType, Object Key, String IV, byte[] data)
			throws TAException {
		if (Key != null) {
			// for modes 2 and 3 the IV length must suit the key's type
			if (Key instanceof Integer) {
				if ((Integer) Key > MAXINDEX_KEYTABLE || (Integer) Key < MININDEX_KEYTABLE) {
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key Invalid, between '1' and '2048'", new Object[0]);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of parameter Key Invalid, between '1' and '2048'");
				}
				// For an index, the key's type is not known locally. It is read from the device,
				// and the last character of element 1 decides the IV length. This read happens
				// before Flag is validated, so even a bad Flag costs a device round trip.
				ArrayList<String> arrayList = hardLib.KG_readKeyInfo((Integer) Key);
				// Flags other than 0 to 3 are rejected here, but only after the key has passed its
				// range check and been read.
				switch (Flag) {
				case 0:
				case 1:

					break;
				case 2:
					// Types ending in Z, X or U need a 16-character IV. Types ending in R, P, L or
					// Q need 32 characters. Any other ending skips the IV check.
					if (arrayList.get(1).endsWith("Z") || arrayList.get(1).endsWith("X")
							|| arrayList.get(1).endsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (arrayList.get(1).endsWith("R") || arrayList.get(1).endsWith("P")
							|| arrayList.get(1).endsWith("L") || arrayList.get(1).endsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				case 3:
					if (arrayList.get(1).endsWith("Z") || arrayList.get(1).endsWith("X")
							|| arrayList.get(1).endsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (arrayList.get(1).endsWith("R") || arrayList.get(1).endsWith("P")
							|| arrayList.get(1).endsWith("L") || arrayList.get(1).endsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				// Flag is validated only inside the Integer and String branches. A Key of any
				// other type skips both the Flag and the IV checks.
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							new Object[]{Flag});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							Flag);
				}

			} else if (Key instanceof String) {

				// For a key given as a String, its first character plays the role the last
				// character of element 1 plays for an index. The same letter groups map to 16 and
				// 32 characters.
				switch (Flag) {
				case 0:
				case 1:

					break;
				case 2:
					// startsWith is case-sensitive, so a lower-case first letter matches neither
					// group and skips the IV check.
					if (((String) Key).startsWith("Z") || ((String) Key).startsWith("X")
							|| ((String) Key).startsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (((String) Key).startsWith("R") || ((String) Key).startsWith("P")
							|| ((String) Key).startsWith("L") || ((String) Key).startsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				case 3:
					if (((String) Key).startsWith("Z") || ((String) Key).startsWith("X")
							|| ((String) Key).startsWith("U")) {
						if (IV.length() != 16) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}
					if (((String) Key).startsWith("R") || ((String) Key).startsWith("P")
							|| ((String) Key).startsWith("L") || ((String) Key).startsWith("Q")) {
						if (IV.length() != 32) {
							Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter IV <%d> Invalid.",
									new Object[]{IV.length()});
							throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
									"Length of parameter IV <%d> Invalid.", IV.length());
						}
					}

					break;
				default:
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							new Object[]{Flag});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter Flag <%d> Invalid.",
							Flag);
				}

			}

			// Worked numbers: halving the byte length means arrays of up to 8193 bytes pass, and
			// 8194 fails.
			if (data.length / 2 > 4096) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of parameter data <%d> Invalid, between '0' and '4096'", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
						"Length of parameter data <%d> Invalid, between '0' and '4096'", data.length);
			}

			String retString = hardLib.calculateMAC_MS(Flag, keyType, keyLength, dataType, Key, IV, data);

			return retString;
		}

		// Reached only when Key is null.
		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter Key Invalid, 'int' or 'String'.",
				new Object[0]);
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
				"Type of parameter Key Invalid, 'int' or 'String'.");
	}

/**
 * Each public method checks its arguments in a fixed order, logs and throws TAException at the
 * first failure, and calls hardLib only after every check has passed. The arguments are forwarded
 * unchanged.
 */

    /**
     * Validates the key, the PIN block cipher, the block algorithm code and the user ID, then
     * returns the string from hardLib.transferPinTpkToLmk_JC. Unlike transferPinTpkToZpk, it takes
     * no maxPinLength.
     */
    public String transferPinTpkToLmk(
            Object srcTPKKey,
            String srcPinBlockCipher,
            int pinBlockAlg,
            String userId
    ) throws TAException {

        if(srcTPKKey != null){
            // The instanceof test must stay ahead of the cast. Because && short-circuits, a String
            // key never reaches (int) and cannot raise ClassCastException. Only Integer keys are
            // range-checked: 1 and 2048 pass, while 0 and 2049 fail. Any other non-null object,
            // String or not, goes to the device call without a check.
            if( srcTPKKey instanceof Integer &&
                    ( (int)srcTPKKey > MAXINDEX_KEYTABLE || (int)srcTPKKey < MININDEX_KEYTABLE )){
                // The error is logged before the exception is thrown, so it is recorded even if a
                // caller catches and drops the TAException.
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
        }else{
            // A null key gets the type message, because null is neither an int nor a String.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
        }

        //检查srcPinBlockCipher的长度是否符合要求，16H或32H
        if( srcPinBlockCipher.length() != 16 && srcPinBlockCipher.length() != 32 ){
            // 16 hex characters encode 8 bytes and 32 encode 16. Only the count is checked here,
            // not whether the characters are hex digits.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    new Object[]{srcPinBlockCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    srcPinBlockCipher.length());
        }

        //检查pinBlockAlg的值是否正确，不大于99
        if( pinBlockAlg > 99 ){
            // Only the upper bound is enforced. 99 passes and 100 fails, while zero and negative
            // codes reach the device call.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    new Object[]{pinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    pinBlockAlg);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // This is reached only when every check above has passed. The result string is returned as
        // the device call gives it.
        return this.hardLib.transferPinTpkToLmk_JC( srcTPKKey,
                srcPinBlockCipher, pinBlockAlg, userId );
    }

    /**
     * 1、返回tarZPKKey加密srcPinBlockCipher的结果
     * @param srcTPKKey             源TPK，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param tarZPKKey             目标ZPK，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param maxPinLength          最大PIN长度，须为12
     * @param srcPinBlockCipher     源PIN加密 16位H或32位H
     * @param srcPinBlockAlg        源PIN块算法 不大于99
     * @param tarPinBlockAlg        目标PIN块算法 不大于99
     * @param userId                用户ID 12位H
     *
     * @return              转换后的结果
     */
    public String[] transferPinTpkToZpk(
            Object srcTPKKey,
            Object tarZPKKey,
            int maxPinLength,
            String srcPinBlockCipher,
            int srcPinBlockAlg,
            int tarPinBlockAlg,
            String userId
    ) throws TAException {
        // The source key follows the same rule as in transferPinTpkToLmk. It is checked before
        // tarZPKKey, so when both are bad only the source is reported.
        if(srcTPKKey != null){
            if( srcTPKKey instanceof Integer &&
                        ( (int)srcTPKKey > MAXINDEX_KEYTABLE || (int)srcTPKKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                            "Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
        }

        if(tarZPKKey != null){
            if( tarZPKKey instanceof Integer &&
                    ( (int)tarZPKKey > MAXINDEX_KEYTABLE || (int)tarZPKKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tarZPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tarZPKKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tarZPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
        }

        // Although it is a maximum, the value must be exactly 12. Both 11 and 13 fail, and 12 is
        // passed on to the device call as given.
        if( maxPinLength != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    new Object[]{maxPinLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    maxPinLength);
        }

        //检查srcPinBlockCipher的长度是否符合要求，16H或32H
        if( srcPinBlockCipher.length() != 16 && srcPinBlockCipher.length() != 32 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    new Object[]{srcPinBlockCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    srcPinBlockCipher.length());
        }

        //检查srcPinBlockAlg的值是否正确，不大于99
        if( srcPinBlockAlg > 99 ){
            // The source and target algorithm codes are checked separately with the same rule.
            // Each is bounded only above, so negative values pass.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter srcPinBlockAlg <%d> Invalid",
                    new Object[]{srcPinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter srcPinBlockAlg <%d> Invalid",
                    srcPinBlockAlg);
        }

        //检查tarPinBlockAlg的值是否正确，不大于99
        if( tarPinBlockAlg > 99 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter tarPinBlockAlg <%d> Invalid",
                    new Object[]{tarPinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter tarPinBlockAlg <%d> Invalid",
                    tarPinBlockAlg);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // The array from the device call is returned as is. Its length and elements are not
        // checked here.
        return this.hardLib.transferPinTpkToZpk_CA( srcTPKKey, tarZPKKey, maxPinLength,
                srcPinBlockCipher, srcPinBlockAlg, tarPinBlockAlg, userId );
    }

    /**
     * 产生IBM算法的PIN偏移量
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pinCipher         PIN密文 5-13位
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     *
     * @return pinOffset        PIN偏移量
     */
    public String produceIbmPinOffset(
            Object pvkKey,
            String pinCipher,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData
    )throws TAException{
        // The PVK key follows the same rule as the other key arguments. Null fails, and an Integer
        // must be in 1 to 2048.
        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > MAXINDEX_KEYTABLE || (int)pvkKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        //检查pinCipher的长度是否符合要求，5-13位
        if( pinCipher.length() > 13 || pinCipher.length() < 5 ){
            // The range is inclusive: 5 and 13 characters pass, while 4 and 14 fail. This differs
            // from the 16 or 32 characters required of PIN ciphers in the other methods of this
            // class.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    new Object[]{pinCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    pinCipher.length());
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            // Both ends are inclusive: 4 and 12 pass, while 3 and 13 fail.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // The table must be exactly 16 characters, and only its length is checked.
        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        // The check data must be exactly 12 characters, the same length as userId.
        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // The offset string comes straight from the device call.
        return this.hardLib.produceIbmPinOffset_DE(pvkKey, pinCipher, pinCheckLength,
                userId, transferTable, pinCheckData);
    }

    /**
     * 根据偏移量计算出IBM算法的PIN
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pinOffset         PIN偏移量 12位H
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     *
     * @return pin              计算结果
     */
    public String ibmGetPin(
            Object pvkKey,
            String pinOffset,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData
    )throws TAException{

        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > MAXINDEX_KEYTABLE || (int)pvkKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        //检查pinOffset的长度是否符合要求，12H
        if( pinOffset.length() != 12 ){
            // The offset must be exactly 12 characters, independent of pinCheckLength. A check
            // length of 4 still needs a 12-character offset.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    new Object[]{pinOffset.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    pinOffset.length());
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // The PIN string is returned as the device call gives it.
        return this.hardLib.ibmGetPin_EE(pvkKey, pinOffset, pinCheckLength,
                userId, transferTable, pinCheckData);
    }

    /**
     * 1、转换源PIN密文为PIN的明文。
     * 2、验证IBM算法的PIN关系
     * @param tpkKey            TPK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param maxPinLength      最大PIN长度，须为12
     * @param pinCipher         源PIN加密 16位H或32位H
     * @param pinBlockAlg       源PIN块算法 不大于99
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     * @param pinOffset         产生验证的偏移 12位H
     *
     * @return result           验证结果
     */
    public String checkIbmTerminalPin(
            Object tpkKey,
            Object pvkKey,
            int maxPinLength,
            String pinCipher,
            int pinBlockAlg,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData,
            String pinOffset
    ) throws TAException{

        // The TPK key is checked before the PVK key, so when both are bad only tpkKey is reported.
        if(tpkKey != null){
            if( tpkKey instanceof Integer &&
                    ( (int)tpkKey > MAXINDEX_KEYTABLE || (int)tpkKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tpkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tpkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tpkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tpkKey Invalid, 'int' or 'String'.");
        }

        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > MAXINDEX_KEYTABLE || (int)pvkKey < MININDEX_KEYTABLE )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        // As in transferPinTpkToZpk, only the value 12 is accepted.
        if( maxPinLength != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    new Object[]{maxPinLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    maxPinLength);
        }

        //检查pinCipher的长度是否符合要求，16H或32H
        if( pinCipher.length() != 16 && pinCipher.length() != 32 ){
            // The PIN cipher here follows the 16-or-32 rule of transferPinTpkToZpk, not the 5 to
            // 13 range of produceIbmPinOffset.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    new Object[]{pinCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    pinCipher.length());
        }

        //检查pinBlockAlg的值是否正确，不大于99
        if( pinBlockAlg > 99 ){
            // The algorithm code has an upper bound only, the same as in the other methods.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    new Object[]{pinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    pinBlockAlg);
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            // The check length must be in 4 to 12 inclusive, the same as in produceIbmPinOffset
            // and ibmGetPin.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // pinOffset is checked last. A call with several bad arguments reports only the earliest
        // one in this order.
        if( pinOffset.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    new Object[]{pinOffset.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    pinOffset.length());
        }

        // All ten arguments go to the device call in the order of this method's parameters. The
        // result string is returned unchanged.
        return this.hardLib.checkIbmTerminalPin_DA(
                tpkKey,
                pvkKey,
                maxPinLength,
                pinCipher,
                pinBlockAlg,
                pinCheckLength,
                userId,
                transferTable,
                pinCheckData,
                pinOffset);
    }

/**
 * Parameter-validation wrappers for finance-related HSM operations (PIN checks,
 * PVV and CSC handling, hashing and RSA key loading). Each wrapper validates its
 * arguments, logs and throws a TAException on a bad value, and otherwise passes
 * the call on to the hardware library.
 */

	/** 采取密钥指针传递给加密机的数据流，最大密钥索引:2048*/
	public String checkIbmExchangePin(Object zpkKey, Object pvkKey,int maxPinLength, String pinCipher,int pinBlockAlg, int pinCheckLength, String userId,String transferTable, String pinCheckData, String pinOffset) throws TAException{
		
		// 检查 zpk 密钥参数
		if(zpkKey instanceof Integer){
			if ((int)zpkKey > MAXINDEX_KEYTABLE|| (int)zpkKey <MININDEX_KEYTABLE) {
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
			if ((int)pvkKey > MAXINDEX_KEYTABLE|| (int)pvkKey <MININDEX_KEYTABLE) {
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
			if ((int)pvkKey > MAXINDEX_KEYTABLE|| (int)pvkKey <MININDEX_KEYTABLE) {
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
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%s> Invalid", pvki);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%s> Invalid", pvki);
		}
		
		// The pvki digit is parsed again and passed as an int, e.g. "F" becomes 15.
		String PVV = hardLib.produceproduceVisaPvv_DG(pvkKey, pinCipher, userId, Integer.parseInt(pvki, 16));

		return PVV;
	}
	 
	
	/** 实现PVV验证ZPK加密的PIN分组 */
	public String pvvCheckZpkPinBlock(Object zpkKey,Object pvkKey,String pinBlockCipher,int pinBlockAlg, String userId,String pvki,String pvv) throws TAException{
		
		// 检查 zpk 密钥参数
		if(zpkKey instanceof Integer){
			if ((int)zpkKey > MAXINDEX_KEYTABLE|| (int)zpkKey <MININDEX_KEYTABLE) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter zpkKey Invalid, between '1' and '2048'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey Invalid, between '1' and '2048'");
			}
		}else if(zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Type of parameter zpkKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter zpkKey Invalid, 'int' or 'String'.");		
		}

		//检查pvk
		if(pvkKey instanceof Integer){
			if ((int)pvkKey > MAXINDEX_KEYTABLE|| (int)pvkKey <MININDEX_KEYTABLE) {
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
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%s> Invalid", pvki);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvki <%s> Invalid", pvki);
		}
		
		// 检查 PVV
		if (pvv.length()!=4) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvv <%s> Invalid", pvv);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pvv <%s> Invalid", pvv);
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
			if ((int)cvkKey > MAXINDEX_KEYTABLE|| (int)cvkKey <MININDEX_KEYTABLE) {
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
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter expires <%s> Invalid", expires);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter expires <%s> Invalid", expires);
		}
		
		
		// Only model 4 checks the three CSC values. For any other model they go to the device as
		// given, whatever their length. flag is never checked here.
		if(model == 4){ 
			// 检查5位、4位、3位CSC
			if (fiveCsc.length()!=5) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fiveCsc <%s> Invalid", fiveCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fiveCsc <%s> Invalid", fiveCsc);
			}
			
			if (fourCsc.length()!=4) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fourCsc <%s> Invalid", fourCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter fourCsc <%s> Invalid", fourCsc);
			}

			if (threeCsc.length()!=3) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter threeCsc <%s> Invalid", threeCsc);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter threeCsc <%s> Invalid", threeCsc);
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
		
		return hardLib.lodingRsaKeyOld_EK(keyIndex, privateData);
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

/**
 * Thin validating front for HardLib commands: each public method checks argument ranges, throws
 * TAException and logs through Logger on the first bad value, and only then makes a single HardLib
 * call.
 */
	/**
	 * 加密机内部生成指定长度的密钥并用RSA加密导出密钥
	 * @param encFlag 加密标识(0-使用rsa解密)(1-使用sm2解密) string
	 * @param paddingModelFlag 密钥明文填充方式 0 PKCS1refer 默认填充方式1 SHA1 SHA2 设备重启前保持3
	 * @param mgf 若paddingModelFlag 为2 则该字段必填 1
	 * @param mgfAlg 若paddingModelFlag 为2 则该字段必填  string
	 * @param oaep 若paddingModelFlag 为2 则该字段必填,其他情况为空 标签ASCII字符串
	 * @param symKeyType 密钥类型type(4字节)对应国民技术密钥算法标识,例如用des加密传0000
	 * @param symKeyFlag 0-密钥长度为64,1-密钥长度为128,2-密钥长度为192
	 * @param symKey rsa公钥加密密钥密文
	 * @param chack 第一个字节固定为FF,其余字节上送为空，返回校验码; 若第二个字节为01 则根据索引从0号键区中调用ZMK,若为其他值则发送的ZMK
	 * @param mac rsa公钥加密对应的mac
	 * @param publicKey 公钥
	 * @param proveData 签名，国密加密机若该字段为空加密机不做签名校验直接导入密钥
	 * @return gkrsaArr[0]为 rsa 加密密文, gkrsaArr[1] 0 aes 1 sm4, gkrsaArr[2] 为校验码, gkrsaArr[3] 加密密钥类型 String
	 * @throws TAException 
	 */
	public String[] rsaExportSymKey(int encFlag,int paddingModelFlag,Integer mgf,Integer mgfAlg,byte[] oaep,String symKeyType,int symKeyFlag,String symKey,String chack,byte[] mac,
			byte[] publicKey,String proveData) throws TAException {
		//gkrsaArr[0]为 rsa 加密密文, String
		//gkrsaArr[1] 0 aes 1 sm4  String 
		//gkrsaArr[2] 校验码,      String
		//gkrsaArr[3] 加密密钥类型 String
		//参数值合法性判断
		if(paddingModelFlag == 2){
			// mgf and mgfAlg are boxed Integers. When paddingModelFlag is 2, a null value throws
			// NullPointerException during unboxing before any TAException is raised.
			if(mgf!=1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", new Object[]{mgf});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", mgf);
			}
			if(mgfAlg>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", new Object[]{mgfAlg});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", mgfAlg);
			}
			if(oaep.length>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", new Object[]{oaep.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", oaep.length);
			}
		}
		// symKeyType must be exactly 4 characters and is parsed as hex below, e.g. "0000" gives 0
		// and "00FF" gives 255.
		if(symKeyType.length() != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", new Object[]{symKeyType.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", symKeyType.length());
		}
		if(symKeyFlag>2){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter symKeyFlag <%d> Invalid", new Object[]{symKeyFlag});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter symKeyFlag <%d> Invalid", symKeyFlag);
		}
		// Only ciphertext lengths of 16, 33 or 49 characters are accepted.
		if(symKey.length() != 16 && symKey.length() != 33 && symKey.length() != 49){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKey <%d> Invalid", new Object[]{symKey.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKey <%d> Invalid", symKey.length());
		}
		// The check field is always 16 characters, with its leading byte taken as a flag by the
		// device.
		if(chack.length() != 16){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", new Object[]{chack.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", chack.length());
		}
		if(mac.length != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter mac <%d> Invalid", new Object[]{mac.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter mac <%d> Invalid", mac.length);
		}
		if(publicKey.length == 0 || publicKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", new Object[]{chack.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter chack <%d> Invalid", chack.length());
		}
		// Reached only after every check passes. Non-hex symKeyType characters throw
		// NumberFormatException here.
		String[] result = hardLib.rsaExportSymKey_GK(encFlag,
				paddingModelFlag,
				mgf,
				mgfAlg,
				oaep,
				Integer.parseInt(symKeyType, 16),
				symKeyFlag,
				symKey,
				chack,
				mac,
				publicKey,
				proveData);
		return result;
	}
	/**
	 * 用rsa解密导入密钥
	 * @param encFlag 加密标识(0-使用rsa解密)(1-使用sm2解密) string 
	 * @param paddingModelFlag 密钥明文填充方式 0-PKCS1-V1_5(改为4)1-SHA1 2-sha256(改为3) 默认0  设备运行过程中运行方式可以更改，但必须与加密时保持一致 f
	 * @param mgf 若paddingModelFlag 为2 则该字段必填 填充生成掩报 1 
	 * @param mgfAlg 若paddingModelFlag 为2 则该字段必填 哈希算法 hashAlgType string
	 * @param oaep 标签ASCII字符串 
	 * @param symKeyType 密钥类型（4字节）
	 * @param keyCipher 密钥密文
	 * @param rsaIndex 私钥索引 取值范围 1-64；99或9999时使用privateKey
	 * @param privateKey 私钥
	 * @param keyPlanZmk ZMK下密钥方案
	 * @param keyPlanLmk LMK下密钥方案
	 * @param keyCheckType 密钥校验值类型
	 * @return gkrsaArr[0] 通过指定密钥对，公钥私钥enc导入包含密钥种子的密钥密文 String
	 * @throws TAException 
	 */
	public String[] rsaImportSymKey(int encFlag,int paddingModelFlag,Integer mgf,Integer mgfAlg,
			byte[] oaep,String symKeyType,byte[] keyCipher,int rsaIndex,byte[] privateKey,
			Character keyPlanZmk,Character keyPlanLmk,Character keyCheckType) throws TAException {
		//gkrsaArr[0] 通过指定密钥对，公钥私钥enc导入包含密钥种子的密钥密文 String
		//参数值合法性判断
		if(paddingModelFlag == 2){
			// mgf and mgfAlg must be non-null when paddingModelFlag is 2, because comparing them
			// unboxes the values.
			if(mgf!=1){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", new Object[]{mgf});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgf <%d> Invalid", mgf);
			}
			if(mgfAlg>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", new Object[]{mgfAlg});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter mgfAlg <%d> Invalid", mgfAlg);
			}
			if(oaep.length>99){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", new Object[]{oaep.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter oaep <%d> Invalid", oaep.length);
			}
		}
		if(symKeyType.length() != 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", new Object[]{symKeyType.length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter symKeyType <%d> Invalid", symKeyType.length());
		}
		// keyCipher may hold up to 9999 bytes.
		if(keyCipher.length>9999){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid", new Object[]{keyCipher.length});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCipher <%d> Invalid", keyCipher.length);
		}
		// Private key index is limited to the range 1 to 64, or 99/9999 for the private key given.
		if((rsaIndex>64 || rsaIndex<1) && rsaIndex != 99 && rsaIndex != 9999){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaIndex <%d> Invalid", new Object[]{rsaIndex});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter rsaIndex <%d> Invalid", rsaIndex);
		}
		if(rsaIndex == 99 || rsaIndex == 9999 ){   //内外机公私钥
			if(!(privateKey.length != 0 && privateKey != null)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateKey <%d> Invalid", new Object[]{privateKey.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter privateKey <%d> Invalid", privateKey.length);
			}
		}
		// A null keyPlanZmk, keyPlanLmk or keyCheckType skips its check and is passed through as
		// null.
		if(keyPlanZmk != null && String.valueOf(keyPlanZmk).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanZmk <%d> Invalid", new Object[]{String.valueOf(keyPlanZmk).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanZmk <%d> Invalid", String.valueOf(keyPlanZmk).length());
		}
		if(keyPlanLmk != null && String.valueOf(keyPlanLmk).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanLmk <%d> Invalid", new Object[]{String.valueOf(keyPlanLmk).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyPlanLmk <%d> Invalid", String.valueOf(keyPlanLmk).length());
		}
		if(keyCheckType != null && String.valueOf(keyCheckType).length() != 1){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCheckType <%d> Invalid", new Object[]{String.valueOf(keyCheckType).length()});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter keyCheckType <%d> Invalid", String.valueOf(keyCheckType).length());
		}
		// symKeyType is parsed as hex, so "0100" reaches the device as 256.
		String[] result = hardLib.rsaImportSymKey_GI(encFlag, 
				paddingModelFlag, 
				mgf, 
				mgfAlg, 
				oaep, 
				Integer.parseInt(symKeyType, 16),
				keyCipher, 
				rsaIndex, 
				privateKey,
				keyPlanZmk,
				keyPlanLmk,
				keyCheckType);
		return result;
	}
	/**
	 * AES-GCM加密区块数据
	 * @param algType 算法标识(0-aes)(22-sm4)
	 * @param keyType 算法标识
	 * @param key 对称密钥密文	/ lmk加密密文索引
	 * @param disperFactor 分散因子 
	 * @param sessionKeyType 会话密钥类型
	 * @param sessionKeyFactor 会话派生因子
	 * @param data 输入待加解密的数据，每次最大 1968 字节 
	 * @param iv 初始向量 
	 * @param aad 附加认证数据
	 * @param tagInputLength tag长度 取值范围 0-16 字节
	 * @return data 加密后的数据 输出 String
	 * 	tag 加密输出消息认证码 String
	 * @throws TAException 
	 */
	public List<Object> encAESGCM256(int algType,
			String keyType,
			Object key,
			String disperFactor,
			int sessionKeyType,
			String sessionKeyFactor,
			byte[] data,
			String iv,
			String aad,
			int tagInputLength) throws TAException{
		//参数校验
		keyType = KeyUtil.getKeyType(keyType);
		// All checks and the device call run only for a non-null key. A null key is rejected in
		// the else branch with FRMERR_PARAMETER_VALUE.
		if(key != null){
			// An Integer key is treated as an index and must be at least 1. Any other non-null
			// object is passed to the device unchecked.
			if(key instanceof Integer){
				if(((int) key) <MININDEX_KEYTABLE){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'", new Object[]{});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'");
				}
			}
			// Integer division is used, so any length up to 287 characters passes (287/32 = 8). A
			// length of 288 is the first value rejected.
			if(disperFactor.length()/32 > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.", new Object[]{disperFactor.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
			}
			// Accepted session key types are any value up to 2, plus 5.
			if(sessionKeyType > 2 && sessionKeyType != 5){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>", new Object[]{sessionKeyType});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>",sessionKeyType);
			}
			// Types 2 and 5 derive a session key, so they need a non-null factor. The other types
			// may pass null.
			if((sessionKeyType == 2 || sessionKeyType == 5)&& sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>",sessionKeyFactor);
			}
			// Each call handles at most 1968 bytes. Longer data must be split by the caller.
			if(data.length > 1968){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.",data.length);
			}
			// Halving a hex length truncates, so IV strings of up to 257 characters pass.
			if(iv.length()/2 > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.", new Object[]{iv.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.",iv.length());
			}
			// Halving a hex length truncates, so AAD strings of up to 513 characters pass.
			if(aad.length()/2 > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.", new Object[]{aad.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.",aad.length());
			}
			if(tagInputLength > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter tagInputLength Faild.<%d>", new Object[]{tagInputLength});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter tagInputLength Faild.<%d>",tagInputLength);
			}
			// keyType has already been normalised by KeyUtil and is parsed here as hex. A non-hex
			// result throws NumberFormatException rather than TAException.
			List<Object> list = hardLib.T2_encAESGCM256(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionKeyType, 
					sessionKeyFactor, data, iv, aad, tagInputLength);
			return list;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Faild.null", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid.null");
		}
		
	}
	/**
	 * AES-GCM解密区块数据
	 * @param algType 算法标识(0-aes)(22-sm4)
	 * @param keyType 算法标识
	 * @param key 对称密钥密文	/ lmk加密密文索引
	 * @param disperFactor 分散因子 
	 * @param sessionKeyType 会话密钥类型
	 * @param sessionKeyFactor 会话派生因子
	 * @param data 输入待加解密的数据，每次最大 1968 字节 
	 * @param iv 初始向量
	 * @param aad 附加认证数据
	 * @param tag 消息认证码 最长 16 字节
	 * @return byte[] 解密后的数据
	 * @throws TAException 
	 */
	public byte[] decAESGCM256(int algType,
			String keyType,
			Object key,
			String disperFactor,
			int sessionKeyType,
			String sessionKeyFactor,
			byte[] data,
			String iv,
			String aad,
			String tag) throws TAException{
		//参数校验
		keyType = KeyUtil.getKeyType(keyType);
		// Same validation as encAESGCM256, except that a null key is reported with
		// FRMERR_PARAMETER_NULL.
		if(key != null){
			if(key instanceof Integer){
				if(((int) key) <MININDEX_KEYTABLE){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'", new Object[]{});
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter key Invalid, between '1' and '2048'");
				}
			}
			if(disperFactor.length()/32 > 8){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.", new Object[]{disperFactor.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter disperFactor <%d> Invalid.",disperFactor.length());
			}
			if(sessionKeyType > 2 && sessionKeyType != 5){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>", new Object[]{sessionKeyType});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyType Faild.<%d>",sessionKeyType);
			}
			if((sessionKeyType == 2 || sessionKeyType == 5) && sessionKeyFactor == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>", new Object[]{sessionKeyFactor});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of Parameter sessionKeyFactor Faild.<%s>",sessionKeyFactor);
			}
			if(data.length > 1968){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.", new Object[]{data.length});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter data <%d> Invalid.",data.length);
			}
			if(iv.length()/2 > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.", new Object[]{iv.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter iv <%d> Invalid.",iv.length());
			}
			if(aad.length()/2 > 256){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.", new Object[]{aad.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter aad <%d> Invalid.",aad.length());
			}
			// Halving truncates, so tag strings of up to 33 hex characters pass.
			if(tag.length()/2 > 16 || tag == null){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tag <%d> Invalid.", new Object[]{tag.length()});
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tag <%d> Invalid.",tag.length());
			}
			byte[] bytes = hardLib.T3_decAESGCM256(algType, Integer.parseInt(keyType, 16), key, disperFactor, sessionKeyType, 
					sessionKeyFactor, data, iv, aad, tag);
			return bytes;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter key Faild.null", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter key Invalid.null");
		}
		
	}
	/**
	 * 计算HMAC
	 * @param hashAlg HMAC使用的哈希算法。1SM3，2SHA-1，3SHA-224，4SHA-256
	 * @param key Hash密钥
	 * @param data 待计算摘要的原文
	 * @return 输出：HMAC hmac 字节数为 HASH-LEN/8
	 * @throws TAException 
	 */
	public byte[] calcHMAC(int hashAlg,byte[] key,byte[] data) throws TAException{
		// No checks are made here. key, data and hashAlg go straight to the device, and any error
		// comes from HardLib.
		byte[] result = hardLib.LR_calcHMAC(hashAlg, key, data);
		return result;
	}
	
	/**
	 * 根据计数器生成CRT
	 * @param groupLength 分组长度
	 * @param inData 输入数据
	 * @param iv 初始向量
	 * @return 依次递增的计数器块拼接后的数据
	 * @throws TAException 
	 */
	private byte[] generateCRTmodel(int groupLength,byte[] inData,String iv) throws TAException{
		
		// The data length must be an exact multiple of the group length so that the counter
		// division below has no remainder.
		if (inData.length % groupLength != 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "数据长度有误，不能被分组长度整除", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "数据长度有误，不能被分组长度整除");
		}
		//未传入初始向量时使用的默认值
		String IV;
		// Only 8- and 16-byte groups are accepted. Each picks a zero IV of matching hex width for
		// when the caller passes none.
		switch (groupLength) {
		case 16:
			IV = "00000000000000000000000000000000";
			break;
		case 8:
			IV = "0000000000000000";
			break;
		default:
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of geoupLength Faild.<%d>", new Object[]{groupLength});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of geoupLength Faild.<%d>",groupLength);
		}

		// One counter block is produced per data group, e.g. 48 bytes in 16-byte groups give 3.
		int counter = inData.length / groupLength;//记数器
		if (iv == null || iv.isEmpty()) {
			iv = IV;
		}

		// The hex IV becomes the starting counter value. With the default all-zero IV the first
		// block is 0, so 32 bytes of data in 16-byte groups give counter blocks 0 and 1.
		BigInteger crt = new BigInteger(Forms.hexStringToByte(iv));//将数据转换为大数

		byte[] b = null;
		byte[] big = null;
		Bytes bytes = new Bytes();
		BigInteger add = BigInteger.valueOf(1);

		bytes.appendBuffer();
		int i = 0;
		// Emits one block per data group, adding one to the counter each time. An IV ending in 0F
		// yields blocks ending 0F, 10, 11 and so on.
		while (i < counter) {
			b = new byte[16];
			big = crt.toByteArray();
			// Right-aligns the counter bytes in a 16-byte block and leaves the leading bytes zero,
			// so small counters are left-padded to the full block width.
			System.arraycopy(big, 0, b, b.length - big.length, big.length);
			bytes.appendBuffer(b);
			i++;
			crt = crt.add(add);
		}

		return bytes.getBytes();
	}

	/**
	 * 国密对称密钥加密SM2密钥导出
	 * @param encAlgModel 数据加密算法模式 0：SM4(type=22) 1：AES(type=0)
	 * @param proKeyType 保护对称密钥类型(4字节)
	 * @param proKey 对称保护密钥
	 * @param proKeyDisperFactor 保护密钥分散因子
	 * @param SM2KeyIndex 输入待导出SM2索引
	 * @param publicKey 公钥
	 * @param privateKey 私钥
	 * @return byte[] signR 签名值r
	 * 			byte[] signS 签名值s
	 * 			byte[] encData 保护公钥对称加密的SM2私钥值
	 * @throws TAException 
	 */
	public ArrayList<byte[]> symEncExportSM2Key(int encAlgModel,
			String proKeyType,
			Object proKey,
			String proKeyDisperFactor,
			int SM2KeyIndex,
			byte[] publicKey,
			byte[] privateKey) throws TAException{
		// A null proKey is rejected before any other work, including the key type lookup.
		if(proKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}else if(proKey instanceof Integer && (((int)proKey)>MAXINDEX_KEYTABLE || ((int)proKey)<MININDEX_KEYTABLE)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter proKey Invalid, between '1' and '2048'", new Object[]{});
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter proKey Invalid, between '1' and '2048'");
		}
		// Normalised after the proKey checks, then parsed as hex for the device call.
		proKeyType = KeyUtil.getKeyType(proKeyType);
		ArrayList<byte[]> result = hardLib
				.TT_encExportSM2Key(encAlgModel, 
						Integer.parseInt(proKeyType, 16), 
						proKey, 
						proKeyDisperFactor, 
						SM2KeyIndex, 
						publicKey, 
						privateKey);
		return result;
	}

/**
 * Thin wrapper over the device library: each method checks its parameters, and on a bad value it
 * logs through Logger and then throws TAException with the same code and message.
 */
	
	/**
	 * Imports an SM2 key pair into the device under a protection key.
	 * 
	 * @param encAlgModel Encryption algorithm mode
	 * @param proKeyType Protection key type
	 * @param proKey Protection key, either an Integer index between 1 and 2048 or a key value
	 * @param proKeyDisperFactor Dispersion factor of the protection key
	 * @param storeIndex Storage index of the key pair
	 * @param storeLabel Storage label of the key pair
	 * @param publicKey SM2 public key
	 * @param privateKey SM2 private key
	 * @return Result returned by the device
	 * @throws TAException
	 */
	public byte[] symImportSm2KeyPair(int encAlgModel, String proKeyType, Object proKey,
			String proKeyDisperFactor, int storeIndex, String storeLabel, byte[] publicKey , byte[] privateKey ) throws TAException{
		byte[] result = null;
		int keyType = 0;
		proKeyType = KeyUtil.getKeyType(proKeyType);
		if (proKey != null) {
			if(proKey instanceof Integer){
				// The 1..2048 range applies only when proKey is an Integer (a key index). Any
				// other object type goes to the device unchecked.
				if ((int)proKey > MAXINDEX_KEYTABLE || (int)proKey < MININDEX_KEYTABLE){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
			proKeyType = KeyUtil.getKeyType(proKeyType);
			// The normalised key type is read as hexadecimal, so "0A" becomes 10. A non-hex string
			// throws NumberFormatException rather than TAException.
			keyType = Integer.parseInt(proKeyType, 16);
			result = hardLib.TU_imortSm2KeyPair(encAlgModel, keyType, proKey, proKeyDisperFactor, storeIndex, storeLabel,publicKey,privateKey);			
		}else {
			// Only a null proKey reaches this branch.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		return result;
	}

	/**
	 * To get all current state information of HSM 
	 * 
	 * @return Current state information, one entry per line, type is String
	 * @throws TAException
	 */
	public String getHsmFunctionState() throws TAException {
		ArrayList<String> message = hardLib.getHsmFunctionState();
		// The first entry of the device list is dropped, and only the remaining entries are
		// joined.
		message.remove(0);
		StringBuffer sb = new StringBuffer();
		if (message != null) {
			for (String s : message) { 
				// Every entry, including the last, is followed by the platform line separator.
				sb.append(s + System.getProperty("line.separator"));
			}
			if(sb == null) {
				throw new TAException("Result Split Fails. ");
			}
		}
		return sb.toString();
	}

	/**
	 * Generates a work key and prints its key letter.
	 * 
	 * @param keyAlg Work key algorithm
	 * @param charset If charset encoding is empty, default is UTF-8.
	 * @param slotNum Printed field.
	 * @param slotVersion Printed field.
	 * @param slotLoadSource Printed field.
	 * @param zmkLable Printed field.
	 * @param specifyKeyConversionKey Printed field.
	 * @param saveZmkOrSpecifiedKeyChecksumLocalKey Printed field.
	 * @return An array of String whose length is 2: the generated key and its check value.
	 * @throws TAException
	 */
	public String[] generateZmkLetter(char keyAlg, String charset,
			String slotNum,String slotVersion ,String slotLoadSource,
			String zmkLable,String specifyKeyConversionKey ,String saveZmkOrSpecifiedKeyChecksumLocalKey) throws TAException {
		if ((null == slotNum || slotNum.equals("")) || 
			(null == slotVersion || slotVersion.equals("")) ||
			(null == slotLoadSource || slotLoadSource.equals("")) ||
			(null == zmkLable || zmkLable.equals("")) ||
			(null == specifyKeyConversionKey || specifyKeyConversionKey.equals("")) ||
			(null == saveZmkOrSpecifiedKeyChecksumLocalKey || saveZmkOrSpecifiedKeyChecksumLocalKey.equals("")) ) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter  Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter Ivnalid.");
		}
		// Only null is replaced with UTF-8; any other value is passed through as given.
		if (null == charset) {
			charset = "UTF-8";
		}
		String[] key = null;
		key = hardLib.A0_GenWorkKey(0, keyAlg, 0, null);
		// The device must return exactly two strings, the key and its check value. Any other count
		// is treated as a failed generation.
		if (2 != key.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Fadiled.");
		}
		// The print layout is loaded before the letter is printed below.
		hardLib.loadPrintFormat_PA(charset,
				">L>L>L>L>028^0>078^1>L>L>032^2>058^3>084^4>L>L>L>028 \u5bc6\u94a5\u6210\u52061:^P>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>028^0>078^1>L>L>032^2>058^6>084^4>L>L>L>028 \u5bc6\u94a5\u6210\u52062:^Q>L>L>028 \u5bc6\u94a5\u6821\u9a8c\u503c:^5>L>L>L>L>L>L>L>L>L>L>L");
		// The generated key and its check value fill the key and check-value slots of the letter,
		// and the caller's fields fill the rest.
		hardLib.NF_printKeyLetterWithInData(0, charset, key[0], slotNum,
				slotVersion, slotLoadSource, zmkLable, specifyKeyConversionKey,
				key[1], saveZmkOrSpecifiedKeyChecksumLocalKey);

		String[] ret = { key[0], key[1] };
		return ret;
	}

	/**
	 * Generates a work key, computes the device check value from the serial number and prints the key letter.
	 * 
	 * @param charset Charset of the printed letter.
	 * @param serialNo Device serial number, 1 to 128 characters
	 * @param keyAlg Work key algorithm
	 * @param hashAlgFlag Hash algorithm flag
	 * @return An array of String whose length is 3: the generated key, its check value and the device check value.
	 * @throws TAException
	 */
	public String[] generateZmkLetter(String charset, String serialNo,
			char keyAlg, int hashAlgFlag) throws TAException {
		// The serial number must be non-null and 1 to 128 characters long. The null test comes
		// first so length() is never called on null.
		if (null == serialNo || 0 == serialNo.length()
				|| serialNo.length() > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Parameter SerilNo Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Parameter SerilNo Ivnalid.");
		}
		// getBytes() uses the platform default charset, so a non-ASCII serial can hash differently
		// on different machines.
		byte[] hash = hardLib.singlePackageHash_3C(hashAlgFlag,
				serialNo.getBytes(), null, null);
		if (null == hash || 0 == hash.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}
		String[] key = null;

		key = hardLib.A0_GenWorkKey(0, keyAlg, 0, null);
		if (2 != key.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"GenerateKey Failed.");
		}
		// fold the hash in half by XOR-ing its two halves
		byte[] xored = new byte[hash.length / 2];
		// Example: a 32-byte hash gives 16 bytes, with xored[0] = hash[0] ^ hash[16]. For an odd
		// length such as 33, half is 16 and the final byte hash[32] is never used.
		for (int i = 0; i < xored.length; i++) {
			xored[i] = (byte) ((hash[i] ^ hash[hash.length / 2 + i]) & 0xFF);
		}

		// The folded hash is encrypted under the key just generated, so the device check value
		// depends on both the serial and that key.
		xored = hardLib.S3_symmEncryptData(0, 0, key[0], null, 0, null, 0,
				null, xored);
		if (null == xored || 0 == xored.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}
		String devCV = Forms.byteToHexString(xored, 4);
		if (null == devCV) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}

		hardLib.loadPrintFormat_PA(charset,
				">L>L>L>L>013^0:>037^1>L>013^2:>037^P>L>013^4:>"
						+ "037^5>L>013^6:>037^7>L>L>F>L>L>L>L>013^0:>"
						+ "037^1>L>013^3:>037^Q>L>013^4:>037^5>L>013^6:>037^7>L>L>F");
		String label0 = null;
		String label2 = null;
		String label3 = null;
		String label4 = null;
		String label6 = null;
		label0 = "设备序列号 ";
		label2 = "第一成份 ";
		label3 = "第二成份 ";
		label4 = "密钥总检验值 ";
		label6 = "设备检验值 ";
		// Only the first 8 characters of the check value are printed, while the full value is
		// returned. A check value shorter than 8 characters makes substring throw.
		hardLib.NF_printKeyLetter_WithCarset(0, charset, key[0], label0,
				serialNo, label2, label3, label4, key[1].substring(0, 8),
				label6, devCV);

		// The order is key, key check value, then device check value.
		String[] ret = { key[0], key[1], devCV };
		return ret;
	}

	/**
	 * Only inData is checked here; the other arguments go to the device as given.
	 */
	public byte[] eccSignature(int hashAlg,int curveFlag,byte[] inData,Object eccPrivateKey ,int codeFormat)throws TAException{
		if(inData == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter inData must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter inData must not null");
		}
		return hardLib.FS_genEccSignature(hashAlg, curveFlag, inData, eccPrivateKey, codeFormat);
	}
	
	/**
	 * Note the argument order in the call below: format and signature come before srcData, which
	 * differs from this method's signature.
	 */
	public boolean eccVerify(int hashAlg,int curveFlag,byte[] srcData,Object eccPublicKey,int signCodeFormat,byte[] signature)throws TAException{

		if(srcData == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter srcData must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter srcData must not null");
		}
		if(signature == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of Parameter signature must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of Parameter signature must not null");
		}
		return hardLib.FV_verifyEccSignature(hashAlg, curveFlag, signCodeFormat, signature, srcData, eccPublicKey);
	}
	
	public byte[] symmTransformCipher(int srcEncFlag, String srcKeyType, Object srcKey, String srcDeriveFactor, int srcSessionKeyFlag, 
				String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag, String dstKeyType, Object dstKey,
				String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstPaddingFlag,
				String dstIV, byte[] data) throws TAException{
		
		// Both key types are normalised and then parsed as hexadecimal. None of the other
		// arguments are checked here.
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		dstKeyType = KeyUtil.getKeyType(dstKeyType);
		return hardLib.S5_symmTransformCipher(srcEncFlag, Integer.parseInt(srcKeyType, 16), srcKey, srcDeriveFactor,
				srcSessionKeyFlag, srcSessionKeyFactor, srcPaddingFlag, srcIV, dstEncFlag, Integer.parseInt(dstKeyType, 16),
				dstKey, dstDeriveFactor, dstSessionKeyFlag, dstSessionKeyFactor, 
				dstPaddingFlag, dstIV, data);
	}
	
	public ArrayList<byte[]> EccEciesEncrypt(Object EccPublicKey, int KDFHash, int symmFlag, byte[] Adata, String IV,
			byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, int Padding, byte[] indata) throws TAException{
		
		if(indata == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of indata Faild. must't null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of indata Faild. must't null");
		}
		// A missing SharedinfoS1 is sent as an empty array, not null.
		if(SharedinfoS1 ==null)
			SharedinfoS1 = new byte[0];
		// Hmac is validated only when HmacFlag is 1, and then it must be 1, 6 or 8. SharedinfoS2
		// defaults to empty only in that case.
		if (HmacFlag == 1){
			if (Hmac != 1 && Hmac !=6 && Hmac != 8){
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
			}
			if(SharedinfoS2 == null)
				SharedinfoS2 = new byte[0];
		}
		// For symmFlag 2 and 4, a missing IV becomes the hex of 16 zero bytes. For 8 and 10 it
		// becomes 8 zero bytes. For 5 and 6 an IV is mandatory and a missing Adata becomes empty.
		// Any other symmFlag passes IV and Adata through unchanged.
		switch(symmFlag){	
			case 2:
			case 4:
				if(IV ==null)
					IV = Forms.byteToHexString(new byte[16]);
				break;
			case 5:
			case 6:
				if(Adata == null)
					Adata =new byte[0];
				if(IV == null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
				}
				break;
			case 8:
			case 10:
				if(IV ==null)
					IV = Forms.byteToHexString(new byte[8]);
				break;
		}
		ArrayList<byte[]> result = null;
		result = hardLib.EL_ecies_ENC(30, EccPublicKey, 0, KDFHash, symmFlag, Adata, IV, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, Padding, indata);
		return result;
	}
	
	public byte[] EccEciesDecrypt(Object EccPublicKey, Object oneselfEccPrivateKey, int KDFHash, int symmFlag, byte[] Adata, String IV, 
			byte[] TAG, byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, byte[]D, int Padding, byte[] cipher) throws TAException{
		
		if(cipher == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of cipher Faild. must't null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of cipher Faild. must't null");
		}
		// D and SharedinfoS1 default to empty arrays. SharedinfoS1 may then be at most 128 bytes,
		// with 128 itself accepted.
		if(D ==null)
			D = new byte[0];
		if(SharedinfoS1 == null)
			SharedinfoS1 = new byte[0];
		if (SharedinfoS1.length > 128){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS1 Faild.<%d>",SharedinfoS1.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS1 Faild.<%d>", SharedinfoS1.length);
		}
		switch(symmFlag){	
			case 2:
			case 4:
				if(IV == null)
					IV = Forms.byteToHexString(new byte[16]);
				break;
			case 5:
			case 6:
				if(Adata == null)
					Adata =new byte[0];
				if(IV == null){
					 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
					 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>", IV);
				}
				break;
			case 8:
			case 10:
				if(IV == null)
					IV = Forms.byteToHexString(new byte[8]);
				break;
		}
		// As in encryption, Hmac must be 1, 6 or 8 when HmacFlag is 1. In that case SharedinfoS2
		// is also limited to 128 bytes.
		if(HmacFlag == 1){
			if (Hmac != 1 && Hmac !=6 && Hmac != 8){
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>", Hmac);
			}
			if(SharedinfoS2 == null)
				SharedinfoS2 = new byte[0];
			if (SharedinfoS2.length > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS2 Faild.<%d>",SharedinfoS2.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS2 Faild.<%d>",SharedinfoS2.length);
			}
		}
		byte[] result = hardLib.EM_ECIES_DEC(30, EccPublicKey, oneselfEccPrivateKey, KDFHash, symmFlag, Adata, IV, TAG, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, D, Padding, cipher);
		return result;
	}
	
	public ArrayList<byte[]> getAsymmKeyPublicKeyAndPrivateKey(String keyFlag,int keyIndex) throws TAException{
		int flag = 0;
		// keyFlag is matched case-insensitively, with RSA giving 0 and ECC giving 1. A null
		// keyFlag throws NullPointerException.
		if(keyFlag.toUpperCase().equals("RSA")){
			flag=0;
		}else if(keyFlag.toUpperCase().equals("ECC")){
			flag = 1;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter Faild.<%s> With getAsymmKey!", keyFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter Faild.<%s> With getAsymmKey!", keyFlag);
		}
		ArrayList<byte[]> result = hardLib.GS_getAsymmKeyPubAndPrv(flag, keyIndex);
		return result;
	}
	
	public String[] printPINDate(String DocumentsType,String id,String pin, String... message) throws TAException{
		// DocumentsType must be exactly "A", "B" or "C". Null is rejected because equals on a
		// literal returns false for null.
		if(!"A".equals(DocumentsType) && !"B".equals(DocumentsType) && !"C".equals(DocumentsType)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter DocumentsType <%s> Invalid.", DocumentsType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter DocumentsType <%s> Invalid.", DocumentsType);
		}
		// id must be exactly 12 characters. A null id throws NullPointerException here.
		if(id.length() != 12){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter id <%d> Invalid.", id.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter id <%d> Invalid.", id.length());
		}
		return hardLib.PE_printPINDate(DocumentsType, id, pin, message);
	}
	
	public String generateLengthPIN(int pinLength, Object zpkKey, int pinblockAlg, String id)throws TAException{
		// pinLength is accepted from 4 to 16 inclusive.
		if(pinLength > 16 || pinLength < 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinLength <%d> Invalid,4~16.", pinLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinLength <%d> Invalid,4~16.", pinLength);
		}
		if(zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey <%d> Invalid,4~16.", zpkKey);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey <%d> Invalid,4~16.", zpkKey);
		}
		// Only an upper bound of 99 is enforced, so negative values reach the device.
		if(pinblockAlg > 99){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
		}
		// With pinblockAlg 2, id may be 0 to 16 characters, so an empty id is accepted. With any
		// other algorithm it must be 1 to 24 characters.
		if(pinblockAlg == 2){
			if(id.length() > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid,Max is 16.", id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid,Max is 16.", id.length());
			}
		}else{
			if(id.length() < 1 || id.length() > 24)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid.", id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid.", id.length());
			}
		}
		return hardLib.P0_generateLengthPIN(pinLength, zpkKey, pinblockAlg, id);
	}
	/**
	 * Prefix placed before the 64 raw key bytes to form the DER key passed as the envelope
	 * receiver key.
	 */
	private static final byte[] SM2DER_HEAD = Forms.hexStringToByte("3059301306072A8648CE3D020106082A811CCF5501822D03420004");

	/**
	 * 使用密钥机加密生成的zpk将zpk转换为在算法卡中生成的zpk
	 * @param zpkKey             RSA索引和密文ZPK
	 * @param pinBlockAlg        PiN密文格式
	 * @param rscId              应用资料定义
	 * @param pinCipher          转换前的zpk
	 * @return String            转换后的密文pin
	 * @throws TAException
	 */
	public String transferLmkToZpk(Object zpkKey, int pinBlockAlg,String rscId, String pinCipher) throws TAException {
		// zpkKey must be either an Integer from 1 to 2048 or a non-empty String. Null or any other
		// type is rejected as a type error.
		if (zpkKey instanceof Integer){
			if (((int) zpkKey > MAXINDEX_KEYTABLE) || ((int) zpkKey < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
		}else if (!(zpkKey instanceof String)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}else{
			if ("".equals(zpkKey)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%s> Invalid.",zpkKey);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%s> Invalid.",zpkKey);
			}
		}
		// Only PIN block formats 0, 2 and 3 are accepted. Formats 2 and 3 allow rscId up to 16
		// characters, including empty, while format 0 needs 1 to 24. rscId must not be null.
		if ( pinBlockAlg != 0 && pinBlockAlg != 2 && pinBlockAlg != 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinBlockAlg <%d> Invalid.",pinBlockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinBlockAlg <%d> Invalid.",pinBlockAlg);
		}
		if ((pinBlockAlg == 2) || (pinBlockAlg == 3)){
			if (rscId.length()>16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
			}
		}else{
			if (rscId.length() < 1 || rscId.length() > 24){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
			}
		}

		// Only null is rejected here; an empty pinCipher is passed on.
		if (pinCipher == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%s> Invalid.",pinCipher);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%s> Invalid.",pinCipher);
		}
		return hardLib.JI_transferLmkToZpk(zpkKey,pinBlockAlg,rscId,pinCipher);
	}

	/**
	 * 算法卡生成的zpk转换为密钥机加密生成的zpk
	 * @param zpkKey             RSA索引和密文ZPK
	 * @param pinCipher          转换前的zpk
	 * @param pinBlockAlg        PiN密文格式
	 * @param rscId              应用资料定义
	 * @return String            转换后的密文pin
	 * @throws TAException
	 */
	public String transferZpkToLmk(Object zpkKey, String pinCipher,int pinBlockAlg, String rscId) throws TAException {
		// Checks the same rules as transferLmkToZpk, but pinCipher is checked before the format.
		if (zpkKey instanceof Integer){
			if (((int) zpkKey > MAXINDEX_KEYTABLE) || ((int) zpkKey < MININDEX_KEYTABLE)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
		}else if(!(zpkKey instanceof String)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}else{
			if ("".equals(zpkKey)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%s> Invalid.",zpkKey);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%s> Invalid.",zpkKey);
			}
		}
		if (pinCipher == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%s> Invalid.",pinCipher);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%s> Invalid.",pinCipher);
		}
		if ((pinBlockAlg != 0 && pinBlockAlg != 2 && pinBlockAlg != 3)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinBlockAlg <%d> Invalid.",pinBlockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinBlockAlg <%d> Invalid.",pinBlockAlg);
		}
		if ((pinBlockAlg == 2) || (pinBlockAlg == 3)){
			if (rscId.length() > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
			}
		}else{
			if (rscId.length() < 1 || rscId.length() > 24){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter rscId <%d> Invalid.",rscId.length());
			}
		}

			return hardLib.JJ_transferZpkToLmk(zpkKey, pinCipher,pinBlockAlg, rscId);
	}

	/**
	 * 卡打印PIN面单数据
	 *
	 * @param DocumentsType       输入PIN单证类型:A-取款单
	 * @param id 				  输入证件号
	 * @param pin  				  输入密文pin
	 * @param message             附加消息
	 * @return String[]
	 * 
	 * @throws TAException
	 */
	public String[] printPINBolckDate(String DocumentsType, String id, String pin, String... message) throws TAException {
			// DocumentsType must be "A", "B" or "C", and null is rejected as a value error. For
			// these types id must be exactly 12 characters.
			if ("A".equals(DocumentsType) || "B".equals(DocumentsType) || "C".equals(DocumentsType)){
				if (id.length() != 12){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter id <%d> Invalid.",id.length());
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter id <%d> Invalid.",id.length());
				}
			}else {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%s> Invalid.",DocumentsType);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%s> Invalid.",DocumentsType);
			}

		return hardLib.JK_printPINDate(DocumentsType, id, pin, message);
	}

	/**
	 * 由算法卡生成指定长度的pin
	 * @param pinLength     	输入PIN长度
	 * @param zpkKey 			RSA索引,用zpk加密后的zpk
	 * @param pinblockAlg 		密文PIN格式
	 * @param id      			证件号
	 * @return                  生成密文pin,以十六进制的形式返回
	 * @throws TAException
	 */
	public String generateLengthPINEx(int pinLength,Object zpkKey, int pinblockAlg, String id) throws TAException {
		// Only null zpkKey is rejected; its type and range are not checked here. pinLength is
		// passed on unchecked.
		if (zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter zpkKey <%d> Invalid,4~16.",zpkKey);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter zpkKey <%d> Invalid,4~16.",zpkKey);
		}
		// Only the upper bound 99 is enforced on the format.
		if (pinblockAlg > 99){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter pinblockAlg <%d> Invalid.",pinblockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter pinblockAlg <%d> Invalid.",pinblockAlg);
		}

		// Format 2 allows id up to 16 characters, including empty; every other format needs 1 to
		// 24.
		if (pinblockAlg == 2){
			if (id.length() > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter pin <%d> Invalid,Max is 16.",id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter pin <%d> Invalid,Max is 16.",id.length());
			}
		}else{
			if (id.length() < 1 || id.length() > 24){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter pin <%d> Invalid.",id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter pin <%d> Invalid.",id.length());
			}
		}

		return hardLib.P1_generateLengthPIN(pinLength,zpkKey,pinblockAlg,id);
	}

	/**
	 * 算法卡打印PIN面单数据
	 *
	 * @param DocumentsType		 证件类型
	 * @param id                 领取PIN单证证件号
	 * @param alg            	 算法标识
	 * @param pin          		 密文pin
	 * @param message            附加消息
	 * @return                   算法卡返回的数据
	 * @throws TAException
	 */
	public String[] printPINDate(String DocumentsType, String id, char alg, String pin, String... message) throws TAException {
		// Applies the same DocumentsType and 12-character id rules as printPINBolckDate.
		if ("A".equals(DocumentsType) || "B".equals(DocumentsType) || "C".equals(DocumentsType)){
			if (id.length() != 12){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter id <%d> Invalid.",id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of parameter id <%d> Invalid.",id.length());
			}
		}else {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%s> Invalid.",DocumentsType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%s> Invalid.",DocumentsType);
		}

		return hardLib.PE_printPINDate(DocumentsType, id,alg,pin, message);
	}

	/**
	 * 计算HMAC
	 * @param hashAlg 哈希算法标识
	 * @param keyType 密钥类型
	 * @param key     hmac计算密钥
	 * @param seed    计算hmac的源数据
	 * @return byte[] 计算完成的hmac值
	 * @throws TAException
	 */
	public byte[] encryptHmacWithCipher(int hashAlg,String keyType,Object key,byte[] seed) throws TAException {
		if (seed == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of seed must not null");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of seed must not null");
		}

		// seed is limited to 1968 bytes.
		if (seed.length > 1968){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of seed Faild.<%d>",seed.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Length of seed Faild.<%d>",seed.length);
		}
		keyType = KeyUtil.getKeyType(keyType);
		// The normalized key type is parsed as hexadecimal, so "10" becomes 16. A non-hex result
		// throws NumberFormatException.
		return hardLib.HX_calcHMAC(hashAlg,Integer.parseInt(keyType,16),key,seed);
	}

	/**
	 * The output is the envelope header from PC_GenerateEnvelope followed directly by the
	 * ciphertext. No length is written for the ciphertext, so a reader must find where the header
	 * ends.
	 */
	public byte[] PC_EnvelopeEncryption(int verson, int asymmetricAlgorithmFlag, char symmetricAlgorithmFlag, int sendPrivateKeyIndex, byte[] reciveCert, byte[] sendCert, byte[] data) throws TAException, InvalidKeyException, IOException {
		// Only the nine listed letters are accepted as the symmetric algorithm flag.
		if ('Z' != symmetricAlgorithmFlag && 'X' != symmetricAlgorithmFlag && 'Y' != symmetricAlgorithmFlag && 'U' != symmetricAlgorithmFlag && 'T' != symmetricAlgorithmFlag && 'P' != symmetricAlgorithmFlag && 'L' != symmetricAlgorithmFlag && 'R' != symmetricAlgorithmFlag && 'Q' != symmetricAlgorithmFlag) {
			Logger.appendError("Value of parameter DocumentsType <%s> Invalid.", symmetricAlgorithmFlag);
			throw new TAException("Value of parameter DocumentsType <%s> Invalid.", symmetricAlgorithmFlag);
		}
		int keyType = 10;
		// A fresh work key of type 10 is generated for every call. Element 0 is the key that both
		// the envelope and the data encryption use.
		String[] workKeyResult = hardLib.A0_GenWorkKey(keyType, symmetricAlgorithmFlag, 0, "");
		String skey = workKeyResult[0];
		Certificate cert = getCSPK(reciveCert);
		byte[] pkeyDer = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		// The receiver key is rebuilt as SM2DER_HEAD plus the last 64 bytes of the certificate's
		// public key data. A key shorter than 64 bytes makes the copy throw.
		byte[] recivePublicKey = new byte[SM2DER_HEAD.length + 64];
		System.arraycopy(SM2DER_HEAD, 0, recivePublicKey, 0, SM2DER_HEAD.length);
		System.arraycopy(pkeyDer, pkeyDer.length - 64, recivePublicKey, SM2DER_HEAD.length, 64);
		byte[] head = hardLib.PC_GenerateEnvelope(verson, asymmetricAlgorithmFlag, skey, sendPrivateKeyIndex, recivePublicKey, sendCert);
		byte[] tail = new byte[0];
		int dataIndex = 0;
		int outOffset = 0;
		// For example, 10000 bytes are encrypted as 4096 + 4096 with 5, then 1808 with 4. Since
		// 4096 is a multiple of 16, every chunk before the last stays block-aligned.
		while (data.length - dataIndex > 4096) {
			byte[] chunk = new byte[4096];
			System.arraycopy(data, dataIndex, chunk, 0, 4096);
			byte[] chunkOut = hardLib.S3_symmEncryptData(0, keyType, skey, "", 0, "", 5, "", chunk);
			byte[] lastByte = tail;
			tail = new byte[tail.length + chunkOut.length];
			System.arraycopy(lastByte, 0, tail, 0, lastByte.length);
			// outOffset always equals the old tail length, so each chunk's output is appended
			// after the previous ones.
			System.arraycopy(chunkOut, 0, tail, outOffset, chunkOut.length);
			outOffset += chunkOut.length;
			dataIndex += 4096;
		}
		int len = data.length - dataIndex;
		byte[] chunk = new byte[len];
		System.arraycopy(data, dataIndex, chunk, 0, len);
		byte[] chunkOut = hardLib.S3_symmEncryptData(0, keyType, skey, "", 0, "", 4, "", chunk);
		byte[] lastByte = tail;
		tail = new byte[tail.length + chunkOut.length];
		System.arraycopy(lastByte, 0, tail, 0, lastByte.length);
		System.arraycopy(chunkOut, 0, tail, outOffset, chunkOut.length);
		byte[] resultData = new byte[head.length + tail.length];
		System.arraycopy(head, 0, resultData, 0, head.length);
		System.arraycopy(tail, 0, resultData, head.length, tail.length);
		return resultData;
	}

	public byte[] PD_EnvelopeDecryption(int asymmetricAlgorithmFlag, int recivePrivateKeyIndex, byte[] recivePrivateKey, byte[] data) throws UnsupportedEncodingException, TAException {
		// Parses data as a version byte, then three length-prefixed fields (sk, cert, sign), then
		// ciphertext to the end. The fields are rebuilt into a header for PD_SeparateEnvelope, and
		// the ciphertext is decrypted in chunks. A short or truncated input makes the array reads
		// and copies below throw.
		int offset = 0;
		byte version = data[0];
		offset++;
		int skHLen = data[offset] & 0xff;
		int skLLen = data[offset + 1] & 0xff;
		// Each length is two bytes with the first byte weighted 1 and the second 256. For example,
		// bytes 0x10 0x02 give 16 + 2 * 256 = 528.
		int skLength = skHLen + skLLen * 256;
		offset += 2;
		byte[] sk = new byte[skLength];
		System.arraycopy(data, offset, sk, 0, skLength);
		offset += skLength;
		int certHLen = data[offset] & 0xff;
		int certLLen = data[offset + 1] & 0xff;
		int certLength = certHLen + certLLen * 256;
		offset += 2;
		byte[] cert = new byte[certLength];
		System.arraycopy(data, offset, cert, 0, certLength);
		offset += certLength;
		int signHLen = data[offset] & 0xff;
		int signLLen = data[offset + 1] & 0xff;
		int signLength = signHLen + signLLen * 256;
		offset += 2;
		byte[] sign = new byte[signLength];
		System.arraycopy(data, offset, sign, 0, signLength);
		offset += signLength;
		// The cert field is replaced by its DER form, and its length prefix is recomputed the same
		// way. A 600-byte result is written as 600 % 256 = 88 and 600 / 256 = 2.
		cert = Forms.base64CertToDerCert(cert);
		certLength = cert.length;
		certHLen = certLength % 256;
		certLLen = certLength / 256;
		// head keeps the size of the header as read from data, so head.length is also where the
		// ciphertext starts. The converted cert must not be longer than the original field, or the
		// copies into head run past its end.
		byte[] head = new byte[offset];
		int headOffset = 0;
		head[headOffset] = version;
		headOffset++;
		head[headOffset] = (byte) skHLen;
		headOffset++;
		head[headOffset] = (byte) skLLen;
		headOffset++;
		System.arraycopy(sk, 0, head, headOffset, skLength);
		headOffset += skLength;
		head[headOffset] = (byte) certHLen;
		headOffset++;
		head[headOffset] = (byte) certLLen;
		headOffset++;
		System.arraycopy(cert, 0, head, headOffset, certLength);
		headOffset += certLength;
		head[headOffset] = (byte) signHLen;
		headOffset++;
		head[headOffset] = (byte) signLLen;
		headOffset++;
		System.arraycopy(sign, 0, head, headOffset, signLength);
		headOffset += signLength;
		String[] separated = hardLib.PD_SeparateEnvelope(asymmetricAlgorithmFlag, recivePrivateKeyIndex, recivePrivateKey, head);
		// The second element returned is the key used below, with the same key type 10 and the
		// same chunking as PC_EnvelopeEncryption.
		String publicKey = separated[1];
		byte[] tail = new byte[data.length - head.length];
		System.arraycopy(data, head.length, tail, 0, data.length - head.length);
		int dataIndex = 0;
		int outOffset = 0;
		byte[] resData = new byte[0];
		// The loop runs only while more than 4096 bytes remain, so the final call gets 1 to 4096
		// bytes, or 0 for an empty tail. Only the final call passes 4.
		while (tail.length - dataIndex > 4096) {
			byte[] chunk = new byte[4096];
			System.arraycopy(tail, dataIndex, chunk, 0, 4096);
			byte[] chunkOut = hardLib.S4_symmDecryptData(0, 10, publicKey, null, 0, null, 5, null, chunk);
			byte[] lastByte = resData;
			resData = new byte[resData.length + chunkOut.length];
			System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
			System.arraycopy(chunkOut, 0, resData, outOffset, chunkOut.length);
			outOffset += chunkOut.length;
			dataIndex += 4096;
		}
		int len = tail.length - dataIndex;
		byte[] chunk = new byte[len];
		System.arraycopy(tail, dataIndex, chunk, 0, len);
		byte[] chunkOut = hardLib.S4_symmDecryptData(0, 10, publicKey, null, 0, null, 4, null, chunk);
		byte[] lastByte = resData;
		resData = new byte[resData.length + chunkOut.length];
		System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
		System.arraycopy(chunkOut, 0, resData, outOffset, chunkOut.length);
		return resData;
	}

	/**
	 * SM4加密
	 * @param sm4Key               就是算法卡生成的密钥密文或者密钥索引
	 * @param plainData            要加密的源数据
	 * @param paddingFlag          是否padding标志位，true-padding, false-不padding
	 * @return                     返回加密后的数据
	 * @throws TAException
	 */
	public byte[] SJF_SM4Encrypt(Object sm4Key, byte[] plainData, boolean paddingFlag) throws TAException {
		// Without padding the whole input must be a multiple of 16. Because full chunks are 4096
		// bytes, the final chunk is then one too, e.g. 4112 = 4096 + 16.
		if (!paddingFlag && plainData.length % 16 != 0){
			throw new TAException("Error - 待加密数据长度必须是16的倍数");
		}
		byte[] cipher = new byte[0];
		int dataIndex = 0;
		int outOffset = 0;
		while (plainData.length -dataIndex > 4096){
			byte[] chunk = new byte[4096];
			System.arraycopy(plainData, dataIndex, chunk, 0, 4096);
			byte[] chunkOut;
			//sjf_SM4使用传的sm4Key加密
			chunkOut = hardLib.S3_symmEncryptData(0, 10, sm4Key, "", 0, "", 5, "", chunk);
			byte[] lastByte = cipher;
			cipher = new byte[cipher.length + chunkOut.length];
			System.arraycopy(lastByte, 0, cipher, 0, lastByte.length);
			System.arraycopy(chunkOut, 0, cipher, outOffset, chunkOut.length);
			outOffset += chunkOut.length;
			dataIndex += 4096;
		}
		// Per this mapping, 4 requests padding and 5 none. Full chunks always use 5, so padding is
		// applied only to the final chunk, which matches SJF_SM4Decrypt.
		int padding = 5;
		if (paddingFlag){
			padding = 4;
		}
		int len = plainData.length - dataIndex;
		byte[] chunk = new byte[len];
		System.arraycopy(plainData, dataIndex, chunk, 0, len);
		byte[] chunkOut;
		//sjf_SM4使用传的sm4Key加密
		chunkOut = hardLib.S3_symmEncryptData(0, 10, sm4Key, "", 0, "", padding, "", chunk);
		byte[] lastByte = cipher;
		cipher = new byte[cipher.length + chunkOut.length];
		System.arraycopy(lastByte, 0, cipher, 0, lastByte.length);
		System.arraycopy(chunkOut, 0, cipher, outOffset, chunkOut.length);
		return cipher;

	}


	/**
	 * SM4解密
	 * @param sm4Key               就是算法卡生成的密钥密文或者密钥索引
	 * @param encData              要解密的源数据
	 * @param paddingFlag          是否padding标志位，true-padding, false-不padding
	 * @return                     返回解密后的数据
	 * @throws TAException
	 */
	public byte[] SJF_SM4Decrypt(Object sm4Key, byte[] encData, boolean paddingFlag) throws TAException {
		// Applies the same 16-byte rule and 4096-byte chunking as SJF_SM4Encrypt, so ciphertext
		// from there splits at the same boundaries.
		if (!paddingFlag && encData.length % 16 != 0){
			throw new TAException("Error - 密文数据长度必须是16的倍数");
		}
		int dataIndex = 0;
		int outOffset = 0;
		byte[] resData = new byte[0];
		while (encData.length -dataIndex > 4096){
			byte[] chunk = new byte[4096];
			System.arraycopy(encData, dataIndex, chunk, 0, 4096);
			byte[] chunkOut;
			//使用传的sm4Key解密
			chunkOut = hardLib.S4_symmDecryptData(0, 10, sm4Key, null, 0, null, 5, null, chunk);
			byte[] lastByte = resData;
			resData = new byte[resData.length + chunkOut.length];
			System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
			System.arraycopy(chunkOut, 0, resData, outOffset, chunkOut.length);
			outOffset += chunkOut.length;
			dataIndex += 4096;
		}
		int padding = 5;
		if (paddingFlag){
			padding = 4;
		}
		int len = encData.length - dataIndex;
		byte[] chunk = new byte[len];
		System.arraycopy(encData, dataIndex, chunk, 0, len);
		byte[] chunkOut;
		//使用传的sm4Key解密
		chunkOut = hardLib.S4_symmDecryptData(0, 10, sm4Key, null, 0, null, padding, null, chunk);
		byte[] lastByte = resData;
		resData = new byte[resData.length + chunkOut.length];
		System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
		System.arraycopy(chunkOut, 0, resData, outOffset, chunkOut.length);
		return resData;
	}

	public byte[] SJF_SM3(byte[] data) throws TAException {
		return generateHASH(data);
	}

	/************数字信封密钥导出方式***************/
	/**
	 * 生成数字信封，数字信封为自定义格式。
	 * @param pubkey SM2公钥负载数据（字节数组或十六进制字符串）或索引
	 * @param encAlg 加密数据算法, N=AES-ECB, M-AES-CBC, L=AES-CTR, R=SM4;Z=DES-ECB,X=DES-CBC,Y=DES-CFB;Q=SM7
	 * @param data 待加密数据
	 * @param paddingFlag true = 加密使用PKCS#5填充, false = 加密不使用填充。
	 * @return 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @throws TAException 失败错误
	 */
	public byte[] genEnvelopedData(Object pubkey, char encAlg, byte[] data, boolean paddingFlag)throws TAException{
		
		// 生成一个会话密钥并加密明文数据
		
		int keyType = 0x0A;
		String[] A0_result = hardLib.A0_GenWorkKey(keyType, encAlg, 0, "");
		String key = A0_result[0];

		byte[] cipher = SJF_SM4Encrypt(key, data, paddingFlag);
		
		String[] keyCipherS = null;
		
		// 使用pubkey指定的公钥导出会话密钥和密钥校验值
		if(pubkey instanceof Integer) {
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else if(pubkey instanceof byte[]) {
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else if(pubkey instanceof String) {
			// A hex string is converted to key bytes; an Integer index is passed through
			// unchanged.
			pubkey = Forms.hexStringToByte((String)pubkey);
			keyCipherS = sm2ExportSymmkey(pubkey, "00A", key, null);
		}else {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "parameter Type Invalid");
		}
		
		byte[] keyCipher = Forms.hexStringToByte(keyCipherS[0]);
		byte[] keyCheck = Forms.hexStringToByte(keyCipherS[1]);
		// These 4-byte lengths must match what Forms.bytes2int reads in decEnvelopedData.
		byte[] keyCipherLen = Forms.int2bytes(keyCipher.length);
		byte[] cipherLen = Forms.int2bytes(cipher.length);
		byte[] checkLen = Forms.int2bytes(keyCheck.length);
		// 将密钥材料和数据密文拼接成数字信封。
		byte[] envelope = new byte[ 4 + keyCipher.length + 4 + keyCheck.length + 4 + cipher.length + 1];
		int offset = 0;
		// The flag is stored as one byte and read back with a (char) cast, so it must be a
		// single-byte character to round-trip.
		envelope[0] = (byte) encAlg;
		offset++;
		System.arraycopy(keyCipherLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(keyCipher, 0, envelope, offset, keyCipher.length);
		offset += keyCipher.length;
		System.arraycopy(checkLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(keyCheck, 0, envelope, offset, keyCheck.length);
		offset += keyCheck.length;
		System.arraycopy(cipherLen, 0, envelope, offset, 4);
		offset += 4;
		System.arraycopy(cipher, 0, envelope, offset, cipher.length);
		offset += cipher.length;

		return envelope;
	}
	
	/**
	 * 提取数字信封中密钥并解密数据，数字信封为自定义格式。
	 * @param envelope 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @param prikey SM2私钥负载数据（字节数组或十六进制字符串）或索引
	 * @param paddingFlag true = 采用PKCS#5填充, false = 不使用填充。
	 * @return 解密后数据
	 * @throws TAException 失败错误
	 */
	public byte[] decEnvelopedData(byte[] envelope, Object prikey, boolean paddingFlag) throws TAException{
		int offset = 0;
		
		// 取出数字信封中加密算法
		checkEnvelopeLength(envelope, offset, 1);
		char encAlg = (char) envelope[0];
		offset++;
		
		// 取出密钥密文
		byte[] keyCipherLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, keyCipherLenB.length);
		System.arraycopy(envelope, offset, keyCipherLenB, 0, keyCipherLenB.length);
		int keyCipherLen = Forms.bytes2int(keyCipherLenB);
		offset += 4;
		// The length comes from the envelope itself, so it is checked before the array is
		// allocated. A corrupt field fails here instead of allocating a huge array or copying past
		// the end.
		checkEnvelopeLength(envelope, offset, keyCipherLen);
		byte[] keyCipher = new byte[keyCipherLen];
		System.arraycopy(envelope, offset, keyCipher, 0, keyCipher.length);
		offset += keyCipherLen;
		
		// 取出密钥校验值
		byte[] keyCheckLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, keyCheckLenB.length);
		System.arraycopy(envelope, offset, keyCheckLenB, 0, keyCheckLenB.length);
		int keyCheckLen = Forms.bytes2int(keyCheckLenB);
		offset += 4;
		checkEnvelopeLength(envelope, offset, keyCheckLen);
		byte[] keyCheck = new byte[keyCheckLen];
		System.arraycopy(envelope, offset, keyCheck, 0, keyCheck.length);
		offset += keyCheckLen;
		
		// 取出数据密文
		byte[] cipherLenB = new byte[4];
		checkEnvelopeLength(envelope, offset, cipherLenB.length);
		System.arraycopy(envelope, offset, cipherLenB, 0, cipherLenB.length);
		int cipherLen = Forms.bytes2int(cipherLenB);
		offset += 4;
		checkEnvelopeLength(envelope, offset, cipherLen);
		byte[] cipher = new byte[cipherLen];
		System.arraycopy(envelope, offset, cipher, 0, cipher.length);
		offset += cipherLen;
		
		// 取出会话密钥
		if(prikey instanceof String) {
			prikey = Forms.hexStringToByte((String)prikey);
		}
		// Key type "00A" and encAlg must match those used when the envelope was generated. Bytes
		// after the data ciphertext are ignored.
		String[] keyRes = sm2ImportSymmkey("00A", encAlg, 0, "", Forms.byteToHexString(keyCheck), keyCipher, prikey);
		String key = keyRes[0];
		
		// 使用会话密钥解密数据密文。
		byte[] data = SJF_SM4Decrypt(key, cipher, paddingFlag);
		return data;
	}
	
	private static void checkEnvelopeLength(byte[] envelope, int offset, int len) throws TAException {
		// Written as len > length - offset rather than offset + len > length so that a 4-byte
		// length near Integer.MAX_VALUE cannot overflow the sum. A length field with its top bit
		// set reads as negative and is rejected by len < 0.
		if (envelope == null || len < 0 || offset < 0 || offset > envelope.length || len > envelope.length - offset) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "envelope data Invalid");
		}
	}
	

	/**
	 * 提取数字信封中密钥并解密数据，再使用SM4密钥加密数据，数字信封为自定义格式。
	 * @param envelope 数字信封字节数组。格式为 加密算法(1字节)+密钥密文长度（4字节网络字节序）+密钥密文+密钥校验值len(4字节网络字节序)+密钥校验值+加密数据长度（4字节网络字节序)+加密数据
	 * @param sm2prikey SM2私钥负载数据或索引
	 * @param sm4Key    加密数据所用的SM4密钥，为SM4密钥密文或索引
	 * @param paddingFlag true = 采用PKCS#5填充, false = 不使用填充。
	 * @return 最终密文数据。
	 * @throws TAException 失败错误
	 */
	public byte[] decEnvelopedData_SM4Encrypt(byte[] envelope, Object sm2prikey, Object sm4Key,
			boolean paddingFlag) throws TAException{
		byte[] data = decEnvelopedData(envelope, sm2prikey, paddingFlag);
		// The same paddingFlag is used both to decrypt the envelope and to re-encrypt.
		return SJF_SM4Encrypt(sm4Key, data, paddingFlag);
	}

	public byte[] bufferEncrypt(String keyType, String key, String transformation, byte[] initVector, byte[] inData)throws TAException{
		int encMode = 0;
		
		//校验密钥类型和算法类型是否对应
		char keyAlg = key.charAt(0);
		// Expects "algorithm/mode/padding", for example "SM4/CBC/PKCS5Padding". The algorithm is
		// matched by its ending.
		String[] algs =  transformation.toUpperCase().split("/");
		if(algs.length < 3) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
		}
		if((algs[0].endsWith("AES") && ((keyAlg!='N') && (keyAlg!='M') && (keyAlg!='L')))//AES类型密钥加密使用AES算法
			|| (algs[0].endsWith("SM4") && (keyAlg!='R'))//SM4密钥加密使用SM4算法
			|| (algs[0].endsWith("SM1") && (keyAlg!='P'))
			|| (algs[0].endsWith("SM7") && (keyAlg!='Q'))
			|| (algs[0].endsWith("DES") && ((keyAlg!='Z')&&(keyAlg!='X')&&(keyAlg!='Y'))))//DES密钥加密使用对应的DES算法
	    {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
	    }
		//EncryptMode: 0=ECB, 1=CBC, 2=CFB,OFB=3
		if(algs[1].equals("ECB")) {
			encMode = 0;
		}else if(algs[1].equals("CBC")) {
			encMode = 1;
		}else if(algs[1].equals("CFB")) {
			encMode = 2;
		}else if(algs[1].equals("OFB")) {
			encMode = 3;
		}else {
    		Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
    		throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if(padMode == null) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Padding Mode <%s> Invalid.", algs[2]);
    		throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Padding Mode <%s> Invalid.", algs[2]);
		}
		
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		
		byte[] inBlock = null;
		byte[] outBlock = null;
		// The IV is copied because chaining overwrites it, and the caller's array must stay
		// unchanged. A null initVector throws NullPointerException.
		byte[] iv = new byte[initVector.length];//初始向量
		System.arraycopy(initVector, 0, iv, 0, initVector.length);//初始向量
		int offset = 0;
		
		if(maxBlockSize < inData.length) {//分多次加密
			inBlock = new byte[maxBlockSize];
		}else {//只加密一次
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		// The extra iv.length + 16 bytes leave room for padding added to the final block.
		byte[] outData = new byte[inData.length + iv.length + 16];
		// Every chunk except the last is sent without padding. The loop stops when at most
		// maxBlockSize bytes remain, so only the final call pads. For example, 10000 bytes is sent
		// as 4096, 4096, then 1808.
		while((inData.length - offset) > maxBlockSize) {
			outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					Driver.PaddingMode.NONE.getValue(),Forms.byteToHexString(iv), inBlock);
			switch (encMode) {
			case 1: //CBC
			case 2: //CFB
				// The last ciphertext block of the chunk becomes the IV of the next chunk, so the
				// chunks chain as one CBC/CFB stream.
				System.arraycopy(outBlock, outBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块加密
				break;
			case 3://OFB
				int o = inBlock.length - iv.length;//只更新最后一块密文的向量加密作为下一次的向量
				for(int i = 0; i < iv.length; i++) {
					// For OFB, plaintext XOR ciphertext of the chunk's last block recovers the
					// keystream block that feeds the next chunk.
					iv[i] = (byte)((inBlock[o+i] ^ outBlock[o+i])&0x000000FF);
				}
				break;
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if(maxBlockSize > (inData.length - offset)) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		//填充密文
		int paddingMode = Driver.PaddingMode.getObject(algs[2]).getValue();
		//CFB/OFB 无填充的情况下,不足块大小会在最后附加一块密文,导致密文数据超过明文数据块大小
		if(((encMode==3)||(encMode==2))  && (paddingMode == Driver.PaddingMode.NONE.getValue())) {//CFB/OFB 无填充
			// PKCS_5 lets the device accept a partial final block. In a stream mode the leading
			// ciphertext bytes do not depend on the padding, so the output is cut back to
			// inData.length below.
			outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					Driver.PaddingMode.PKCS_5.getValue(),Forms.byteToHexString(iv),inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		}else 
		{//有填充
			// Reached with an empty block only when inData is empty. In that case nothing is sent
			// and an empty array is returned.
			if(inBlock.length != 0) {//加密最后一块
				outBlock = hardLib.S3_symmEncryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
						paddingMode,Forms.byteToHexString(iv),inBlock);
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}
	
	public byte[] bufferEncrypt(String keyType, String key, String transformation, byte[] inData)throws TAException{
		//根据密钥算法选择初始向量长度
		char keyAlg = key.charAt(0);
		// Uses an all-zero IV: 8 bytes for flags Q, X, Y and Z, and 16 bytes otherwise.
		byte[] initVector = null;
		switch(keyAlg) {
		case 'Q':
		case 'X':
		case 'Y':
		case 'Z'://SM7、DES 使用8字节初始向量
			initVector = new byte[8];
			break;
		default://其他使用16字节向量
			initVector = new byte[16];
			break;
		}
		return bufferEncrypt(keyType, key, transformation, initVector, inData);
	}

	public byte[] bufferDecrypt(String keyType, String key, String transformation, byte[] initVector, byte[] inData) throws TAException{
		int encMode = 0;
		
		//校验密钥类型和算法类型是否对应
		char keyAlg = key.charAt(0);
		String[] algs = transformation.toUpperCase().split("/");
		if(algs.length < 3) {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Not enough Algument in provider<>", transformation);
		}
		if((algs[0].endsWith("AES") && (keyAlg!='N') && (keyAlg!='M') && (keyAlg!='L'))//AES类型密钥加密使用AES算法
			|| (algs[0].endsWith("SM4") && (keyAlg!='R'))//SM4密钥加密使用SM4算法
			|| (algs[0].endsWith("SM7") && (keyAlg!='Q'))//SM7密钥加密使用SM7算法
			|| (algs[0].endsWith("SM1") && (keyAlg!='P'))//SM1密钥加密使用SM1算法
			|| (algs[0].endsWith("DES") && ((keyAlg!='Z')&&(keyAlg!='X')&&(keyAlg!='Y'))) )//DES密钥加密使用对应的DES算法
	    {
    		Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Algument<%s> not match to key<%s>", algs[0], key);
	    }
		//EncryptMode: 0=ECB, 1=CBC, 2=CFB,OFB=3
		if(algs[1].equals("ECB")) {
			encMode = 0;
		}else if(algs[1].equals("CBC")) {
			encMode = 1;
		}else if(algs[1].equals("CFB")) {
			encMode = 2;
		}else if(algs[1].equals("OFB")) {
			encMode = 3;
		}else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if(padMode == null) {
	    	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
	    	throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		
		byte[] inBlock = null;
		byte[] outBlock = null;
		
		int offset = 0;
		if(maxBlockSize < inData.length) {//分多次解密
			inBlock = new byte[maxBlockSize];
		}else {//只解密一次
			inBlock = new byte[inData.length];
		}
		byte[] iv = new byte[initVector.length];//初始向量
		System.arraycopy(initVector, 0, iv, 0, initVector.length);//初始向量
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		byte[] outData = new byte[inData.length + iv.length + 16];
		while((inData.length - offset) > maxBlockSize) {
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
				Driver.PaddingMode.NONE.getValue(),Forms.byteToHexString(iv), inBlock);
			
			switch (encMode) {
			case 1://CBC
				// The IV must be taken from inBlock before it is refilled with the next chunk
				// further down the loop.
				System.arraycopy(inBlock, inBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块解密
				break;
			case 2: //CFB
				System.arraycopy(inBlock, inBlock.length - iv.length, iv, 0, iv.length);// 使用密文作为向量用于下块解密
				break;
			case 3://OFB
				int o = inBlock.length - iv.length;//只更新最后一个密文的向量解密作为下一次的向量
				for(int i = 0; i < iv.length; i++) {
					iv[i] = (byte)((inBlock[o+i] ^ outBlock[o+i])&0x000000FF);
				}
				break;
			default:
				break;
			}
			
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if(maxBlockSize > (inData.length - offset)) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		//解密最后一块
		//CFB/OFB 无填充的情况下,不足块大小会在最后附加一块密文,导致密文数据超过明文数据块大小
		if(((encMode==3)||(encMode==2)) && (padMode.getValue() == Driver.PaddingMode.NONE.getValue())) {//CFB/OFB 无填充
			//CFB/OFB 最后块解密，凑齐数据块大小
			byte[] tmpBlock = new byte[((inBlock.length + iv.length - 1) / iv.length) * iv.length];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
			
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
					padMode.getValue(),Forms.byteToHexString(iv),tmpBlock);
			System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
			offset += inBlock.length;
			
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}else 
		{
			outBlock = hardLib.S4_symmDecryptData(encMode, Integer.valueOf(keyType,16),key,null,0,null,
				Driver.PaddingMode.getObject(algs[2]).getValue(),Forms.byteToHexString(iv), inBlock);
			if(outBlock != null) {
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
		
	}

	public byte[] bufferDecrypt(String keyType, String key, String transformation, byte[] inData) throws TAException{
		//根据密钥算法选择初始向量长度
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		switch(keyAlg) {
		case 'Q':
		case 'X':
		case 'Y':
		case 'Z'://SM7、DES使用8字节初始向量
			initVector = new byte[8];
			break;
		default://其他使用16字节向量
			initVector = new byte[16];
			break;
		}
		
		return bufferDecrypt(keyType, key, transformation, initVector, inData);
	}
	
	/**************** OFB模式分组数据加解密******************/

	public byte[] OFBOperation(OFBContext context, byte[] inData)throws TAException{
		if(context == null) {
			Logger.appendError("Invalid null parameter for context.");
			throw new TAException("Invalid null parameter for context.");
		}
		byte[] outBlock = null;
		int offset = 0;
		Bytes outBytes = new Bytes();
		
		// Uses up the keystream bytes left in context.iv by the previous call before sending
		// anything to the device. The same XOR serves both encryption and decryption.
		while((context.offset < context.iv.length) && (offset < inData.length)) {//零散的数据
			outBytes.write8bit((byte)((context.iv[context.offset] ^ inData[offset]) & 0x000000FF));
			offset++;
			context.offset++;
			if(inData.length - offset == 0) {
				return outBytes.getBytes();
			}
		}
	
		while((inData.length - offset) > 0) {
			int len = 0;
			if((inData.length - offset) < maxBlockSize) {
				// Rounds up and always adds at least one byte beyond the remaining data. For
				// example, 20 bytes with a 16-byte IV gives 32, and 32 bytes gives 48. The surplus
				// keystream is kept in context.iv for the next call.
				len = ((inData.length - offset + context.iv.length) / context.iv.length) * context.iv.length;
			}else {
				// 4080 stays below maxBlockSize and is a multiple of both 8 and 16, so each chunk
				// ends on a block boundary.
				len = maxBlockSize - 16;
			}
			
			outBlock = hardLib.S3_symmEncryptData(3, context.keyType,context.key,null,0,null,
					Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(context.iv), inData, offset, len);
			
			int o = len - context.iv.length;//只更新最后一个密文的向量作为下一次加密的向量
			byte[] block = new byte[context.iv.length];
			// Copies the plaintext of the last block. Bytes past the end of inData stay zero, so
			// input XOR output gives that block's keystream.
			System.arraycopy(inData, offset + o, block, 0, (inData.length - (offset + o)) > block.length ? block.length : (inData.length - (offset + o)));
			for(int i = 0; i < context.iv.length; i++) {
				context.iv[i] = (byte)((block[i] ^ outBlock[o+i])&0x000000FF);
			}
			
			outBytes.writeBytes(outBlock);
			offset += outBlock.length;
		}
		// 如果数据不是块的整数倍，保存加解密的偏移
		context.offset = context.iv.length - (offset - inData.length);
		context.offset = (context.offset == context.iv.length)?0:context.offset;
		// Drops the surplus keystream output, so the result is exactly as long as inData.
		return outBytes.ReadByteArray(inData.length);
	}
	
	/**
	 * 进行OFB模式分组加解密操作的上下相关内容
	 */
	public class OFBContext{
		private Object key = null;
		private int keyType = -1;
		private byte[] iv = null;
		private int offset = 0; 
		
		/**
		 * 通过指定密钥类型和密钥构造OFB加解密上下文
		 * @param keyType 密钥类型（十六进制字符串）
		 * @param key 密钥
		 * @param initVector 初始向量
		 * @throws TAException 获取相关信息错误
		 */
		public OFBContext(String keyType, String key, byte[] initVector)throws TAException{
			this.keyType = Integer.valueOf(keyType, 16);
			this.key = key;
			// OFBOperation overwrites the context's copy with keystream. An offset equal to
			// iv.length means no keystream is buffered yet.
			iv = initVector.clone();
			offset = iv.length;

		}
		
		/**
		 * 通过索引构建OFB加解密上下文
		 * @param keyIndex 密钥索引
		 * @param initVector 初始向量
		 * @throws TAException 获取相关信息错误
		 */
		public OFBContext(int keyIndex, byte[] initVector) throws TAException{
			// The key type is read from the device for the given index.
			SymmKeyAttribute attrib = getKeyInfo(keyIndex);
			this.keyType = attrib.getKeyType();
			key = keyIndex;
			iv = initVector.clone();
			offset = iv.length;
		}
	}
	
	/**
	 * 使用RSA生成SHA2+RSA/PSS签名
	 * @param hashFlag   hash算法标志
	 * @param paddingMode , 1表示pkcs#v1.5补码方式, 3表示EMSA-PSS补码方式
	 * @param MGFHashFlag 掩盖函数使用的哈希算法,只有EMSA-PSS补码时有效
	 * @param pssSaltLength pss随机值长度
	 * @param data 待签名数据HASH
	 * @param keyIndexFlag 'K' = RSA密钥由索引指定, ' '= RSA密钥由数据提供
	 * @param rsaKey RSA密钥索引或RSA密钥负载数据
	 * @return rsa签名结果
	 * @throws TAException 失败错误
	 */
	public byte[] genRsaPssSignature(int hashFlag, int paddingMode, int MGFHashFlag, int pssSaltLength, byte[] data, char keyIndexFlag, Object rsaKey) throws TAException
	{
		
		// MGF hash and salt length are checked only for PSS padding (3). The salt length must not
		// exceed 255.
		if(paddingMode == 0x03) {//RSA/EMSA-PSS补码算法
			switch(MGFHashFlag) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8://MGF_HashFlag
				if(pssSaltLength > 255) {
					Logger.appendError("Value of parameter pssSaltLength <%d> Invalid ",pssSaltLength);
					throw new TAException("Value of parameter pssSaltLength <%d> Invalid ",pssSaltLength);
				}
				break;
    		default:
        		Logger.appendError("Value of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
        		throw new TAException("Type of parameter MGFHashFlag Invalid, '1' or '2' or '5'or '6'or '7'or '8'.", MGFHashFlag);
			}
		}
		
		if(data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		if((keyIndexFlag!='K')&&(keyIndexFlag!=' ')){
			Logger.appendError("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
			throw new TAException("Value of parameter keyIndexFlag Invalid, 'K' or ' '.");
		}

		byte[] result = hardLib.EW_rsaPssGenerateSignature(hashFlag, paddingMode, MGFHashFlag, pssSaltLength,data, keyIndexFlag, rsaKey);
		// An empty result from the device is treated as a failure, the same as null.
		if (result == null || result.length == 0) {
			throw new TAException("rsaGenerateSignature failed...");
		}
		return result;
	}

	/**
	 * 基于给定的算法，主题信息以及索引生成PKCS#10证书请求文件
	 *
	 * @param signAlgName
	 *            指定的签名算法名称
	 * @param subjectDn
	 *            要申请证书的主题信息，为X500格式字符串
	 * @param index
	 *            密钥位置
	 * @return PEM格式的PKCS#10证书请求文件
	 */
	public String pkcs10Request(String signAlgName, String subjectDn,
			int index) throws TAException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			SignatureException, InvalidKeySpecException, IOException {
		if (hardLib == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,
					"接口尚未初始化");
		}
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream baos = null;
		DEROutputStream deros = null;
		X500Name xname = new X500Name(subjectDn);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				signAlgName, xname, null, index, hardLib);
		baos = new ByteArrayOutputStream();
		deros = new DEROutputStream(baos);
		deros.writeObject(csr);
		String base64Csr = new String(Base64.encode(baos.toByteArray()));
		sb.append(BEGIN_CERT_REQ + "\n");
		for (int iCnt = 0; iCnt < base64Csr.length();) {
			int iLineLength = 0;
			if (iCnt + CERT_REQ_LINE_LENGTH > base64Csr.length()) {
				iLineLength = base64Csr.length() - iCnt;
			} else {
				iLineLength = CERT_REQ_LINE_LENGTH;
			}
			sb.append(base64Csr.substring(iCnt, iCnt + iLineLength)).append("\n");
			iCnt += CERT_REQ_LINE_LENGTH;
		}
		sb.append(END_CERT_REQ + "\n");
		return sb.toString();

	}

	/**
	 * 基于密钥对构建PKCS#10证书请求文件
	 *
	 * @param signAlgName
	 *            指定的签名算法名称
	 * @param subjectDn
	 *            要申请证书的主题信息，为X500格式字符串
	 * @param publicKeyDer
	 *            指定的公钥，base64编码
	 * @param privKeyByLmk
	 *            LMK加密后的私钥数据，hex字符串
	 *
	 * @return PEM格式的PKCS#10证书请求文件
	 */
	public String pkcs10Request(String signAlgName, String subjectDn,
			String publicKeyDer, String privKeyByLmk) throws TAException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException,
			InvalidKeySpecException, IOException {

		if (hardLib == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,
					"接口尚未初始化");
		}
		StringBuilder sb = new StringBuilder();
		X500Name xname = new X500Name(subjectDn);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				signAlgName, xname, null, Base64.decode(publicKeyDer),
				Forms.hexStringToByte(privKeyByLmk), hardLib);

		ByteArrayOutputStream baos = null;
		DEROutputStream deros = null;
		baos = new ByteArrayOutputStream();
		deros = new DEROutputStream(baos);
		deros.writeObject(csr);
		String base64Csr = new String(Base64.encode(baos.toByteArray()));
		sb.append(BEGIN_CERT_REQ + "\n");
		for (int iCnt = 0; iCnt < base64Csr.length();) {
			int iLineLength = 0;
			if (iCnt + CERT_REQ_LINE_LENGTH > base64Csr.length()) {
				iLineLength = base64Csr.length() - iCnt;
			} else {
				iLineLength = CERT_REQ_LINE_LENGTH;
			}
			sb.append(base64Csr.substring(iCnt, iCnt + iLineLength)).append("\n");
			iCnt += CERT_REQ_LINE_LENGTH;
		}
		sb.append(END_CERT_REQ + "\n");
		deros.close();
		baos.close();
		return sb.toString();
	}

	private static Certificate getCSPK(byte[] csCert) throws IOException,
			InvalidKeyException {
		InputStream inStream = new ByteArrayInputStream(csCert);
		ASN1Sequence seq = null;
		ASN1InputStream aIn = new ASN1InputStream(inStream);

		try {
			seq = (ASN1Sequence) aIn.readObject();
			Certificate cert = Certificate.getInstance(seq);

			return cert;
		} finally {
			aIn.close();
		}
	}

	/**
	 * SM3withSM2 默认的用户者ID数据
	 */
	private static final byte[] DEFAULT_USERID = { 0x31, 0x32, 0x33, 0x34,
			0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
			0x38 };

	/**
	 * 验证SM2的签名
	 *
	 * @param csCert
	 *            签名证书，不支持公钥
	 * @param userId
	 *            用户ID，默认“1234567812345678”
	 * @param indata
	 *            要验签的源数据
	 * @param Signature
	 *            签名数据
	 * @return true 验证签名成功， false验证签名失败
	 */
	public boolean verifySM2Signature(byte[] csCert, byte[] userId,
			byte[] indata, byte[] Signature) throws TAException,
			InvalidKeyException, IOException {

		if (userId == null) {
			userId = DEFAULT_USERID;
		}
		if (indata == null) {
			Logger.appendError("Value of parameter indata Invalid, cannot be null.");
			throw new TAException("Value of parameter indata Invalid, cannot be null.");
		}
		if (Signature == null) {
			Logger.appendError("Value of parameter Signature Invalid, cannot be null.");
			throw new TAException("Value of parameter Signature Invalid, cannot be null.");
		}
		Certificate cert = getCSPK(csCert);
		byte[] pkeyDer = cert.getSubjectPublicKeyInfo().getPublicKeyData()
				.getBytes();
		byte[] publicKey = new byte[SM2DER_HEAD.length + 64];
		System.arraycopy(SM2DER_HEAD,0, publicKey, 0, SM2DER_HEAD.length);
		System.arraycopy(pkeyDer, pkeyDer.length - 64, publicKey,
				SM2DER_HEAD.length, 64);
		boolean result = hardLib.E6_verifyEccSignature(20, 7,
				userId, 1, Signature, indata, publicKey);
		return result;
	}

	/**
	 * 使用密钥对数据进行分块加密，块间依加密模式更新初始向量
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] initVector, byte[] inData) throws TAException {
		int encMode = 0;
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		String[] algs = transformation.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", new Object[] { transformation });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
		}
		if ((algs[0].endsWith("AES") && attrib.keyAlg != 'N'
				&& attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
				|| (algs[0].endsWith("SM4") && attrib.keyAlg != 'R')
				|| (algs[0].endsWith("SM7") && attrib.keyAlg != 'Q')
				|| (algs[0].endsWith("SM1") && attrib.keyAlg != 'P')
				|| (algs[0].endsWith("DES") && attrib.keyAlg != 'Z'
						&& attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", new Object[] { algs[0], keyIndex });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0],
					keyIndex);
		}
		if (algs[1].equals("ECB")) {
			encMode = 0;
		} else if (algs[1].equals("CBC")) {
			encMode = 1;
		} else if (algs[1].equals("CFB")) {
			encMode = 2;
		} else if (algs[1].equals("OFB")) {
			encMode = 3;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", new Object[] { algs[1] });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if (padMode == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", new Object[] { algs[2] });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		byte[] inBlock = null;
		byte[] outBlock = null;

		int offset = 0;

		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		byte[] outData = new byte[inData.length + initVector.length + 16];
		initVector = initVector.clone(); // chaining updates a copy, not the caller's IV
		while (inData.length - offset > maxBlockSize) {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.NONE.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			switch (encMode) {
			case 1:
			case 2:
				System.arraycopy(outBlock, outBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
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
		int paddingMode = Driver.PaddingMode.getObject(algs[2]).getValue();
		if ((encMode == 3 || encMode == 2)
				&& paddingMode == Driver.PaddingMode.NONE.getValue()) {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.PKCS_5.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		} else {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					paddingMode, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}

	/**
	 * 使用密钥对数据进行加密，使用全零初始向量
	 *
	 * @param keyIndex
	 *            使用的密钥索引
	 * @param transformation
	 *            使用的加密算法/模式/填充方式
	 * @param deriveFactor
	 *            密钥分散因子
	 * @param sessionKeyFlag
	 *            会话密钥标识
	 * @param sessionKeyFactor
	 *            会话密钥协商因子
	 * @param inData
	 *            待加密的数据信息
	 * @return 加密的数据
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] inData) throws TAException {
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		byte[] initVector = null;
		switch (attrib.keyAlg) {
		case 'Z':
		case 'X':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferEncrypt(keyIndex, transformation, deriveFactor,
				sessionKeyFlag, sessionKeyFactor, initVector, inData);
	}

	/**
	 * 使用密钥对数据进行分块解密，块间依加密模式更新初始向量
	 */
	public byte[] bufferDecrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] initVector, byte[] inData) throws TAException {
		int encMode = 0;
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		String[] algs = transformation.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", new Object[] { transformation });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
		}
		if ((algs[0].endsWith("AES") && attrib.keyAlg != 'N'
				&& attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
				|| (algs[0].endsWith("SM4") && attrib.keyAlg != 'R')
				|| (algs[0].endsWith("SM1") && attrib.keyAlg != 'P')
				|| (algs[0].endsWith("SM7") && attrib.keyAlg != 'Q')
				|| (algs[0].endsWith("DES") && attrib.keyAlg != 'Z'
						&& attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", new Object[] { algs[0], keyIndex });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0],
					keyIndex);
		}
		if (algs[1].equals("ECB")) {
			encMode = 0;
		} else if (algs[1].equals("CBC")) {
			encMode = 1;
		} else if (algs[1].equals("CFB")) {
			encMode = 2;
		} else if (algs[1].equals("OFB")) {
			encMode = 3;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", new Object[] { algs[1] });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);

		if (padMode == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", new Object[] { algs[2] });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
		}
		byte[] inBlock = null;
		byte[] outBlock = null;
		int offset = 0;

		if (maxBlockSize < inData.length) {
			inBlock = new byte[maxBlockSize];
		} else {
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		byte[] outData = new byte[inData.length + initVector.length + 16];
		initVector = initVector.clone(); // chaining updates a copy, not the caller's IV
		while (inData.length - offset > maxBlockSize) {
			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.NONE.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			switch (encMode) {
			case 1:
				System.arraycopy(inBlock, inBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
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
		if ((encMode == 3 || encMode == 2)
				&& padMode.getValue() == Driver.PaddingMode.NONE.getValue()) {
			byte[] tmpBlock = new byte[(inBlock.length + initVector.length - 1)
					/ initVector.length * initVector.length];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);

			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					padMode.getValue(), Forms.byteToHexString(initVector),
					tmpBlock);
			if (outBlock != null) {
				System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
				offset += inBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		} else {
			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					padMode.getValue(), Forms.byteToHexString(initVector),
					inBlock);
			if(outBlock!=null){
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}

	}

	/**
	 * 使用密钥对数据进行解密，使用全零初始向量
	 *
	 * @param keyIndex
	 *            使用的密钥索引
	 * @param transformation
	 *            使用的解密算法/模式/填充方式
	 * @param deriveFactor
	 *            密钥分散因子
	 * @param sessionKeyFlag
	 *            会话密钥标识
	 * @param sessionKeyFactor
	 *            会话密钥协商因子
	 * @param inData
	 *            待解密的数据信息
	 * @return 解密出数据
	 */
	public byte[] bufferDecrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] inData) throws TAException {
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		byte[] initVector = null;
		switch (attrib.keyAlg) {
		case 'Z':
		case 'X':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferDecrypt(keyIndex, transformation, deriveFactor,
				sessionKeyFlag, sessionKeyFactor, initVector, inData);
	}

/**
 * Wraps HardLib: each method checks some arguments, adjusts a few values and forwards them to the
 * device call.
 */
	
	//用对称密钥分段加密数据块，initVector在分段间被更新
	public byte[] bufferEncrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] initVector,byte[] inData)throws TAException {
		int encMode = 0;
		// The first key character selects the algorithm family checked below; an empty key throws
		// StringIndexOutOfBoundsException.
		char keyAlg = key.charAt(0);
		
		//检查参数
		String[] algs= transformation.toUpperCase().split("/");
		// transformation has the form algorithm/mode/padding and is upper-cased before parsing;
		// fields past the third are ignored.
		if(algs.length<3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Not enough Algument in provider<>",transformation);
		}

		// endsWith lets prefixed names such as "3DES" match DES. Algorithm names outside these
		// five are not matched against the key letter here.
		if( (algs[0].endsWith("AES") && (keyAlg!='N' && keyAlg!='M' && keyAlg!='L')) ||
			(algs[0].endsWith("SM4") && (keyAlg!='R') ) ||
			(algs[0].endsWith("SM1") && keyAlg!='P')    ||
			(algs[0].endsWith("SM7") && keyAlg!='Q')    ||
			(algs[0].endsWith("DES") && (keyAlg!='Z' && keyAlg!='X' && keyAlg!='Y'))
		  ) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
		}
		
		if(algs[1].equals("ECB"))
		{
			encMode = 0;
		}
		else if(algs[1].equals("CBC"))
		{
			encMode = 1;	
		}			
		else if(algs[1].equals("CFB"))
		{
			encMode = 2;	
		}			
		else if(algs[1].equals("OFB"))
		{
			encMode = 3;	
		}
		else
		{	Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
		}		
		PaddingMode padMode = PaddingMode.getObject(algs[2]);
		if(padMode == null)
		{	Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
		}	
			
		if(inData == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
		}	

		byte[] inBlock =  null; 
		byte[] outBlock = null; 
		int offset = 0;
		
		if(maxBlockSize < inData.length){
			inBlock = new byte[maxBlockSize];
		}else{
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		
		// Room for the input plus one IV length and 16 more bytes, so padding added to the last
		// chunk fits.
		byte[] outData = new byte[inData.length+initVector.length+16];
		initVector = initVector.clone(); // chaining updates a copy, not the caller's IV
		// Only full maxBlockSize chunks are sent in the loop, without padding; the last 1 to
		// maxBlockSize bytes (none for empty input) go to the padded call after it. For 10000
		// bytes: chunks at 0 and 4096, then a 1808-byte tail.
		while(inData.length- offset > maxBlockSize)
		{
			// keyType is a hexadecimal string, so "0A" is sent as 10; a non-hex value throws
			// NumberFormatException.
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor, PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
			switch(encMode){
			case 1:
			case 2:
				// In CBC and CFB the next chunk chains from the last ciphertext block just
				// produced.
				System.arraycopy(outBlock, outBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// In OFB, plaintext XOR ciphertext of the last block is the keystream block, which
				// becomes the IV for the next chunk. ECB leaves initVector untouched.
				int o = inBlock.length-initVector.length;
				for(int i = 0;i<initVector.length;i++){
					initVector[i] = (byte)((inBlock[o+i]^outBlock[o+i])&0xFF);
				}
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			// The buffer is reallocated only when fewer than maxBlockSize bytes remain; otherwise
			// the same array is refilled.
			if(maxBlockSize > inData.length- offset){
				inBlock = new byte[inData.length- offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		int  paddingMode = PaddingMode.getObject(algs[2]).getValue();
		// Stream modes without padding: the device is asked for PKCS_5 so it accepts a partial
		// last block, and the result is then cut back to inData.length, since CFB and OFB
		// ciphertext is as long as its plaintext. For 4100 bytes the loop encrypts 4096, the
		// 4-byte tail comes back as 16 bytes, and 4100 are returned.
		if((encMode ==3 || encMode ==2) && paddingMode == PaddingMode.NONE.getValue())//OFB或CFB模式 无填充
		{
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.PKCS_5.getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			byte[] ret= new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		}
		else
		{
			outBlock = hardLib.S3_symmEncryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,paddingMode, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;


			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}

	}

	public byte[] bufferEncrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] inData)throws TAException {
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		// Without an IV a zero IV is used: 8 bytes for keys starting with Z, X, Y or Q, 16 bytes
		// for all others.
		switch(keyAlg){
		case 'Z':
		case 'X':
		case 'Q':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		
		return bufferEncrypt(keyType,key,transformation,deriveFactor,sessionKeyFlag,sessionKeyFactor,initVector,inData);
	}

	//用对称密钥分段解密数据块，initVector在分段间被更新
	public byte[] bufferDecrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] initVector,byte[] inData)throws TAException {
		int encMode = 0;
		char keyAlg = key.charAt(0);
		//检查参数
		String[] algs= transformation.toUpperCase().split("/");
		if(algs.length<3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>",transformation);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,"Not enough Algument in provider<>",transformation);
		}

		if( (algs[0].endsWith("AES") && (keyAlg!='N' && keyAlg!='M' && keyAlg!='L')) ||
			(algs[0].endsWith("SM4") && (keyAlg!='R') ) ||
			(algs[0].endsWith("SM1") && keyAlg!='P')    ||
			(algs[0].endsWith("SM7") && keyAlg!='Q')    ||
			(algs[0].endsWith("DES") && (keyAlg!='Z' && keyAlg!='X' && keyAlg!='Y'))
		  ) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Algument<%s> not match to key<%s>", algs[0],key);
		}
		
		
		if(algs[1].equals("ECB"))
		{
			encMode = 0;
		}
		else if(algs[1].equals("CBC"))
		{
			encMode = 1;	
		}			
		else if(algs[1].equals("CFB"))
		{
			encMode = 2;	
		}			
		else if(algs[1].equals("OFB"))
		{
			encMode = 3;	
		}	
		else
		{
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,"Encrypt Mode <%s> Invalid.",algs[1]);
		}
		
		PaddingMode padMode = PaddingMode.getObject(algs[2]);
		if(padMode == null)
		{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Padding Mode <%s> Invalid.",algs[2]);
		}	
			
		if(inData == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,"Invalid null parameter for inData.");
		}		

	
		byte[] inBlock =  null; 
		byte[] outBlock = null; 
		int offset = 0;
		
		if(maxBlockSize < inData.length){
			inBlock = new byte[maxBlockSize];
		}else{
			inBlock = new byte[inData.length];
		}
		System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		
		byte[] outData = new byte[inData.length+initVector.length+16];
		initVector = initVector.clone(); // chaining updates a copy, not the caller's IV
		// The loop runs while more than maxBlockSize remain; the rest goes to the final call with
		// the requested padding. For 10000 bytes: chunks at 0 and 4096, then a 1808-byte tail.
		while(inData.length- offset > maxBlockSize)
		{
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
			switch(encMode){
			case 1:
				// In decryption CBC and CFB chain from the last ciphertext block of the input
				// chunk, not of the output.
				System.arraycopy(inBlock, inBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length-initVector.length, initVector, 0, initVector.length);
				break;
			case 3:
				// As in encryption, plaintext XOR ciphertext of the last block gives the keystream
				// block used as the next IV.
				int o = inBlock.length-initVector.length;
				for(int i = 0;i<initVector.length;i++){
					initVector[i] = (byte)((inBlock[o+i]^outBlock[o+i])&0xFF);
				}
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			
			if(maxBlockSize > inData.length- offset){
				inBlock = new byte[inData.length- offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		
		// Stream modes without padding: the tail is zero-filled up to whole IV-length blocks so
		// the device gets complete blocks, and only the tail's own length of plaintext is kept. A
		// 20-byte tail with a 16-byte IV is sent as 32 bytes and 20 go into the result.
		if((encMode ==3 || encMode ==2) && padMode.getValue() == PaddingMode.NONE.getValue())//OFB或CFB模式 无填充
		{
			int blockSize = initVector.length;
			byte[] tmpBlock = new byte[((inBlock.length+blockSize-1)/blockSize)*blockSize];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
			
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,padMode.getValue(), Forms.byteToHexString(initVector), tmpBlock);
			System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
			offset += inBlock.length;
			
			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
		else
		{
			outBlock = hardLib.S4_symmDecryptData(encMode,Integer.valueOf(keyType,16),key,deriveFactor, sessionKeyFlag,sessionKeyFactor,PaddingMode.getObject(algs[2]).getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;


			// Padding may shrink or grow the last chunk, so the result is trimmed to the bytes
			// actually written.
			byte[] ret= new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}

	public byte[] bufferDecrypt(String keyType,String key,String	transformation,String deriveFactor,int sessionKeyFlag,String sessionKeyFactor,byte[] inData)throws TAException {
		char keyAlg = key.charAt(0);
		byte[] initVector = null;
		// Zero IV as for encryption: 8 bytes for SM7 and DES keys.
		switch(keyAlg){
		case 'Z':
		case 'X':
		case 'Q':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferDecrypt(keyType,key,transformation,deriveFactor,sessionKeyFlag,sessionKeyFactor,initVector,inData);
	}
	
	//===================================主密钥及用户密钥接口======M0-M9=================================
	/**
	 * 产生主密钥
	 * @param keyIndex						- 密钥索引值，范围为1~64
	 * @param keyType						- 密钥类型，范围为1~3，1：KGC主签名公钥2：KGC主加密公钥3：KGC主密钥
	 * @param modularLength					- 密钥模长，其值必须为：256
	 * @param keyTag						- 密钥标签，长度为0~16
	 * @return								- 设备返回的密钥数据
	 * @throws TAException 
	 */
	public List<byte[]> generateMainKey(int keyIndex,int keyType,int modularLength,String keyTag) throws TAException{
		// Checks run in this order and the first failure is thrown before the device is called.
		if (keyIndex > 64 || keyIndex < 1)
		{
			Logger.appendError("Value of parameter keyIndex <%d> Invalid.", keyIndex);
			throw new TAException("Value of parameter keyIndex <%d> Invalid.", keyIndex);
		}
		else if (keyType > 3 || keyType < 1)
		{
			Logger.appendError("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'.", keyType);
			throw new TAException("Value of parameter keyType <%d> Invalid,'1' or '2' or '3'", keyType);
		}
		else if (modularLength != 256)
		{
			Logger.appendError("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
			throw new TAException("Value of parameter modularLength <%d> Invalid,modularLength is 256", modularLength);
		}
		else if (keyTag.length() > 16 || keyTag.length() < 0)
		{
			Logger.appendError("Length of parameter keyTag <%d> Invalid, between '0' and '16' ", keyTag.length());
			throw new TAException("Length of parameter keyTag <%d> Invalid,between '0' and '16'", keyTag.length());
		}
		
		List<byte[]> result = hardLib.M0_generateMainKey(keyIndex,keyType,modularLength,keyTag);
		return result;
	}

	/*********************************************************************************
	 * 生成用户私钥
	 * @param keyType						- 用于生成的密钥类型
	 * @param userMainPublicKeyIndex		- 采用的KGC主非对称公钥索引
	 * @param userMainSignaturePublicKeyModelLength   - 采用的KGC主非对称公钥模长（签名）
	 * @param userSignMainPublicKey			- 采用的KGC主非对称公钥（签名），为null时按空数据传入
	 * @param userEcnPublicKeyModelLength   - 采用的KGC主非对称公钥模长（加密）
	 * @param userEcnPublicKey				- 采用的KGC主非对称公钥（加密）
	 * @param KGCEncMode					- KGC加密模式
	 * @param systemMainKeyIndex			- 用于生成的系统主密钥索引
	 * @param userId						- 用户的标识ID
	 * @param userPrivateIndex				- 储存用户私钥的索引值
	 * @param userPrivateTab				- 导出私钥标签
	 * @return								- 设备返回的用户密钥数据
	 * @throws TAException 
	 */
	public List<byte[]> generateUserPrivateKey(int keyType,int userMainPublicKeyIndex,int userMainSignaturePublicKeyModelLength,byte[] userSignMainPublicKey,int userEcnPublicKeyModelLength,byte[] userEcnPublicKey,int KGCEncMode,int systemMainKeyIndex,byte[] userId,int userPrivateIndex,String userPrivateTab) throws TAException {
		
		// A null key is sent as a zero-length field rather than passed on as null.
		if(userSignMainPublicKey == null)
		{
			userSignMainPublicKey = new byte[0];
		}
		List<byte[]> result = hardLib.M1_generateUserPrivateKey(keyType,userMainPublicKeyIndex,userMainSignaturePublicKeyModelLength,userSignMainPublicKey,userEcnPublicKeyModelLength,userEcnPublicKey,KGCEncMode,systemMainKeyIndex,userId,userPrivateIndex,userPrivateTab);
		return result;
	}

	/**
	 * 导入用户私钥
	 * @param keyType							- 密钥类型
	 * @param userEncMainPublicKeyIndex		  - 加密用户主公钥索引
	 * @param signPrivateProtectionStructure  - 签名私钥保护结构
	 * @param encPrivateProtectionStruture	  - 加密私钥保护结构
	 * @param userPrivateKeyIndex			  - 需要导入的用户私钥索引值，不大于256
	 * @param userPrivateKeyTab				  - 需要导入的用户私钥标签值
	 * @param KGCMainPublicKeyIndex 		  - KGC主公钥索引，大于64时按9999传入
	 * @param KGCKeyTab						  - KGC主公钥标签
	 * @return								-设备返回值
	 * @throws TAException 
	 */
	public int importUserPrivatKey(int keyType, int userEncMainPublicKeyIndex, byte[] signPrivateProtectionStructure, byte[] encPrivateProtectionStruture, int userPrivateKeyIndex, String userPrivateKeyTab, int KGCMainPublicKeyIndex, String KGCKeyTab) throws TAException {
		
		// The remap happens before the index check. Only the upper bound of userPrivateKeyIndex is
		// checked here.
		if(KGCMainPublicKeyIndex > 64)
		{
			KGCMainPublicKeyIndex = 9999;
		}
		if(userPrivateKeyIndex > 256)
		{	
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. ",userPrivateKeyIndex );
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of Parameter userPrivateKeyIndex <%d> Faild. ",userPrivateKeyIndex );
		}

		int result = hardLib.M2_importUserPrivatKey(keyType,userEncMainPublicKeyIndex,signPrivateProtectionStructure,encPrivateProtectionStruture,userPrivateKeyIndex,userPrivateKeyTab,KGCMainPublicKeyIndex,KGCKeyTab);			
		return result;
		
	}

	/**********************************************************************************
	 * 导出KGC主公钥
	 * @param keyIndex				- 密钥索引值
	 * @param keyType				- 密钥类型
	 * @return						- 设备返回的公钥数据
	 * @throws TAException 
	 */
	public List<byte[]> exportMainPublicKey(int keyIndex,int keyType) throws TAException {
		
		List<byte[]> result = hardLib.M3_exportMainPublicKey(keyIndex,keyType);				
		
		return result;
	}

	/*************************************************************************************
	 * 传输对称密钥时用KGC主加密公钥封装
	 * @param KGCMainPublicKeyIndex         - KGC主公钥索引
	 * @param KGCEcnPublicMainKeyModelLength- KGC主公钥模长
	 * @param KGCEcnMainPublicKey           - KGC主公钥
	 * @param acceptId                      - 接收方ID
	 * @param conversationKey               - 对称密钥标识
	 * @return								- 设备返回的封装结果
	 * @throws TAException 
	 */
	public List<Object> packageKey(int KGCMainPublicKeyIndex,int KGCEcnPublicMainKeyModelLength,byte[] KGCEcnMainPublicKey,byte[] acceptId,char conversationKey) throws TAException {
		
		List<Object> result = hardLib.M4_packageKey(KGCMainPublicKeyIndex,KGCEcnPublicMainKeyModelLength,KGCEcnMainPublicKey,acceptId,conversationKey);
		
		return result;
	}

	/************************************************************************
	 * 接收方用自身的私钥解封装由KGC主加密公钥封装的对称密钥
	 * @param userPrivateKey                    - 用户私钥
	 * @param acceptId                          - 接收方ID
	 * @param keyPackageStruture                - 待解封装的对称密钥结构
	 * @param conversationKey                   - 对称密钥标志
	 * @return									- 设备返回的解封装结果
	 * @throws TAException 
	 */
	public String[] disassemblyKey(int userPrivateKey,byte[] acceptId,byte[] keyPackageStruture,char conversationKey) throws TAException {

		String[] result = hardLib.M5_disassemblyKey(userPrivateKey, acceptId, keyPackageStruture, conversationKey);
		
		return result;
	}
	/*************************************************************************
	 * 用户私钥签名
	 * @param KGCSignMainPublicKeyIndex         - KGC主签名公钥索引
	 * @param KGCSignMainPublicKeyLength        - KGC主签名公钥长度
	 * @param KGCSignMainPublicKey              - KGC主签名公钥
	 * @param userSignPrivateIndex              - 用于签名的用户签名私钥索引值
	 * @param signData                          - 待签名数据
	 * @return                                  - 返回签名的数据
	 * @throws TAException 
	 */
	public byte[] signPrivate(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] signData)throws TAException { 
		
		byte[] result = hardLib.M6_signPrivateKey(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,userSignPrivateIndex,signData);
		return result;
	}

	public byte[] signPrivateEx(int KGCSignMainPublicKeyIndex, int KGCSignMainPublicKeyLength, byte[] KGCSignMainPublicKey, int userSignPrivateIndex, byte[] userSignPrivateKey, byte[] signData)throws TAException { 
		byte[] result = hardLib.M6(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,userSignPrivateIndex,userSignPrivateKey,signData);			
		return result;
	}	
	//扩展此接口,可使用外部密钥
	public byte[] signPrivateEx(Object KGCSignMainPublicKey, Object userSignPrivateKey, byte[] signData)throws TAException { 
		byte[] result = null;
		// Each key is given either as an Integer index or as a byte[] of key data. Key data is
		// sent with index 9999, public key data also with length 128, and the unused side is
		// passed as 0 or an empty array. Null or any other type for either argument throws
		// TAException.
		if(KGCSignMainPublicKey instanceof Integer){
			if(userSignPrivateKey instanceof Integer){
				result = hardLib.M6((Integer)KGCSignMainPublicKey,0,new byte[0],(Integer)userSignPrivateKey,new byte[0],signData);
			}else if(userSignPrivateKey instanceof byte[]){
				result = hardLib.M6((Integer)KGCSignMainPublicKey,0,new byte[0],9999,(byte[])userSignPrivateKey,signData);
			}else{
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
		}else if(KGCSignMainPublicKey instanceof byte[]){
			if(userSignPrivateKey instanceof Integer){
				result = hardLib.M6(9999,128,(byte[])KGCSignMainPublicKey,(Integer)userSignPrivateKey,new byte[0],signData);
			}else if(userSignPrivateKey instanceof byte[]){
				result = hardLib.M6(9999,128,(byte[])KGCSignMainPublicKey,9999,(byte[])userSignPrivateKey,signData);
			}else{
				Logger.appendError("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
				throw new TAException("Value of parameter userSignPrivateKey Invalid, it must be 'int' or 'byte[]'");
			}
		}else{
			Logger.appendError("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'");
			throw new TAException("Value of parameter KGCSignMainPublicKey Invalid, it must be 'int' or 'byte[]'");
		}
		return result;
	}	
	/****************************************************************************
	 * 验证用户私钥签名
	 * @param KGCSignMainPublicKeyIndex        - KGC主签名公钥索引
	 * @param KGCSignMainPublicKeyLength       - KGC主签名公钥长度
	 * @param KGCSignMainPublicKey             - KGC主签名公钥
	 * @param id                               - 签名者标识ID
	 * @param signData                         - 待签名数据
	 * @param verifySign                       - 签名数据
	 * @return                                 - 设备返回的验证结果
	 * @throws TAException 
	 */
	public int verifySignPrivate(int KGCSignMainPublicKeyIndex,int KGCSignMainPublicKeyLength,byte[] KGCSignMainPublicKey,byte[] id,byte[] signData,byte[] verifySign) throws TAException {
		
		int rc = hardLib.M7_verifySignPublicKey(KGCSignMainPublicKeyIndex,KGCSignMainPublicKeyLength,KGCSignMainPublicKey,id,signData,verifySign);
		return rc;
	}
	/************************************************************************************
	 * 使用KGC主加密公钥加密用户数据
	 * @param typeKey                          - 密钥类型
	 * @param KGCEncMainPublicKeyIndex         - KGC主加密公钥索引
	 * @param KGCEncMainPublicKeyLength        - KGC主加密公钥长度
	 * @param KGCEncMainPublicKey              - KGC主加密公钥
	 * @param id                               - 解密者标识ID
	 * @param encData                          - 需要被加密的数据
	 * @return                                 - 返回加密后密文
	 * @throws TAException 
	 */
	public byte[] encPublicKey(int typeKey,int KGCEncMainPublicKeyIndex,int KGCEncMainPublicKeyLength,byte[] KGCEncMainPublicKey,byte[] id,byte[] encData) throws TAException {
		
		byte[] result = hardLib.M8_encPublicKey(typeKey,KGCEncMainPublicKeyIndex,KGCEncMainPublicKeyLength,KGCEncMainPublicKey,id,encData);
		return result;
	}

	/**************************************************************************
	 * 用户私钥解密KGC主加密公钥加密的用户数据
	 * @param typeKey                          - 密钥类型
	 * @param userPrivateKeyIndex                    - 用于解密的用户私钥索引
	 * @param id								- 解密者标识ID
	 * @param cipher                           - 密文
	 * @return                                 - 返回解密后数据
	 * @throws TAException 
	 */
	public byte[] decPrivsteKey(int typeKey,int userPrivateKeyIndex,byte[] id,byte[] cipher) throws TAException {
		
		byte[] result = hardLib.M9_decPrivsteKey(typeKey,userPrivateKeyIndex,id,cipher);
		return result;
	}
	
	/**************************************************************************
	 * 用户私钥解密KGC主加密公钥加密的用户数据
	 * @param typeKey                          - 密钥类型
	 * @param userPrivateKeyIndex              - 用户私钥索引或私钥数据
	 * @param id								- 解密者标识ID
	 * @param cipher                           - 密文
	 * @return                                 - 返回解密后数据
	 * @throws TAException 
	 */
	public byte[] decPrivsteKeyEx(int typeKey,Object userPrivateKeyIndex,byte[] id,byte[] cipher) throws TAException {
		
		// userPrivateKeyIndex is passed on as it is, with no type check here.
		byte[] result = hardLib.M9(typeKey,userPrivateKeyIndex,id,cipher);		
		return result;
	}
	
	//数据转加密，srcKeyType按十六进制解析后与其余参数一起交给设备
	public byte[] S8_TransferEnc(int pubAlgType, Object priKey, int padd, int encAlgMode,String srcKeyType, Object srcKey, String deriveFactor,int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv,byte[] data)throws TAException {
	    byte[] rc = hardLib.S8_TransferEnc( pubAlgType,  priKey,  padd,  encAlgMode, Integer.valueOf(srcKeyType,16),  srcKey, deriveFactor, sessionKeyFlag,  sessionKeyFactor,  paddingFlag,  iv, data);

		return rc;
	}

// Wrapper methods that check arguments and forward calls to the hardware library for device file storage, symmetric and asymmetric key transfer and export, ECC and RSA encryption, signing and verification, blockchain key derivation, and PIN offset handling.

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
				rsaPublicKey = (byte[])RsaPublicKey;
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
			if(((Integer)proKey) > MAXINDEX_KEYTABLE || ((Integer)proKey) < MININDEX_KEYTABLE)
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
			if(((Integer)proKey) > MAXINDEX_KEYTABLE || ((Integer)proKey) < MININDEX_KEYTABLE)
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

/**
 * Thin parameter-checking layer over HardLib. Every public method ends in a hardLib call, so
 * validation must finish before that call; each check logs through Logger and then throws the same
 * TAException code.
 */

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
		char algFlag = 0x00;
		// For an index key, the block size comes from the first character of the second field read
		// back for that index. For a ciphertext key, it comes from the key string's own first
		// character.
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((Integer) key);
			algFlag = KG.get(1).charAt(0);

		} else if (key instanceof String) {
			algFlag = ((String) key).charAt(0);
		}
		int keySize = 0;
		// Block sizes are in hex characters, not bytes: 16 characters for X, Y and Z, and 32 for
		// P, Q, R and any other flag.
		switch (algFlag) {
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
		String xored = macData.substring(0, keySize);
		String block = "";
		for (int i = 1; i < macData.length() / keySize; i++) {
			block = macData.substring(i * keySize, (i + 1) * keySize);
			xored = StringUtils.hexStrXOR(xored, block);
		}
		String ret = null;
		// Only flag 'Z' passes 0 as the third argument; every other flag passes 1.
		if (algFlag != 'Z') {
			// Sends the bytes of the hex text itself, not the binary it spells.
			ret = hardLib.calculateMAC_MU(0, 1, 1, 0, key, "", xored.getBytes());
		} else {
			ret = hardLib.calculateMAC_MU(0, 1, 0, 0, key, "", xored.getBytes());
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
		bytes.writeBytes(SM2DER_HEAD);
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

/**
 * Every method converts the protect key type with KeyUtil.getKeyType, parses the result as hex,
 * and hands the work to hardLib. If the converted type is not valid hex, Integer.parseInt throws
 * NumberFormatException before any device call.
 */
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
		char algFlag = '\0';
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((int)key);
			// The algorithm flag is the first character of the second field of the stored key
			// info.
			algFlag = KG.get(1).charAt(0);
		} else if(key instanceof String){
			// For a ciphertext key the first character is the flag. An empty String throws
			// StringIndexOutOfBoundsException here.
			algFlag = ((String)key).charAt(0);
		}
		
		int keySize = 0;
		// P, Q, R and any unknown flag align to 32; X, Y and Z align to 16.
		switch(algFlag){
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
		if (algFlag == 'Z') {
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
		
		char algFlag = '\0';
		if (key instanceof Integer) {
			ArrayList<String> KG = hardLib.KG_readKeyInfo((int)key);
			algFlag = KG.get(1).charAt(0);
		} else if(key instanceof String){
			algFlag = ((String)key).charAt(0);
		}
		
		int keySize = 0;
		switch(algFlag){
		case 'P' : case 'Q' : case 'R' :  
			keySize = 32; break;
		case 'X' : case 'Y' : case 'Z' :  
			keySize = 16; break;
		default: 
				keySize = 32; break;
		}
		
		// 长度已对齐时直接使用原数据，否则补零对齐
		byte[] middle = macData;
		// keySize counts hex characters, as in the hex overload, so half of it is the block in
		// bytes. Example: 20 bytes with keySize 16 (8 bytes) gives len = 4, a 24-byte copy whose
		// last 4 bytes stay zero because Java zero-fills new arrays.
		keySize /= 2;
		if (macData.length%keySize!=0) {
			int len = keySize - macData.length%keySize;
			middle = new byte[macData.length+len]; 
			System.arraycopy(macData, 0, middle, 0, macData.length);
		}
		
		String ret = null;
		if (algFlag == 'Z') {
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
