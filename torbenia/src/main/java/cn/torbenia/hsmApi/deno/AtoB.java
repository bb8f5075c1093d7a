/*
 * Re-encrypts data from one key to another on the HSM with symmTransformCipher, run as a JUnit
 * test. When the class is constructed, the instance initializers run in source order: the
 * configuration fields and the strConfig block come first, then the block that obtains the client.
 * The test performs two transformations, each with the same key as source and target, and prints
 * the results in hex with DES and SM4 labels.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

import org.junit.Test;

public class AtoB {
	String logpath = "./";
	String host = System.getProperty("hsm.host", "192.168.19.21");
	String timeout = "30";

	String strConfig = "";

	// 配置
	{
		strConfig = "{";
		strConfig += "[LOGGER];logsw=error;logPath=" + logpath + ";";
		strConfig += "[HOST 1];";
		strConfig += "hsmModel=SJJ1310;";
		strConfig += "host=" + host + ";";
		strConfig += "port=8018;";
		strConfig += "linkNum=-2040;";
		strConfig += "timeout=" + timeout + ";";
		strConfig += "}";
	}

	hsmGeneralFinance api;

	{
		api = hsmGeneralFinance
				.getInstance("{[LOGGER];logsw=error;logPath=./;[HOST 1];hsmModel=SJJ1310;host=" + System.getProperty("hsm.host", "192.168.19.21") + ";linkNum=-100;timeout=15;port=8018;}");
	}

	/**
	 * The constructor is empty but must declare TAException, because getInstance in the instance
	 * initializer can throw it and Java requires every constructor to declare checked exceptions
	 * thrown by initializers.
	 */
	public AtoB() throws TAException {
	}

	@Test
	public void symmTransformCipher() throws TAException {
		// The input is one 16-byte block written as 32 hex digits, and the key type and enciphered
		// key are repeated for the target side.
		byte[] bytes = api.symmTransformCipher(0, "109",
				"X6FD73C2B2C05B92A6778EE55505231E7", "", 0, "", 0, "", 0,
				"109", "X6FD73C2B2C05B92A6778EE55505231E7", "", 0, "", 0, "",
				Forms.hexStringToByte("F1F634D41AE41670F1F634D41AE41670"));
		byte[] bytes2 = api.symmTransformCipher(0, "109",
				"R61D5D69ED1D8E4D7E19E7090D888ACAC", "", 0, "", 0, "", 0,
				"109", "R61D5D69ED1D8E4D7E19E7090D888ACAC", "", 0, "", 0, "",
				Forms.hexStringToByte("E835ACB41489BCA11F58D60C0AB51808"));

		System.out.println("DES转加密结果：" + Forms.byteToHexString(bytes));

		System.out.println("SM4转加密结果：" + Forms.byteToHexString(bytes2));

	}

}
