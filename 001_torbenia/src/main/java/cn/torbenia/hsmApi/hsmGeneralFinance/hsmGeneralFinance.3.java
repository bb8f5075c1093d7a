package cn.torbenia.hsmApi.hsmGeneralFinance;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

public class hsmGeneralFinance {
	
	private HardLib hardLib =null;
	
	/**
	 * Encrypt a clear PIN under the LMK (BA) and translate it to the given
	 * ZPK (JG).
	 * 
	 * @param ZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param PINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            String type. Account or card number. Only the 12 digits on the
	 *            right side of account parameter without the check digit are
	 *            used to form the PIN block format.
	 * @param pin
	 *            String. The clear PIN.
	 * @return Encrypted PIN encrypted using ZPK given in parameter
	 *         <code>ZPKKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 * 
	 */
	public String encPinByZpk(Object ZPKKey, int PINBLOCKForm, String account, String pin) throws TAException {
		// A null or empty account becomes eighteen '0' characters, so the later 12-character slice
		// is "000000000000" and the format-4 padding below never applies to it.
		if(account == null || account.length() == 0)		account = new String("000000000000000000");
		// Guards the substring on the next line. An account shorter than 12 characters would make
		// substring(length-12) throw StringIndexOutOfBoundsException, so it is rejected here with
		// FRMERR_PARAMETER_LENGTH instead.
		if(account.length() < 12)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "account length <%d> is invalid", account.length());
 		// BA receives only the rightmost 12 characters exactly as given, with no check digit
 		// removed. For example, a 16-character account "1234567890123456" gives substring(4) =
 		// "567890123456".
 		String res1[] = hardLib.encPIN_BA(pin, account.substring(account.length()-12));

