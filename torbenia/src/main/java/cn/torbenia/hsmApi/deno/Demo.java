/*
 * Walks through a series of HSM calls in one main method. It obtains the client, generates a work
 * key and an SM2 key pair, exports a symmetric key under SM2, encrypts and decrypts an 8-byte
 * block, and signs and verifies a hash. A TAException from any step jumps to the catch, which
 * prints the stack trace, so all later steps are skipped. strTo16 is a separate helper that turns
 * text into hex and is not used by main.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

import java.util.ArrayList;

public class Demo {

	public static void main(String[] args) {
		String strConfig = "";
		String logpath = "./talogs/";
		String host = System.getProperty("hsm.host", "192.168.19.21");
		String timeout = "3";

		strConfig += "{[LOGGER];logsw=error;logPath=" + logpath + ";";
		strConfig += "[HOST 1];";
		strConfig += "hsmModel=SJJ1310;";
		strConfig += "host=" + host + ";";
		strConfig += "port=8018;";
		strConfig += "linkNum=-3;";// 连接池最大连接数
		strConfig += "timeout=" + timeout + ";";
		strConfig += "}";

		try {
			// 请求前获取时间
			long initStart = System.currentTimeMillis();
			System.out.println(initStart);
			hsmGeneralFinance api = hsmGeneralFinance.getInstance(strConfig);
			String str = "this is demo0000";

			byte[] strEncrypt = str.getBytes();

			// 调用者的主要代码部分
			System.out.println(System.currentTimeMillis() - initStart);

			String[] strings = api
					.genWorkKey("00A", 'R', 999,
							"zjl");
			for (int i = 0; i < strings.length; i++) {
				System.out.println(strings[i]);
			}

			ArrayList<byte[]> sm2KeyPair = api.generateSm2KeyPair(32,
					"zjl");

			System.out.println("SM2公钥：" + Forms.byteToHexString(sm2KeyPair.get(0)));

			System.out.println("SM2私钥：" + Forms.byteToHexString(sm2KeyPair.get(1)));

			String[] keks = api.sm2ExportSymmkey(
					Integer.valueOf(32),
					"000", Integer.valueOf(999),
					"");

			for (int i = 0; i < keks.length; i++) {
				System.out.println("保护导出======" + keks[i]);
			}

			// Eight zero bytes make a single 8-byte block.
			byte[] data = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00 };

			// The ciphertext returned here is the input to generalDataDec below, so the two calls
			// have to stay in this order.
			byte[] bytes = api.generalDataEnc(
					0, "00A", 
					"RAD2F4FC1E7898465AD2F4FC1E7898465", "", 0, "",
					4, data, "");
			System.out.println("加密结果======" + Forms.byteToHexString(bytes));

			byte[] bytes1 = api.generalDataDec(0, "00A",
					1003, "", 0, "",
					5, bytes, "");
			System.out.println("解密结果======" + new String(bytes1));

			// The hash of the demo string is computed inline and passed directly to the signing
			// call.
			byte[] sign = api.generateSignature(api.generateHASH(strEncrypt),
					32, 0);
			System.out.println("签名结果======" + Forms.byteToHexString(sign));
			
			boolean verifysignature = api.verifySignature(0,
					Forms.hexStringToByte(
							"5F0EA0672B3417F1D8DE61024540F264446332F26EA5B6B26B607504C3EC756521279C19F25A43484581DD9BC8056908F864C958D52080EFC72068E93482FF29"),
					api.generateHASH(strEncrypt),
					32);
			System.out.println("验签结果======" + verifysignature);

		} catch (TAException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 数据转 16进制
	 */

	public static String strTo16(String s) {

		String str = "";

		// Each char's code is appended with Integer.toHexString, which drops leading zeros. For
		// example 'A' (65) gives 41, a tab (9) gives just 9, and non-ASCII chars give up to four
		// digits, so output digits do not line up per char. An empty string returns an empty
		// string.
		for (int i = 0; i < s.length(); i++) {

			int ch = s.charAt(i);

			String hex = Integer.toHexString(ch);

			str = str + hex;

		}

		return str;

	}

}
