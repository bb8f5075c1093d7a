/*
 * Demonstrates a full key round trip against one hardware security module. It builds the
 * connection from an inline configuration string. It encrypts sample text under a symmetric key
 * ciphertext, exports that same key under an SM2 public key, and imports it back with the matching
 * SM2 private key. It then decrypts the first result with the imported key. The final comparison
 * shows whether the exported and re-imported key still inverts the original encryption.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

import java.util.Arrays;

public class keySynchronization {
	
	public static void main(String[] args) throws TAException {
		
		String logpath = "./talogs/";
		// The host comes from the system property hsm.host and falls back to a fixed default only
		// when the property is unset.
		String host = System.getProperty("hsm.host", "203.0.113.65");
		String timeout = "3";
		// The configuration text itself is passed instead of a file path: error-level logging to
		// ./talogs/, plus one host entry with port 8018, 3 links and the given timeout.
		hsmGeneralFinance hsm = hsmGeneralFinance.getInstance(new StringBuilder()
				.append("{[LOGGER];logsw=error;logPath=").append(logpath).append(";")
				.append("[HOST 1];")
				.append("hsmModel=SJJ1310;").append("host=").append(host).append(";").append("port=8018")
				.append(";").append("linkNum=3").append(";").append("timeout=").append(timeout).append(";")
				.append("}").toString());
		
		//加密的数据
		String plainText = "要加密的数据";
		
		//加密算法
		int algType = 0;
		//密钥类型
		String keyType ="00A";
		//密钥密文
		String symmKey ="RA7FB5D292C8E9A691657E78F9E8AF5C4"; 
		//密钥分散因子
		String disperFactor = null;
		//合成密钥的类型
		int sessionType = 0; 
		//合成密钥因子
		String sessionFactor=null;
		//填充方式
		int padFlag = 4;
		
		
		// Default-charset bytes; the matching new String at the end relies on the same default.
		byte[] inData = plainText.getBytes();
		//初始化向量
		String IV = null;
		//数据加密
		byte[] symmEnc = hsm.generalDataEnc(algType, keyType,symmKey , disperFactor, sessionType,
				sessionFactor, padFlag, inData, IV);
		System.out.println("16进制字符串输出对称加密结果："+Forms.byteToHexString(symmEnc)+",如果进行解密，可使用接口功能函数'Forms.hexStringToByte()'将16进制字符串转换为byte[]参与解密。");
		
		
		byte[] data = "1abcdef2345".getBytes();
		// This is the same key ciphertext used for encryption above, so the key exported below is
		// the one that produced symmEnc.
		String symyKey="RA7FB5D292C8E9A691657E78F9E8AF5C4";
		byte[] SM2publicKey = Forms.hexStringToByte("3059301306072A8648CE3D020106082A811CCF5501822D03420004A97026B39D60B37BB258D5F3E63C9911C7C9097F0BBAAA592ADC89385D2E3A172BA8F742FE51AAEF4B92E364B38F64FE5B6C0B3069AE6416EB6F8E62B2E135B2");
		byte[] SM2privateKey = Forms.hexStringToByte("ABE0BB64DD5E78AE22ED2A77E38AE09343BEF23B9996C7CA8993C5934D9433DBB50F4BDED4F37DAE");
		// Element 0 of the result is hex-decoded before import, while element 1 is passed on as a
		// string.
		String[] sm2Enc = hsm.sm2ExportSymmkeyEx(SM2publicKey, "00A", symyKey, "", data);
		
		System.out.println(sm2Enc[0]);
		System.out.println(sm2Enc[1]);
		
		// sm2IMP[0] is used below as the key ciphertext for decryption.
		String[] sm2IMP = hsm.sm2ImportSymmkey("00A", 'R', 0, "keyTEST", sm2Enc[1], Forms.hexStringToByte(sm2Enc[0]), SM2privateKey);
		System.out.println(sm2IMP[0]);
		System.out.println(sm2IMP[1]);
		
		// Every parameter except the key matches the encryption call, so Arrays.equals is true
		// only if the import reproduced the original key.
		byte[] symmDec = hsm.generalDataDec(algType, keyType, sm2IMP[0], disperFactor, sessionType, 
				sessionFactor, padFlag, symmEnc, IV);
		System.out.println("解密结果与加密数据比较结果:"+Arrays.equals(symmDec, inData));
		System.out.println("还原解密结果，通过字符集还原原文:"+new String(symmDec));
	}
}
