/*
 * Tests batch encryption and decryption on the HSM as JUnit tests. The instance initializers build
 * strConfig and then pass it to getInstance, in source order. Each test encrypts a list of five
 * byte arrays under one enciphered key with blocksEncrypt and prints every ciphertext as hex. It
 * then passes the whole ciphertext list to blocksDecrypt with the same key and prints each result
 * as text. The two tests differ only in their input data.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

import java.util.ArrayList;

import org.junit.Test;

public class TestBatch {
	String logpath = "./talogs/";
	String host = System.getProperty("hsm.host", "192.168.19.192");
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
		strConfig += "linkNum="+-2+";";
		strConfig += "timeout=" + timeout + ";";
		strConfig += "}";
	}

	hsmGeneralFinance api;

	{
		api = hsmGeneralFinance.getInstance(strConfig);
	}

	/**
	 * The constructor declares TAException because the getInstance call in the instance
	 * initializer can throw it.
	 */
	public TestBatch() throws TAException {
	}

	@Test
	public void test() throws TAException {
		ArrayList<byte[]> inData = new ArrayList<>();
		// Each input is 6 ASCII bytes, so every item in this batch has the same length.
		inData.add("111111".getBytes());
		inData.add("222222".getBytes());
		inData.add("333333".getBytes());
		inData.add("444444".getBytes());
		inData.add("555555".getBytes());
		// The loop runs over the size of the returned list and does not assume one output per
		// input.
		ArrayList<byte[]> encrypt = api.blocksEncrypt("00A", "R0AB9DAFD3FC414366AC155FD7F1EE4EF", "", 0, "", inData, 0);
		System.out.println("批量加密结果:");
		for (int i = 0; i < encrypt.size(); i++) {
			System.out.println(Forms.byteToHexString(encrypt.get(i)));
		}
		System.out.println("批量解密结果:");
		// The key type, key and trailing arguments are the same as in the encryption call, so
		// decryption uses the key that produced encrypt.
		ArrayList<byte[]> decrypt = api.blocksDecrypt("00A", "R0AB9DAFD3FC414366AC155FD7F1EE4EF", "", 0, "", encrypt, 0);
		for (int i = 0; i < decrypt.size(); i++) {
			System.out.println(new String(decrypt.get(i)));
		}
	}

	@Test
	public void test1() throws TAException {
		ArrayList<byte[]> inData = new ArrayList<>();
		// The inputs here range from 1 to 22 bytes, unlike the uniform 6-byte inputs of test.
		inData.add("demo.user@mail.example".getBytes());
		inData.add("1@qq.com".getBytes());
		inData.add("2@qq.com".getBytes());
		inData.add("4".getBytes());
		inData.add("5".getBytes());
		// Same call and key as in test, so any difference in behaviour comes only from the varying
		// input lengths.
		ArrayList<byte[]> encrypt = api.blocksEncrypt("00A", "R0AB9DAFD3FC414366AC155FD7F1EE4EF", "", 0, "", inData, 0);
		System.out.println("批量加密结果:");
		for (int i = 0; i < encrypt.size(); i++) {
			System.out.println(Forms.byteToHexString(encrypt.get(i)));
		}
		System.out.println("批量解密结果:");
		ArrayList<byte[]> decrypt = api.blocksDecrypt("00A", "R0AB9DAFD3FC414366AC155FD7F1EE4EF", "", 0, "", encrypt, 0);
		for (int i = 0; i < decrypt.size(); i++) {
			System.out.println(new String(decrypt.get(i)));
		}
	}

}
