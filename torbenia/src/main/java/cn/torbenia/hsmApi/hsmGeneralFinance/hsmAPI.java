package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.exceptions.TAException;

public class hsmAPI {
	public hsmGeneralFinance api=null;
	public hsmAPI(String strConfig) throws TAException {
		api=hsmGeneralFinance.getInstance(strConfig);
	}
	/**
	 * 证书数字信封明文解码
	 * @param inData --待解密的信封
	 * @param sm2Key
	 * @param key
	 * @throws TAException 
	 */
	public byte[] generalDataDec(byte[] inData, byte[] sm2Key, byte[] key) throws TAException {
		// The key is imported under sm2Key first, and result[0] from that import is the key the
		// data call below uses, so the order is fixed.
		String result[]=api.sm2ImportSymmkey("00A", 'R', 0, "0", "", key,sm2Key);
		return api.generalDataDec(0, "DEK", result[0], "", 0, "", 4, inData, "");
	}
	/**
	 * 生成签名信息
	 * @param data  --待签名数据
	 * @param userInfo --用户信息
	 * @param pubKey   --用户公钥
	 * @param priKey   --用户私钥
	 * @param flag
	 * @throws TAException 
	 */
	public byte[] generateSignature(byte [] data,byte []userInfo,byte [] pubKey, Object priKey,int flag) throws TAException {
		// The signature covers this digest, not the raw data; userInfo and pubKey go into the
		// digest and so change the result.
		byte [] hash=api.generateHASH(data, 20, userInfo, pubKey);
		return api.generateSignature(hash, priKey, flag);
	}
	/**
	 * 证书数字信封明文加密
	 * @param inData --待加密数据
	 * @param sm2Key
	 * @param key
	 * @throws TAException 
	 */
	public byte[] generalDataEnc(byte[] inData, byte[] sm2Key, byte[] key) throws TAException {
		String result[]=api.sm2ImportSymmkey("00A", 'R', 0, "0", "", key, sm2Key);
		return api.generalDataEnc(0, "00A", result[0], "", 0, "", 4, inData, "");
	}
}
