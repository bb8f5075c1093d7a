/*
 * Adapts a generic JCE provider base to the SJJ1310 hardware command library (HardLib). Most
 * overrides turn algorithm names, key sizes, cipher modes and padding names into the character or
 * numeric flags that HardLib commands take, call the command, and wrap the result in the
 * provider's key types. One of the initialize overloads must run first, because it sets the shared
 * cmdapi handle that every device call uses. A symmetric key is sent to the device as its
 * algorithm flag character followed by the hex of its key bytes. Keys held in device storage are
 * exported under a cached temporary work key and imported again, and hash calls pass an opaque
 * context array from hashInit through hashUpdate to hashFinal.
 */
package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.keys.HsmPrivateKey;
import cn.torbenia.hsm.keys.HsmPublicKey;
import cn.torbenia.hsm.keys.KeyGenerationParameters;
import cn.torbenia.hsm.keys.TaSecretKey;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;

public class JCEProviderBase extends cn.torbenia.hsm.baseapi.JCEProviderBase {
	/**
	 * Key type code passed unchanged to symmetric key generation, encryption, decryption, MAC and
	 * work-key export and import, so all symmetric commands here share one value.
	 */
	private static final int genSymmKeyType = 10;

	private static final String providerLibName = "TaHsmProv4JCE";
	private static final String baseClassName = "cn.torbenia.hsm.baseapi.JCEProviderBase";

	/**
	 * Confirms that the parent API class can be loaded; on failure it logs and throws TAException,
	 * otherwise it returns true. Both initialize overloads call it only after fetching the command
	 * library.
	 */
	private static boolean checkDepends() throws TAException {
		try {
			Class.forName(baseClassName);
		} catch (ClassNotFoundException e) {
			String errorMsg = String.format(
					"Cannot find Class<%s> in \"%s\" library", baseClassName,
					providerLibName);
			Logger.appendError(errorMsg);
			throw new TAException(errorMsg);
		}
		return true;
	}

	/**
	 * Command handle shared by every device call; it stays null until initialize runs, so a method
	 * that uses it before then, setLogInstance included, throws NullPointerException.
	 */
	HardLib cmdapi = null;

	@Override
	public void initialize(Configuration conf, String password)
			throws TAException {
		// The library is obtained before the dependency check, so cmdapi is already set even when
		// checkDepends throws.
		cmdapi = HardLib.getInstance(conf, password);
		checkDepends();
	}

	@Override
	public void initialize(Configuration conf) throws TAException {
		cmdapi = HardLib.getInstance(conf);
		checkDepends();
	}

	@Override
	protected void setDriverModel() {
		driverModel = "SJJ1310";
	}

	@Override
	public void setLogInstance() {
		// Reuses the command library's logger, so this only works after initialize.
		log = cmdapi.getLogInstance();
	}

	/**
	 * Names returned by getSymmPadList; checkSymmPadmod and getSymmPadFlag match the same set
	 * case-insensitively, folding ISO97971-2 onto PBOC20MAC, ISO97971-1 onto X919 and PKCS7 onto
	 * PKCS5.
	 */
	private static final String[] padModList = { "NOPadding",
			"PBOC20ENCPadding", "ISO97971-2Padding",
			"PBOC20MACPadding", "ISO97971-1Padding",
			"X919Padding", "X923Padding", "PKCS5Padding",
			"PKCS7Padding", "PBOC30ENCPadding"
	};

	@Override
	public String[] getSymmPadList() {
		return padModList;
	}

	/**
	 * Generated on first use and then reused by every later export and import on this instance.
	 */
	private String tempWorkKey = null;

