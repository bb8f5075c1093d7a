package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

/**
 * Thin wrapper over the device library: each method checks its parameters, and on a bad value it
 * logs through Logger and then throws TAException with the same code and message.
 */
public class hsmGeneralFinance {
	private HardLib hardLib = null;
	
	/**
	 * Imports an SM2 key pair into the device under a protection key.
	 * 
	 * @param encAlgModel Encryption algorithm mode
	 * @param proKeyType Protection key type
	 * @param proKey Protection key, either an Integer index between 1 and 2048 or a key value
	 * @param proKeyDisperFactor Dispersion factor of the protection key
	 * @param storeIndex Storage index of the key pair
	 * @param storeLabel Storage label of the key pair
	 * @param publicKey SM2 public key
	 * @param privateKey SM2 private key
	 * @return Result returned by the device
	 * @throws TAException
	 */
	public byte[] symImportSm2KeyPair(int encAlgModel, String proKeyType, Object proKey,
			String proKeyDisperFactor, int storeIndex, String storeLabel, byte[] publicKey , byte[] privateKey ) throws TAException{
		byte[] result = null;
		int keyType = 0;
		proKeyType = KeyUtil.getKeyType(proKeyType);
		if (proKey != null) {
			if(proKey instanceof Integer){
				// The 1..2048 range applies only when proKey is an Integer (a key index). Any
				// other object type goes to the device unchecked.
				if ((int)proKey > 2048 || (int)proKey < 1){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter proKey Invalid, between '1' and '2048'");
				}
			}
			proKeyType = KeyUtil.getKeyType(proKeyType);
			// The normalised key type is read as hexadecimal, so "0A" becomes 10. A non-hex string
			// throws NumberFormatException rather than TAException.
			keyType = Integer.parseInt(proKeyType, 16);
			result = hardLib.TU_imortSm2KeyPair(encAlgModel, keyType, proKey, proKeyDisperFactor, storeIndex, storeLabel,publicKey,privateKey);			
		}else {
			// Only a null proKey reaches this branch.
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter proKey Invalid, 'int' or 'String'.");
		}
		return result;
	}

	/**
	 * To get all current state information of HSM 
	 * 
	 * @return Current state information, one entry per line, type is String
	 * @throws TAException
	 */
	public String getHsmFunctionState() throws TAException {
		ArrayList<String> message = hardLib.getHsmFunctionState();
		// The first entry of the device list is dropped, and only the remaining entries are
		// joined.
		message.remove(0);
		StringBuffer sb = new StringBuffer();
		if (message != null) {
			for (String s : message) { 
				// Every entry, including the last, is followed by the platform line separator.
				sb.append(s + System.getProperty("line.separator"));
			}
			if(sb == null) {
				throw new TAException("Result Split Fails. ");
			}
		}
		return sb.toString();
	}

	/**
	 * Generates a work key and prints its key letter.
	 * 
	 * @param keyAlg Work key algorithm
	 * @param charset If charset encoding is empty, default is UTF-8.
	 * @param slotNum Printed field.
	 * @param slotVersion Printed field.
	 * @param slotLoadSource Printed field.
	 * @param zmkLable Printed field.
	 * @param specifyKeyConversionKey Printed field.
	 * @param saveZmkOrSpecifiedKeyChecksumLocalKey Printed field.
	 * @return An array of String whose length is 2: the generated key and its check value.
	 * @throws TAException
	 */
	public String[] generateZmkLetter(char keyAlg, String charset,
			String slotNum,String slotVersion ,String slotLoadSource,
			String zmkLable,String specifyKeyConversionKey ,String saveZmkOrSpecifiedKeyChecksumLocalKey) throws TAException {
		if ((slotNum.equals("") && null == slotNum) || 
			(slotVersion.equals("") && null == slotVersion) ||
			(slotLoadSource.equals("") && null == slotLoadSource) ||
			(zmkLable.equals("") && null == zmkLable) ||
			(specifyKeyConversionKey.equals("") && null == specifyKeyConversionKey) ||
			(saveZmkOrSpecifiedKeyChecksumLocalKey.equals("") && null == saveZmkOrSpecifiedKeyChecksumLocalKey) ) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter  Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Parameter Ivnalid.");
		}
		// Only null is replaced with UTF-8; any other value is passed through as given.
		if (null == charset) {
			charset = "UTF-8";
		}
		String[] key = null;
		key = hardLib.A0_GenWorkKey(0, keyAlg, 0, null);
		// The device must return exactly two strings, the key and its check value. Any other count
		// is treated as a failed generation.
		if (2 != key.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Fadiled.");
		}
		// The print layout is loaded before the letter is printed below.
		hardLib.loadPrintFormat_PA(charset,
				">L>L>L>L>028^0>078^1>L>L>032^2>058^3>084^4>L>L>L>028 \u5bc6\u94a5\u6210\u52061:^P>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>L>028^0>078^1>L>L>032^2>058^6>084^4>L>L>L>028 \u5bc6\u94a5\u6210\u52062:^Q>L>L>028 \u5bc6\u94a5\u6821\u9a8c\u503c:^5>L>L>L>L>L>L>L>L>L>L>L");
		// The generated key and its check value fill the key and check-value slots of the letter,
		// and the caller's fields fill the rest.
		hardLib.NF_printKeyLetterWithInData(0, charset, key[0], slotNum,
				slotVersion, slotLoadSource, zmkLable, specifyKeyConversionKey,
				key[1], saveZmkOrSpecifiedKeyChecksumLocalKey);

