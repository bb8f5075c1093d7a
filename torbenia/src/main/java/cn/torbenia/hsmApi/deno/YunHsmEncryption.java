/*
 * Encrypts a string with a fixed symmetric key ciphertext held in a hardware security module and
 * returns hex, and decrypts such hex back to a string. Both methods fetch the module instance from
 * the relative path ./cacipher.ini and store it in the shared static field. Every key, mode,
 * padding and IV value comes from the same static fields. Decryption therefore inverts encryption
 * only while those fields are left unchanged.
 */
package cn.torbenia.hsmApi.deno;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.kits.Forms;

public class YunHsmEncryption {
	
	private static hsmGeneralFinance hsm;
	
	//密钥的种类
	private static String keyType = "00A";
	//加密算法
	private static char algFlag = 'R';
	//密钥存储的索引
	private static int storeKeyIndex = 1;
	//存储密钥的标签
	private static String storeKeyLabel = "sm4Key";
	//加密算法
	private static int algType = 1;
	//密钥的分散因子
	private static String disperFactor = "";
	//密钥的合成类型
	private static int sessionType = 0;
	//密钥的合成因子
	private static String sessionFactor ="";
	//加密模式
	private static int padFlag = 1;
	//加密模式中的IV值
	private static String IV = "11111111111111111111111111111111";
	
	//对称密钥密文
	private static String symmKey = "RAD2F4FC1E7898465AD2F4FC1E7898465";
	
	//对称密钥加密数据，返回16进制字符串
	public static String hsmGeneralDataEnc(String plainText) throws TAException {
		
		// The instance is fetched again on every call and overwrites the static field, so the path
		// resolves against the process working directory.
		hsm = hsmGeneralFinance.getInstance("./cacipher.ini");
		
		// getBytes uses the platform default charset, and decryption rebuilds the text with the
		// same default, so a round trip holds only when both run under one default.
		byte[] inData = plainText.getBytes();
		byte[] symmEnc = hsm.generalDataEnc(algType, keyType, symmKey, disperFactor, sessionType, sessionFactor, padFlag, inData, IV);
		
		return Forms.byteToHexString(symmEnc);
	}
	
	//对称密钥解密16进制字符串形式的密文
	public static String hsmGeneralDataDec(String ciphertext) throws TAException {
		
		hsm = hsmGeneralFinance.getInstance("./cacipher.ini");
		
			// The ciphertext must be the hex text produced by hsmGeneralDataEnc; it is turned back
			// into bytes before decryption.
			byte[] inData = Forms.hexStringToByte(ciphertext);
			byte[] symmDec = hsm.generalDataDec(algType, keyType, symmKey, disperFactor, sessionType, sessionFactor, padFlag, inData, IV);
			
			return new String(symmDec);
	}
	
	public static void main(String[] args) throws TAException {
		// Encrypts a 16-character sample and prints only the hex; nothing here decrypts it.
		String cipherHex = hsmGeneralDataEnc("aaaaaaaaaaaaaaaa");
		
		System.out.println(cipherHex);
	}

}
