/*
 * Combines HSM calls made through the api field of hsmAPI with the hsmAPI helper methods, which
 * take an SM2 private key from the caller. A symmetric key encrypts data on the HSM, and that key
 * is then exported under the SM2 public key. The exported value goes to the helpers, which decrypt
 * the HSM ciphertext and encrypt new data, and that new result is decrypted on the HSM with the
 * original key. Signing and verification follow the same split between helper and api.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmAPI;
import cn.torbenia.kits.Forms;

public class Demo2 {
	String logpath = "./talogs/";
	String host = System.getProperty("hsm.host", "192.168.19.65");
	String timeout = "3";

	String strConfig = "";

	// 配置
	{
		strConfig = "{";
		strConfig += "[LOGGER];logsw=error;logPath=" + logpath + ";";
		strConfig += "[HOST 1];";
		strConfig += "hsmModel=SJJ1310;";
		strConfig += "host=" + host + ";";
		strConfig += "port=8018;";
		strConfig += "linkNum=3;";
		strConfig += "timeout=" + timeout + ";";
		strConfig += "}";
	}

	public void test() throws TAException {
		// Each call to test builds a new hsmAPI from strConfig.
		hsmAPI hsmAPI = new hsmAPI(strConfig);

		byte[] src = "1234567890".getBytes();

		//ZSK密钥
		String ZSKkey = "RA7FB5D292C8E9A691657E78F9E8AF5C4";
		// Kek公钥
		byte[] KekPublicKey = Forms.hexStringToByte(
				"3059301306072A8648CE3D020106082A811CCF5501822D03420004A97026B39D60B37BB258D5F3E63C9911C7C9097F0BBAAA592ADC89385D2E3A172BA8F742FE51AAEF4B92E364B38F64FE5B6C0B3069AE6416EB6F8E62B2E135B2");
		// Kek私钥
		byte[] KekPrivateKey = Forms.hexStringToByte(
				"ABE0531DBBA8D7226708E1BFBBABDCAB69D4A063608A04332B50B4A91BA43BF13328E2821FCDD627");
		// 软件SM2公钥解密顺序demo

		// 在ZSK对称密钥加密数据
		byte[] encData = hsmAPI.api.generalDataEnc(0, "00A", ZSKkey, "", 0,
				"", 4, src, "");
		System.out.println(Forms.byteToHexString(encData));

		// 在ZSK对称密钥解密数据（验证接口返回结果）
		byte[] decData = hsmAPI.api.generalDataDec(0, "DEK", ZSKkey, "", 0,
				"", 0, encData, "");
		System.out.println("直接解密用于验证接口返回是否一致：" + Forms.byteToHexString(decData));

		// SM2C1公钥加密ZSK
		byte[] encKeks = hsmAPI.api.SM2PublicKeyEnc(Forms.hexStringToByte(ZSKkey),
				KekPublicKey);
		System.out.println(Forms.byteToHexString(encKeks));
		// Element 0 of the returned array is parsed as hex by both helper calls below, so it has
		// to be a hex string; element 1 is only printed.
		String[] sm2ExportSymmkeyExOut = hsmAPI.api.sm2ExportSymmkeyEx(KekPublicKey,
				"00A", ZSKkey, "", src);
		System.out.println(sm2ExportSymmkeyExOut[0]);
		System.out.println(sm2ExportSymmkeyExOut[1]);

		System.out.println("------------解密------------------");
		// The helper receives the HSM ciphertext, the SM2 private key and the exported key bytes,
		// and its output can be checked against decData printed above.
		byte[] decDatas = hsmAPI.generalDataDec(encData, KekPrivateKey, Forms.hexStringToByte(sm2ExportSymmkeyExOut[0]));
		System.out.println("接口返回的解密结果" + Forms.byteToHexString(decDatas));

		System.out.println("------------签名------------------");
		// 签名
		byte[] sign = hsmAPI.generateSignature("vendor.example".getBytes(), new byte[] {}, null,
				KekPrivateKey, 1);

		System.out.println(Forms.byteToHexString(sign));
		// The inner call hashes src with 20, an empty byte array and null as its other arguments,
		// and the outer call hashes that digest a second time.
		byte[] hashdata = hsmAPI.api.generateHASH(hsmAPI.api.generateHASH(src, 20, new byte[] {},null));
		System.out.println(Forms.byteToHexString(hashdata));

		// 验签
		boolean v = hsmAPI.api.verifySignature(1, sign,
				Forms.hexStringToByte("C0B43701C5491F2B33B6A62A8693C5FBDD51B26A088C719F1F46F0468D98E87E"),
				KekPublicKey);
		System.out.println("验签结果：" + v);

		System.out.println("------------加密------------------");
		// SM2C1私钥加密数据
		byte[] dataOut = hsmAPI.generalDataEnc(src, KekPrivateKey, Forms.hexStringToByte(sm2ExportSymmkeyExOut[0]));

		System.out.println("接口返回的加密结果：" + Forms.byteToHexString(dataOut));
		
		// ZSK密钥解密接口返回的加密结果
		System.out.println("解密接口返回的加密结果：" + Forms.byteToHexString(hsmAPI.api.generalDataDec(0,
				"DEK", ZSKkey, "", 0,
				"", 4, dataOut, "")));



	}
}
