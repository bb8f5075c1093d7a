/*
 * Runs one AES-GCM encryption on the HSM from a command-line entry point. It builds a
 * configuration string with a logger section and one host section, then obtains the client through
 * getInstance. It encrypts a short plaintext under an enciphered 128-bit key, using a fixed
 * 12-byte IV and asking for a 16-byte tag, and prints the three parts of the result.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

import java.util.ArrayList;

public class AesGcmEncAndDec {
	public static void main(String[] args) throws TAException {

		String strConfig = "";
		String logpath = "./";
		// The hsm.host system property, for example -Dhsm.host=..., replaces the built-in host, so
		// the demo can target another device without editing code.
		String host = System.getProperty("hsm.host", "192.168.19.21");
		String timeout = "30";

		strConfig += "{[LOGGER];logsw=error;logPath=" + logpath + ";";
		strConfig += "[HOST 1];";
		strConfig += "hsmModel=" + "SJJ1310" + ";";
		strConfig += "host=" + host + ";";
		strConfig += "port=" + 8018 + ";";
		strConfig += "linkNum=" + -2040 + ";";
		strConfig += "timeout=" + timeout + ";";
		strConfig += "}";

		// getInstance reads strConfig, so every section, including the closing brace, has to be
		// appended before this call.
		hsmGeneralFinance api = hsmGeneralFinance.getInstance(strConfig);
		// 明文
		String str = "test";
		// 密钥类型
		String keyType = "00A";
		// 128位密文密钥
		String symmKey1 = "L41140E193FE641396091C100DE30712B";
		// 密文密钥
		String symmKey2 = "NF8EB0A98C2415C3FE4B8523BBC5A1CA6FEDBA7FB8133551A2CEF042DD6203830";
		// 密文密钥
		String symmKey3 = "R05BFBA9D3E5C4B414EC2F201535428BE";

		// The 24 hex digits encode 12 bytes, which matches the ivByteLen of 12 passed alongside
		// it.
		String iv = "9925992FD4D9FF820C3CF67F";
		// 传入数据
		byte[] inData = str.getBytes();
		// 附加数据
		byte[] add = new byte[1];
		// 标签tag值字节长度
		int tagByteLen = 16;
		// 密文的填充模式
		int padding = 1;
		// 密钥矢量IV或随机数长度
		int ivByteLen = 12;
		// 明文加密密钥标识
		int encKeyTypeA = 0;
		// 加密明文密钥密文(HEX)
		String encipheredKeyA = "";
		// 加密明文密钥所用公钥长度
		int devKeyTypeA = 0;
		// 加密明文密钥所用公钥密文
		String devKeyValueA = "";
		/*
		 * 128AES算法
		 */
		ArrayList<byte[]> encData11 = api.AES_GCM_Enc(encKeyTypeA, keyType,
				symmKey1, encipheredKeyA, devKeyTypeA, devKeyValueA, inData,
				padding, 0, ivByteLen, iv, add, tagByteLen);
		// The result list is read by position: element 0 is printed as the ciphertext, element 1
		// as the IV and element 2 as the tag. A list with fewer than three elements would throw
		// IndexOutOfBoundsException here or on the lines below.
		String encResult11 = Forms.byteToHexString(encData11.get(0));
		System.out.println("16进制字符串输出对称加密结果：128位密钥：" + encResult11);
		System.out
				.println("16进制字符串输出对称加密结果：12字节IV：" + Forms.byteToHexString(encData11.get(1)));

		System.out.println("16进制字符串输出对称加密结果：16字节tag：" + new String(encData11.get(2)));
	}
}