		// A null array, a null first element, or a result of two characters or fewer is treated as
		// a failed BA command. Nothing is sent to JG in that case.
		if(res1 == null || res1[0] == null || res1[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "BA return result is error...");
		// format 4 needs an 18-character account, padded with 'F'
		if(PINBLOCKForm == 4 && account.length() < 18)
			account = (account + "FFFFFFFF").substring(0, 18);
		// JG gets the whole account, padded to 18 characters for format 4, not the 12-character
		// slice given to BA. The padding is done after BA, so BA always sees the unpadded digits.
		// For example, a 14-character account with format 4 becomes those 14 characters followed
		// by "FFFF".
		String result[] = hardLib.LmkToZpkTransferEncPIN_JG(ZPKKey, PINBLOCKForm, account, res1[0]);

		// The same length rule as for BA applies here. A reply of at most two characters is an
		// error, not a PIN block.
		if(result == null || result[0] == null || result[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "JG return result is error...");
		// The caller receives the PIN block under the ZPK, not the intermediate LMK form produced
		// by BA.
		return result[0];
	}
	
	/**
	 * Reverses encPinByZpk: JE moves the PIN block from the ZPK to the LMK, then NG returns the
	 * clear PIN. Unlike encPinByZpk, there is no length check. An account of 1 to 11 characters
	 * passes JE and then throws StringIndexOutOfBoundsException at the NG step.
	 */
	public String decPinByZpk(Object srcZPKKey, String srcPINBLOCKCipher, int PINBLOCKForm, String account) throws TAException{
		// A null cipher is sent as an empty string, so HardLib gets a non-null value.
		if(srcPINBLOCKCipher == null)	srcPINBLOCKCipher = "";
		// Same default as encPinByZpk: eighteen '0' characters, whose rightmost 12 are all '0'.
		if(account == null || account.length() == 0)		account = new String("000000000000000000");
		String account1 = null;
		// Only the copy sent to JE is padded with 'F' for format 4. The original account is kept
		// for the NG slice.
		if(PINBLOCKForm == 4 && account.length() < 18)
			account1 = (account + "FFFFFFFF").substring(0, 18);
		else
			account1 = account;
		// Only cipher[0] is read. The array returned by JE is not checked for null or length.
		String cipher[] = hardLib.ZpkToLmkTransferEncPIN_JE(srcZPKKey, srcPINBLOCKCipher, PINBLOCKForm, account1);

		// The slice is taken from the unpadded account. The 'F' padding therefore never reaches
		// NG. For example, with a 14-character account NG gets characters 2 to 13 of the original.
		return hardLib.decPin_NG(cipher[0], account.substring(account.length()-12));
	}
	
	/**
	 * The list is passed to SP_setWeakPin as is. The boolean result comes from HardLib unchanged.
	 */
	public boolean weakPinSet(ArrayList<String> weakPinSet) throws TAException{
		return hardLib.SP_setWeakPin(weakPinSet);
	}
	
	/**
	 * Straight delegation; all arguments keep their order. Any weak PINs in addWeakPinSet are
	 * handed to CP_checkWeakPin together with the cipher being checked.
	 */
	public boolean weakPinCheck(int keyType, Object key, int pinblockType, String pinCipher, String pan, ArrayList<String> addWeakPinSet)throws TAException{
		return hardLib.CP_checkWeakPin(keyType, key, pinblockType, pinCipher, pan, addWeakPinSet);
	}
	/**
	 * Transfer the ciphertext of PIN from LMK to ZPK.
	 * 
	 * @param ZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param PINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            Account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @param PINCipher
	 *            PIN which under LMK and was encrypted by BA Interface. It is
	 *            the PIN under the same key and with same algorithm and same
	 *            padding mode as the data encrypted by some BA command.
	 * @return New encrypted PIN which encrypted with ZPK given in parameter
	 *         <code>ZPKKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information..
	 * 
	 */
	public String transferPinLMK2ZPK(Object ZPKKey, int PINBLOCKForm, String account, String PINCipher) throws TAException {
		// Null inputs become empty strings. Unlike encPinByZpk, the account goes to JG whole,
		// without a 12-character slice or format-4 'F' padding.
		if(account == null)
			account = "";
		if(PINCipher == null)
			PINCipher = "";
		String result[] = hardLib.LmkToZpkTransferEncPIN_JG(ZPKKey, PINBLOCKForm, account, PINCipher);
		
		// A reply of two characters or fewer is reported as FRMERR_CHECK. The array and its first
		// element are dereferenced without a null check.
		if(result[0].length() <= 2)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return result is error...");
		return result[0];
	}
	
	/**
	 * Transform the PIN from one zone encryption key to another zone.
	 * 
	 * @param ZPK1
	 *            The information of ZPK1 key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param ZPK2
	 *            The information of ZPK2 key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN. The structure of the result depends on the
	 *            value of PINBlockFormat. The ciphertext is encrypted under ZPK
	 *            key given in parameter <code>ZPK1</code>.
	 * @param srcPINBLOCKForm
	 *            Pin Block format. 1-byte integer value field. Range [01-04].
	 *            01: ANSI X9.8, plain account without trailing check digit.
	 * @param dstPINBLOCKForm
	 *            PIN block format. 1-byte integer value field. Range [1-4]. 1:
	 *            AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special PinBlock Format,
	 *            Standard PinBlock Format: The first 16 digits pin are
	 *            returned, fill up 6 letter 'F' at the end
	 * @param account
	 *            Account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @return New ciphertext of PIN which is generated under ZPK given in
	 *         parameter <code>ZPK2</code>.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPinZPK12ZPK2(Object ZPK1, Object ZPK2, String srcPINBLOCKCipher, int srcPINBLOCKForm, int dstPINBLOCKForm, String account) throws TAException {		
		// Null inputs are replaced by empty strings before CC. The account is passed whole, and
		// any 12-digit selection is left to HardLib.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(account == null)
			account = "";
		
		// The fixed 12 sits between the two keys and the cipher for every call. Both PIN block
		// formats are passed through unchecked.
		String result[] = hardLib.Zpk1ToZpk2TransferEncPIN_CC(ZPK1, ZPK2, 12, srcPINBLOCKCipher, srcPINBLOCKForm, dstPINBLOCKForm, account);
		if(result[1] == "")
			throw new TAException(ErrorCodes.FRMERR_CHECK, "return errorcode <%s>", result[0]);
		// The translated PIN block is the second element. The first element is the value quoted in
		// the exception message above.
		return result[1];
	}
	
	/**
	 * Transfer the ciphertext of PIN from ZPK to LMK.
	 * 
	 * @param srcZPKKey
	 *            The information of ZPK key used in encryption. Either index
	 *            <code>Integer</code> value or string under LMK encryption.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN which is encrypted with ZPK key given in
	 *            parameter <code>srcZPKKey</code>.
	 * @param account
	 *            account or card number. Only the 12 digits on the right side
	 *            of account parameter without the check digit are used to form
	 *            the PIN block format.
	 * @return PIN under LMK, by which all PIN data which encrypted by JE
	 *         interface may be encrypted.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPinZPK2LMK(Object srcZPKKey, String srcPINBLOCKCipher, int PINBLOCKForm, String account) throws TAException {
		// Same defaulting as transferPinLMK2ZPK. A null cipher or account becomes an empty string.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(account == null)
			account = "";
		
		// No format-4 padding is applied here, unlike decPinByZpk. The result array is not checked
		// before its first element is returned.
		String result[] = hardLib.ZpkToLmkTransferEncPIN_JE(srcZPKKey, srcPINBLOCKCipher, PINBLOCKForm, account);

		return result[0];
	}
	
	/**
	 * Transform the PIN from one zone encryption key to another zone.
	 * 
	 * @param srcKeyType
	 *            Source encryption key type. 2-bytes hexadecimal string field.
	 *            Range ["0000", "0001"] 0x0000: LMK encrypted; 0x0001:
	 *            Encrypted under a ZEK.
	 * @param srcKey
	 *            Source encryption key. If the encryption type identifier is
	 *            0x0000 then this is lmk index [0x0000, 0x0999]; otherwise, it
	 *            is a ZEK encrypted under the LMK.
	 * @param dstKeyType
	 *            Destination encryption key type. 2-bytes hexadecimal string
	 *            field. Range ["0000", "0001"] 0x0000: LMK encrypted; 0x0001:
	 *            Encrypted under a ZEK.
	 * @param dstKey
	 *            Destination encryption key. If the encryption type identifier
	 *            is 0x0000 then this is lmk index [0x0000, 0x0999]; otherwise,
	 *            it is a ZEK encrypted under the LMK.
	 * @param srcPINBLOCKCipher
	 *            Encrypted PIN. The structure of the result depends on the
	 *            value of PINBLOCKFormat. The ciphertext is encrypted under the
	 *            key given in parameter <code>srcKey</code>.
	 * @param srcPINBLOCKForm
	 *            Source PIN Block format in ZPK encryption mode. Integer. Range
	 *            [1-4] 1: AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special
	 *            PinBlock Format: Standard PinBlock Format: The first 16 digits
	 *            pin are returned, fill up 6 chartor 'F' at the end.
	 * @param srcAccount
	 *            Source Account or card number. Only the 12 digits on the right
	 *            side of account parameter without the check digit are used to
	 *            form the PIN block format.
	 * @param dstPINBLOCKForm
	 *            Destination PIN block format. 1-byte integer value field.
	 *            Range [1-4]. 1: AS2805; 2: ANSIX98; 3: ISO 9564-1; 4: Special
	 *            PinBlock Format: Standard PinBlock Format: The first 16 digits
	 *            pin are returned, fill up 6 chartor 'F' at the end.
	 * @param dstAccount
	 *            Destination Account or card number. Only the 12 digits on the
	 *            right side of account parameter without the check digit are
	 *            used to form the PIN block format.
	 * @return New ciphertext of PIN which is encrypted with the key given in
	 *         parameter <code>dstKey</code> and under its encryption.
	 * @throws TAException
	 *             SDK internal error or usage error, please see the
	 *             ErrorCode.ini file for more detailed information.
	 */
	public String transferPin(String srcKeyType, Object srcKey, String dstKeyType, Object dstKey, String srcPINBLOCKCipher, int srcPINBLOCKForm
			, String srcAccount, int dstPINBLOCKForm, String dstAccount) throws TAException {
		// Both key types must come out of getKeyType as hexadecimal text, because they are parsed
		// with radix 16 below. For example, "0001" becomes 1, and "0000" becomes 0. Text that is
		// not hex makes parseInt throw NumberFormatException.
		srcKeyType = KeyUtil.getKeyType(srcKeyType);
		dstKeyType = KeyUtil.getKeyType(dstKeyType);
		// Cipher and both accounts default to empty strings. The two key objects are passed on as
		// given, with no null check.
		if(srcPINBLOCKCipher == null)
			srcPINBLOCKCipher = "";
		if(srcAccount == null)
			srcAccount = "";
		if(dstAccount == null)
			dstAccount = "";
		
		// The key types go to TI as integers while the keys stay as objects. The fixed 12 is
		// passed on every call, as in transferPinZPK12ZPK2.
		String result[] = hardLib.ZTToZTTransferEncPIN_TI(Integer.parseInt(srcKeyType, 16), srcKey, Integer.parseInt(dstKeyType, 16), dstKey
				, 12, srcPINBLOCKCipher, srcPINBLOCKForm, srcAccount, dstPINBLOCKForm, dstAccount);
		
		// Only the first element of the TI reply is returned. It is not checked for null or
		// length.
		return result[0];
	}
	
	/**
	 * Translate SM2 algorithm cipher text to PIN under ZPK.
	 * @param privateKey Private key index or private key.
	 * @param pinCipherType PIN cipher type. 0x00 = GM/T 0009-2012, 0x01 = GM/T 0003-2012.
	 * @param zpk PIN decrypt key. format: scheme + lmk encrypt or index + lmk id. scheme can't be 'X'.
	 * @param pinblockType Scheme and pin block type. 01 = ANSI X9.8 on trailing 12 digits account number,
						03 = ISO 9564-1 01 on trailing 12 digits account number, 04 = Japanese JIS-II 
						format 4, the account number does not include the last check digit.
	 * @param pan Account number.
	 * @param srcPinCipher PIN SM2 algorithm cipher text.
	 * @return String[2]{cipher_length_type, cipher_value} 
	 * 		   <p>cipher_length_type Cipher value length and type. Length(2 byte is hexadecimal value) + type('L' or 'C').
	 * 		   <p>cipher_value Cipher value.
	 * @throws TAException
	 */
	public String[] transferPinSm2ToZpk(int privateKey, int pinCipherType, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		// All four SM2 overloads make the same N8 call with a leading 7 and an asymmetric pad flag
		// of 0. They differ only in whether privateKey and zpk are an index or a value.
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same call as the int-key overload, with the private key passed as bytes.
	 */
	public String[] transferPinSm2ToZpk(byte[] privateKey, int pinCipherType, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same N8 call; here the ZPK is a string, as described for zpk above.
	 */
	public String[] transferPinSm2ToZpk(int privateKey, int pinCipherType, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key and string ZPK. The fixed arguments stay the same as in the other SM2
	 * overloads.
	 */
	public String[] transferPinSm2ToZpk(byte[] privateKey, int pinCipherType, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(7, privateKey, pinCipherType, 0, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Translate RSA algorithm cipher text to PIN under ZPK.
	 * @param privateKey Private key index or private key.
	 * @param pinCipherType PIN cipher type. 0x00 = GM/T 0009-2012, 0x01 = GM/T 0003-2012., but just support 0x01.
	 * @param padFlagAsymm Pad mode flag. 0x01 = PKCS#1 V1.5, 0x02 = OAEP SHA-1.
	 * @param zpk PIN decrypt key.
	 * @param pinblockType Scheme and pin block type. 01 = ANSI X9.8 on trailing 12 digits account number,
	 					33 = ISO 9564-1 01 on trailing 12 digits account number, 04 = Japanese JIS-II 
	 					format 4, the account number does not include the last check digit.
	 * @param pan Account number.
	 * @param srcPinCipher PIN RSA cipher text.
	 * @return String[2]{cipher_length_type, cipher_value} 
	 * 		   <p>cipher_length_type Cipher value length and type. Length(2 byte is hexadecimal value) + type('L' or 'C').
	 * 		   <p>cipher_value Cipher value.
	 * @throws TAException
	 */
	public String[] transferPinRsaToZpk(int privateKey, int pinCipherType, int padFlagAsymm, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		// The RSA overloads make the same N8 call as the SM2 ones. They pass a leading 1 instead
		// of 7 and forward the caller's padFlagAsymm instead of 0.
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Same as the int-ZPK RSA overload, with the ZPK as a string.
	 */
	public String[] transferPinRsaToZpk(int privateKey, int pinCipherType, int padFlagAsymm, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key with an integer ZPK; the arguments are otherwise unchanged.
	 */
	public String[] transferPinRsaToZpk(byte[] privateKey, int pinCipherType, int padFlagAsymm, int zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	/**
	 * Byte-array private key and string ZPK; same fixed leading 1.
	 */
	public String[] transferPinRsaToZpk(byte[] privateKey, int pinCipherType, int padFlagAsymm, String zpk, int pinblockType, String pan, byte[] srcPinCipher) throws TAException{
		return hardLib.N8_TransferPinCipherAsymm2Zpk(1, privateKey, pinCipherType, padFlagAsymm, zpk, pinblockType, pan, srcPinCipher);
	}
	
	//RSAPublicKey
	/**
	 * RSA operation, using the RSA public key to encrypt the specified clear text with the special pad mode. 
	 * @param padFlag PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Clear data which is be encrypted, support variable length(MAX_RSA_LEN >= indata >= 1).
	 * @param key  RSA key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is rsa public key structure.
	 * @return Encrypted data. Ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] RsaPublicKeyEnc(int padFlag, byte[] indata, int key) throws TAException {
		byte[] result = null;
		// HardLib takes the key first and the pad flag second, the reverse of this method's
		// parameter order. Keep that in mind when adding parameters.
		result = hardLib.rsaEncryptData(key, padFlag, indata); 
		return result;
	}
	
	public byte[] RsaPublicKeyEnc(int padFlag, byte[] indata, byte[] key) throws TAException {
		byte[] result = null;
		// Same argument reordering as the index overload. The key bytes go first.
		result = hardLib.rsaEncryptData(key, padFlag, indata); 
		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to encrypt the specified clear text with the OAEP pad mode.
	 * @param mgfHashAlg MGF hash algorithm.
	 * @param OAEPdata Data block(ASCII format), support variable length.
	 * @param indata Clear data which is be encrypted, support variable length(MAX_RSA_LEN >= indata >= 1).
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is rsa public key structure.
	 * @return Enrypted ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] RsaPublicKeyEnc(int mgfHashAlg, byte[] OAEPdata, byte[] indata, byte[] key) throws TAException{
		// OAEPdata is required, so null is logged and then thrown as FRMERR_PARAMETER_NULL. indata
		// and key are not checked here.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaEncryptData_3A(mgfHashAlg, OAEPdata, indata, key);
		
		return result;
	}
	
	public byte[] RsaPublicKeyEnc(int mgfHashAlg, byte[] OAEPdata, byte[] indata, int key) throws TAException{
		// Same OAEPdata rule as the byte-array key overload. The error is logged before it is
		// thrown, so it is recorded even if the caller swallows the exception.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaEncryptData_3A(mgfHashAlg, OAEPdata, indata, key);
		
		return result;
	}
	
	//RSAPrivateKey
	/**
	 * RSA operation, using the RSA private key to decrypt the specified cipher text with the special pad mode.
	 * @param padFlag   PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @param inData The data which is be decrypted.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] RsaPrivateKeyDec(int padFlag, int key, byte[] inData) throws TAException {
		byte[] result = null;
		// Key first, pad flag second, data last in the HardLib call, regardless of this method's
		// parameter order.
		result = hardLib.rsaDecryptData(key, padFlag, inData); 
		return result;
	}
	
	public byte[] RsaPrivateKeyDec(int padFlag, byte[] key, byte[] inData) throws TAException {
		byte[] result = null;
		result = hardLib.rsaDecryptData(key, padFlag, inData); 
		return result;
	}
	
	/**
	 * RSA operation, using the RSA private key to decrypt the specified cipher text with the OAEP pad mode.
	 * @param MgfHashAlg MGF hash algorithm.
	 * @param OAEPdata Datablock.
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @param inData Decoded data.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] RsaPrivateKeyDec(int MgfHashAlg, byte[] OAEPdata, byte[] key, byte[] inData) throws TAException {
		// Only OAEPdata is checked for null. A null key or inData is passed through to 3B.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaDecryptData_3B(MgfHashAlg, OAEPdata, key, inData); 
		return result;
	}
	
	public byte[] RsaPrivateKeyDec(int MgfHashAlg, byte[] OAEPdata, int key, byte[] inData) throws TAException {
		// Same null rule as the byte-array key overload.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		result = hardLib.rsaDecryptData_3B(MgfHashAlg, OAEPdata, key, inData); 
		return result;
	}
	
	//Signature
	/**
	 * RSA operation, using the RSA private key to generate signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param padFlag    PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Clear text .
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @return Signature.
	 * @throws TAException
	 */
	public byte[] genRsaSignature(int hashFlag, int padFlag, byte[] indata, int key) throws TAException{
		byte[] result = null;
		// HardLib order is key, pad flag, hash flag, data. This reverses the public
		// hashFlag-then-padFlag order.
		result = hardLib.rsaGenerateSignature(key, padFlag, hashFlag, indata);
		
		// A null or empty signature from HardLib is turned into FRMERR_CHECK, so a successful
		// return always holds at least one byte.
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	public byte[] genRsaSignature(int hashFlag, int padFlag, byte[] indata, byte[] key) throws TAException{
		byte[] result = null;
		// Same reordering and empty-result check as the index overload.
		result = hardLib.rsaGenerateSignature(key, padFlag, hashFlag, indata);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * RSA operation, using the RSA private key to generate signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param mgfHashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param OAEPdata Data block.
	 * @param indata Clear text .
	 * @param key Rsa key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is rsa private key structure.
	 * @return Signature.
	 * @throws TAException
	 */
	public byte[] genRsaSignature(int hashFlag, int mgfHashFlag, byte[] OAEPdata, byte[] indata, byte[] key) throws TAException{
		// OAEPdata must be non-null for this overload. The call below passes a fixed 2 and a fixed
		// 'K' on every call.
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		byte[] result = null;
		// mgfHashFlag is placed after the fixed 2, not next to hashFlag. The key is passed last.
		result = hardLib.EW_rsaGenerateSignature(hashFlag, 2, mgfHashFlag, OAEPdata, indata, 'K', key);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * Makes the same EW call as the byte-array key overload, with the same empty-result check.
	 */
	public byte[] genRsaSignature(int hashFlag, int mgfHashFlag, byte[] OAEPdata, byte[] indata, int key) throws TAException{
		byte[] result = null;
		result = hardLib.EW_rsaGenerateSignature(hashFlag, 2, mgfHashFlag, OAEPdata, indata, 'K', key);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "genRsaSignature failed...");
		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to check the signature for the clear text. 
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param padFlag    PAD_MODE_ISO9796 = 0x00,   PAD_MODE_PKCS1 = 0x01,   PAD_MODE_ISO9796_X931 = 0x02.
	 * @param indata Data. As source data for generate signature.
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm,
	 *  if it is byte array, it is rsa public key structure.
	 * @param Signature Signature data.
	 * @throws TAException
	 */
	public boolean verifyRsaSignature(int hashFlag, int padFlag, byte[] indata, int key, byte[] Signature) throws TAException {
		boolean result = false;
 		// Key first, then pad flag and hash flag, then data and signature. The boolean result
 		// comes from HardLib unchanged.
 		result = hardLib.rsaVerifySignature(key, padFlag, hashFlag, indata, Signature);
 		return result;
		
	}
	
	public boolean verifyRsaSignature(int hashFlag, int padFlag, byte[] indata, byte[] key, byte[] Signature) throws TAException {
		boolean result = false;
 		// Same argument order as the index overload.
 		result = hardLib.rsaVerifySignature(key, padFlag, hashFlag, indata, Signature);
 		return result;
	}
	
	/**
	 * RSA operation, using the RSA public key to check the signature for the clear text.
	 * @param hashFlag   Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param MgfFlag    Hash_Type_MD5       = 0x01, Hash_Type_SHA1      = 0x02, Hash_Type_RIPEMD160 = 0x03, 
	 * 					 Hash_Type_RIPEMD150 = 0x04, Hash_Type_SHA256    = 0x05, Hash_Type_HASH_Type_SHA512    = 0x06,
	 * 					 Hash_Type_HASH_Type_SHA224    = 0x07.
	 * @param OAEPdata Data block, as OAEP pad.
	 * @param indata Data. As source data for generate signature.
	 * @param key Rsa key. If it is a integer, it is index of public key stored in hsm,
	 *  if it is byte array, it is rsa public key structure.
	 * @param Signature Signature data.
	 * @throws TAException
	 */
	public boolean verifyRsaSignature(int hashFlag, int MgfFlag, byte[] OAEPdata, byte[] indata, byte[] key, byte[] Signature) throws TAException {
		// The result starts as false but is always overwritten by the EY call, or an exception is
		// thrown.
		boolean result = false;
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		// EY takes the signature before the data, the opposite of this method's
		// indata-then-Signature parameter order.
		result = hardLib.EY_rsaVerifySignature(hashFlag, 2, MgfFlag, OAEPdata, Signature, indata, 'K', key);
		return result;
	}
	
	public boolean verifyRsaSignature(int hashFlag, int MgfFlag, byte[] OAEPdata, byte[] indata, int key, byte[] Signature) throws TAException {
		boolean result = false;
		if(OAEPdata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter OAEPdata Invalid, cannot be null.");
		}
		// Same argument order as the byte-array key overload: the signature comes before indata.
		result = hardLib.EY_rsaVerifySignature(hashFlag, 2, MgfFlag, OAEPdata, Signature, indata, 'K', key);
		return result;
	}
	
	//SM2PublicKey
	/**
	 * Using the sm2 public key to encrypt the specified clear text. 
	 * @param inData Clear data which is be encrypted, support variable length(MAX_SM2_LEN >= indata >= 1).
	 * @param key SM2 key. If it is a integer, it is index of public key stored in hsm;
	 *  If it is a byte array, it is sm2 public key structure.
	 * @return Enypted ciphertext byte array.
	 * @throws TAException
	 */
	public byte[] SM2PublicKeyEnc(byte[] inData, int key) throws TAException{
		byte[] result = null;
		// Only inData is checked. A null byte-array key is passed through to E3.
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataBySM2PublicKey(inData, key); 

		return result;
	}
	
	/**
	 * ECC counterpart of SM2PublicKeyEnc. curveFlag selects the curve and is passed between the
	 * data and the key.
	 */
	public byte[] EccPublicKeyEnc(byte[] inData, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataByECCPublicKey(inData, curveFlag, key); 

		return result;
	}
	
	/**
	 * Same null rule as the index overload of SM2PublicKeyEnc.
	 */
	public byte[] SM2PublicKeyEnc(byte[] inData, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataBySM2PublicKey(inData, key); 

		return result;
	}
	
	/**
	 * Same as the index ECC overload, with the key as bytes.
	 */
	public byte[] EccPublicKeyEnc(byte[] inData, int curveFlag, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E3_encDataByECCPublicKey(inData, curveFlag, key); 

		return result;
	}
	
	/**
	 * Using the sm2 private key to decrypt the specified cipher text.
	 * @param inData   The date which is be decrypted(MAX_SM2_LEN >= indata >= 1)).
	 * @param key SM2 key. If it is a integer, it is index of private key stored in hsm;
	 *  If it is a byte array, it is sm2 private key structure.
	 * @return Decrypted data.
	 * @throws TAException
	 */
	public byte[] SM2PrivateKeyDec(byte[] inData, int key) throws TAException{
		byte[] result = null;
		// A null inData is logged and thrown before any HardLib call is made.
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataBySM2privateKey(inData, key); 
		
		return result;
	}
	
	/**
	 * ECC decryption with an explicit curveFlag. The inData null rule is the same as for SM2.
	 */
	public byte[] EccPrivateKeyDec(byte[] inData, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataByECCprivateKey(inData, curveFlag, key); 
		
		return result;
	}
	
	/**
	 * Byte-array key variant. Only inData is checked for null.
	 */
	public byte[] SM2PrivateKeyDec(byte[] inData, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataBySM2privateKey(inData, key); 
		
		return result;
	}
	
	/**
	 * Byte-array key ECC variant; curveFlag is passed through.
	 */
	public byte[] EccPrivateKeyDec(byte[] inData, int curveFlag, byte[] key) throws TAException{
		byte[] result = null;
		if(inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		result = hardLib.E4_decDataByECCprivateKey(inData, curveFlag, key); 
		
		return result;
	}
	
	//Signature
	/**
	 * Using the sm2 private key to generate signature for the clear text.
	 * @param userID UserID data, support variable length.
	 * @param flag   Calculate ZA flag, 0x00 = false, 0x01 = true.
	 * @param indata Clear text data, support variable length(MAX_SM2_LEN >= indata >= 1).
	 * @param key Index of the SM2 private key stored in hsm.
	 * @return Signature generated by this method.
	 * @throws TAException
	 */
	public byte[] genSM2Signature(byte[] userID, int flag, byte[] indata, int key) throws TAException{
		byte[] result = null;
		// The null check covers indata only. userID goes to E5 as given.
		if(indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		// Two empty byte arrays are passed in fixed positions on every call. The ZA flag goes
		// last.
		result = hardLib.E5_genSM2Signature(userID, indata, key, new byte[]{}, new byte[]{}, flag);
		
		// A null or empty signature is reported as FRMERR_CHECK, not returned.
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");
		return result;
	}
	
	public byte[] genEccSignature(byte[] userID, int encodeFlag, int hashFlag, byte[] indata, int curveFlag, int key) throws TAException{
		byte[] result = null;
		if(indata == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Value of parameter inData Invalid, cannot be null.");
		}
		// encodeFlag is passed last and hashFlag first. One empty byte array sits before
		// encodeFlag.
		result = hardLib.E5_genEccSignature(hashFlag, curveFlag, userID, indata, key, new byte[]{}, encodeFlag);
		
		if(result == null || result.length == 0)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "E5_genSM2Signature failed...");
		return result;
	}

}