	// Temporary work key used to wrap keys exported from device storage
	private String getTempWorkKey() {
		// If generation throws, the field stays null and this call returns null; the next call
		// tries again.
		if (tempWorkKey == null) {
			try {
				// Only the first element of the command result is kept as the wrapping key.
				String[] rv = cmdapi.A0_GenWorkKey(0, 'R', 0, "");
				tempWorkKey = rv[0];
			} catch (TAException e) {
			}
		}
		return tempWorkKey;
	}
	/**
	 * keysize is in bytes; the name is matched in upper case (keys carry "DESede"). The result is 0
	 * when nothing matches, and callers treat 0 as an invalid key. SM4 and SM1 match at any size;
	 * DES at 8 bytes is 'Z', at 16 'X' and at 24 'Y'.
	 */
	private static char getSymmKeyAlgFlag(String algName, int keysize) {
		algName = algName.toUpperCase();
		char algFlag = 0;
		if (algName.equals("SM4"))
			algFlag = 'R';
		else if (algName.equals("SM1"))
			algFlag = 'P';
		else if (algName.equals("AES") && keysize == 16)
			algFlag = 'L';
		else if (algName.equals("AES") && keysize == 24)
			algFlag = 'M';
		else if (algName.equals("AES") && keysize == 32)
			algFlag = 'N';
		else if (algName.equals("DES") && keysize == 8)
			algFlag = 'Z';
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && keysize == 16))
			algFlag = 'X';
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && keysize == 24))
			algFlag = 'Y';
		return algFlag;
	}
	@Override
	public TaSecretKey generateSymmKey(KeyGenerationParameters keygenParam)
			throws TAException {

		// Matching uses the upper-cased name, but the returned key stores the name as the caller
		// gave it.
		String algName = keygenParam.getAlgName().toUpperCase();
		int keyLen = keygenParam.getStrength();
		// Strength is in bits and must be a whole number of bytes; for example 128 passes and
		// becomes 16 bytes, which with AES selects 'L', while 100 is rejected here.
		if ((keyLen % 8) != 0) {
			Logger.appendError("Strength=%d Invalid.", keyLen);
			throw new TAException("Strength=%d Invalid.", keyLen);
		}

		keyLen = keyLen / 8;
		char algFlag = 0;
		// Same table as getSymmKeyAlgFlag, but an unmatched pair throws instead of yielding 0; SM4
		// and SM1 are accepted at any byte length.
		if (algName.equals("SM4"))
			algFlag = 'R';
		else if (algName.equals("SM1"))
			algFlag = 'P';
		else if (algName.equals("AES") && keyLen == 16)
			algFlag = 'L';
		else if (algName.equals("AES") && keyLen == 24)
			algFlag = 'M';
		else if (algName.equals("AES") && keyLen == 32)
			algFlag = 'N';
		else if (algName.equals("DES") && keyLen == 8)
			algFlag = 'Z';
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && keyLen == 16))
			algFlag = 'X';
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && keyLen == 24))
			algFlag = 'Y';
		else {
			Logger.appendError("Parameters algName=%s strength=%d Invalid.",
					keygenParam.getAlgName(), keygenParam.getStrength());
			throw new TAException(
					"Parameters algName=%s strength=%d Invalid.",
					keygenParam.getAlgName(), keygenParam.getStrength());
		}

		// The device returns hex strings: element 0 is decoded as the key value and element 1 as
		// the second byte array of TaSecretKey.
		String[] rv = cmdapi.KR_genRandomKey(genSymmKeyType, algFlag, '0', 0,
				null);

		// An odd-length hex result loses its first character so that decoding sees whole byte
		// pairs; for example 33 characters keep the last 32, giving 16 bytes.
		if ((rv[0].length() % 2) != 0)
			rv[0] = rv[0].substring(1);
		return new TaSecretKey(cipherKeyFormat,
				keygenParam.getAlgName(), Forms.hexStringToByte(rv[0]),
				Forms.hexStringToByte(rv[1]));
	}

	@Override
	public int getSymmAlgTag(String name, int strength) {
		String algName = name.toUpperCase();
		// Invalid input returns -1 instead of throwing. 0x5A is 'Z', DES at 8 bytes.
		if ((strength % 8) != 0) {
			Logger.appendError("Strength=%d Invalid.", strength);
			return -1;
		}
		// From here strength is in bytes, so the log line below reports bytes; AES at 64 bits logs
		// strength=8.
		strength = strength / 8;
		char algFlag = 0;
		if (algName.equals("SM4"))
			algFlag = 'R';
		else if (algName.equals("SM1"))
			algFlag = 'P';
		else if (algName.equals("AES") && strength == 16)
			algFlag = 'L';
		else if (algName.equals("AES") && strength == 24)
			algFlag = 'M';
		else if (algName.equals("AES") && strength == 32)
			algFlag = 'N';
		else if (algName.equals("DES") && strength == 8)
			algFlag = 0x5A;
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && strength == 16))
			algFlag = 'X';
		else if (((algName.equals("DES") || algName
				.equals("DESEDE")) && strength == 24))
			algFlag = 'Y';
		else {
			Logger.appendError("Parameters algName=%s strength=%d Invalid.",
					name, strength);
			return -1;
		}
		// The char widens to int, so 'L' returns 76; getSymmAlgName masks the low byte to map it
		// back.
		return algFlag;
	}

	@Override
	public String getSymmAlgName(int algTag) {
		// Only the low byte is read, so the int tags from getSymmAlgTag map back. T and U are
		// accepted here as DESede even though getSymmAlgTag only produces X and Y. Unknown tags give
		// null.
		char tag = (char) (algTag & 0xff);
		String name = null;
		switch (tag) {
		case 'R':
			name = "SM4";
			break;
		case 'P':
			name = "SM1";
			break;
		case 'L':
		case 'M':
		case 'N':
			name = "AES";
			break;
		case 'Z':
			name = "DES";
			break;
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
			name = "DESede";
			break;
		default:
		}
		return name;
	}

	@Override
	public int getAsymmAlgTag(String name) {
		String algName = name.toUpperCase();
		// RSA maps to 0x00 and SM2 to 0x07, the same value passed as the algorithm argument to SM2
		// key generation and to ECC signing and verification below; getAsymmAlgName reverses this
		// and gives null for any other tag.
		if (algName.equals("RSA"))
			return 0x00;
		else if (algName.equals("SM2"))
			return 0x07;
		else
			return -1;
	}

	@Override
	public String getAsymmAlgName(int algTag) {
		String name = null;
		switch (algTag) {
		case 0x00:
			name = "RSA";
			break;
		case 0x07:
			name = "SM2";
			break;
		}
		return name;
	}

	@Override
	public String checkSymmPadmod(String padname) {
		// Returns the canonical spelling of a supported padding, with aliases folded together; an
		// unrecognized name gives null.
		String paddingName = Strings.toUpperCase(padname);
		String retStr = null;

		if (paddingName.equals("NOPADDING"))
			retStr = "NOPADDING";
		else if (paddingName.equals("PBOC20ENCPADDING"))
			retStr = "PBOC20ENCPADDING";
		else if (paddingName.equals("ISO97971-2PADDING")
				|| paddingName.equals("PBOC20MACPADDING"))
			retStr = "PBOC20MACPADDING";
		else if (paddingName.equals("ISO97971-1PADDING")
				|| paddingName.equals("X919PADDING"))
			retStr = "X919PADDING";
		else if (paddingName.equals("X923PADDING"))
			retStr = "X923PADDING";
		else if (paddingName.equals("PKCS5PADDING")
				|| paddingName.equals("PKCS7PADDING"))
			retStr = "PKCS5PADDING";
		else if (paddingName.equals("PBOC30ENCPADDING"))
			retStr = "PBOC30ENCPADDING";
		return retStr;
	}

	public static int getSymmPadFlag(String padname) {
		String paddingName = Strings.toUpperCase(padname);
		// Starts at 0x05, the NOPADDING flag, so an unrecognized padding name is sent to the
		// device as no padding rather than rejected.
		int retFlag = 0x05;

		if (paddingName.equals("NOPADDING"))
			retFlag = 0x05;
		else if (paddingName.equals("PBOC20ENCPADDING"))
			retFlag = 0x00;
		else if (paddingName.equals("ISO97971-2PADDING")
				|| paddingName.equals("PBOC20MACPADDING"))
			retFlag = 0x01;
		else if (paddingName.equals("ISO97971-1PADDING")
				|| paddingName.equals("X919PADDING"))
			retFlag = 0x02;
		else if (paddingName.equals("X923PADDING"))
			retFlag = 0x03;
		else if (paddingName.equals("PKCS5PADDING")
				|| paddingName.equals("PKCS7PADDING"))
			retFlag = 0x04;
		else if (paddingName.equals("PBOC30ENCPADDING"))
			retFlag = 0x0a;
		return retFlag;
	}

	public static int getEncModeFlag(String encMode) {
		String modeName = Strings.toUpperCase(encMode);
		// An unrecognized mode falls back to 0, the ECB flag. CFB and OFB match by prefix, so
		// names such as CFB8 are accepted. The values 1, 2 and 3 are the cases nextBlockCipherIv
		// switches on.
		int retFlag = 0;
		if (modeName.equals("ECB"))
			retFlag = 0x00;
		else if (modeName.equals("CBC"))
			retFlag = 0x01;
		else if (modeName.startsWith("CFB"))
			retFlag = 0x02;
		else if (modeName.startsWith("OFB"))
			retFlag = 0x03;
		return retFlag;
	}

	@Override
	public byte[] hashInit(byte[] userID, byte[] publicKey) throws TAException {
		byte[] result = null;
		try {
			// Sends 0x14, the flag the other overload uses for SM3, together with the user ID and
			// public key; any exception, unchecked ones included, is logged and rethrown as
			// TAException.
			result = cmdapi.H1_hashInit(0x14, userID, publicKey);
		} catch (Exception e) {
			Logger.appendError("hash init failed", e);
			throw new TAException("hash init failed", e);
		}
		return result;
	}

	@Override
	public byte[] hashInit(String algName) throws TAException {
		int algFlag = 0;

		String alg = algName.toUpperCase();

		// An unrecognized name leaves algFlag at 0, and that value still goes to the device
		// instead of being rejected here.
		if (alg.equals("SHA1") || alg.equals("SHA-1"))
			algFlag = 0x01;
		else if (alg.equals("SHA256")
				|| alg.equals("SHA-256"))
			algFlag = 0x06;
		else if (alg.equals("SHA384")
				|| alg.equals("SHA-384"))
			algFlag = 0x07;
		else if (alg.equals("SHA512")
				|| alg.equals("SHA-512"))
			algFlag = 0x08;
		else if (alg.equals("MD5"))
			algFlag = 0x02;
		else if (alg.equals("SM3")
				|| alg.equals("SM3-256"))
			algFlag = 0x14;
		else if (alg.equals("ISO 10118-2")
				|| alg.equals("ISO10118-2")
				|| alg.equals("ISO10118_2"))
			algFlag = 0x03;

		// Plain digests send empty user ID and public key arrays; the returned array is the
		// context for hashUpdate and hashFinal.
		return cmdapi.H1_hashInit(algFlag, new byte[0], new byte[0]);
	}

	@Override
	public byte[] hashUpdate(byte[] context, byte[] data) throws TAException {
		if (context == null) {
			throw new TAException("Invalid context<null>.");
		}
		// Null or empty data returns the same context without a device call.
		if (data == null || data.length == 0)
			return context;
		return cmdapi.H2_hashUpdate(context, data);
	}

	@Override
	public byte[] hashFinal(byte[] context) throws TAException {
		if (context == null) {
			throw new TAException("Invalid context<null>.");
		}
		return cmdapi.H3_hashFinal(context);
	}

	/**
	 * Advances the chaining value for the next chunk by overwriting lastiv in place, using the
	 * mode flags from getEncModeFlag; ECB (0), or a null or empty IV, returns null and leaves the
	 * IV unchanged.
	 */
	public byte[] nextBlockCipherIv(int encMode, byte[] plain, byte[] cipher,
			byte[] lastiv) {
		if (lastiv == null || lastiv.length == 0)
			return null;
		byte[] ret = null;
		switch (encMode) {
		// CBC and CFB both take the last IV-length bytes of the ciphertext; with a 16-byte IV and
		// 48 bytes of ciphertext, bytes 32 to 47 become the new IV.
		case 1:
			ret = new byte[lastiv.length];
			System.arraycopy(cipher, cipher.length - ret.length, ret, 0,
					ret.length);
			System.arraycopy(ret, 0, lastiv, 0, lastiv.length);
			break;
		case 2:
			ret = new byte[lastiv.length];
			System.arraycopy(cipher, cipher.length - ret.length, ret, 0,
					ret.length);
			System.arraycopy(ret, 0, lastiv, 0, lastiv.length);
			break;
		case 3:
			// For OFB, XOR of the final plaintext block with the final ciphertext block recovers
			// the last keystream block, which feeds the next chunk.
			ret = Forms.bytesXor(plain, plain.length - lastiv.length,
					lastiv.length, cipher, cipher.length - lastiv.length,
					lastiv.length);
			System.arraycopy(ret, 0, lastiv, 0, lastiv.length);
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public byte[] symmEncrypt(TaSecretKey key, String encMode, String padMode,
			byte[] inputData, byte[] iv) throws TAException {

		// The key's byte length picks the flag, e.g. a 24-byte DESede key gives 'Y'; 0 means the
		// name and length pair is not supported.
		char algFlag = getSymmKeyAlgFlag(key.getAlgorithm(), key.getEncoded().length);
		if (algFlag == 0)
			throw new TAException("Invalid object of "
					+ TaSecretKey.class.getName());
		if (!key.getFormat().equals(cipherKeyFormat)) {
			throw new TAException("Invalid keyFormat of " + key.getFormat());
		}

		int encModeFlag = getEncModeFlag(encMode);
		int padFlag = getSymmPadFlag(padMode);
		// A char plus a String concatenates, so an AES-128 key becomes 'L' followed by 32 hex
		// characters.
		String strKey = algFlag + Forms.byteToHexString(key.getEncoded());
		byte[] ret = cmdapi.S3_symmEncryptData(encModeFlag, genSymmKeyType, strKey, "", 0,
				"", padFlag, Forms.byteToHexString(iv), inputData);
		// Input is passed as plaintext and output as ciphertext, so iv is ready for a following
		// chunk.
		nextBlockCipherIv(encModeFlag, inputData, ret, iv);
		return ret;
	}
	@Override
	public byte[] symmDecrypt(TaSecretKey key, String decMode, String padMode,
			byte[] inputData, byte[] iv) throws TAException {

		char algFlag = getSymmKeyAlgFlag(key.getAlgorithm(), key.getEncoded().length);
		if (algFlag == 0)
			throw new TAException("Invalid object of "
					+ TaSecretKey.class.getName());
		if (!key.getFormat().equals(cipherKeyFormat)) {
			throw new TAException("Invalid keyFormat of " + key.getFormat());
		}
		int encModeFlag = getEncModeFlag(decMode);
		int padFlag = getSymmPadFlag(padMode);
		String strKey = algFlag + Forms.byteToHexString(key.getEncoded());

		byte[] ret = cmdapi.S4_symmDecryptData(encModeFlag,genSymmKeyType,strKey,"",0,"",padFlag, Forms.byteToHexString(iv),inputData);
		// The roles swap for decryption: the output is the plaintext and the input the ciphertext,
		// so the same IV update applies.
		nextBlockCipherIv(encModeFlag, ret, inputData, iv);
		return ret;
	}
	@Override
	public byte[] symmMac(TaSecretKey key, String macMode, String padMode,
			byte[] inputData, byte[] iv) throws TAException {
		char algFlag = getSymmKeyAlgFlag(key.getAlgorithm(), key.getEncoded().length);
		if (algFlag == 0)
			throw new TAException("Invalid object of "
					+ TaSecretKey.class.getName());
		if (!key.getFormat().equals(cipherKeyFormat)) {
			throw new TAException("Invalid keyFormat of " + key.getFormat());
		}
		int macFlag = getEncModeFlag(macMode);
		int padFlag = getSymmPadFlag(padMode);
		String strKey = algFlag + Forms.byteToHexString(key.getEncoded());
		// Block size comes from the parent class.
		int blocksize = getSymmBlocksize(key.getAlgorithm());
		// The block size is printed as two hex digits and then parsed as decimal, so 16 becomes
		// "10" and then 10, while 8 becomes "08" and then 8.
		String[] strMac = cmdapi.GenMAC_S0(macFlag,
				Integer.parseInt(String.format("%02X",blocksize),10),
				genSymmKeyType,strKey,"",0,"",padFlag, inputData,Forms.byteToHexString(iv));
		// Only the first returned hex string is decoded as the MAC.
		return Forms.hexStringToByte(strMac[0]);
	}
	@Override
	public KeyPair generateAsymmKeyPair(String algName, int keysize,
			int storeIndex, Object extAttribute) throws TAException {
		String alg = Strings.toUpperCase(algName);
		// A store index of zero or less becomes 0 for the device command, while the returned keys
		// record the storeIndex argument as given.
		int index = 0;
		if (storeIndex > 0)
			index = storeIndex;
		ArrayList<byte[]> rv = null;
		if (alg.equals("SM2")) {
			// SM2 is accepted only at 256 bits; RSA below accepts 1024 to 2048 bits inclusive.
			if (keysize != 256) {
				throw new TAException("keysize %d invalid for Algorithm %s",
						keysize, algName);
			}
			rv = cmdapi.E7_generateSm2KeyPair(7, index, "");
		} else if (alg.equals("RSA")) {
			if (keysize < 1024 || keysize > 2048) {
				throw new TAException("keysize %d invalid for Algorithm %s",
						keysize, algName);
			}
			// The exponent defaults to 3 unless an RSAKeyGenParameterSpec supplies one; intValue
			// keeps only the low 32 bits of the BigInteger, so 65537 passes unchanged.
			int publicExponent = 3;
			if (extAttribute != null
					&& extAttribute instanceof RSAKeyGenParameterSpec)
				publicExponent = ((RSAKeyGenParameterSpec) extAttribute)
						.getPublicExponent().intValue();
			rv = cmdapi.EI_genRSAKeyPair(2, keysize, 1, publicExponent, index,
					"");
		} else {
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Invalid algName<" + algName + "> inputed.");
		}
		if (rv == null)
			throw new RuntimeException("KeyPair generator return null object.");
		// Element 0 becomes the X.509-format public key and element 1 the private key in
		// cipherKeyFormat, both tagged with the upper-cased name.
		PublicKey pubkey = new HsmPublicKey(alg, rv.get(0), "X.509",
				storeIndex, keysize);
		PrivateKey prikey = new HsmPrivateKey(alg, rv.get(1), cipherKeyFormat,
				storeIndex, keysize);
		return new KeyPair(pubkey, prikey);
	}
	@Override
	public int getAsymmPubKeyStrength(String algName, Object pubkey)
			throws TAException {
		// SM2 is fixed at 32 bytes; an RSA size is the length of the output from encrypting 10
		// zero bytes, so 256 bytes returns 2048. An unknown name returns 0.
		int size = 0;
		if (algName.toUpperCase().equals("SM2"))
			size = 32;
		else if (algName.toUpperCase().equals("RSA")) {
			byte[] data = new byte[10];
			size = cmdapi.rsaEncryptData(pubkey, 1, data).length;
		}
		return size * 8;
	}
	@Override
	public int getAsymmPriKeyStrength(String algName, Object prikey)
			throws TAException {
		int size = 0;
		if (algName.toUpperCase().equals("SM2"))
			size = 32;
		else if (algName.toUpperCase().equals("RSA")) {
			byte[] data = new byte[10];
			// Measures the private key by the length of a signature over 10 zero bytes.
			size = cmdapi.rsaGenerateSignature(prikey, 1, 1, data).length;
		}
		return size * 8;
	}

	@Override
	public PublicKey getAsymmPublicKey(String algName, int storeIndex)
			throws TAException {
		byte[] key = null;
		String alg = algName.toUpperCase();
		int size = 0;
		// The stored key is read by index, and its size is measured by encrypting 11 zero bytes
		// with that same index.
		if (alg.equals("RSA")) {
			byte[] data = new byte[11];
			key = cmdapi.ER_getRsaPublicKey(storeIndex);
			size = cmdapi.rsaEncryptData(storeIndex, 1, data).length;
		} else if (alg.equals("SM2")) {
			key = cmdapi.E2_getSM2PublicKey(storeIndex);
			size = 32;
		} else
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Invalid algName<" + algName + "> inputed.");

		if (key == null)
			throw new RuntimeException("GetPublicKey return null object.");

		// Keeps the caller's spelling of the name, and this constructor takes no store index.
		return new HsmPublicKey(algName, key, "X.509",
				size * 8);
	}

	@Override
	public PrivateKey getAsymmPrivateKey(String algName, int storeIndex)
			throws TAException {
		// The private key is exported wrapped under the temporary work key and then passed back
		// through an import command with the same key; the import result becomes the key bytes
		// held in HsmPrivateKey.
		String wrapKey = getTempWorkKey();
		String alg = algName.toUpperCase();
		byte[] key = null;
		int size = 0;
		if (alg.equals("RSA")) {

			ArrayList<byte[]> rv = cmdapi.TR_encExportRSAKey(0, 0, wrapKey, "",
					'K', storeIndex, null, (char) 0, 0, 0, "");
			// RSA export must yield seven components and SM2 export two; any other count ends in
			// an unchecked exception.
			if (rv.size() != 7)
				throw new RuntimeException("GetPrivateKey return abnormal.");
			key = cmdapi.TS_encImportRSAKey(0, 0, wrapKey, "", (char) 0, 0, "",
					rv.get(0), rv.get(1), rv.get(2), rv.get(3), rv.get(4),
					rv.get(5), rv.get(6));
			byte[] data = new byte[11];
			// As in getAsymmPriKeyStrength, the size is the signature length, here over 11 zero
			// bytes.
			size = cmdapi.rsaGenerateSignature(storeIndex, 1, 1, data).length;
		} else if (alg.equals("SM2")) {
			ArrayList<byte[]> rv = cmdapi.TT_encExportSM2Key(0, 0, wrapKey, "",
					storeIndex, null, null);
			if (rv.size() != 2)
				throw new RuntimeException("GetPrivateKey return abnormal.");
			key = cmdapi.TU_imortSm2KeyPair(0, 0, wrapKey, "", 9999, "", rv.get(0),
					rv.get(1));
			size = 32;
		} else
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Invalid algName<" + algName + "> inputed.");
		return new HsmPrivateKey(algName, key, cipherKeyFormat,
				storeIndex,
				size * 8);
	}

	@Override
	public TaSecretKey getSymmKey(String algName, int storeIndex)
			throws TAException {
		String wrapKey = getTempWorkKey();
		// The first character of key-info element 1 is the stored key's algorithm tag; it drives
		// the export and import and is mapped to a name through the parent's baseapi.
		ArrayList<String> inf = cmdapi.KG_getKeyInfo(storeIndex);
		char algTag = inf.get(1).charAt(0);

		String[] rv = cmdapi.exportWorkKey_A8(genSymmKeyType, wrapKey, storeIndex, algTag);
		rv = cmdapi.importWorkKey_A6(genSymmKeyType, wrapKey, rv[0], algTag, (char) 0, 0, "");
		// Same odd-length trim as in generateSymmKey before the hex is decoded.
		if ((rv[0].length() % 2) != 0)
			rv[0] = rv[0].substring(1);
		return new TaSecretKey(cipherKeyFormat,
				baseapi.getSymmAlgName(algTag), Forms.hexStringToByte(rv[0]),
				Forms.hexStringToByte(rv[1]));
	}

	@Override
	public byte[] asymmSignature(PrivateKey key, byte[] indata)
			throws TAException {
		HsmPrivateKey tkey = null;
		if (key instanceof HsmPrivateKey)
			tkey = (HsmPrivateKey) key;

		String algName = tkey.getAlgorithm().toUpperCase();
		Object signKey = null;
		// A key bound to a device slot (index above zero) is sent by index; any other key is sent
		// as its encoded bytes.
		if (tkey.getStoreIndex() > 0)
			signKey = tkey.getStoreIndex();
		else
			signKey = tkey.getEncoded();
		if (algName.equals("RSA"))
			return cmdapi.rsaGenerateSignature(signKey, 1, 4, indata);
		else if (algName.equals("SM2")) {
			return cmdapi.ED_genEccSignature(7, indata, signKey, 1);
		} 
		throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
				"Invalid Algorithm<" + tkey.getAlgorithm() + ">");
	}
	@Override
	public boolean asymmSignVerify(PublicKey key, byte[] indata, byte[] sigBytes)
			throws TAException {
		HsmPublicKey tkey = null;
		if (key instanceof HsmPublicKey)
			tkey = (HsmPublicKey) key;

		String algName = tkey.getAlgorithm().toUpperCase();
		Object verifyKey = null;
		// Verification sends getValue for a key without a slot, where signing sends getEncoded.
		if (tkey.getStoreIndex() > 0)
			verifyKey = tkey.getStoreIndex();
		else
			verifyKey = tkey.getValue();
		if (algName.equals("RSA"))
			return cmdapi.rsaVerifySignature(verifyKey, 1, 4, indata,sigBytes);
		else if (algName.equals("SM2")) {
			return cmdapi.EF_verifyEccSignature(7, 1,sigBytes, indata, verifyKey);
		} else
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID,
					"Invalid Algorithm<" + tkey.getAlgorithm() + ">");
	}
	@Override
	public boolean fileCreate(String name, String password) throws TAException {
		return cmdapi.ZS_createFile(name,password);
	}
	@Override
	public byte[] fileRead(String name, String password) throws TAException {

		// Names are decoded with the platform default charset and compared exactly; a name not
		// listed gives an empty array instead of a read.
		ArrayList<byte[]> rv = cmdapi.ZX_enumerateFile();
		for (byte[] ba : rv)
			if (new String(ba).equals(name))
				return cmdapi.ZT_readFile(name,password);
		return new byte[0];

	}
	@Override
	public int fileWrite(String name, String password, byte[] buff)
			throws TAException {

		// Writes at offset 0, and first creates the file when the enumeration does not list it.
		ArrayList<byte[]> rv = cmdapi.ZX_enumerateFile();
		for (byte[] ba : rv)
			if (new String(ba).equals(name))
				return cmdapi.ZU_writeFile(name, password, 0, buff);
		cmdapi.ZS_createFile(name, password);
		return cmdapi.ZU_writeFile(name, password, 0, buff);

	}
	@Override
	public ArrayList<String> enumFiles() throws TAException {
		ArrayList<String> lst = new ArrayList<String>();
		ArrayList<byte[]> rv = cmdapi.ZX_enumerateFile();
		// Each name is decoded with the platform default charset, as in fileRead and fileWrite.
		for (byte[] ba : rv)
			lst.add(new String(ba));
		return lst;
	}
	@Override
	public boolean setFilePassword(String name, String oldpwd, String newpwd)
			throws TAException {
		return cmdapi.ZW_updateFile(name, oldpwd, newpwd);

	}
	@Override
	public TaSecretKey loadSymmKey(String algName, byte[] key)
			throws TAException {
		
		return null;
	}
	@Override
	public byte[] unloadSymmKey(TaSecretKey key) throws TAException {
		
		return null;
	}
	@Override
	public boolean checkSymmKey(TaSecretKey key) throws TAException {
		
		return false;
	}
	@Override
	public String checkSymmgMode(String modeName) {
		
		return null;
	}
}
