package cn.torbenia.hsmApi.hsmGeneralFinance;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.asn1.x509.Certificate;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

public class hsmGeneralFinance {
	private HardLib hardLib = null;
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
			if (((int) zpkKey > 2048) || ((int) zpkKey < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
		}else if (!(zpkKey instanceof String)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}else{
			if ("".equals(zpkKey)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%d> Invalid.",zpkKey);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%d> Invalid.",zpkKey);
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
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%d> Invalid.",pinCipher);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%d> Invalid.",pinCipher);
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
			if (((int) zpkKey > 2048) || ((int) zpkKey < 1)) {
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter rsaKey Invalid, between '1' and '64'");
			}
		}else if(!(zpkKey instanceof String)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}else{
			if ("".equals(zpkKey)){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%d> Invalid.",zpkKey);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter zpkKey <%d> Invalid.",zpkKey);
			}
		}
		if (pinCipher == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%d> Invalid.",pinCipher);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER,"Value of parameter pinCipher <%d> Invalid.",pinCipher);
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
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%d> Invalid.",DocumentsType);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%d> Invalid.",DocumentsType);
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
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%d> Invalid.",DocumentsType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter DocumentsType <%d> Invalid.",DocumentsType);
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
		int localByteIndex = 0;
		// For example, 10000 bytes are encrypted as 4096 + 4096 with 5, then 1808 with 4. Since
		// 4096 is a multiple of 16, every chunk before the last stays block-aligned.
		while (data.length - dataIndex > 4096) {
			byte[] localData = new byte[4096];
			System.arraycopy(data, dataIndex, localData, 0, 4096);
			byte[] localByte = hardLib.S3_symmEncryptData(0, keyType, skey, "", 0, "", 5, "", localData);
			byte[] lastByte = tail;
			tail = new byte[tail.length + localByte.length];
			System.arraycopy(lastByte, 0, tail, 0, lastByte.length);
			// localByteIndex always equals the old tail length, so each chunk's output is appended
			// after the previous ones.
			System.arraycopy(localByte, 0, tail, localByteIndex, localByte.length);
			localByteIndex += localByte.length;
			dataIndex += 4096;
		}
		int len = data.length - dataIndex;
		byte[] localData = new byte[len];
		System.arraycopy(data, dataIndex, localData, 0, len);
		byte[] localByte = hardLib.S3_symmEncryptData(0, keyType, skey, "", 0, "", 4, "", localData);
		byte[] lastByte = tail;
		tail = new byte[tail.length + localByte.length];
		System.arraycopy(lastByte, 0, tail, 0, lastByte.length);
		System.arraycopy(localByte, 0, tail, localByteIndex, localByte.length);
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
		int offset2 = 0;
		head[offset2] = version;
		offset2++;
		head[offset2] = (byte) skHLen;
		offset2++;
		head[offset2] = (byte) skLLen;
		offset2++;
		System.arraycopy(sk, 0, head, offset2, skLength);
		offset2 += skLength;
		head[offset2] = (byte) certHLen;
		offset2++;
		head[offset2] = (byte) certLLen;
		offset2++;
		System.arraycopy(cert, 0, head, offset2, certLength);
		offset2 += certLength;
		head[offset2] = (byte) signHLen;
		offset2++;
		head[offset2] = (byte) signLLen;
		offset2++;
		System.arraycopy(sign, 0, head, offset2, signLength);
		offset2 += signLength;
		String[] separated = hardLib.PD_SeparateEnvelope(asymmetricAlgorithmFlag, recivePrivateKeyIndex, recivePrivateKey, head);
		// The second element returned is the key used below, with the same key type 10 and the
		// same chunking as PC_EnvelopeEncryption.
		String publicKey = separated[1];
		byte[] tail = new byte[data.length - head.length];
		System.arraycopy(data, head.length, tail, 0, data.length - head.length);
		int dataIndex = 0;
		int localByteIndex = 0;
		byte[] resData = new byte[0];
		// The loop runs only while more than 4096 bytes remain, so the final call gets 1 to 4096
		// bytes, or 0 for an empty tail. Only the final call passes 4.
		while (tail.length - dataIndex > 4096) {
			byte[] localData = new byte[4096];
			System.arraycopy(tail, dataIndex, localData, 0, 4096);
			byte[] localByte = hardLib.S4_symmDecryptData(0, 10, publicKey, null, 0, null, 5, null, localData);
			byte[] lastByte = resData;
			resData = new byte[resData.length + localByte.length];
			System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
			System.arraycopy(localByte, 0, resData, localByteIndex, localByte.length);
			localByteIndex += localByte.length;
			dataIndex += 4096;
		}
		int len = tail.length - dataIndex;
		byte[] localData = new byte[len];
		System.arraycopy(tail, dataIndex, localData, 0, len);
		byte[] localByte = hardLib.S4_symmDecryptData(0, 10, publicKey, null, 0, null, 4, null, localData);
		byte[] lastByte = resData;
		resData = new byte[resData.length + localByte.length];
		System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
		System.arraycopy(localByte, 0, resData, localByteIndex, localByte.length);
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
		int localByteIndex = 0;
		while (plainData.length -dataIndex > 4096){
			byte[] localData = new byte[4096];
			System.arraycopy(plainData, dataIndex, localData, 0, 4096);
			byte[] localByte;
			//sjf_SM4使用传的sm4Key加密
			localByte = hardLib.S3_symmEncryptData(0, 10, sm4Key, "", 0, "", 5, "", localData);
			byte[] lastByte = cipher;
			cipher = new byte[cipher.length + localByte.length];
			System.arraycopy(lastByte, 0, cipher, 0, lastByte.length);
			System.arraycopy(localByte, 0, cipher, localByteIndex, localByte.length);
			localByteIndex += localByte.length;
			dataIndex += 4096;
		}
		// Per this mapping, 4 requests padding and 5 none. Full chunks always use 5, so padding is
		// applied only to the final chunk, which matches SJF_SM4Decrypt.
		int padding = 5;
		if (paddingFlag){
			padding = 4;
		}
		int len = plainData.length - dataIndex;
		byte[] localData = new byte[len];
		System.arraycopy(plainData, dataIndex, localData, 0, len);
		byte[] localByte;
		//sjf_SM4使用传的sm4Key加密
		localByte = hardLib.S3_symmEncryptData(0, 10, sm4Key, "", 0, "", padding, "", localData);
		byte[] lastByte = cipher;
		cipher = new byte[cipher.length + localByte.length];
		System.arraycopy(lastByte, 0, cipher, 0, lastByte.length);
		System.arraycopy(localByte, 0, cipher, localByteIndex, localByte.length);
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
		int localByteIndex = 0;
		byte[] resData = new byte[0];
		while (encData.length -dataIndex > 4096){
			byte[] localData = new byte[4096];
			System.arraycopy(encData, dataIndex, localData, 0, 4096);
			byte[] localByte;
			//使用传的sm4Key解密
			localByte = hardLib.S4_symmDecryptData(0, 10, sm4Key, null, 0, null, 5, null, localData);
			byte[] lastByte = resData;
			resData = new byte[resData.length + localByte.length];
			System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
			System.arraycopy(localByte, 0, resData, localByteIndex, localByte.length);
			localByteIndex += localByte.length;
			dataIndex += 4096;
		}
		int padding = 5;
		if (paddingFlag){
			padding = 4;
		}
		int len = encData.length - dataIndex;
		byte[] localData = new byte[len];
		System.arraycopy(encData, dataIndex, localData, 0, len);
		byte[] localByte;
		//使用传的sm4Key解密
		localByte = hardLib.S4_symmDecryptData(0, 10, sm4Key, null, 0, null, padding, null, localData);
		byte[] lastByte = resData;
		resData = new byte[resData.length + localByte.length];
		System.arraycopy(lastByte, 0, resData, 0, lastByte.length);
		System.arraycopy(localByte, 0, resData, localByteIndex, localByte.length);
		return resData;
	}
}