		String[] ret = { key[0], key[1] };
		return ret;
	}

	/**
	 * Generates a work key, computes the device check value from the serial number and prints the key letter.
	 * 
	 * @param charset Charset of the printed letter.
	 * @param SerilNo Device serial number, 1 to 128 characters
	 * @param keyAlg Work key algorithm
	 * @param hashAlgFlag Hash algorithm flag
	 * @return An array of String whose length is 3: the generated key, its check value and the device check value.
	 * @throws TAException
	 */
	public String[] generateZmkLetter(String charset, String SerilNo,
			char keyAlg, int hashAlgFlag) throws TAException {
		// The serial number must be non-null and 1 to 128 characters long. The null test comes
		// first so length() is never called on null.
		if (null == SerilNo || 0 == SerilNo.length()
				|| SerilNo.length() > 128) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Parameter SerilNo Ivnalid.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
					"Parameter SerilNo Ivnalid.");
		}
		// getBytes() uses the platform default charset, so a non-ASCII serial can hash differently
		// on different machines.
		byte[] hash = hardLib.singlePackageHash_3C(hashAlgFlag,
				SerilNo.getBytes(), null, null);
		if (null == hash || 0 == hash.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}
		String[] key = null;

		key = hardLib.A0_GenWorkKey(0, keyAlg, 0, null);
		if (2 != key.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN, "GenerateKey Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"GenerateKey Failed.");
		}
		// fold the hash in half by XOR-ing its two halves
		byte[] xored = new byte[hash.length / 2];
		// Example: a 32-byte hash gives 16 bytes, with xored[0] = hash[0] ^ hash[16]. For an odd
		// length such as 33, half is 16 and the final byte hash[32] is never used.
		for (int i = 0; i < xored.length; i++) {
			xored[i] = (byte) ((hash[i] ^ hash[hash.length / 2 + i]) & 0xFF);
		}

		// The folded hash is encrypted under the key just generated, so the device check value
		// depends on both the serial and that key.
		xored = hardLib.S3_symmEncryptData(0, 0, key[0], null, 0, null, 0,
				null, xored);
		if (null == xored || 0 == xored.length) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}
		String devCV = Forms.byteToHexString(xored, 4);
		if (null == devCV) {
			Logger.appendError(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
			throw new TAException(ErrorCodes.FRMERR_UNKNOWN,
					"Calculate DevCV Failed.");
		}

		hardLib.loadPrintFormat_PA(charset,
				">L>L>L>L>013^0:>037^1>L>013^2:>037^P>L>013^4:>"
						+ "037^5>L>013^6:>037^7>L>L>F>L>L>L>L>013^0:>"
						+ "037^1>L>013^3:>037^Q>L>013^4:>037^5>L>013^6:>037^7>L>L>F");
		String label0 = null;
		String label2 = null;
		String label3 = null;
		String label4 = null;
		String label6 = null;
		label0 = new String("设备序列号 ");
		label2 = new String("第一成份 ");
		label3 = new String("第二成份 ");
		label4 = new String("密钥总检验值 ");
		label6 = new String("设备检验值 ");
		// Only the first 8 characters of the check value are printed, while the full value is
		// returned. A check value shorter than 8 characters makes substring throw.
		hardLib.NF_printKeyLetter_WithCarset(0, charset, key[0], label0,
				SerilNo, label2, label3, label4, key[1].substring(0, 8),
				label6, devCV);

		// The order is key, key check value, then device check value.
		String[] ret = { key[0], key[1], devCV };
		return ret;
	}

	/**
	 * Only inData is checked here; the other arguments go to the device as given.
	 */
	public byte[] eccSignature(int hashAlg,int curveFlag,byte[] inData,Object eccPrivateKey ,int codeFormat)throws TAException{
		if(inData == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter inData must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter inData must not null");
		}
		return hardLib.FS_genEccSignature(hashAlg, curveFlag, inData, eccPrivateKey, codeFormat);
	}
	
	/**
	 * Note the argument order in the call below: format and signature come before srcData, which
	 * differs from this method's signature.
	 */
	public boolean eccVerify(int hashAlg,int curveFlag,byte[] srcData,Object eccPublicKey,int signCodeFormat,byte[] signature)throws TAException{

		if(srcData == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter srcData must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter srcData must not null");
		}
		if(signature == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of Parameter signature must not null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of Parameter signature must not null");
		}
		return hardLib.FV_verifyEccSignature(hashAlg, curveFlag, signCodeFormat, signature, srcData, eccPublicKey);
	}
	
	public byte[] symmTransformCipher(int srcEncFlag, String srcKeyType, Object srcKey, String srcDeriveFactor, int srcSessionKeyFlag, 
				String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag, String dstKeyType, Object dstKey,
				String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstPaddingFlag,
				String dstIV, byte[] data) throws TAException{
		
		// Both key types are normalised and then parsed as hexadecimal. None of the other
		// arguments are checked here.
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		dstKeyType = KeyUtil.getKeyType(dstKeyType);
		return hardLib.S5_symmTransformCipher(srcEncFlag, Integer.parseInt(srcKeyType, 16), srcKey, srcDeriveFactor,
				srcSessionKeyFlag, srcSessionKeyFactor, srcPaddingFlag, srcIV, dstEncFlag, Integer.parseInt(dstKeyType, 16),
				dstKey, dstDeriveFactor, dstSessionKeyFlag, dstSessionKeyFactor, 
				dstPaddingFlag, dstIV, data);
	}
	
	public ArrayList<byte[]> EccEciesEncrypt(Object EccPublicKey, int KDFHash, int symmFlag, byte[] Adata, String IV,
			byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, int Padding, byte[] indata) throws TAException{
		
		if(indata == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of indata Faild. must't null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of indata Faild. must't null");
		}
		// A missing SharedinfoS1 is sent as an empty array, not null.
		if(SharedinfoS1 ==null)
			SharedinfoS1 = new byte[0];
		// Hmac is validated only when HmacFlag is 1, and then it must be 1, 6 or 8. SharedinfoS2
		// defaults to empty only in that case.
		if (HmacFlag == 1){
			if (Hmac != 1 && Hmac !=6 && Hmac != 8){
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
			}
			if(SharedinfoS2 == null)
				SharedinfoS2 = new byte[0];
		}
		// For symmFlag 2 and 4, a missing IV becomes the hex of 16 zero bytes. For 8 and 10 it
		// becomes 8 zero bytes. For 5 and 6 an IV is mandatory and a missing Adata becomes empty.
		// Any other symmFlag passes IV and Adata through unchanged.
		switch(symmFlag){	
			case 2:
			case 4:
				if(IV ==null)
					IV = Forms.byteToHexString(new byte[16]);
				break;
			case 5:
			case 6:
				if(Adata == null)
					Adata =new byte[0];
				if(IV == null){
					Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
					throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
				}
				break;
			case 8:
			case 10:
				if(IV ==null)
					IV = Forms.byteToHexString(new byte[8]);
				break;
		}
		ArrayList<byte[]> result = null;
		result = hardLib.EL_ecies_ENC(30, EccPublicKey, 0, KDFHash, symmFlag, Adata, IV, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, Padding, indata);
		return result;
	}
	
	public byte[] EccEciesDecrypt(Object EccPublicKey, Object oneselfEccPrivateKey, int KDFHash, int symmFlag, byte[] Adata, String IV, 
			byte[] TAG, byte[] SharedinfoS1, int HmacFlag, int Hmac, byte[] SharedinfoS2, byte[]D, int Padding, byte[] cipher) throws TAException{
		
		if(cipher == null){
			 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of cipher Faild. must't null");
			 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of cipher Faild. must't null");
		}
		// D and SharedinfoS1 default to empty arrays. SharedinfoS1 may then be at most 128 bytes,
		// with 128 itself accepted.
		if(D ==null)
			D = new byte[0];
		if(SharedinfoS1 == null)
			SharedinfoS1 = new byte[0];
		if (SharedinfoS1.length > 128){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS1 Faild.<%d>",SharedinfoS1.length);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS1 Faild.<%d>", SharedinfoS1.length);
		}
		switch(symmFlag){	
			case 2:
			case 4:
				if(IV == null)
					IV = Forms.byteToHexString(new byte[16]);
				break;
			case 5:
			case 6:
				if(Adata == null)
					Adata =new byte[0];
				if(IV == null){
					 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>",IV);
					 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IV Fail.<%s>", IV);
				}
				break;
			case 8:
			case 10:
				if(IV == null)
					IV = Forms.byteToHexString(new byte[8]);
				break;
		}
		// As in encryption, Hmac must be 1, 6 or 8 when HmacFlag is 1. In that case SharedinfoS2
		// is also limited to 128 bytes.
		if(HmacFlag == 1){
			if (Hmac != 1 && Hmac !=6 && Hmac != 8){
				 Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>",Hmac);
				 throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Vlaue of Parameter Hmac Faild.<%d>", Hmac);
			}
			if(SharedinfoS2 == null)
				SharedinfoS2 = new byte[0];
			if (SharedinfoS2.length > 128){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS2 Faild.<%d>",SharedinfoS2.length);
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of SharedinfoS2 Faild.<%d>",SharedinfoS2.length);
			}
		}
		byte[] result = hardLib.EM_ECIES_DEC(30, EccPublicKey, oneselfEccPrivateKey, KDFHash, symmFlag, Adata, IV, TAG, SharedinfoS1, HmacFlag, Hmac, SharedinfoS2, D, Padding, cipher);
		return result;
	}
	
	public ArrayList<byte[]> getAsymmKeyPublicKeyAndPrivateKey(String keyFlag,int keyIndex) throws TAException{
		int flag = 0;
		// keyFlag is matched case-insensitively, with RSA giving 0 and ECC giving 1. A null
		// keyFlag throws NullPointerException.
		if(keyFlag.toUpperCase().equals("RSA")){
			flag=0;
		}else if(keyFlag.toUpperCase().equals("ECC")){
			flag = 1;
		}else{
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter Faild.<%s> With getAsymmKey!", keyFlag);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of Parameter Faild.<%s> With getAsymmKey!", keyFlag);
		}
		ArrayList<byte[]> result = hardLib.GS_getAsymmKeyPubAndPrv(flag, keyIndex);
		return result;
	}
	
	public String[] printPINDate(String DocumentsType,String id,String pin, String... args) throws TAException{
		// DocumentsType must be exactly "A", "B" or "C". Null is rejected because equals on a
		// literal returns false for null.
		if(!"A".equals(DocumentsType) && !"B".equals(DocumentsType) && !"C".equals(DocumentsType)){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter DocumentsType <%d> Invalid.", DocumentsType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter DocumentsType <%d> Invalid.", DocumentsType);
		}
		// id must be exactly 12 characters. A null id throws NullPointerException here.
		if(id.length() != 12){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter id <%d> Invalid.", id.length());
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter id <%d> Invalid.", id.length());
		}
		return hardLib.PE_printPINDate(DocumentsType, id, pin, args);
	}
	
	public String generateLengthPIN(int pinLength, Object zpkKey, int pinblockAlg, String id)throws TAException{
		// pinLength is accepted from 4 to 16 inclusive.
		if(pinLength > 16 || pinLength < 4){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinLength <%d> Invalid,4~16.", pinLength);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinLength <%d> Invalid,4~16.", pinLength);
		}
		if(zpkKey == null){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey <%d> Invalid,4~16.", zpkKey);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter zpkKey <%d> Invalid,4~16.", zpkKey);
		}
		// Only an upper bound of 99 is enforced, so negative values reach the device.
		if(pinblockAlg > 99){
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter pinblockAlg <%d> Invalid.", pinblockAlg);
		}
		// With pinblockAlg 2, id may be 0 to 16 characters, so an empty id is accepted. With any
		// other algorithm it must be 1 to 24 characters.
		if(pinblockAlg == 2){
			if(id.length() > 16){
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid,Max is 16.", id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid,Max is 16.", id.length());
			}
		}else{
			if(id.length() < 1 || id.length() > 24)
			{
				Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid.", id.length());
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter pin <%d> Invalid.", id.length());
			}
		}
		return hardLib.P0_generateLengthPIN(pinLength, zpkKey, pinblockAlg, id);
	}
	

}
