/*
 * Converts caller strings to byte records by a data-type flag and back again. Card IDs (0x11),
 * phone numbers (0x21) and account numbers (0x23) become packed hex bytes. Flag 0x51 yields no
 * data, and any other flag uses charset bytes. transformEnc fills a ResultDataInfo, dataAssemble
 * frames it as flag byte, length byte and payload, and dataSeparation reverses that framing for
 * transformDec. A second layout, built by returnDataPackage and read by returnDataSeparation,
 * carries a flag byte, a two-byte big-endian KI, a KA byte and the ciphertext, and
 * returnDataAssemble Base64-encodes it.
 */
package cn.torbenia.hsmApi.generalCloud;

import cn.torbenia.kits.Forms;
import org.bouncycastle.util.encoders.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 数据格式转换和信息封装解析类
 *
 */
public class DataTransform {
	/**
	 * 默认字符集
	 */
	private static final String defaultcharSet = "UTF-8";

	/**
	 * <p>
	 * 功能描述:外部传入明文数据格式转换
	 * 
	 * @param dataFlag
	 *            数据类型标识
	 * @param data
	 *            数据
	 * @return 封装后的数据明文结构
	 */
	public static ResultDataInfo transformEnc(int dataFlag, String data) {

		// UTF-8 is a standard Java charset, so in practice null here comes from flag 0x51.
		try {
			return transformEnc(dataFlag, data, defaultcharSet);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * <p>
	 * 功能描述:外部传入明文数据格式转换
	 * 
	 * <pre>
	 * 数据格式按照如下进行转换
	 * 身份证号 	         国家标准(数字用1到9的16进制代替,X用F代替,x用E代替)
	 * 手机号，账号 	         16进制
	 * 地址   	            charset指定的字符串
	 * 密码                 不转换，返回null
	 *      其他                charset指定的字符串
	 * </pre>
	 * 
	 * @param dataFlag
	 *            数据类型标识
	 * @param data
	 *            数据
	 * @param charset
	 *            字符集编码
	 * @return 根据指定的数据类型和字段的字符串进行转换以后的数据结构
	 * @throws UnsupportedEncodingException
	 *             数据不支持的异常
	 */
	public static ResultDataInfo transformEnc(int dataFlag, String data, String charset) throws UnsupportedEncodingException {
		byte[] bytes = null;

		ResultDataInfo dataInfo = new ResultDataInfo();
		// len keeps the character count before padding, which transformDec needs to strip the pad.
		// Example: phone 13812345678 has 11 chars, is padded to 012 digits, packs into 6 bytes and
		// decodes to 12 hex chars. substring(1) then restores 11.
		int len = data.length();
		dataInfo.setDataFlag(dataFlag);
		dataInfo.setLen(len);
		switch (dataFlag) {
		case 0x11: {
			// X and x become F and E so the ID is valid hex; odd-length IDs get no padding in this
			// case.
			data = data.replaceAll("X", "F");
			data = data.replaceAll("x", "E");
			bytes = Forms.hexStringToByteArray(data);
		}
			break;
		case 0x21: {
			// 长度为奇数时左补0
			if (data.length() % 2 != 0) {
				data = "0" + data;
			}
			bytes = Forms.hexStringToByteArray(data);
		}
			break;
		case 0x23: {
			// 长度为奇数时左补0
			if (data.length() % 2 != 0) {
				data = "0" + data;
			}
			bytes = Forms.hexStringToByteArray(data);
		}
			break;
		case 0x41: {
			// 字符串转成字符串格式byte[]
			bytes = data.getBytes(charset);
		}
			break;
		case 0x51: {
			// 密码不做转换
			bytes = null;
		}
			break;
		default: {
			// 其他类型都是字符串格式byte[]
			bytes = data.getBytes(charset);
		}
			break;
		}

		// For 0x51 the whole method returns null rather than a record with empty data.
		if (bytes == null){
			return null;
		}
			

		dataInfo.setData(bytes);
		return dataInfo;

	}

	/**
	 * <p>
	 * 功能描述:外部传入密文数据格式转换
	 * 
	 * @param dataFlag
	 *            数据标识
	 * @param data
	 *            数据
	 * @return 设置好的内部结构
	 */
	public static ResultDataInfo packageformEnc(int dataFlag, byte[] data) {

		ResultDataInfo dataInfo = new ResultDataInfo();
		// data.length is read first, so null data throws NullPointerException.
		int len = data.length;
		dataInfo.setDataFlag(dataFlag);
		dataInfo.setLen(len);
		
		// Flags below 0x70 return null.
		if (dataFlag < 0x70) {
			return null;
		}

		dataInfo.setData(data);
		return dataInfo;

	}

	/**
	 * <p>
	 * 功能描述:内部明文数据转换为外部传入明文数据格式转换
	 * 
	 * @param resultDataInfo
	 *            数据明文结构
	 * @return 拼装的字符串
	 */
	public static String transformDec(ResultDataInfo resultDataInfo) {

		try {
			return transformDec(resultDataInfo, defaultcharSet);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 功能描述:内部明文数据转换为外部传入明文数据格式
	 * 
	 * @param resultDataInfo
	 *            数据明文
	 * @param charset
	 *            字符集编码
	 * @return 根据指定的数据类型转换以后的字符串
	 * @throws UnsupportedEncodingException
	 *             数据不支持的异常
	 */
	public static String transformDec(ResultDataInfo resultDataInfo, String charset) throws UnsupportedEncodingException {

		String sResult = null;
		int dataFlag = resultDataInfo.getDataFlag();
		int len = resultDataInfo.getLen();
		byte[] data = resultDataInfo.getData();
		// 0x51 yields null; unlisted flags decode the bytes with the charset.
		switch (dataFlag) {
		case 0x11: {
			sResult = Forms.byteToHexString(data);
			sResult = sResult.replaceAll("F", "X");
			sResult = sResult.replaceAll("E", "x");
		}
			break;
		case 0x21: {
			// 16进制转换为16进制字符串
			sResult = Forms.byteToHexString(data);
			// 去掉补位的前导0
			if (sResult.length() != len) {
				// Drops the leading pad digit using the original length; see the 11-digit example
				// in transformEnc.
				sResult = sResult.substring(sResult.length() - len);
			}

		}
			break;
		case 0x23: {
			// 16进制转换为16进制字符串
			sResult = Forms.byteToHexString(data);
			// 去掉补位的前导0
			if (sResult.length() != len) {
				sResult = sResult.substring(sResult.length() - len);
			}
		}
			break;
		case 0x41: {
			// 字符集
			sResult = new String(data, charset);
		}
			break;
		case 0x51: {
			// 密码不做转换
			sResult = null;
		}
			break;
		default: {
			sResult = new String(data, charset);
		}
			break;
		}

		return sResult;
	}

	/**
	 * 数据组装数据字段的信息表示:数据标识(1),数据长度(1),数据
	 * @param dataInfo 数据封装结构
	 * @return 数据的拼装以后的结果
	 */
	public static byte[] dataAssemble(ResultDataInfo dataInfo) {
		// A null record, such as the one transformEnc returns for 0x51, gives null here too.
		if (dataInfo == null) {
			return null;
		}

		int flag = dataInfo.getDataFlag();
		int len = dataInfo.getLen();
		byte[] bMsg = dataInfo.getData();
		// Missing data becomes an empty payload with length 0, producing a 2-byte frame.
		if (bMsg == null) {
			bMsg = new byte[0];
			len = 0;
		}
		// Only the low byte of the flag and of len is kept, so a length of 300 is stored as 44.
		byte[] msg = new byte[2 + bMsg.length];

		// 设置数据标识
		msg[0] = (byte) (flag & 0xff);
		// 设置数据长度
		msg[1] = (byte) (len & 0xff);
		System.arraycopy(bMsg, 0, msg, 2, bMsg.length);
		return msg;
	}

	/**
	 * <p>
	 * 功能描述:数据信息封装，对返回密文添加 KI KA，返回base64
	 * 
	 * @param data
	 *            返回的密文
	 * @param keyIndex  密钥的索引
	 * @param KA  密钥的算法信息
	 * @param dataFlag  数据标志
	 * @return 封装后数据的base64字符串
	 */
	public static String returnDataAssemble(byte[] data, int keyIndex, byte KA, int dataFlag) {
		byte[] finalResult = returnDataPackage(data, keyIndex, KA, dataFlag);
		return Base64.toBase64String(finalResult);

	}

	/*
	 * 返回数据结构 1字节数据标识 2字节密钥索引 1字节密钥算法 密文
	 */
	public static byte[] returnDataPackage(byte[] data, int keyIndex, byte KA, int dataFlag) {
		// keyIndex keeps only its low 16 bits in bytes 1 and 2.
		byte[] finalResult = new byte[4 + data.length];

		finalResult[0] = (byte) (dataFlag & 0xff);

		byte[] KI = convertIntToByteArray(keyIndex);
		System.arraycopy(KI, 0, finalResult, 1, KI.length);
		finalResult[3] = KA;
		System.arraycopy(data, 0, finalResult, 4, data.length);

		return finalResult;
	}

	public static ResultDataInfo returnDataSeparation(byte[] returnData) {
		// Inputs shorter than 4 bytes return null; exactly 4 bytes give empty data.
		if (returnData == null || returnData.length < 4) {
			return null;
		}
		ResultDataInfo dataInfo = new ResultDataInfo();
		byte[] KI = new byte[2];
		System.arraycopy(returnData, 1, KI, 0, KI.length);
		dataInfo.setKI(convertByteArrayToInt(KI));
		// A byte at or above 0x80 sign-extends, so KA becomes a char in the range 0xFF80 to
		// 0xFFFF.
		char KA = (char) (returnData[3]);
		dataInfo.setKA(KA);
		dataInfo.setDataFlag((returnData[0] & 0xff));
		byte[] data = new byte[returnData.length - 4];
		System.arraycopy(returnData, 4, data, 0, data.length);
		dataInfo.setData(data);

		return dataInfo;
	}

	/**
	 * 数据分离
	 * 
	 * @param inData
	 *            需要分离的数据
	 * @return 返回分离后的数据结构
	 */
	public static ResultDataInfo dataSeparation(byte[] inData) {

		ResultDataInfo dataInfo = new ResultDataInfo();
		// Flag and length are read as signed bytes, so 0x80 and above come out negative. Input
		// shorter than 2 bytes throws ArrayIndexOutOfBoundsException.
		dataInfo.setDataFlag(inData[0]);
		int len = inData[1];
		dataInfo.setLen(len);
		byte[] bResult = new byte[inData.length - 2];
		System.arraycopy(inData, 2, bResult, 0, bResult.length);
		dataInfo.setData(bResult);
		return dataInfo;
	}

	private static int convertByteArrayToInt(byte[] b) {
		int value = 0;
		int high = 0;
		// Big-endian: byte 0 is the high byte, e.g. {0x01,0x02} gives 258.
		value = b[1] & 0xff;
		high = b[0] & 0xff;
		value = value | (high << 8);
		return value;
	}

	private static byte[] convertIntToByteArray(int number) {
		int temp = number;
		byte[] b = new byte[2];
		// The loop runs only for i=3 and i=2, writing b[1] then b[0]; 258 gives {0x01,0x02}.
		for (int i = 3; i >= 0 && i > 1; i--) {
			b[i - 2] = new Integer(temp & 0xff).byteValue();// 低字节存放在后一个位置
			temp = temp >> 8; // 向右移8位
		}
		return b;
	}

}
