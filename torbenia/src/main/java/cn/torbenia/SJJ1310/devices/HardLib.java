package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.duty.Communication;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.kits.Forms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.naming.ConfigurationException;

/**
 * One method per HSM command: each checks its input, packs the command code and its fields,
 * swaps them with the HSM through {@link Communication} and unpacks the answer.
 * <pre>
 * request  = code(2) + fields
 * response = code(2) + error code(2, "00" = success) + fields
 * field    = length(5 ASCII decimal digits) + bytes
 * </pre>
 */
public class HardLib {
	private static final String MODEL = "SJJ1310";
	private static final String SUCCESS = "00";

	/* Command codes of the methods whose names carry none; the HSM stand-in answers the same codes. */
	static final String C_generateRandom = "TE";
	static final String C_getDeviceInfo = "NX";
	static final String C_getHsmFunctionState = "NQ";
	static final String C_rsaEncryptData = "W0";
	static final String C_rsaDecryptData = "W1";
	static final String C_rsaGenerateSignature = "W2";
	static final String C_rsaVerifySignature = "W3";
	/* E9 also names E9_sessionKey (another job with other fields); DSA key pairs take a table code. */
	static final String C_E9_generateDSAKeyPair = "Q0";

	private Logger log;
	private Communication comm;

	private HardLib(Configuration conf, String pwd) throws TAException {
		this.log = Logger.getInstance(conf);
		try {
			this.comm = new Communication(MODEL, conf, log, pwd);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for loading the HSM configuration.");
		}
	}

	private static Configuration load(String conf) throws TAException {
		try {
			return Configuration.getInstance(conf, false);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for loading configuration <%s>.", conf);
		}
	}

	/**
	 * @param conf the configuration string <code>{[SECTION];key=value;...}</code> or an .ini file path
	 */
	public static HardLib getInstance(String conf) throws TAException {
		return new HardLib(load(conf), null);
	}

	/**
	 * @param pwd the key store password for TLS connections
	 */
	public static HardLib getInstance(String conf, String pwd) throws TAException {
		return new HardLib(load(conf), pwd);
	}

	public static HardLib getInstance(Configuration conf) throws TAException {
		return new HardLib(conf, null);
	}

	public static HardLib getInstance(Configuration conf, String pwd) throws TAException {
		return new HardLib(conf, pwd);
	}

	/** Reconnects to the devices of a new configuration. */
	public synchronized boolean updateConfigure(String config) throws TAException {
		Configuration c = load(config);
		try {
			comm.updateConfigure(MODEL, c, log);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for updating configuration <%s>.", config);
		}
		return true;
	}

	/** Closes the connections to the devices. */
	@Override
	public void finalize() {
		comm.finalize();
	}

	public Logger getLogInstance() {
		return log;
	}

	/** Serial numbers of the configured devices, one a device. */
	public String[] getDeviceSerial() {
		return comm.getDeviceSerial();
	}

	/** Model, serial number and version of the device, one a line. */
	public String getDeviceInfo() throws TAException {
		return String.join(System.getProperty("line.separator"), strs(swap(C_getDeviceInfo)));
	}

	/** The device's function states: a header, then one entry a function. */
	public ArrayList<String> getHsmFunctionState() throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap(C_getHsmFunctionState))));
	}

	/** <code>length</code> random bytes made by the device. */
	public byte[] generateRandom(int length) throws TAException {
		return swap(C_generateRandom, length)[0];
	}

	/** The success code, then the answer's fields as text: for callers that read a status first. */
	private static String[] withSuccessCode(byte[][] f) {
		String[] s = new String[f.length + 1];
		s[0] = SUCCESS;
		System.arraycopy(strs(f), 0, s, 1, f.length);
		return s;
	}

	/** A0: generate a work key. In: mode (0 no ZMK, 1 also under the ZMK), key type, ZMK, key algorithm flag, store index, label. Out: key under LMK, (mode 1) key under ZMK, check value. */
	public String[] A0_GenWorkKey(int keyType, Object zmk, char keyFlag, int storeIndex, String label) throws TAException {
		return strs(swap("A0", zmk == null ? 0 : 1, keyType, KeyUtil.getKey(zmk), keyFlag, storeIndex, label));
	}

	/** A0 in mode 0: answers the key under LMK and its check value. */
	public String[] A0_GenWorkKey(int keyType, char keyFlag, int storeIndex, String label) throws TAException {
		return A0_GenWorkKey(keyType, null, keyFlag, storeIndex, label);
	}

	/** S3: encrypt data. In: mode (0 ECB, 1 CBC, 2 CFB, 3 OFB, 4 CTR), key type, key, disperse factor, session type, session factor, padding, IV (hex), data. Out: cipher. */
	public byte[] S3_symmEncryptData(int encMode, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String iv, byte[] data) throws TAException {
		return swap("S3", encMode, keyType, KeyUtil.getKey(key), disperFactor, sessionType, sessionFactor, padFlag, iv,
				data)[0];
	}

	/** S3 over <code>len</code> bytes of data from <code>offset</code>, zeros past its end. */
	public byte[] S3_symmEncryptData(int encMode, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String iv, byte[] data, int offset, int len) throws TAException {
		return S3_symmEncryptData(encMode, keyType, key, disperFactor, sessionType, sessionFactor, padFlag, iv,
				Arrays.copyOfRange(data, offset, offset + len));
	}

	/** S3: the same command. */
	public byte[] symmEncryptData(int encMode, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String iv, byte[] data) throws TAException {
		return S3_symmEncryptData(encMode, keyType, key, disperFactor, sessionType, sessionFactor, padFlag, iv, data);
	}

	/** S4: the same command. */
	public byte[] symmDecryptData(int encMode, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String iv, byte[] data) throws TAException {
		return S4_symmDecryptData(encMode, keyType, key, disperFactor, sessionType, sessionFactor, padFlag, iv, data);
	}

	/** D3: encrypt hex data. In: algorithm, key type, key, disperse factor, session type, session factor, padding, data (hex), IV (hex). Out: cipher (hex). */
	public String[] DataEnc_D3(int algType, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String data, String iv) throws TAException {
		return strs(swap("D3", algType, keyType, KeyUtil.getKey(key), disperFactor, sessionType, sessionFactor, padFlag,
				data, iv));
	}

	/** D4: decrypt hex data. In: as D3, with the cipher (hex) for the data. Out: data (hex). */
	public String[] DataDec_D4(int algType, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String cipher, String iv) throws TAException {
		return strs(swap("D4", algType, keyType, KeyUtil.getKey(key), disperFactor, sessionType, sessionFactor, padFlag,
				cipher, iv));
	}

	/** D0: MAC of hex data. In: algorithm, MAC length type, key type, key, disperse factor, session type, session factor, padding, data (hex), IV (hex). Out: MAC (hex). */
	public String[] GenMAC_D0(int algType, int valueType, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String data, String iv) throws TAException {
		return strs(swap("D0", algType, valueType, keyType, KeyUtil.getKey(key), disperFactor, sessionType,
				sessionFactor, padFlag, data, iv));
	}

	/** D1: check a MAC. In: as D0, then the MAC (hex). Out: "1" if the MAC matches, else "0". */
	public boolean CheckMAC_D1(int algType, int valueType, int keyType, Object key, String disperFactor,
			int sessionType, String sessionFactor, int padFlag, String data, String iv, String mac) throws TAException {
		return "1".equals(str(swap("D1", algType, valueType, keyType, KeyUtil.getKey(key), disperFactor, sessionType,
				sessionFactor, padFlag, data, iv, mac)[0]));
	}

	/** S0: MAC of hex data. In: MAC algorithm, MAC length, key type, key, disperse factor, session type, session factor, padding, data (hex), IV (hex). Out: MAC (hex). */
	public String[] GenMAC_S0(int algType, int valueType, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, String data, String iv) throws TAException {
		return strs(swap("S0", algType, valueType, keyType, KeyUtil.getKey(key), disperFactor, sessionType,
				sessionFactor, padFlag, data, iv));
	}

	/** S0 of binary data: sent as hex. */
	public String[] GenMAC_S0(int algType, int valueType, int keyType, Object key, String disperFactor, int sessionType,
			String sessionFactor, int padFlag, byte[] data, String iv) throws TAException {
		return GenMAC_S0(algType, valueType, keyType, key, disperFactor, sessionType, sessionFactor, padFlag,
				Forms.byteToHexString(data), iv);
	}

	/** BA: encrypt a clear PIN under the LMK. In: PIN, account (12 digits). Out: PIN under LMK. */
	public String[] encPIN_BA(String pin, String account) throws TAException {
		return strs(swap("BA", pin, account));
	}

	/** NG: decrypt a PIN under the LMK. In: PIN under LMK, account (12 digits). Out: clear PIN. */
	public String decPin_NG(String pinCipher, String account) throws TAException {
		return str(swap("NG", pinCipher, account)[0]);
	}

	/** JA: generate a random PIN. In: account (12 digits), PIN length. Out: PIN under LMK. */
	public String[] genPIN_JA(String account, int pinLen) throws TAException {
		return strs(swap("JA", account, pinLen));
	}

	/** JG: PIN under LMK to a PIN block under a ZPK. In: ZPK, PIN block format, account, PIN under LMK. Out: PIN block. */
	public String[] LmkToZpkTransferEncPIN_JG(Object zpk, int pinBlockForm, String account, String pinCipher)
			throws TAException {
		return strs(swap("JG", KeyUtil.getKey(zpk), pinBlockForm, account, pinCipher));
	}

	/** JE: PIN block under a ZPK to the PIN under LMK. In: ZPK, PIN block, PIN block format, account. Out: PIN under LMK. */
	public String[] ZpkToLmkTransferEncPIN_JE(Object zpk, String pinBlock, int pinBlockForm, String account)
			throws TAException {
		return strs(swap("JE", KeyUtil.getKey(zpk), pinBlock, pinBlockForm, account));
	}

	/** CC: PIN block from ZPK1 to ZPK2. In: ZPK1, ZPK2, max PIN length, PIN block, source format, target format, account. Out: PIN block under ZPK2 (returned after the success code). */
	public String[] Zpk1ToZpk2TransferEncPIN_CC(Object zpk1, Object zpk2, int maxPinLen, String pinBlock,
			int srcForm, int dstForm, String account) throws TAException {
		return withSuccessCode(swap("CC", KeyUtil.getKey(zpk1), KeyUtil.getKey(zpk2), maxPinLen, pinBlock, srcForm, dstForm,
				account));
	}

	/** TI: PIN block from one key to another. In: source key type, source key, target key type, target key, max PIN length, PIN block, source format, source account, target format, target account. Out: PIN block under the target key. */
	public String[] ZTToZTTransferEncPIN_TI(int srcKeyType, Object srcKey, int dstKeyType, Object dstKey,
			int maxPinLen, String pinBlock, int srcForm, String srcAccount, int dstForm, String dstAccount)
			throws TAException {
		return strs(swap("TI", srcKeyType, KeyUtil.getKey(srcKey), dstKeyType, KeyUtil.getKey(dstKey), maxPinLen,
				pinBlock, srcForm, srcAccount, dstForm, dstAccount));
	}

	/** N8: PIN under an SM2/RSA public key to a PIN block under a ZPK. In: algorithm (7 SM2, 1 RSA), private key, PIN cipher type, RSA padding, ZPK, PIN block type, account, PIN cipher. Out: length and type, PIN block. */
	public String[] N8_TransferPinCipherAsymm2Zpk(int alg, Object privateKey, int pinCipherType, int padFlag, Object zpk,
			int pinBlockType, String pan, byte[] pinCipher) throws TAException {
		return strs(swap("N8", alg, KeyUtil.getKey(privateKey), pinCipherType, padFlag, KeyUtil.getKey(zpk),
				pinBlockType, pan, pinCipher));
	}

	/** SP: set the device's weak PINs. In: the PINs (count, then each). Out: none; true once stored (errors throw). */
	public boolean SP_setWeakPin(ArrayList<String> weakPins) throws TAException {
		swap("SP", weakPins);
		return true;
	}

	/** CP: check for a weak PIN. In: key type, key, PIN block type, PIN block, account, extra weak PINs (count, then each). Out: "1" if the PIN is weak, else "0". */
	public boolean CP_checkWeakPin(int keyType, Object key, int pinBlockType, String pinBlock, String pan,
			ArrayList<String> extraWeakPins) throws TAException {
		return "1".equals(str(swap("CP", keyType, KeyUtil.getKey(key), pinBlockType, pinBlock, pan, extraWeakPins)[0]));
	}

	/** CW: generate a CVV. In: CVK, account, separator, expiry date, service code. Out: CVV. */
	public String[] genCVV_CW(Object cvk, String pan, String separator, String expiry, String serviceCode)
			throws TAException {
		return strs(swap("CW", KeyUtil.getKey(cvk), pan, separator, expiry, serviceCode));
	}

	/** CY: check a CVV. In: CVK, CVV, account, separator, expiry date, service code. Out: none (a wrong CVV is an error code); returns the success code. */
	public String[] checkCVV_CY(Object cvk, String cvv, String pan, String separator, String expiry,
			String serviceCode) throws TAException {
		return withSuccessCode(swap("CY", KeyUtil.getKey(cvk), cvv, pan, separator, expiry, serviceCode));
	}

	/** K6: check an ARQC and/or make an ARPC with the MDK. In: mode (0 check, 1 check and make ARPC, 2 make ARPC), MDK, card serial (PAN), ATC, transaction data, separator, ARQC, ARC. Out: mode 0: "1" if the ARQC checks, else "0"; modes 1, 2: ARPC (a wrong ARQC is an error code). Returned after the success code. */
	public String[] checkCipherAndGenARPC_K6(int mode, Object mdk, String serialNum, String atc, String data,
			String separator, String arqc, String arc) throws TAException {
		return withSuccessCode(swap("K6", mode, KeyUtil.getKey(mdk), serialNum, atc, data, separator, arqc, arc));
	}

	/** K6 mode 0 (no ARC): true if the ARQC checks. */
	public boolean checkARQC_K6(int mode, Object mdk, String serialNum, String atc, String data, String separator,
			String arqc) throws TAException {
		return "1".equals(checkCipherAndGenARPC_K6(mode, mdk, serialNum, atc, data, separator, arqc, null)[1]);
	}

	/** K6 mode 2 (no transaction data, no separator): the success code, then the ARPC. */
	public String[] genARPC_K6(int mode, Object mdk, String serialNum, String atc, String arqc, String arc)
			throws TAException {
		return checkCipherAndGenARPC_K6(mode, mdk, serialNum, atc, null, null, arqc, arc);
	}

	/** K2: encrypt issuer script data with the card's session key. In: MDK, card serial, ATC, data (hex). Out: cipher (hex). */
	public String[] scriptEnc_K2(Object mdk, String serialNum, String atc, String data) throws TAException {
		return strs(swap("K2", KeyUtil.getKey(mdk), serialNum, atc, data));
	}

	/** K4: issuer script MAC with the card's session key. In: MDK, card serial, ATC, data (hex). Out: MAC (hex). */
	public String[] calScriptMAC_K4(Object mdk, String serialNum, String atc, String data) throws TAException {
		return strs(swap("K4", KeyUtil.getKey(mdk), serialNum, atc, data));
	}

	/** KD: derive a key from a parent key. In: parent key type, parent key, key type, key algorithm flag, derive algorithm, IV, disperse factor, store index, label. Out: key under LMK, check value. */
	public String[] disperGenKey_KD(int srcKeyType, Object srcKey, int keyType, char keyFlag, int disperAlgType,
			String iv, String disperFactor, int storeIndex, String label) throws TAException {
		return strs(swap("KD", srcKeyType, KeyUtil.getKey(srcKey), keyType, keyFlag, disperAlgType, iv, disperFactor,
				storeIndex, label));
	}

	/** A8: export a key under a ZMK. In: key type, ZMK, key, key algorithm flag. Out: key under ZMK, check value. */
	public String[] exportWorkKey_A8(int keyType, Object zmk, Object key, char keyFlag) throws TAException {
		return strs(swap("A8", keyType, KeyUtil.getKey(zmk), KeyUtil.getKey(key), keyFlag));
	}

	/** A6: import a key under a ZMK. In: key type, ZMK, key under ZMK, key algorithm flag, store flag ('K' store, 'L' not), store index, label. Out: key under LMK, check value. */
	public String[] importWorkKey_A6(int keyType, Object zmk, String keyCipher, char keyFlag, char storeFlag,
			int storeIndex, String label) throws TAException {
		return strs(swap("A6", keyType, KeyUtil.getKey(zmk), keyCipher, keyFlag, storeFlag, storeIndex, label));
	}

	/** PA: load the print format. In: charset, format. Out: none; returns the success code. */
	public String[] loadPrintFormat_PA(String charset, String format) throws TAException {
		return withSuccessCode(swap("PA", charset, format));
	}

	/** PA with the device's charset. */
	public String[] loadPrintFormat_PA(String format) throws TAException {
		return loadPrintFormat_PA(null, format);
	}

	/** A2: generate a key component and print it with the loaded format. In: key type, key algorithm flag, print fields (count, then each). Out: component under LMK, check value (returned after the success code). */
	public String[] printKey_A2(int keyType, char keyFlag, String[] printFields) throws TAException {
		return withSuccessCode(swap("A2", keyType, keyFlag, printFields));
	}

	/** NF: print a key letter (the key's two components) with the loaded format. In: as {@link #NF_printKeyLetter_WithCarset}, the device's charset. Out: none. */
	public void NF_printKeyLetter(int mode, String key, String field0, String field1, String field2, String field3,
			String field4, String field5, String field6, String field7) throws TAException {
		NF_printKeyLetter_WithCarset(mode, null, key, field0, field1, field2, field3, field4, field5, field6, field7);
	}

	/** 3C: hash in one go. In: hash algorithm (20 SM3), data, user ID, public key (SM3 with ZA). Out: hash. */
	public byte[] singlePackageHash_3C(int hashAlg, byte[] data, byte[] userId, byte[] publicKey) throws TAException {
		return swap("3C", hashAlg, data, userId, publicKey)[0];
	}

	/** W0: RSA public key encryption. In: public key, padding (0 ISO 9796, 1 PKCS#1, 2 X9.31), data. Out: cipher. */
	public byte[] rsaEncryptData(Object key, int padFlag, byte[] data) throws TAException {
		return swap(C_rsaEncryptData, KeyUtil.getKey(key), padFlag, data)[0];
	}

	/** W1: RSA private key decryption. In: private key, padding, cipher. Out: data. */
	public byte[] rsaDecryptData(Object key, int padFlag, byte[] data) throws TAException {
		return swap(C_rsaDecryptData, KeyUtil.getKey(key), padFlag, data)[0];
	}

	/** W2: RSA signature. In: private key, padding, hash algorithm, data. Out: signature. */
	public byte[] rsaGenerateSignature(Object key, int padFlag, int hashFlag, byte[] data) throws TAException {
		return swap(C_rsaGenerateSignature, KeyUtil.getKey(key), padFlag, hashFlag, data)[0];
	}

	/** W3: RSA signature check. In: public key, padding, hash algorithm, data, signature. Out: "1" if the signature checks, else "0". */
	public boolean rsaVerifySignature(Object key, int padFlag, int hashFlag, byte[] data, byte[] signature)
			throws TAException {
		return "1".equals(str(swap(C_rsaVerifySignature, KeyUtil.getKey(key), padFlag, hashFlag, data, signature)[0]));
	}

	/** 3A: RSA OAEP encryption. In: MGF hash algorithm, OAEP parameter, data, public key. Out: cipher. */
	public byte[] rsaEncryptData_3A(int mgfHashAlg, byte[] oaepData, byte[] data, Object key) throws TAException {
		return swap("3A", mgfHashAlg, oaepData, data, KeyUtil.getKey(key))[0];
	}

	/** 3B: RSA OAEP decryption. In: MGF hash algorithm, OAEP parameter, private key, cipher. Out: data. */
	public byte[] rsaDecryptData_3B(int mgfHashAlg, byte[] oaepData, Object key, byte[] data) throws TAException {
		return swap("3B", mgfHashAlg, oaepData, KeyUtil.getKey(key), data)[0];
	}

	/** EW: RSA signature. In: hash algorithm, padding, MGF hash algorithm, OAEP parameter, PSS salt length (0), data, key flag ('K' index, ' ' data), private key. Out: signature. */
	public byte[] EW_rsaGenerateSignature(int hashFlag, int padFlag, int mgfHashFlag, byte[] oaepData, byte[] data,
			char keyFlag, Object key) throws TAException {
		return swap("EW", hashFlag, padFlag, mgfHashFlag, oaepData, 0, data, keyFlag, KeyUtil.getKey(key))[0];
	}

	/** EY with salt length 0 (padding 2 uses the OAEP parameter, not a salt): true if the signature checks. */
	public boolean EY_rsaVerifySignature(int hashFlag, int padFlag, int mgfHashFlag, byte[] oaepData,
			byte[] signature, byte[] data, char keyFlag, Object key) throws TAException {
		return EY(hashFlag, padFlag, mgfHashFlag, oaepData, 0, data, signature, keyFlag, key);
	}

	/** E3: ECC public key encryption. In: data, curve (7 SM2), public key. Out: cipher. */
	public byte[] E3_encDataByECCPublicKey(byte[] data, int curveFlag, Object key) throws TAException {
		return swap("E3", data, curveFlag, KeyUtil.getKey(key))[0];
	}

	/** E3 on the SM2 curve. */
	public byte[] E3_encDataBySM2PublicKey(byte[] data, Object key) throws TAException {
		return E3_encDataByECCPublicKey(data, 7, key);
	}

	/** E4: ECC private key decryption. In: cipher, curve (7 SM2), private key. Out: data. */
	public byte[] E4_decDataByECCprivateKey(byte[] data, int curveFlag, Object key) throws TAException {
		return swap("E4", data, curveFlag, KeyUtil.getKey(key))[0];
	}

	/** E4 on the SM2 curve. */
	public byte[] E4_decDataBySM2privateKey(byte[] data, Object key) throws TAException {
		return E4_decDataByECCprivateKey(data, 7, key);
	}

	/** E5 (seven fields): ECC signature. In: hash algorithm, curve, user ID, data, private key, public key, encoding. Out: signature. */
	public byte[] E5_genEccSignature(int hashFlag, int curveFlag, byte[] userId, byte[] data, Object privateKey,
			byte[] publicKey, int encodeFlag) throws TAException {
		return swap("E5", hashFlag, curveFlag, userId, data, KeyUtil.getKey(privateKey), publicKey, encodeFlag)[0];
	}

	/** E5 (six fields): SM2 signature. In: user ID, data, key index (9999: the keys follow), public key, private key, ZA flag. Out: signature. */
	public byte[] E5_genSM2Signature(byte[] userId, byte[] data, int keyIndex, byte[] publicKey, byte[] privateKey,
			int flag) throws TAException {
		return swap("E5", userId, data, keyIndex, publicKey, privateKey, flag)[0];
	}

	/** KR: generate a random key. In: key type, key algorithm flag, store flag, store index, label. Out: key under LMK, check value. */
	public String[] KR_genRandomKey(int keyType, char keyFlag, char keyStoreFlag, int keyIndex, String keyLabel)
			throws TAException {
		return strs(swap("KR", keyType, keyFlag, keyStoreFlag, keyIndex, keyLabel));
	}

	/** Same job as {@link #disperGenKey_KD}: derive a key from a source key (KD). */
	public String[] deriveSymmKey(int srcKeyType, Object srcKey, int tarKeyType, char tarKeyFlag, int deriveFlag,
			String IV, String deriveFactor, int keyIndex, String keyLabel) throws TAException {
		return disperGenKey_KD(srcKeyType, srcKey, tarKeyType, tarKeyFlag, deriveFlag, IV, deriveFactor, keyIndex,
				keyLabel);
	}

	/** KJ: derive a new key. In: source key type, source key, new key type, its algorithm flag, derive mode, IV, rounds, derive data, store flag, store index, label. Out: key under LMK, check value. */
	public String[] KJ_disGenNewKey(int srcKeyType, Object srcKey, int subKeyType, char subKeyFlag, int disAlgMode,
			String vector, int loopNum, String disInfo, char keyStoreFlag, int keyIndex, String keyLabel)
			throws TAException {
		return strs(swap("KJ", srcKeyType, KeyUtil.getKey(srcKey), subKeyType, subKeyFlag, disAlgMode, vector, loopNum,
				disInfo, keyStoreFlag, keyIndex, keyLabel));
	}

	/** KH: export a key under a protect key. In: enc mode, MAC mode, MAC value type, protect key type, protect key, its disperse factor, export key type, export key, its disperse factor, MAC key type, MAC key, its disperse factor, key head, command head, random, IV. Out: key under the protect key, check value, MAC. */
	public String[] KH_exportKeyByTranserKey(int encAlgModel, int macAlgModel, int macValueType, int proKeyType,
			Object proKey, String proDisperFactor, int exportKeyType, Object exportKey, String exportKeyDisperFactor,
			int macKeyType, Object macKey, String macKeyDisperFactor, String keyHead, String commandHead,
			String random, String IV) throws TAException {
		return strs(swap("KH", encAlgModel, macAlgModel, macValueType, proKeyType, KeyUtil.getKey(proKey),
				proDisperFactor, exportKeyType, KeyUtil.getKey(exportKey), exportKeyDisperFactor, macKeyType,
				KeyUtil.getKey(macKey), macKeyDisperFactor, keyHead, commandHead, random, IV));
	}

	/** KI: import a key under a protect key. In: input type, enc mode, MAC mode, MAC value type, protect key type, protect key, its disperse factor, import key type, its algorithm flag, store flag, store index, label, MAC key type, MAC key, its disperse factor, key head, command head, random, IV, key cipher, cipher MAC. Out: key under LMK, check value. */
	public String[] KI_importKeyByTranserKey(int inputType, int encAlgModel, int macAlgModel, int macValueType,
			int proKeyType, Object proKey, String proKeyDisperFactor, int importKeyType, char importKeyFlag,
			char importKeyStoreFlag, int importKeyIndex, String importKeyLabel, int macKeyType, Object macKey,
			String macKeyDisperFactor, String keyHead, String commandHead, String random, String IV, String cipher,
			String cipherMAC) throws TAException {
		return strs(swap("KI", inputType, encAlgModel, macAlgModel, macValueType, proKeyType, KeyUtil.getKey(proKey),
				proKeyDisperFactor, importKeyType, importKeyFlag, importKeyStoreFlag, importKeyIndex, importKeyLabel,
				macKeyType, KeyUtil.getKey(macKey), macKeyDisperFactor, keyHead, commandHead, random, IV, cipher,
				cipherMAC));
	}

	/** SH: export a key under a protect key's session key. In: enc mode, protect key type, protect key, its disperse factor, session key type, session factor, export key type, export key, its disperse factor, key head, extend flag, padding, IV. Out: key under the session key, check value. */
	public String[] SH_encExportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
			int sessionKeyType, String sessionKeyFactor, int exportKeyType, Object exportKey,
			String exportKeyDisperFactor, String keyHead, char extendFlag, int padFlag, String IV) throws TAException {
		return strs(swap("SH", encAlgModel, proKeyType, KeyUtil.getKey(proKey), proKeyDisperFactor, sessionKeyType,
				sessionKeyFactor, exportKeyType, KeyUtil.getKey(exportKey), exportKeyDisperFactor, keyHead, extendFlag,
				padFlag, IV));
	}

	/** SI: import a key under a protect key's session key. In: enc mode, protect key type, protect key, its disperse factor, session key type, session factor, import key type, its algorithm flag, key cipher, store flag, store index, label, key head, extend flag, padding, IV, check value. Out: key under LMK, check value. */
	public String[] SI_encImportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
			int sessionKeyType, String sessionKeyFactor, int importKeyType, char importKeyFlag, String importKeyCipher,
			char importKeyStoreFlag, int importKeyIndex, String importKeyLabel, String keyHead, char extendFlag,
			int padFlag, String IV, String keyCV) throws TAException {
		return strs(swap("SI", encAlgModel, proKeyType, KeyUtil.getKey(proKey), proKeyDisperFactor, sessionKeyType,
				sessionKeyFactor, importKeyType, importKeyFlag, importKeyCipher, importKeyStoreFlag, importKeyIndex,
				importKeyLabel, keyHead, extendFlag, padFlag, IV, keyCV));
	}

	/** KF: delete a stored key. In: key type, index. Out: the deleted key's index, label. */
	public String[] KF_deleteKey(int keyType, int keyIndex) throws TAException {
		return strs(swap("KF", keyType, keyIndex));
	}

	/** KA: store a key under the LMK at an index. In: key type, key under LMK, check value, index, label. Out: index, check value. */
	public String[] KA_importSymKey(int keyType, String keyCipher, String keyCV, int keyIndex, String keyLabel)
			throws TAException {
		return strs(swap("KA", keyType, keyCipher, keyCV, keyIndex, keyLabel));
	}

	/** KE: derive a key and give it out as components. In: source key type, source key, new key type, its algorithm flag, derive mode, rounds, derive factor, component count. Out: per component its cipher and check value. */
	public String[][] KE_disperKeyOutputComponentCipher(int srcKeyType, Object srcKey, int subKeyType, char subKeyFlag,
			int disperAlgModel, int disperSeries, String disperFactor, int keyComponentNum) throws TAException {
		String[] f = strs(swap("KE", srcKeyType, KeyUtil.getKey(srcKey), subKeyType, subKeyFlag, disperAlgModel,
				disperSeries, disperFactor, keyComponentNum));
		String[][] comps = new String[f.length / 2][];
		for (int i = 0; i < comps.length; i++) {
			comps[i] = new String[] { f[2 * i], f[2 * i + 1] };
		}
		return comps;
	}

	/** G2: export keys under a card session key. In: enc mode, protect key, key data (12 hex), card counter (4 hex), key head length, disperse count, disperse factor, keys (count, then each: count, key type, key, key head). Out: per key its cipher under the session key. */
	public String[] G2_encExportKey(int encAlgModel, Object proKey, String keyData, String cardCounter,
			int keyHeadLength, int disperSeries, String disperFactor, List<List<Object>> UDK) throws TAException {
		List<List<Object>> keys = new ArrayList<List<Object>>();
		for (List<Object> k : UDK) {
			List<Object> c = new ArrayList<Object>(k);
			c.set(1, KeyUtil.getKey(c.get(1)));
			keys.add(c);
		}
		return strs(swap("G2", encAlgModel, KeyUtil.getKey(proKey), keyData, cardCounter, keyHeadLength, disperSeries,
				disperFactor, keys));
	}

	/** G3: encrypt confidential data under a card session key. In: enc mode, key, key data, card counter, data, padding. Out: cipher text. */
	public String G3_encConfidentialData(int encAlgModel, Object srcKey, String keyData, String cardCounter,
			String confData, int paddingFlag) throws TAException {
		return str(swap("G3", encAlgModel, KeyUtil.getKey(srcKey), keyData, cardCounter, confData, paddingFlag)[0]);
	}

	/** G4: encrypt data under a card session key. In: enc mode, key, key data, card counter, data, padding. Out: cipher text. */
	public String G4_encData(int encAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag) throws TAException {
		return str(swap("G4", encAlgModel, KeyUtil.getKey(srcKey), keyData, cardCounter, confData, paddingFlag)[0]);
	}

	/** G5: MAC data under a card session key. In: MAC mode, key, key data, card counter, data, padding, ICV flag, ICV. Out: MAC. */
	public String G5_encDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV) throws TAException {
		return str(swap("G5", macAlgModel, KeyUtil.getKey(srcKey), keyData, cardCounter, confData, paddingFlag, ICVFlag,
				ICV)[0]);
	}

	/** G6: verify a MAC under a card session key. In: MAC mode, key, key data, card counter, data, padding, ICV flag, ICV, MAC. Out: the MAC computed (a MAC that differs answers an error code). */
	public String[] G6_testDataMAC(int macAlgModel, Object srcKey, String keyData, String cardCounter, String confData,
			int paddingFlag, int ICVFlag, String ICV, String testMAC) throws TAException {
		return strs(swap("G6", macAlgModel, KeyUtil.getKey(srcKey), keyData, cardCounter, confData, paddingFlag, ICVFlag,
				ICV, testMAC));
	}

	/** G7: external authentication. In: key, key data, host challenge, card challenge, card cryptogram. Out: host cryptogram (a wrong card cryptogram answers an error code). */
	public String G7_externalAuthentication(Object srcKey, String keyData, String hostChallenge, String cardChallenge,
			String cardCipher) throws TAException {
		return str(swap("G7", KeyUtil.getKey(srcKey), keyData, hostChallenge, cardChallenge, cardCipher)[0]);
	}

	/** G8: make a KMC session key and export it under a protect key. In: enc mode, protect key type, protect key, its disperse factor, session key type, session factor, KMC, key data, card counter. Out: session key under the protect key, check value. */
	public String[] G8_proEncKMCSessionKey(int encAlgModel, int proKeyType, String proKey, String proDisperFactor,
			int proKeySessionType, String proKeySessionFactor, String kmc, String keyData, String cardCounter)
			throws TAException {
		return strs(swap("G8", encAlgModel, proKeyType, proKey, proDisperFactor, proKeySessionType, proKeySessionFactor,
				kmc, keyData, cardCounter));
	}

	/** GF: export an RSA key pair under a card session key. In: enc mode, protect key, key data, card counter, store flag, key index (99/9999: the key given), private key under LMK. Out: public key, private key under the session key. */
	public List<byte[]> GF_proRSAKey(int encAlgModel, Object proKey, String keyData, String cardCounter,
			char keyStoreFlag, int tarIndex, String privateKey) throws TAException {
		return Arrays.asList(swap("GF", encAlgModel, KeyUtil.getKey(proKey), keyData, cardCounter, keyStoreFlag,
				tarIndex, privateKey));
	}

	/** G0: export an SM2 key pair under a card session key. In: enc mode, protect key, key data, card counter, key algorithm (7/256), key index (9999: the pair given), public key, private key under LMK. Out: public key, private key under the session key. */
	public List<byte[]> G0_proSM2Key(int encAlgModel, String proKey, String keyData, String cardCounter, int tarKeyAlg,
			int tarIndex, String publicKey, String privateKey) throws TAException {
		return Arrays.asList(swap("G0", encAlgModel, proKey, keyData, cardCounter, tarKeyAlg, tarIndex, publicKey,
				privateKey));
	}

	/** GD: translate a PIN block to a KMC session key. In: source key type, source key, KMC, key data, card counter, PIN block, its format, its account id, target format, target account id. Out: PIN block under the KMC session key. */
	public String GD_TKEncPINChangeKMC(int srcKeyType, Object srcKey, Object srcKMCKey, String keyData,
			String cardCounter, String srcPINBlock, int srcPINBlockFormat, String srcPINBlockId, int tarPINBlockFormat,
			String tarPINBlockId) throws TAException {
		return str(swap("GD", srcKeyType, KeyUtil.getKey(srcKey), KeyUtil.getKey(srcKMCKey), keyData, cardCounter,
				srcPINBlock, srcPINBlockFormat, srcPINBlockId, tarPINBlockFormat, tarPINBlockId)[0]);
	}

	/** KW: verify an ARQC. In: mode, scheme, MK-AC, its IV, PAN and sequence no., parameters, ATC, transaction data, ARQC, ARC, CSU, data. Out: ARPC (a wrong ARQC answers an error code). */
	public String[] KW_EMVchackingARQC(int modelAlg, int planId, Object MKAC, String IVAC, String PANOrder,
			String parameteBH, String ATC, String transactionData, String applicationCipher, String ARC, String CSU,
			String data) throws TAException {
		return strs(swap("KW", modelAlg, planId, KeyUtil.getKey(MKAC), IVAC, PANOrder, parameteBH, ATC, transactionData,
				applicationCipher, ARC, CSU, data));
	}

	/** KY: translate an online PIN from an EMV script to a PIN key. In: mode, scheme, MK-SMI, its IV, PAN and sequence no., parameters, ATC, AC, process data, MK-SMC, its IV, TK, offset, cipher data, source PIN type, PIN key, source format, target format, account id, MK-AC. Out: PIN block under the PIN key. */
	public String[] KY_EMVchackingPIN(int modelAlg, int planId, String mksmi, String ivsmi, String panOrder,
			String parameteBH, String atc, String ac, String proData, Object mksmc, String ivsmc, Object tk, int offset,
			String cipherData, int srcPINType, Object srcPINEncKey, int srcPinblockAlg, int tarPinblockAlg, String id,
			Object mkac) throws TAException {
		return strs(swap("KY", modelAlg, planId, mksmi, ivsmi, panOrder, parameteBH, atc, ac, proData,
				KeyUtil.getKey(mksmc), ivsmc, KeyUtil.getKey(tk), offset, cipherData, srcPINType,
				KeyUtil.getKey(srcPINEncKey), srcPinblockAlg, tarPinblockAlg, id, KeyUtil.getKey(mkac)));
	}

	/** KX: translate a PIN from an application key to a terminal key. In: scheme, application key type, application key, PAN sequence no., ATC, format 1, PIN input mode, new PIN and old PIN under the application key, PIN key, format 2, new PIN and old PIN under it, account id. Out: PIN block under the terminal key. */
	public String KX_PBOCchackingPIN(int planId, int appKeyType, Object applicationMainKey, String panOrder, String atc,
			int pinblockFormat1, int pinInputAlg, String proPINNew, String proPINOld, Object srcPINEncKey,
			int pinblockFormat2, String newPinCipher, String oldPinCipher, String id) throws TAException {
		return str(swap("KX", planId, appKeyType, KeyUtil.getKey(applicationMainKey), panOrder, atc, pinblockFormat1,
				pinInputAlg, proPINNew, proPINOld, KeyUtil.getKey(srcPINEncKey), pinblockFormat2, newPinCipher,
				oldPinCipher, id)[0]);
	}

	/** D7: translate a PIN block between keys. In: source key, its disperse count, disperse factor, session algorithm, session factor; target key, its disperse count, disperse factor, session algorithm, session factor; max PIN length, PIN block, source format, source id, target format, target id. Out: PIN block under the target key. */
	public String D7_numberPINBLOCKEnc(Object srcKey, int srcKeyDisperSeries, String srcKeyDisperFactor,
			int srcKeySessionAlg, String srcKeySessionFactor, Object tarKey, int tarKeyDisperSeries,
			String tarKeyDisperFactor, int tarKeySessionAlg, String tarKeySessionFactor, int maxPINLength,
			String srcPINBlock, int srcPINBlockFormat, String srcId, int tarPINBlockFormat, String tarId)
			throws TAException {
		return str(swap("D7", KeyUtil.getKey(srcKey), srcKeyDisperSeries, srcKeyDisperFactor, srcKeySessionAlg,
				srcKeySessionFactor, KeyUtil.getKey(tarKey), tarKeyDisperSeries, tarKeyDisperFactor, tarKeySessionAlg,
				tarKeySessionFactor, maxPINLength, srcPINBlock, srcPINBlockFormat, srcId, tarPINBlockFormat, tarId)[0]);
	}

	/** S7: as D7, each key preceded by its key type. Out: PIN block under the target key. */
	public String S7_numberPINBLOCKEnc(int srcKeyType, Object srcKey, int srcKeyDisperSeries, String srcKeyDisperFactor,
			int srcKeySessionAlg, String srcKeySessionFactor, int tarKeyType, Object tarKey, int tarKeyDisperSeries,
			String tarKeyDisperFactor, int tarKeySessionAlg, String tarKeySessionFactor, int maxPINLength,
			String srcPINBlock, int srcPINBlockFormat, String srcId, int tarPINBlockFormat, String tarId)
			throws TAException {
		return str(swap("S7", srcKeyType, KeyUtil.getKey(srcKey), srcKeyDisperSeries, srcKeyDisperFactor,
				srcKeySessionAlg, srcKeySessionFactor, tarKeyType, KeyUtil.getKey(tarKey), tarKeyDisperSeries,
				tarKeyDisperFactor, tarKeySessionAlg, tarKeySessionFactor, maxPINLength, srcPINBlock, srcPINBlockFormat,
				srcId, tarPINBlockFormat, tarId)[0]);
	}

	/** N5: translate a PIN from a TPK to a public key. In: TPK, PIN block, its format, PAN, public key flag (1 RSA/7 SM2), public key index, public key, its check value, its MAC, PIN flag, id, PIN block format under the public key, padding. Out: PIN under the public key. */
	public byte[] N5_TransferPinCipherTpk2PublicKey(Object tpkKey, String tpkPIN, int pinBlockFormat, String pan,
			int publicKeyFlag, int publicIndex, byte[] publicKey, byte[] keyCheck, byte[] publicKeyMAC, int pinFlag,
			String id, int publicKeyPinBlockFormat, int publicKeyPadding) throws TAException {
		return swap("N5", KeyUtil.getKey(tpkKey), tpkPIN, pinBlockFormat, pan, publicKeyFlag, publicIndex, publicKey, keyCheck,
				publicKeyMAC, pinFlag, id, publicKeyPinBlockFormat, publicKeyPadding)[0];
	}

	/** CB: translate a PIN block to a target key's PIN encryption. In: source key, target key type, target key, max PIN length, PIN block, its format, account id, PIN encryption algorithm, date. Out: PIN cipher under the target key. */
	public byte[] CB_numberPINPriEnc(Object srcKey, int tarKeyType, Object tarKey, int maxPINLength, String srcPINBlock,
			int srcPINBlockFormat, String srcId, int priPINEncAlg, String date) throws TAException {
		return swap("CB", KeyUtil.getKey(srcKey), tarKeyType, KeyUtil.getKey(tarKey), maxPINLength, srcPINBlock,
				srcPINBlockFormat, srcId, priPINEncAlg, date)[0];
	}

	/** A4: compose a key from components. In: component count, key type, key algorithm flag, components (count, then each). Out: key under LMK, check value. */
	public String[] A4_cipherCompositionSynKey(int compNum, int keyType, char keyAlg, String[] comps)
			throws TAException {
		return strs(swap("A4", compNum, keyType, keyAlg, comps));
	}

	/** AM: make a session key from components. In: key type, algorithm flag, components (count, then each). Out: key under LMK, check value. */
	public String[] AM_SessionKey(int keyType, char algFlag, String[] comps) throws TAException {
		return strs(swap("AM", keyType, algFlag, comps));
	}

	/** IA: generate a ZPK. In: ZMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZPK under ZMK, ZPK under LMK, check value. */
	public String[] IA_makeOneZPK(Object zmk, char keyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		return strs(swap("IA", KeyUtil.getKey(zmk), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** FA: translate a ZPK from a ZMK to the LMK. In: ZMK, ZPK under ZMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZPK under LMK, check value. */
	public String[] FA_zpkSynZMKToLMK(Object zmk, Object zpk, char keyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		return strs(swap("FA", KeyUtil.getKey(zmk), KeyUtil.getKey(zpk), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** GC: translate a ZPK from the LMK to a ZMK. In: ZMK, ZPK under LMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZPK under ZMK, check value. */
	public String[] GC_zpkSynLMKToZMK(Object zmk, Object zpk, char keyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		return strs(swap("GC", KeyUtil.getKey(zmk), KeyUtil.getKey(zpk), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** FI: generate a ZEK. In: key type algorithm (0/1), ZMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZEK under ZMK, ZEK under LMK, check value. */
	public String[] FI_makeOneZEK(int keyTypeAlg, Object zmk, char keyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		return strs(swap("FI", keyTypeAlg, KeyUtil.getKey(zmk), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** FK: translate a ZEK from a ZMK to the LMK. In: key type algorithm, ZMK, ZEK under ZMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZEK under LMK, check value. */
	public String[] FK_zekSynZMKToLMK(int keyTypeAlg, Object zmk, Object zek, char keyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		return strs(swap("FK", keyTypeAlg, KeyUtil.getKey(zmk), KeyUtil.getKey(zek), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** FM: translate a ZEK from the LMK to a ZMK. In: key type algorithm, ZMK, ZEK under LMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: ZEK under ZMK, check value. */
	public String[] FM_zekSynLMKToZMK(int keyTypeAlg, Object zmk, Object zek, char keyAlgZMK, char keyAlgLMK,
			int keySynTept) throws TAException {
		return strs(swap("FM", keyTypeAlg, KeyUtil.getKey(zmk), KeyUtil.getKey(zek), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** HC: generate a TMK. In: protecting key, algorithm flag under it, algorithm flag under LMK, keySynTept (0/1). Out: TMK under the protecting key, TMK under LMK, check value. */
	public String[] HC_makeOneTMK(Object key, char keyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		return strs(swap("HC", KeyUtil.getKey(key), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** HA: generate a TAK. In: TMK, algorithm flag under it, algorithm flag under LMK, keySynTept (0/1). Out: TAK under the TMK, TAK under LMK, check value. */
	public String[] HA_makeOneTAK(Object tmk, char keyAlgZMK, char keyAlgLMK, int keySynTept) throws TAException {
		return strs(swap("HA", KeyUtil.getKey(tmk), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** MI: translate a TAK from a ZMK to the LMK. In: ZMK, TAK under ZMK, algorithm flag under ZMK, algorithm flag under LMK, keySynTept (0/1). Out: TAK under LMK, check value. */
	public String[] MI_takSynZMKToLMK(Object zmk, Object tak, char keyAlgZMK, char keyAlgLMK, int keySynTept)
			throws TAException {
		return strs(swap("MI", KeyUtil.getKey(zmk), KeyUtil.getKey(tak), keyAlgZMK, keyAlgLMK, keySynTept));
	}

	/** MA: MAC data with a TAK. In: TAK, data (hex). Out: MAC. */
	public String MA_takCountDataMAC(Object takKey, String data) throws TAException {
		return str(swap("MA", KeyUtil.getKey(takKey), data)[0]);
	}

	/** MC: verify a MAC with a TAK. In: TAK, MAC, data (hex). Out: the MAC computed (a MAC that differs answers an error code). */
	public String MC_checkDataMAC(Object takKey, String mac, String data) throws TAException {
		return str(swap("MC", KeyUtil.getKey(takKey), mac, data)[0]);
	}

	/** UQ: MAC data. In: mode (0-3), key, IV (empty for modes 0/1), data, MAC length. Out: MAC. */
	public String calculateMAC_UQ(int flag, Object key, String IV, byte[] data, int macLength) throws TAException {
		return str(swap("UQ", flag, KeyUtil.getKey(key), IV, data, macLength)[0]);
	}

	/** MS: MAC data. In: mode (0-3), key type, key length, data type, key, IV, data. Out: MAC. */
	public String calculateMAC_MS(int flag, int keyType, int keyLength, int dataType, Object key, String IV, byte[] data)
			throws TAException {
		return str(swap("MS", flag, keyType, keyLength, dataType, KeyUtil.getKey(key), IV, data)[0]);
	}

	/** JC: translate a PIN from a TPK to the LMK. In: TPK, PIN block, its format, account (12). Out: PIN under LMK. */
	public String transferPinTpkToLmk_JC(Object tpkKey, String pinBlock, int pinBlockAlg, String userId)
			throws TAException {
		return str(swap("JC", KeyUtil.getKey(tpkKey), pinBlock, pinBlockAlg, userId)[0]);
	}

	/** CA: translate a PIN block from a TPK to a ZPK. In: TPK, ZPK, max PIN length, PIN block, source format, target format, account (12). Out: PIN length, PIN block under the ZPK. */
	public String[] transferPinTpkToZpk_CA(Object tpkKey, Object zpkKey, int maxPinLength, String pinBlock,
			int srcPinBlockAlg, int tarPinBlockAlg, String userId) throws TAException {
		return strs(swap("CA", KeyUtil.getKey(tpkKey), KeyUtil.getKey(zpkKey), maxPinLength, pinBlock, srcPinBlockAlg,
				tarPinBlockAlg, userId));
	}

	/** DE: make an IBM PIN offset. In: PVK, PIN under LMK, check length, account (12), decimalisation table, validation data. Out: PIN offset. */
	public String produceIbmPinOffset_DE(Object pvkKey, String pinCipher, int pinCheckLength, String userId,
			String transferTable, String pinCheckData) throws TAException {
		return str(swap("DE", KeyUtil.getKey(pvkKey), pinCipher, pinCheckLength, userId, transferTable, pinCheckData)[0]);
	}

	/** EE: make a PIN from an IBM offset. In: PVK, PIN offset, check length, account (12), decimalisation table, validation data. Out: PIN under LMK. */
	public String ibmGetPin_EE(Object pvkKey, String pinOffset, int pinCheckLength, String userId, String transferTable,
			String pinCheckData) throws TAException {
		return str(swap("EE", KeyUtil.getKey(pvkKey), pinOffset, pinCheckLength, userId, transferTable, pinCheckData)[0]);
	}

	/** DA: verify a TPK PIN block by IBM offset. In: TPK, PVK, max PIN length, PIN block, its format, check length, account (12), decimalisation table, validation data, PIN offset. Out: the offset computed (an offset that differs answers an error code). */
	public String checkIbmTerminalPin_DA(Object tpkKey, Object pvkKey, int maxPinLength, String pinBlock,
			int pinBlockAlg, int pinCheckLength, String userId, String transferTable, String pinCheckData,
			String pinOffset) throws TAException {
		return str(swap("DA", KeyUtil.getKey(tpkKey), KeyUtil.getKey(pvkKey), maxPinLength, pinBlock, pinBlockAlg,
				pinCheckLength, userId, transferTable, pinCheckData, pinOffset)[0]);
	}

	/** EA: verify a ZPK PIN block by IBM offset. In: ZPK, PVK, max PIN length, PIN block, its format, check length, account (12), decimalisation table, validation data, PIN offset. Out: the offset computed (an offset that differs answers an error code). */
	public String checkIbmExchangePin_EA(Object zpkKey, Object pvkKey, int maxPinLength, String pinBlock,
			int pinBlockAlg, int pinCheckLength, String userId, String transferTable, String pinCheckData,
			String pinOffset) throws TAException {
		return str(swap("EA", KeyUtil.getKey(zpkKey), KeyUtil.getKey(pvkKey), maxPinLength, pinBlock, pinBlockAlg,
				pinCheckLength, userId, transferTable, pinCheckData, pinOffset)[0]);
	}

	/** DG: make a VISA PVV. In: PVK, PIN under LMK, account (12), PVKI. Out: PVV. */
	public String produceproduceVisaPvv_DG(Object pvkKey, String pinCipher, String userId, int pvki)
			throws TAException {
		return str(swap("DG", KeyUtil.getKey(pvkKey), pinCipher, userId, pvki)[0]);
	}

	/** EC: verify a ZPK PIN block by VISA PVV. In: ZPK, PVK, PIN block, its format, account (12), PVKI, PVV. Out: the PVV computed (a PVV that differs answers an error code). */
	public String pvvCheckZpkPinBlock_EC(Object zpkKey, Object pvkKey, String pinBlock, int pinBlockAlg, String userId,
			int pvki, int pvv) throws TAException {
		return str(swap("EC", KeyUtil.getKey(zpkKey), KeyUtil.getKey(pvkKey), pinBlock, pinBlockAlg, userId, pvki,
				pvv)[0]);
	}

	/** RY: make or verify card security codes. In: mode, flag, CVK, PAN and sequence (19), expiry (MMYY), 5-, 4- and 3-digit CSC. Out: per CSC (5, 4, 3 digits) its value (make) or its check result, 0 = matches (verify). */
	public int[] produceOrCheckCsc_RY(int model, int flag, Object cvkKey, String userId, String expires, String fiveCsc,
			String fourCsc, String threeCsc) throws TAException {
		String[] f = strs(swap("RY", model, flag, KeyUtil.getKey(cvkKey), userId, expires, fiveCsc, fourCsc, threeCsc));
		int[] r = new int[f.length];
		for (int i = 0; i < f.length; i++) {
			r[i] = Integer.parseInt(f[i]);
		}
		return r;
	}

	/** GM: hash data. In: hash algorithm (0x14 = SM3 with SM2 Z value), data, user id, SM2 public key (64 bytes). Out: digest. */
	public byte[] inDataHash_GM(int hashFlag, byte[] inData, byte[] userId, byte[] sm2PublicKey) throws TAException {
		return swap("GM", hashFlag, inData, userId, sm2PublicKey)[0];
	}

	/** EK: store an RSA private key at an index. In: index, private key data. Out: private key under LMK. */
	public String lodingRsaKeyOld_EK(int keyIndex, byte[] privateData) throws TAException {
		return str(swap("EK", keyIndex, privateData)[0]);
	}

	/** EJ: store an RSA private key at an index. In: flag ('P': key data in a format), format (0/1), password (format 1), private key data, index (1-64), label. Out: private key under LMK. */
	public String lodingRsaKey_EJ(char flag, int privateFormat, String privatePassword, byte[] privateData, int keyIndex,
			String keyTag) throws TAException {
		return str(swap("EJ", flag, privateFormat, privatePassword, privateData, keyIndex, keyTag)[0]);
	}

	/** EL: ECIES encryption. In: curve, receiver's public key, own private key (0 = none), KDF hash, symmetric algorithm, additional data, IV (hex), shared info S1, HMAC flag, HMAC algorithm, shared info S2, padding, data. Out: ephemeral public key, cipher, tag (empty unless the symmetric algorithm makes one), MAC D (empty unless the HMAC flag is 1). */
	public ArrayList<byte[]> EL_ecies_ENC(int curveFlag, Object publicKey, int privateKey, int kdfHash, int symmFlag, byte[] aData,
			String iv, byte[] sharedInfoS1, int hmacFlag, int hmac, byte[] sharedInfoS2, int padding, byte[] data) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("EL", curveFlag, KeyUtil.getKey(publicKey), privateKey, kdfHash, symmFlag,
				aData, iv, sharedInfoS1, hmacFlag, hmac, sharedInfoS2, padding, data)));
	}

	/** EM: ECIES decryption. In: curve, sender's ephemeral public key, own private key, KDF hash, symmetric algorithm, additional data, IV (hex), tag, shared info S1, HMAC flag, HMAC algorithm, shared info S2, MAC D, padding, cipher. Out: plain data. */
	public byte[] EM_ECIES_DEC(int curveFlag, Object publicKey, Object privateKey, int kdfHash, int symmFlag, byte[] aData, String iv,
			byte[] tag, byte[] sharedInfoS1, int hmacFlag, int hmac, byte[] sharedInfoS2, byte[] d, int padding, byte[] cipher)
			throws TAException {
		return swap("EM", curveFlag, KeyUtil.getKey(publicKey), KeyUtil.getKey(privateKey), kdfHash, symmFlag, aData, iv, tag,
				sharedInfoS1, hmacFlag, hmac, sharedInfoS2, d, padding, cipher)[0];
	}

	/** EW: RSA signature, PKCS#1 v1.5 or PSS; the same command as {@link #EW}. */
	public byte[] EW_rsaPssGenerateSignature(int hashFlag, int paddingMode, int mgfHashFlag, int pssSaltLength, byte[] data,
			char keyIndexFlag, Object rsaKey) throws TAException {
		return EW(hashFlag, paddingMode, mgfHashFlag, pssSaltLength, data, keyIndexFlag, rsaKey);
	}

	/** FS: ECC signature. In: hash algorithm, curve, data, private key, signature format. Out: signature. */
	public byte[] FS_genEccSignature(int hashAlg, int curveFlag, byte[] data, Object privateKey, int codeFormat) throws TAException {
		return swap("FS", hashAlg, curveFlag, data, KeyUtil.getKey(privateKey), codeFormat)[0];
	}

	/** FV: ECC signature check. In: hash algorithm, curve, signature format, signature, data, public key. Out: "1" if the signature verifies, else "0"; the caller returns it as a boolean. */
	public boolean FV_verifyEccSignature(int hashAlg, int curveFlag, int signFormat, byte[] signature, byte[] data, Object publicKey)
			throws TAException {
		return "1".equals(str(swap("FV", hashAlg, curveFlag, signFormat, signature, data, KeyUtil.getKey(publicKey))[0]));
	}

	/** GS: read a stored key pair. In: key kind (0 RSA, 1 ECC), index. Out: public key (DER), private key under LMK. */
	public ArrayList<byte[]> GS_getAsymmKeyPubAndPrv(int keyFlag, int keyIndex) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("GS", keyFlag, keyIndex)));
	}

	/** HX: HMAC under a key. In: hash algorithm, key type, key, data. Out: HMAC. */
	public byte[] HX_calcHMAC(int hashAlg, int keyType, Object key, byte[] data) throws TAException {
		return swap("HX", hashAlg, keyType, KeyUtil.getKey(key), data)[0];
	}

	/** JI: translate a PIN from the LMK to a ZPK. In: ZPK, PIN block format, account/id, PIN under LMK. Out: PIN block under ZPK. */
	public String JI_transferLmkToZpk(Object zpkKey, int pinBlockAlg, String rscId, String pinCipher) throws TAException {
		return str(swap("JI", KeyUtil.getKey(zpkKey), pinBlockAlg, rscId, pinCipher)[0]);
	}

	/** JJ: translate a PIN from a ZPK to the LMK. In: ZPK, PIN block under ZPK, PIN block format, account/id. Out: PIN under LMK. */
	public String JJ_transferZpkToLmk(Object zpkKey, String pinCipher, int pinBlockAlg, String rscId) throws TAException {
		return str(swap("JJ", KeyUtil.getKey(zpkKey), pinCipher, pinBlockAlg, rscId)[0]);
	}

	/** JK: print a PIN mailer. In: document type, id, PIN under LMK, messages (count, then each). Out: the printed lines, the PIN masked. */
	public String[] JK_printPINDate(String documentsType, String id, String pin, String[] message) throws TAException {
		return strs(swap("JK", documentsType, id, pin, message));
	}

	/** LR: HMAC under a plain key. In: hash algorithm (1 SM3, 2 SHA-1, 3 SHA-224, 4 SHA-256), key, data. Out: HMAC. */
	public byte[] LR_calcHMAC(int hashAlg, byte[] key, byte[] data) throws TAException {
		return swap("LR", hashAlg, key, data)[0];
	}

	/** M0: generate an SM9 KGC main key into the key table. In: index, key type (1 sign, 2 enc, 3 both), modulus length, label. Out: the main public key(s), sign first. */
	public List<byte[]> M0_generateMainKey(int keyIndex, int keyType, int modularLength, String keyTag) throws TAException {
		return Arrays.asList(swap("M0", keyIndex, keyType, modularLength, keyTag));
	}

	/** M1: generate an SM9 user private key. In: key type, KGC main public key index, sign main public key length, sign main public key, enc main public key length, enc main public key, KGC enc mode, system main key index, user id, store index, label. Out: the user's private key(s) protected for M2, sign first. */
	public List<byte[]> M1_generateUserPrivateKey(int keyType, int mainPublicKeyIndex, int signPublicKeyLength, byte[] signPublicKey,
			int encPublicKeyLength, byte[] encPublicKey, int kgcEncMode, int systemMainKeyIndex, byte[] userId, int userPrivateIndex,
			String userPrivateTab) throws TAException {
		return Arrays.asList(swap("M1", keyType, mainPublicKeyIndex, signPublicKeyLength, signPublicKey, encPublicKeyLength,
				encPublicKey, kgcEncMode, systemMainKeyIndex, userId, userPrivateIndex, userPrivateTab));
	}

	/** M2: import an SM9 user private key. In: key type, user enc main public key index, sign private key structure, enc private key structure, store index, label, KGC main public key index (9999 = none stored), KGC label. Out: the index the key is stored at. */
	public int M2_importUserPrivatKey(int keyType, int encMainPublicKeyIndex, byte[] signStructure, byte[] encStructure,
			int userPrivateKeyIndex, String userPrivateKeyTab, int kgcMainPublicKeyIndex, String kgcKeyTab) throws TAException {
		return Integer.parseInt(str(swap("M2", keyType, encMainPublicKeyIndex, signStructure, encStructure, userPrivateKeyIndex,
				userPrivateKeyTab, kgcMainPublicKeyIndex, kgcKeyTab)[0]));
	}

	/** M3: export an SM9 KGC main public key. In: index, key type. Out: the main public key(s), sign first. */
	public List<byte[]> M3_exportMainPublicKey(int keyIndex, int keyType) throws TAException {
		return Arrays.asList(swap("M3", keyIndex, keyType));
	}

	/** M4: make a session key and wrap it for a receiver under the SM9 KGC enc main public key. In: KGC enc main public key index, its length, the key, receiver id, key algorithm flag. Out: key under LMK (text), check value (text), key package (bytes). */
	public List<Object> M4_packageKey(int kgcIndex, int kgcLength, byte[] kgcPublicKey, byte[] acceptId, char keyFlag) throws TAException {
		byte[][] f = swap("M4", kgcIndex, kgcLength, kgcPublicKey, acceptId, keyFlag);
		return Arrays.<Object>asList(str(f[0]), str(f[1]), f[2]);
	}

	/** M5: unwrap an M4 key package with the receiver's SM9 private key. In: user private key index, receiver id, key package, key algorithm flag. Out: key under LMK, check value. */
	public String[] M5_disassemblyKey(int userPrivateKey, byte[] acceptId, byte[] keyPackage, char keyFlag) throws TAException {
		return strs(swap("M5", userPrivateKey, acceptId, keyPackage, keyFlag));
	}

	/** M6: SM9 signature. In: KGC sign main public key index (9999 = given), its length, the key, user sign private key index (9999 = given), the private key, data. Out: signature. */
	public byte[] M6(int kgcIndex, int kgcLength, byte[] kgcPublicKey, int userIndex, byte[] userPrivateKey, byte[] data)
			throws TAException {
		return swap("M6", kgcIndex, kgcLength, kgcPublicKey, userIndex, userPrivateKey, data)[0];
	}

	/** M6 with a stored user sign private key. */
	public byte[] M6_signPrivateKey(int kgcIndex, int kgcLength, byte[] kgcPublicKey, int userIndex, byte[] data) throws TAException {
		return M6(kgcIndex, kgcLength, kgcPublicKey, userIndex, null, data);
	}

	/** M7: SM9 signature check. In: KGC sign main public key index, its length, the key, signer id, data, signature. Out: 0 if the signature verifies, else 1. */
	public int M7_verifySignPublicKey(int kgcIndex, int kgcLength, byte[] kgcPublicKey, byte[] id, byte[] data, byte[] sign)
			throws TAException {
		return Integer.parseInt(str(swap("M7", kgcIndex, kgcLength, kgcPublicKey, id, data, sign)[0]));
	}

	/** M8: SM9 encryption. In: key type, KGC enc main public key index, its length, the key, receiver id, data. Out: cipher. */
	public byte[] M8_encPublicKey(int typeKey, int kgcIndex, int kgcLength, byte[] kgcPublicKey, byte[] id, byte[] data)
			throws TAException {
		return swap("M8", typeKey, kgcIndex, kgcLength, kgcPublicKey, id, data)[0];
	}

	/** M9: SM9 decryption. In: key type, user private key, receiver id, cipher. Out: plain data. */
	public byte[] M9(int typeKey, Object userPrivateKey, byte[] id, byte[] cipher) throws TAException {
		return swap("M9", typeKey, KeyUtil.getKey(userPrivateKey), id, cipher)[0];
	}

	/** M9 with a stored user private key. */
	public byte[] M9_decPrivsteKey(int typeKey, int userPrivateKeyIndex, byte[] id, byte[] cipher) throws TAException {
		return M9(typeKey, userPrivateKeyIndex, id, cipher);
	}

	/** NF: print a key letter in the loaded format. In: mode, charset (empty = UTF-8), key under LMK (its components fill ^P and ^Q), then the print fields ^0, ^1, … in order. */
	public void NF_printKeyLetterWithInData(int mode, String charset, String key, String f0, String f1, String f2, String f3,
			String f4, String f5, String f6) throws TAException {
		swap("NF", mode, charset, key, f0, f1, f2, f3, f4, f5, f6);
	}

	/** NF: as {@link #NF_printKeyLetterWithInData} with eight print fields. */
	public void NF_printKeyLetter_WithCarset(int mode, String charset, String key, String f0, String f1, String f2, String f3,
			String f4, String f5, String f6, String f7) throws TAException {
		swap("NF", mode, charset, key, f0, f1, f2, f3, f4, f5, f6, f7);
	}

	/** P0: generate a random PIN of a length. In: PIN length, ZPK, PIN block format, account/id. Out: PIN block under ZPK (hex). */
	public String P0_generateLengthPIN(int pinLength, Object zpkKey, int pinBlockAlg, String id) throws TAException {
		return str(swap("P0", pinLength, KeyUtil.getKey(zpkKey), pinBlockAlg, id)[0]);
	}

	/** P1: as P0, on the algorithm card. In: PIN length, ZPK, PIN block format, account/id. Out: PIN block under ZPK (hex). */
	public String P1_generateLengthPIN(int pinLength, Object zpkKey, int pinBlockAlg, String id) throws TAException {
		return str(swap("P1", pinLength, KeyUtil.getKey(zpkKey), pinBlockAlg, id)[0]);
	}

	/** PC: make a digital envelope header. In: version, asymmetric algorithm, session key under LMK, sender private key index, receiver public key (DER), sender certificate. Out: version (1 byte), then session key under the receiver's key, sender certificate and sender's signature, each after a 2-byte length (low byte first). */
	public byte[] PC_GenerateEnvelope(int version, int asymmAlg, String key, int sendPrivateKeyIndex, byte[] receivePublicKey,
			byte[] sendCert) throws TAException {
		return swap("PC", version, asymmAlg, key, sendPrivateKeyIndex, receivePublicKey, sendCert)[0];
	}

	/** PD: open a PC envelope header (signature checked). In: asymmetric algorithm, receiver private key index, receiver private key, header. Out: session key check value, session key under LMK. */
	public String[] PD_SeparateEnvelope(int asymmAlg, int receivePrivateKeyIndex, byte[] receivePrivateKey, byte[] head)
			throws TAException {
		return strs(swap("PD", asymmAlg, receivePrivateKeyIndex, receivePrivateKey, head));
	}

	/** PE with the default algorithm. */
	public String[] PE_printPINDate(String documentsType, String id, String pin, String[] message) throws TAException {
		return PE_printPINDate(documentsType, id, null, pin, message);
	}

	/** PE: print a PIN mailer on the algorithm card. In: document type, id, algorithm flag (empty = default), PIN under LMK, messages (count, then each). Out: the printed lines, the PIN masked. */
	public String[] PE_printPINDate(String documentsType, String id, Character alg, String pin, String[] message) throws TAException {
		return strs(swap("PE", documentsType, id, alg, pin, message));
	}

	/** S5: re-encrypt data from one symmetric key to another. In: source mode, key type, key, derive factor, session key flag, session key factor, padding, IV (hex); the same eight for the destination; data. Out: data under the destination key. */
	public byte[] S5_symmTransformCipher(int srcEncFlag, int srcKeyType, Object srcKey, String srcDeriveFactor, int srcSessionKeyFlag,
			String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag, int dstKeyType, Object dstKey,
			String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor, int dstPaddingFlag, String dstIV, byte[] data)
			throws TAException {
		return swap("S5", srcEncFlag, srcKeyType, KeyUtil.getKey(srcKey), srcDeriveFactor, srcSessionKeyFlag, srcSessionKeyFactor,
				srcPaddingFlag, srcIV, dstEncFlag, dstKeyType, KeyUtil.getKey(dstKey), dstDeriveFactor, dstSessionKeyFlag,
				dstSessionKeyFactor, dstPaddingFlag, dstIV, data)[0];
	}

	/** S8: re-encrypt data from a public key cipher to a symmetric key. In: asymmetric algorithm, private key, asymmetric padding, symmetric mode, key type, key, derive factor, session key flag, session key factor, padding, IV (hex), cipher. Out: data under the symmetric key. */
	public byte[] S8_TransferEnc(int pubAlgType, Object priKey, int padd, int encAlgMode, int srcKeyType, Object srcKey,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor, int paddingFlag, String iv, byte[] data)
			throws TAException {
		return swap("S8", pubAlgType, KeyUtil.getKey(priKey), padd, encAlgMode, srcKeyType, KeyUtil.getKey(srcKey), deriveFactor,
				sessionKeyFlag, sessionKeyFactor, paddingFlag, iv, data)[0];
	}

	/** T2: GCM encryption (0 AES, 22 SM4). In: algorithm, key type, key, derive factor, session key type, session key factor, data, IV (hex), additional data (hex), tag length. Out: cipher (bytes), tag (hex text). */
	public List<Object> T2_encAESGCM256(int algType, int keyType, Object key, String disperFactor, int sessionKeyType,
			String sessionKeyFactor, byte[] data, String iv, String aad, int tagLength) throws TAException {
		byte[][] f = swap("T2", algType, keyType, KeyUtil.getKey(key), disperFactor, sessionKeyType, sessionKeyFactor, data, iv, aad,
				tagLength);
		return Arrays.<Object>asList(f[0], str(f[1]));
	}

	/** T3: GCM decryption (0 AES, 22 SM4). In: algorithm, key type, key, derive factor, session key type, session key factor, cipher, IV (hex), additional data (hex), tag (hex). Out: plain data. */
	public byte[] T3_decAESGCM256(int algType, int keyType, Object key, String disperFactor, int sessionKeyType,
			String sessionKeyFactor, byte[] data, String iv, String aad, String tag) throws TAException {
		return swap("T3", algType, keyType, KeyUtil.getKey(key), disperFactor, sessionKeyType, sessionKeyFactor, data, iv, aad,
				tag)[0];
	}

	/** TT: export an ECC key pair under a protection key. In: mode, protection key type, protection key, derive factor, curve (empty = SM2), stored pair index, public key, private key (under LMK, when no index). Out: public key, private key under the protection key. */
	public ArrayList<byte[]> TT_encExportSM2Key(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor,
			int keyIndex, byte[] publicKey, byte[] privateKey) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("TT", encAlgModel, proKeyType, KeyUtil.getKey(proKey), proKeyDisperFactor,
				null, keyIndex, publicKey, privateKey)));
	}

	/** TU: import an ECC key pair under a protection key. In: mode, protection key type, protection key, derive factor, curve (empty = SM2), store index (9999 = don't store), label, public key, private key under the protection key. Out: private key under LMK. */
	public byte[] TU_imortSm2KeyPair(int encAlgModel, int proKeyType, Object proKey, String proKeyDisperFactor, int storeIndex,
			String storeLabel, byte[] publicKey, byte[] privateKey) throws TAException {
		return swap("TU", encAlgModel, proKeyType, KeyUtil.getKey(proKey), proKeyDisperFactor, null, storeIndex, storeLabel,
				publicKey, privateKey)[0];
	}

	/** GK: export a symmetric key under an RSA (or SM2) public key. In: algorithm (0 RSA, 1 SM2), padding, MGF, MGF hash, OAEP label, key type, key length flag, key under LMK, check field, public key MAC, public key, signature. Out: key under the public key (hex), 0 AES / 1 SM4, check value, key type. */
	public String[] rsaExportSymKey_GK(int encFlag, int paddingModelFlag, Integer mgf, Integer mgfAlg, byte[] oaep, int symKeyType,
			int symKeyFlag, String symKey, String check, byte[] mac, byte[] publicKey, String proveData) throws TAException {
		return strs(swap("GK", encFlag, paddingModelFlag, mgf, mgfAlg, oaep, symKeyType, symKeyFlag, symKey, check, mac, publicKey,
				proveData));
	}

	/** GI: import a symmetric key under an RSA (or SM2) private key. In: algorithm (0 RSA, 1 SM2), padding, MGF, MGF hash, OAEP label, key type, key cipher, private key index, private key, ZMK key scheme, LMK key scheme, check value type. Out: key under LMK, check value. */
	public String[] rsaImportSymKey_GI(int encFlag, int paddingModelFlag, Integer mgf, Integer mgfAlg, byte[] oaep, int symKeyType,
			byte[] keyCipher, int rsaIndex, byte[] privateKey, Character keyPlanZmk, Character keyPlanLmk, Character keyCheckType)
			throws TAException {
		return strs(swap("GI", encFlag, paddingModelFlag, mgf, mgfAlg, oaep, symKeyType, keyCipher, rsaIndex, privateKey, keyPlanZmk,
				keyPlanLmk, keyCheckType));
	}

	/** A0 without a ZMK; the same command as {@link #A0_GenWorkKey(int, char, int, String)}. */
	public String[] A0_GenWorkKeyEx(int keyType, char keyFlag, int storeIndex, String label) throws TAException {
		return A0_GenWorkKey(keyType, keyFlag, storeIndex, label);
	}

	/** A0 without a ZMK ({@link #genWorkKeyEnc_A0}). In: mode (0), key type, key flag, store flag ('K' or ' '), store index, label. Out: key under LMK, check value. */
	public String[] genWorkKey_A0(int mode, int keyType, char keyFlag, char storeFlag, int storeIndex, String label)
			throws TAException {
		return genWorkKeyEnc_A0(mode, keyType, keyFlag, null, ' ', storeFlag, storeIndex, label);
	}

	/** AE: PKCS#7 signature. In: curve/algorithm flag, private key, data type, data, certificate type (signature hash: 0 SHA-1, 1 SHA-256), signer certificate, signature flag. Out: PKCS#7 signed data (Base64 text). */
	public byte[] AE(int eccFlag, Object privateKey, int dataType, byte[] data, int certType, byte[] cert, int signatureFlag)
			throws TAException {
		return swap("AE", eccFlag, KeyUtil.getKey(privateKey), dataType, data, certType, cert, signatureFlag)[0];
	}

	/** AF: open and verify PKCS#7 signed data. In: curve/algorithm flag, signature flag, data type, data, signature type, PKCS#7 data. Out: "1" if the signature verifies, else "0" (callers answer false). */
	public boolean AF(int eccFlag, int signatureFlag, int dataType, byte[] data, int signType, byte[] p7Data) throws TAException {
		return "1".equals(str(swap("AF", eccFlag, signatureFlag, dataType, data, signType, p7Data)[0]));
	}

	/** LA: AES-GCM encryption. In: key type (hex text), key, derive factor, session key type, session key factor, data, GCM mode, IV length mode, IV length, IV (hex), AAD flag, AAD, tag length. Out: cipher (bytes), IV (hex), tag (hex). */
	public ArrayList<Object> AES_GCM_ENC_LA(String keyType, Object key, String deriveFactor, int sessionType, String sessionFactor,
			byte[] data, int algType, int ivType, int ivLen, String iv, int aadFlag, byte[] aad, int tagLen) throws TAException {
		byte[][] f = swap("LA", keyType, KeyUtil.getKey(key), deriveFactor, sessionType, sessionFactor, data, algType, ivType,
				ivLen, iv, aadFlag, aad, tagLen);
		return new ArrayList<Object>(Arrays.<Object>asList(f[0], str(f[1]), str(f[2])));
	}

	/** LB: AES-GCM decryption. In: key, derive factor, session key type, session key factor, cipher, GCM mode, IV (hex), AAD flag, AAD, tag (hex). Out: plain data. */
	public byte[] AES_GCM_DEC_LB(Object key, String deriveFactor, int sessionType, String sessionFactor, byte[] data, int algType,
			String iv, int aadFlag, byte[] aad, String tag) throws TAException {
		return swap("LB", KeyUtil.getKey(key), deriveFactor, sessionType, sessionFactor, data, algType, iv, aadFlag, aad, tag)[0];
	}

	/** AN: change a key's type. In: key type, key, new key type, key algorithm flag. Out: the key under LMK as the new type, check value. */
	public String[] AN_keyTypeTransfer(int keyType, Object key, int newKeyType, char keyAlg) throws TAException {
		return strs(swap("AN", keyType, KeyUtil.getKey(key), newKeyType, keyAlg));
	}

	/** B1: generate a blockchain root key. In: protect key cipher length, protect key cipher, seed. Out: root private key (cipher), root public key (hex), chain code (hex). */
	public ArrayList<String> B1_generateRootKey(int keyCipherLength, String keyCipher, byte[] seed) throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap("B1", keyCipherLength, keyCipher, seed))));
	}

	/** B2: derive a blockchain child key. In: parent key type, parent key cipher (as B1/B2 answer it), derive seed. Out: child private key (cipher), child public key (hex), chain code (hex). */
	public ArrayList<String> B2_deriveSubkey(int parentKeyType, String parentKeyCipher, String seed) throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap("B2", parentKeyType, parentKeyCipher, seed))));
	}

	/** B3: sign with a blockchain key. In: private key (cipher as B1/B2 answer it), data, algorithm code. Out: signature. */
	public byte[] B3(String privateKey, byte[] data, int code) throws TAException {
		return swap("B3", privateKey, data, code)[0];
	}

	/** B4: verify a blockchain key signature. In: public key (hex), data, algorithm code, signature. Out: "1" if it verifies, else "0". */
	public boolean B4(String publicKey, byte[] data, int code, byte[] signature) throws TAException {
		return "1".equals(str(swap("B4", publicKey, data, code, signature)[0]));
	}

	/** C5: export a key in a digital envelope. In: source key type (1 clear work key, 2 work key cipher, 3 SM2 index, 4 RSA index), RSA public key, its modulus bits, envelope key type (0 clear, 1 AES, 2 3DES, 3 SM4), key cipher index, decrypt factor or private key. Out: the envelope. */
	public byte[] C5_DigitalEnvelopeExportKey(int plainKeyType, byte[] publicKey, int keyLen, int envKeyType, int encIndex,
			String factorOrKey) throws TAException {
		return swap("C5", plainKeyType, publicKey, keyLen, envKeyType, encIndex, factorOrKey)[0];
	}

	/** C6: import a key from a digital envelope. In: envelope key type (0 clear, 1 AES, 2 3DES, 3 SM4), RSA public key, envelope, modulus bits, public key index (-1 clear), label. Out: the imported key. */
	public byte[] C6_DigitalEnvelopeimportKey(int envKeyType, byte[] publicKey, byte[] envelope, int keyLen, int keyIndex,
			String label) throws TAException {
		return swap("C6", envKeyType, publicKey, envelope, keyLen, keyIndex, label)[0];
	}

	/** C7: PKCS#7 envelope. In: asymmetric algorithm, symmetric algorithm, data, recipient X.509 certificate. Out: the envelope (DER). */
	public byte[] Pkcs7Envelope_C7(int algId, int symmAlgId, byte[] data, byte[] cert) throws TAException {
		return swap("C7", algId, symmAlgId, data, cert)[0];
	}

	/** C8: open a PKCS#7 envelope. In: asymmetric algorithm, private key, envelope (DER). Out: plain data. */
	public byte[] C8(int algId, byte[] privateKey, byte[] envelope) throws TAException {
		return swap("C8", algId, privateKey, envelope)[0];
	}

	/** DU: make an IBM PIN offset, the account as validation data. In: PVK, PIN under LMK, PIN check length, account number, 3DES decimalisation table, SM4 decimalisation table. Out: PIN offset. */
	public String DU(Object zpk, String pinBlock, int checkLen, String account, String tdesTable, String sm4Table) throws TAException {
		return str(swap("DU", KeyUtil.getKey(zpk), pinBlock, checkLen, account, tdesTable, sm4Table)[0]);
	}

	/** DV: verify an IBM PIN offset. In: ZPK type, ZPK, PVK, maximum PIN length, PIN block, PIN block format, PIN check length, account number, 3DES and SM4 decimalisation tables, PIN offset. Out: "1" if the offset matches, else "0". */
	public boolean DV(int zpkType, Object zpk, Object pvk, int maxPinLen, String pinBlock, int pinBlockType, int checkLen,
			String account, String tdesTable, String sm4Table, String pinOffset) throws TAException {
		return "1".equals(str(swap("DV", zpkType, KeyUtil.getKey(zpk), KeyUtil.getKey(pvk), maxPinLen, pinBlock, pinBlockType,
				checkLen, account, tdesTable, sm4Table, pinOffset)[0]));
	}

	/** The same job as {@link #PT_HW}. */
	public byte[] DecPEPKAlg(Object privateKey, byte[] peerPublicKey, String hkdf, int keyAlg, byte[] keyCipher) throws TAException {
		return PT_HW(privateKey, peerPublicKey, hkdf, keyAlg, keyCipher);
	}

	/** PT: ECDH of the own private key and the peer's public key, HKDF with the info text, decrypt the key cipher with the result. In: private key, peer public key, HKDF info, key algorithm, key cipher. Out: the decrypted key under LMK. */
	public byte[] PT_HW(Object privateKey, byte[] peerPublicKey, String hkdf, int keyAlg, byte[] keyCipher) throws TAException {
		return swap("PT", KeyUtil.getKey(privateKey), peerPublicKey, hkdf, keyAlg, keyCipher)[0];
	}

	/** Q0: generate a DSA key pair. In: modulus bits, hash security label, store mode (internal/external), store index, label. Out: P, Q, G, public key, key index (or private key under LMK when not stored). */
	public ArrayList<byte[]> E9_generateDSAKeyPair(int keyLen, int hashLabel, int encodeType, int storeIndex, String label)
			throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap(C_E9_generateDSAKeyPair, keyLen, hashLabel, encodeType, storeIndex, label)));
	}

	/** E9: SM2 key agreement. In: mode, peer ID, peer public key, peer temporary public key, own public key, own private key, own ID, own temporary public key, own temporary private key, key length. Out: the agreed key. */
	public byte[] E9_sessionKey(int mode, byte[] peerId, byte[] peerPublicKey, byte[] peerTempPublicKey, Object publicKey,
			Object privateKey, byte[] ownId, byte[] ownPublicKey, byte[] ownTempPrivateKey, int keyLen) throws TAException {
		return swap("E9", mode, peerId, peerPublicKey, peerTempPublicKey, KeyUtil.getKey(publicKey), KeyUtil.getKey(privateKey),
				ownId, ownPublicKey, ownTempPrivateKey, keyLen)[0];
	}

	/** EG: DSA signature. In: hash flag, algorithm flag, data, DSA key. Out: signature. */
	public byte[] EG(int hashFlag, int algFlag, byte[] data, Object dsaKey) throws TAException {
		return swap("EG", hashFlag, algFlag, data, KeyUtil.getKey(dsaKey))[0];
	}

	/** EN: verify a DSA signature. In: hash flag, algorithm flag, data, signature, DSA key. Out: "1" if it verifies, else "0". */
	public boolean EN(int hashFlag, int algFlag, byte[] data, byte[] signature, Object dsaKey) throws TAException {
		return "1".equals(str(swap("EN", hashFlag, algFlag, data, signature, KeyUtil.getKey(dsaKey))[0]));
	}

	/** EI: the same command as {@link #EI_genRSAKeyPair}. */
	public ArrayList<byte[]> EI_genRSAKeyPairEx(int keyUse, int modulusBits, int encodeFlag, int exponent, int storeIndex,
			String label) throws TAException {
		return EI_genRSAKeyPair(keyUse, modulusBits, encodeFlag, exponent, storeIndex, label);
	}

	/** EI: the same command as {@link #EI_genRSAKeyPair}. */
	public ArrayList<byte[]> EI_genRSAKeyPairExTheOne(int keyUse, int modulusBits, int encodeFlag, int exponent, int storeIndex,
			String label) throws TAException {
		return EI_genRSAKeyPair(keyUse, modulusBits, encodeFlag, exponent, storeIndex, label);
	}

	/** EL with text additional data; the same command as {@link #EL_ecies_ENC}. */
	public ArrayList<byte[]> EL(int curveFlag, Object publicKey, int privateKey, int kdfHash, int symmFlag, String aData,
			String iv, byte[] sharedInfoS1, int hmacFlag, int hmac, byte[] sharedInfoS2, int padding, byte[] data) throws TAException {
		return EL_ecies_ENC(curveFlag, publicKey, privateKey, kdfHash, symmFlag,
				aData == null ? null : aData.getBytes(StandardCharsets.UTF_8), iv, sharedInfoS1, hmacFlag, hmac, sharedInfoS2,
				padding, data);
	}

	/** EM with text additional data and MAC D in hex; the same command as {@link #EM_ECIES_DEC}. */
	public byte[] EM(int curveFlag, Object publicKey, Object privateKey, int kdfHash, int symmFlag, String aData, String iv,
			byte[] tag, byte[] sharedInfoS1, int hmacFlag, int hmac, byte[] sharedInfoS2, String d, int padding, byte[] cipher)
			throws TAException {
		return EM_ECIES_DEC(curveFlag, publicKey, privateKey, kdfHash, symmFlag,
				aData == null ? null : aData.getBytes(StandardCharsets.UTF_8), iv, tag, sharedInfoS1, hmacFlag, hmac, sharedInfoS2,
				d == null ? null : Forms.hexStringToByte(d), padding, cipher);
	}

	/** EO: MAC of an RSA public key. In: flag (1 RSA), public key (index or DER), auth data. Out: MAC. */
	public byte[] EO(int flag, Object publicKey, byte[] authData) throws TAException {
		return swap("EO", flag, KeyUtil.getKey(publicKey), authData)[0];
	}

	/** EW: RSA signature, PKCS#1 v1.5 or PSS. In: hash flag, padding, MGF hash, OAEP parameter (empty), PSS salt length, data, key flag ('K'), key (index, cipher or bytes). Out: signature. */
	public byte[] EW(int hashFlag, int padFlag, int mgfHashFlag, int saltLen, byte[] data, char keyFlag, Object key)
			throws TAException {
		return swap("EW", hashFlag, padFlag, mgfHashFlag, null, saltLen, data, keyFlag, KeyUtil.getKey(key))[0];
	}

	/** EY: verify an RSA signature. In: hash flag, padding, MGF hash, OAEP data, PSS salt length, data, signature, key flag ('K'), key. Out: "1" if it verifies, else "0" (callers answer false). */
	public boolean EY(int hashFlag, int padFlag, int mgfHashFlag, byte[] oaepData, int saltLen, byte[] data, byte[] signature,
			char keyFlag, Object key) throws TAException {
		return "1".equals(str(swap("EY", hashFlag, padFlag, mgfHashFlag, oaepData, saltLen, data, signature, keyFlag,
				KeyUtil.getKey(key))[0]));
	}

	/** LD with the IV as bytes; the same command as {@link #LD_AES_GCM_DecryptData}. */
	public byte[] GCM_LD(int encFlag, int keyType, Object key, String deriveFactor, int sessionKeyType, String sessionKeyFactor,
			byte[] data, int algId, byte[] iv, byte[] aad, byte[] tag) throws TAException {
		return LD_AES_GCM_DecryptData(encFlag, keyType, key, deriveFactor, sessionKeyType, sessionKeyFactor, data, algId,
				Forms.byteToHexString(iv), aad, tag);
	}

	/** LE with the IV as bytes; the same command as {@link #LE_AES_GCM_EncryptData}. Returns cipher and tag (the IV dropped). */
	public List<byte[]> GCM_LE(int encFlag, int keyType, Object key, String deriveFactor, int sessionKeyType, String sessionKeyFactor,
			byte[] data, int algId, int ivType, int ivLen, byte[] iv, byte[] aad, int tagLen) throws TAException {
		List<byte[]> r = LE_AES_GCM_EncryptData(encFlag, keyType, key, deriveFactor, sessionKeyType, sessionKeyFactor, data, algId,
				ivType, ivLen, Forms.byteToHexString(iv), aad, tagLen);
		r.remove(1);
		return r;
	}

	/** LD: GCM decryption. In: key algorithm, key type, key, derive factor, session key type, session key factor, cipher, mode, IV (hex), AAD, tag (hex text, as LE answers it). Out: plain data. */
	public byte[] LD_AES_GCM_DecryptData(int encFlag, int keyType, Object key, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, byte[] data, int padding, String iv, byte[] aad, byte[] tag) throws TAException {
		return swap("LD", encFlag, keyType, KeyUtil.getKey(key), deriveFactor, sessionKeyType, sessionKeyFactor, data, padding, iv,
				aad, tag)[0];
	}

	/** LE: GCM encryption. In: key algorithm, key type, key, derive factor, session key type, session key factor, data, mode, IV length mode, IV length, IV (hex), AAD, tag length. Out: cipher, IV, tag (hex text). */
	public ArrayList<byte[]> LE_AES_GCM_EncryptData(int encFlag, int keyType, Object key, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, byte[] data, int padding, int ivType, int ivLen, String iv, byte[] aad, int tagLen)
			throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("LE", encFlag, keyType, KeyUtil.getKey(key), deriveFactor, sessionKeyType,
				sessionKeyFactor, data, padding, ivType, ivLen, iv, aad, tagLen)));
	}

	/** LW: start a GCM operation. In: algorithm (0 SM4), 0 decrypt / 1 encrypt, protect key type, protect key, derive factor, session key type, session key cipher, IV, AAD. Out: context. */
	public byte[] GCM_LW(int algPattern, int encrypt, int proKeyType, Object proKey, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, String iv, byte[] aad) throws TAException {
		return swap("LW", algPattern, encrypt, proKeyType, KeyUtil.getKey(proKey), deriveFactor, sessionKeyType, sessionKeyFactor,
				iv, aad)[0];
	}

	/** LX: run data through a GCM operation. In: the LW fields up to the session key cipher, data flag, data, context. Out: output data, new context. */
	public List<byte[]> GCM_LX(int algPattern, int encrypt, int proKeyType, Object proKey, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, int dataTag, byte[] data, byte[] context) throws TAException {
		return Arrays.asList(swap("LX", algPattern, encrypt, proKeyType, KeyUtil.getKey(proKey), deriveFactor, sessionKeyType,
				sessionKeyFactor, dataTag, data, context));
	}

	/** LY: finish a GCM operation. In: the LW fields up to the session key cipher, context, tag length, tag (decryption). Out: the tag (encryption); none (decryption: a wrong tag answers an error). */
	public List<byte[]> GCM_LY(int algPattern, int encrypt, int proKeyType, Object proKey, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, byte[] context, int tagLen, byte[] tag) throws TAException {
		return Arrays.asList(swap("LY", algPattern, encrypt, proKeyType, KeyUtil.getKey(proKey), deriveFactor, sessionKeyType,
				sessionKeyFactor, context, tagLen, tag));
	}

	/** GR: read a stored RSA signing public key. In: key index. Out: public key (DER). */
	public byte[] GR(int keyIndex) throws TAException {
		return swap("GR", keyIndex)[0];
	}

	/** KG: a stored symmetric key's info. In: key index. Out: key type (hex), key algorithm flag, check value, label, update time. */
	public ArrayList<String> KG_getKeyInfo(int keyIndex) throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap("KG", keyIndex))));
	}

	/** KH: export a key under a protect key. In: enc mode, MAC mode, MAC value type, protect key type, protect key, its derive factor, export key type, export key, its derive factor, MAC key type, MAC key, its derive factor, key head, command head, random, IV. Out: key under the protect key, check value, MAC. */
	public String[] KH(int encAlgModel, int macAlgModel, int macValueType, int proKeyType, Object proKey, String proDeriveFactor,
			int exportKeyType, Object exportKey, String exportDeriveFactor, int macKeyType, Object macKey, String macDeriveFactor,
			String keyHead, String commandHead, String random, String iv) throws TAException {
		return KH_exportKeyByTranserKey(encAlgModel, macAlgModel, macValueType, proKeyType, proKey, proDeriveFactor,
				exportKeyType, exportKey, exportDeriveFactor, macKeyType, macKey, macDeriveFactor, keyHead, commandHead,
				random, iv);
	}

	/** MB: make an SM9 user private key under a KGC key. In: KGC key type, KGC key index, user ID, store index (9999: not stored), label. Out: store reference, user sign private key, user enc private key. */
	public ArrayList<byte[]> MB(int keyType, int keyIndex, byte[] id, int storeIndex, String label) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("MB", keyType, keyIndex, id, storeIndex, label)));
	}

	/** ME: export SM9 user private keys under a symmetric key. In: symmetric algorithm, protect key type, protect key, derive factor, session key type, session key factor, IV, target (1 sign, 2 enc, 3 both), user key index (above 256: given keys), user ID, sign private key, enc private key. Out: sign private key, enc private key under the protect key. */
	public ArrayList<byte[]> ME(int symmFlag, int keyType, Object protectKey, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, String iv, int targetType, int targetKey, byte[] id, byte[] signPrivateKey,
			byte[] encPrivateKey) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("ME", symmFlag, keyType, KeyUtil.getKey(protectKey), deriveFactor,
				sessionKeyFlag, sessionKeyFactor, iv, targetType, targetKey, id, signPrivateKey, encPrivateKey)));
	}

	/** MF: import SM9 user private keys under a symmetric key. In: the ME fields up to the store index (9999: not stored), label, user ID, sign and enc private keys under the protect key. Out: sign private key label, enc private key label. */
	public ArrayList<byte[]> MF(int symmFlag, int keyType, Object protectKey, String deriveFactor, int sessionKeyFlag,
			String sessionKeyFactor, String iv, int targetType, int targetKey, String label, byte[] id, byte[] signPrivateKey,
			byte[] encPrivateKey) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("MF", symmFlag, keyType, KeyUtil.getKey(protectKey), deriveFactor,
				sessionKeyFlag, sessionKeyFactor, iv, targetType, targetKey, label, id, signPrivateKey, encPrivateKey)));
	}

	/** MG: SM9 KGC main public key. In: key type (sign/enc), key index. Out: the main public key(s). */
	public ArrayList<byte[]> MG(int keyType, int keyIndex) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("MG", keyType, keyIndex)));
	}

	/** MH: export SM9 KGC private keys. In: key type (sign/enc), key index. Out: KGC sign private key, KGC enc private key (under LMK). */
	public ArrayList<byte[]> MH(int keyType, int keyIndex) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("MH", keyType, keyIndex)));
	}

	/** NR: device performance. In: data type. Out: the figures, one a field. */
	public String[] NR(int dataType) throws TAException {
		return strs(swap("NR", dataType));
	}

	/** S3 with format-preserving encryption (mode 10 FPE, 11 FFX): the S3 fields, then tweak, data type, radix. Out: cipher. */
	public byte[] S3_symmEncryptDataEx(int encMode, int keyType, Object key, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, int padFlag, String iv, byte[] data, byte[] tweak, int dataType, int radix) throws TAException {
		return swap("S3", encMode, keyType, KeyUtil.getKey(key), deriveFactor, sessionKeyType, sessionKeyFactor, padFlag, iv, data,
				tweak, dataType, radix)[0];
	}

	/** S4 with format-preserving decryption (mode 10 FPE, 11 FFX): the S4 fields, then tweak, data type, radix. Out: plain data. */
	public byte[] S4_symmDecryptDataEx(int encMode, int keyType, Object key, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, int padFlag, String iv, byte[] data, byte[] tweak, int dataType, int radix) throws TAException {
		return swap("S4", encMode, keyType, KeyUtil.getKey(key), deriveFactor, sessionKeyType, sessionKeyFactor, padFlag, iv, data,
				tweak, dataType, radix)[0];
	}

	/** T4: ECC key agreement. In: curve, key algorithm, own private key, peer public key, output type. Out: the agreed key under LMK. */
	public String T4_sessionKey(int curveFlag, int keyAlg, Object key, byte[] peerPublicKey, char type) throws TAException {
		return str(swap("T4", curveFlag, keyAlg, KeyUtil.getKey(key), peerPublicKey, type)[0]);
	}

	/** TP: a stored public key's info. In: algorithm (0 RSA, 1 SM2), index (1-64). Out: public key (hex DER), label. */
	public ArrayList<String> TP_getPublickeyInfo(int algorithm, int index) throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap("TP", algorithm, index))));
	}

	/** TQ: MAC of an ECC public key. In: curve flag (7 SM2), public key (index or DER), auth data. Out: MAC. */
	public byte[] TQ(int curveFlag, Object publicKey, byte[] authData) throws TAException {
		return swap("TQ", curveFlag, KeyUtil.getKey(publicKey), authData)[0];
	}

	/** TR: the same command as {@link #TR_encExportRSAKey}. */
	public ArrayList<byte[]> TR_encExportRSAKeyEx(int encAlgModel, int proKeyType, Object proKey, String proKeyDeriveFactor,
			char keyFlag, Object rsaKey, byte[] rsaKeyData, char extendFlag, int padFlag, int outputFormat, String iv)
			throws TAException {
		return TR_encExportRSAKey(encAlgModel, proKeyType, proKey, proKeyDeriveFactor, keyFlag, rsaKey, rsaKeyData, extendFlag,
				padFlag, outputFormat, iv);
	}

	/** TS: the same command as {@link #TS_encImportRSAKey}. */
	public byte[] TS_encImportRSAKeyEx(int encAlgModel, int proKeyType, Object proKey, String proKeyDeriveFactor, char keyFlag,
			int storeIndex, String label, byte[] publicKey, byte[] d, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv)
			throws TAException {
		return TS_encImportRSAKey(encAlgModel, proKeyType, proKey, proKeyDeriveFactor, keyFlag, storeIndex, label, publicKey, d, p,
				q, dP, dQ, qInv);
	}

	/** TT: export an ECC key pair under a protect key. In: mode, protect key type, protect key, derive factor, curve, stored pair index, public key, private key (under LMK, when no index). Out: public key, private key under the protect key. */
	public ArrayList<byte[]> TT_encExportECCKey(int encAlgModel, int proKeyType, Object proKey, String deriveFactor, int curveFlag,
			int keyIndex, byte[] publicKey, byte[] privateKey) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("TT", encAlgModel, proKeyType, KeyUtil.getKey(proKey), deriveFactor,
				curveFlag, keyIndex, publicKey, privateKey)));
	}

	/** TT: the same command as {@link #TT_encExportECCKey}. */
	public ArrayList<byte[]> TT_encExportECCKeyEx(int encAlgModel, int proKeyType, Object proKey, String deriveFactor,
			int curveFlag, int keyIndex, byte[] publicKey, byte[] privateKey) throws TAException {
		return TT_encExportECCKey(encAlgModel, proKeyType, proKey, deriveFactor, curveFlag, keyIndex, publicKey, privateKey);
	}

	/** TU: import an ECC key pair under a protect key. In: mode, protect key type, protect key, derive factor, curve, store index (9999: not stored), label, public key, private key under the protect key. Out: private key under LMK. */
	public byte[] TU_imortECCKeyPair(int encAlgModel, int proKeyType, Object proKey, String deriveFactor, int curveFlag,
			int storeIndex, String label, byte[] publicKey, byte[] privateKey) throws TAException {
		return swap("TU", encAlgModel, proKeyType, KeyUtil.getKey(proKey), deriveFactor, curveFlag, storeIndex, label, publicKey,
				privateKey)[0];
	}

	/** TU: the same command as {@link #TU_imortECCKeyPair}. */
	public byte[] TU_imortECCKeyPairEx(int encAlgModel, int proKeyType, Object proKey, String deriveFactor, int curveFlag,
			int storeIndex, String label, byte[] publicKey, byte[] privateKey) throws TAException {
		return TU_imortECCKeyPair(encAlgModel, proKeyType, proKey, deriveFactor, curveFlag, storeIndex, label, publicKey,
				privateKey);
	}

	/** TV without OAEP (MGF hash 0, OAEP data empty); see {@link #rsaExportSymmKey_TV}. */
	public Object[] TV(Object publicKey, byte[] authData, byte[] mac, int padFlag, int keyType, Object symmKey, String deriveFactor)
			throws TAException {
		return rsaExportSymmKey_TV(publicKey, padFlag, 0, null, authData, mac, keyType, symmKey, deriveFactor);
	}

	/** TV: export a symmetric key under an RSA public key. In: public key (index or DER), padding, MGF hash, OAEP data, auth data, public key MAC (EO), key type, key, derive factor. Out: key under the public key (bytes), check value (text). */
	public Object[] rsaExportSymmKey_TV(Object publicKey, int padFlag, int mgfHash, byte[] oaepData, byte[] authData, byte[] mac,
			int keyType, Object symmKey, String deriveFactor) throws TAException {
		byte[][] f = swap("TV", KeyUtil.getKey(publicKey), padFlag, mgfHash, oaepData, authData, mac, keyType,
				KeyUtil.getKey(symmKey), deriveFactor);
		return new Object[] { f[0], str(f[1]) };
	}

	/** TW: import a symmetric key sent under an RSA public key. In: private key, padding, MGF hash, OAEP data, key type, key algorithm flag, store index, label, check value, key cipher. Out: key under LMK, check value. */
	public String[] rsaImportSymmKey_TW(Object privateKey, int padFlag, int mgfHash, byte[] oaepData, int keyType, char keyFlag,
			int storeIndex, String label, String checkValue, byte[] keyCipher) throws TAException {
		return strs(swap("TW", KeyUtil.getKey(privateKey), padFlag, mgfHash, oaepData, keyType, keyFlag, storeIndex, label,
				checkValue, keyCipher));
	}

	/** TX: export a symmetric key under an SM2 public key. In: curve flag (7), key type, key, derive factor, public key (index or DER), auth data, public key MAC (TQ). Out: key under the public key (hex), check value. */
	public String[] TX(int curveFlag, int keyType, Object symmKey, String deriveFactor, Object publicKey, byte[] authData,
			byte[] mac) throws TAException {
		return strs(swap("TX", curveFlag, keyType, KeyUtil.getKey(symmKey), deriveFactor, KeyUtil.getKey(publicKey), authData,
				mac));
	}

	/** ZJ: re-encrypt GCM data from one key to another. In: source key type, key, derive factor, cipher, GCM mode, IV (hex), AAD flag, AAD, tag (hex); target key type, key, derive factor, GCM mode, IV length mode, IV length, IV (hex), AAD flag, AAD, tag length. Out: cipher (bytes), IV (hex), tag (hex). */
	public ArrayList<Object> symmTransferAsymm_ZJ(int srcKeyType, Object srcKey, String srcDeriveFactor, byte[] srcCipher,
			int srcAlgType, String srcIv, int srcAadFlag, byte[] srcAad, String srcTag, int dstKeyType, Object dstKey,
			String dstDeriveFactor, int dstAlgType, int dstIvType, int dstIvLen, String dstIv, int dstAadFlag, byte[] dstAad,
			int dstTagLen) throws TAException {
		byte[][] f = swap("ZJ", srcKeyType, KeyUtil.getKey(srcKey), srcDeriveFactor, srcCipher, srcAlgType, srcIv, srcAadFlag,
				srcAad, srcTag, dstKeyType, KeyUtil.getKey(dstKey), dstDeriveFactor, dstAlgType, dstIvType, dstIvLen, dstIv,
				dstAadFlag, dstAad, dstTagLen);
		return new ArrayList<Object>(Arrays.<Object>asList(f[0], str(f[1]), str(f[2])));
	}

	/** ZK: re-encrypt GCM data to an RSA public key. In: the ZJ source fields, RSA public key (index or DER), padding, MGF hash, OAEP data. Out: data under the public key. */
	public byte[] symmTransferRSAEnc_ZK(int srcKeyType, Object srcKey, String srcDeriveFactor, byte[] srcCipher, int srcAlgType,
			String srcIv, int srcAadFlag, byte[] srcAad, String srcTag, Object rsaKey, int padFlag, int mgfHash, byte[] oaepData)
			throws TAException {
		return swap("ZK", srcKeyType, KeyUtil.getKey(srcKey), srcDeriveFactor, srcCipher, srcAlgType, srcIv, srcAadFlag, srcAad,
				srcTag, KeyUtil.getKey(rsaKey), padFlag, mgfHash, oaepData)[0];
	}

	/** ZS: create a device file. In: name, password. Out: none (a failure answers an error code). */
	public boolean ZS_createFile(String name, String password) throws TAException {
		swap("ZS", name, password);
		return true;
	}

	/** ZT: read a device file. In: name, password, offset, length (empty: to the end). Out: file length, the bytes read. */
	public byte[] ZT_readFile(String name, String password) throws TAException {
		return swap("ZT", name, password, 0, null)[1];
	}

	/** ZT into <code>read</code> (from its start): returns the file length. */
	public int ZT_readFile(String name, String password, int offset, byte[] read) throws TAException {
		byte[][] f = swap("ZT", name, password, offset, read.length);
		System.arraycopy(f[1], 0, read, 0, f[1].length);
		return Integer.parseInt(str(f[0]));
	}

	/** ZU: write a device file. In: name, password, offset, data. Out: count of bytes written. */
	public int ZU_writeFile(String name, String password, int offset, byte[] data) throws TAException {
		return Integer.parseInt(str(swap("ZU", name, password, offset, data)[0]));
	}

	/** ZV: delete a device file. In: name, password. Out: none (a failure answers an error code). */
	public boolean ZV_deleteFile(String name, String password) throws TAException {
		swap("ZV", name, password);
		return true;
	}

	/** ZW: change a device file's password. In: name, old password, new password. Out: none (a failure answers an error code). */
	public boolean ZW_updateFile(String name, String password, String newPassword) throws TAException {
		swap("ZW", name, password, newPassword);
		return true;
	}

	/** ZX: list the device files. In: none. Out: the file names, one a field. */
	public ArrayList<byte[]> ZX_enumerateFile() throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("ZX")));
	}

	/** E2: read a stored SM2 public key. In: key index. Out: public key (DER). */
	public byte[] E2_getSM2PublicKey(int keyIndex) throws TAException {
		return swap("E2", keyIndex)[0];
	}

	/**
	 * E6: verify an ECC signature. In: hash flag, curve flag, user ID, signature encoding, signature, data,
	 * public key (index or DER bytes). Out: "1" if the signature verifies, "0" if not (callers answer false).
	 */
	public boolean E6_verifyEccSignature(int hashFlag, int curveFlag, byte[] userID, int encodeFlag, byte[] signature,
			byte[] data, Object publicKey) throws TAException {
		return "1".equals(str(swap("E6", hashFlag, curveFlag, userID, encodeFlag, signature, data,
				KeyUtil.getKey(publicKey))[0]));
	}

	/** E6 with SM3 (20) on the SM2 curve (7); key index 9999 takes the given public key. Returns 0 if the signature verifies, else 1. */
	public int E6_verifySM2Signature(byte[] userID, int encodeFlag, byte[] signature, byte[] data, int keyIndex,
			byte[] publicKey) throws TAException {
		return E6_verifyEccSignature(20, 7, userID, encodeFlag, signature, data,
				keyIndex == 9999 ? publicKey : (Object) keyIndex) ? 0 : 1;
	}

	/** E7: generate an ECC key pair. In: curve flag, store index (0: not stored), label. Out: public key (DER), private key under LMK. */
	public ArrayList<byte[]> E7_generateSm2KeyPair(int curveFlag, int storeIndex, String label) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("E7", curveFlag, storeIndex, label)));
	}

	/** E8: generate an SM2 key pair to hand out. In: none. Out: public key (DER), private key under LMK. */
	public ArrayList<byte[]> E8_genSM2KeyPair() throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("E8")));
	}

	/** ED: sign a digest with an ECC private key. In: curve flag, digest, private key (index, cipher under LMK or bytes), signature encoding. Out: signature. */
	public byte[] ED_genEccSignature(int curveFlag, byte[] digest, Object privateKey, int encodeFlag) throws TAException {
		return swap("ED", curveFlag, digest, KeyUtil.getKey(privateKey), encodeFlag)[0];
	}

	/**
	 * EF: verify an ECC signature of a digest. In: curve flag, signature encoding, signature, digest, public key
	 * (index or DER bytes). Out: "1" if the signature verifies, "0" if not (callers answer false).
	 */
	public boolean EF_verifyEccSignature(int curveFlag, int encodeFlag, byte[] signature, byte[] digest,
			Object publicKey) throws TAException {
		return "1".equals(str(swap("EF", curveFlag, encodeFlag, signature, digest, KeyUtil.getKey(publicKey))[0]));
	}

	/** EH: generate an RSA key pair to hand out. In: modulus bits, public exponent. Out: public key (DER), private key under LMK. */
	public ArrayList<byte[]> EH_genRSAKeyPair(int modulusBits, int exponent) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("EH", modulusBits, exponent)));
	}

	/**
	 * EI: generate an RSA key pair. In: key use, modulus bits, public key encoding, public exponent, store index
	 * (0: not stored), label. Out: public key (DER), private key under LMK.
	 */
	public ArrayList<byte[]> EI_genRSAKeyPair(int keyUse, int modulusBits, int encodeFlag, int exponent, int storeIndex,
			String label) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("EI", keyUse, modulusBits, encodeFlag, exponent, storeIndex,
				label)));
	}

	/** EO: MAC of an RSA public key; the same command as {@link #EO(int, Object, byte[])}. */
	public byte[] EO_produceRSAMAC(int flag, byte[] publicKey, byte[] authData) throws TAException {
		return EO(flag, publicKey, authData);
	}

	/** ER: read a stored RSA public key. In: key index. Out: public key (DER). */
	public byte[] ER_getRsaPublicKey(int keyIndex) throws TAException {
		return swap("ER", keyIndex)[0];
	}

	/** H1: start a hash. In: hash algorithm flag (20 = SM3), user ID and SM2 public key (empty unless SM3 with Z). Out: hash context. */
	public byte[] H1_hashInit(int hashFlag, byte[] userID, byte[] publicKey) throws TAException {
		return swap("H1", hashFlag, userID, publicKey)[0];
	}

	/** H2: hash more data. In: hash context, data. Out: the new hash context. */
	public byte[] H2_hashUpdate(byte[] context, byte[] data) throws TAException {
		return swap("H2", context, data)[0];
	}

	/** H3: finish a hash. In: hash context. Out: digest. */
	public byte[] H3_hashFinal(byte[] context) throws TAException {
		return swap("H3", context)[0];
	}

	/** KG: a stored symmetric key's info; the same command as {@link #KG_getKeyInfo(int)}. */
	public ArrayList<String> KG_readKeyInfo(int keyIndex) throws TAException {
		return KG_getKeyInfo(keyIndex);
	}

	/**
	 * N6: PIN under an asymmetric key to PIN under a ZPK. In: asymmetric algorithm, private key, PIN cipher type,
	 * asymmetric padding, ZPK, PIN block format, PAN, PIN cipher, flag ('T': also a MAC), MAC type, MAC padding.
	 * Out: PIN block under the ZPK, then (flag 'T') the MAC of the PIN block.
	 */
	public String[] N6_TransferPinCipherAsymm2Zpk(int asymmAlg, Object privateKey, int pinCipherType, int padFlag,
			Object zpk, int pinBlockFormat, String pan, byte[] pinCipher, char flag, int macType, int macPad)
			throws TAException {
		return strs(swap("N6", asymmAlg, KeyUtil.getKey(privateKey), pinCipherType, padFlag, KeyUtil.getKey(zpk),
				pinBlockFormat, pan, pinCipher, flag, macType, macPad));
	}

	/**
	 * N7: PIN under a TPK to PIN under a public key. In: TPK, PIN block, PIN block format, PAN, public key flag
	 * (1 RSA, 7 SM2), public key (DER), key check, public key MAC, PIN flag, ID, PIN block format under the public
	 * key, padding. Out: PIN cipher under the public key.
	 */
	public byte[] N7_TransferPinCipherTpk2PublicKey(Object tpk, String pinBlock, int pinBlockFormat, String pan,
			int publicKeyFlag, byte[] publicKey, byte[] keyCheck, byte[] publicKeyMAC, int pinFlag, String id,
			int publicKeyPinBlockFormat, int padFlag) throws TAException {
		return swap("N7", KeyUtil.getKey(tpk), pinBlock, pinBlockFormat, pan, publicKeyFlag, publicKey, keyCheck,
				publicKeyMAC, pinFlag, id, publicKeyPinBlockFormat, padFlag)[0];
	}

	/** P6: encrypt a clear PIN under a ZPK. In: ZPK, PIN, PIN block format, PAN. Out: PIN block under the ZPK. */
	public String P6_ZPKEncryptPIN(Object zpk, String pin, int pinBlockFormat, String pan) throws TAException {
		return str(swap("P6", KeyUtil.getKey(zpk), pin, pinBlockFormat, pan)[0]);
	}

	/**
	 * P7: PIN under a ZPK to PIN under another key. In: source ZPK, target key type, target key, PIN block, its
	 * format, its PAN, target PIN block format, target PAN. Out: PIN block under the target key.
	 */
	public String[] P7_TransferZpkPIN(Object zpk, int keyType, Object key, String pinBlock, int pinBlockFormat,
			String pan, int dstPinBlockFormat, String dstPan) throws TAException {
		return strs(swap("P7", KeyUtil.getKey(zpk), keyType, KeyUtil.getKey(key), pinBlock, pinBlockFormat, pan,
				dstPinBlockFormat, dstPan));
	}

	/**
	 * S4: decrypt data with a symmetric key. In: mode (0 ECB, 1 CBC, 2 CFB, 3 OFB), key type, key, derive factor,
	 * session key type, session key factor, padding, IV (hex), cipher data. Out: clear data.
	 */
	public byte[] S4_symmDecryptData(int encMode, int keyType, Object key, String deriveFactor, int sessionKeyType,
			String sessionKeyFactor, int padFlag, String iv, byte[] data) throws TAException {
		return swap("S4", encMode, keyType, KeyUtil.getKey(key), deriveFactor, sessionKeyType, sessionKeyFactor,
				padFlag, iv, data)[0];
	}

	/** SH: export a key under a protect key; the same command as {@link #SH_encExportKeyByProKey}. */
	public String[] SH_protectExportKeyByProKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDeriveFactor,
			int sessionKeyType, String sessionKeyFactor, int exportKeyType, Object exportKey,
			String exportKeyDeriveFactor, String keyHead, char extendFlag, int padFlag, String iv) throws TAException {
		return SH_encExportKeyByProKey(encAlgModel, proKeyType, proKey, proKeyDeriveFactor, sessionKeyType,
				sessionKeyFactor, exportKeyType, exportKey, exportKeyDeriveFactor, keyHead, extendFlag, padFlag, iv);
	}

	/** TQ: MAC of an ECC public key with text auth data; the same command as {@link #TQ(int, Object, byte[])}. */
	public byte[] TQ_produceSM2MAC(int curveFlag, byte[] publicKey, String authData) throws TAException {
		return TQ(curveFlag, publicKey, authData == null ? null : authData.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * TR: export an RSA key pair under a protect key. In: mode (0 ECB, 1 CBC), protect key type, protect key,
	 * its derive factor, key flag, RSA key (index or cipher), RSA key data, extend flag, padding, output format,
	 * IV. Out: public key, then d, P, Q, dP, dQ, qInv under the protect key.
	 */
	public ArrayList<byte[]> TR_encExportRSAKey(int encAlgModel, int proKeyType, Object proKey,
			String proKeyDeriveFactor, char keyFlag, Object rsaKey, byte[] rsaKeyData, char extendFlag, int padFlag,
			int outputFormat, String iv) throws TAException {
		return new ArrayList<byte[]>(Arrays.asList(swap("TR", encAlgModel, proKeyType, KeyUtil.getKey(proKey),
				proKeyDeriveFactor, keyFlag, KeyUtil.getKey(rsaKey), rsaKeyData, extendFlag, padFlag, outputFormat, iv)));
	}

	/**
	 * TS: import an RSA key pair under a protect key. In: mode (0 ECB, 1 CBC), protect key type, protect key,
	 * its derive factor, key flag, store index, label, public key, then d, P, Q, dP, dQ, qInv under the protect key.
	 * Out: private key under LMK.
	 */
	public byte[] TS_encImportRSAKey(int encAlgModel, int proKeyType, Object proKey, String proKeyDeriveFactor,
			char keyFlag, int storeIndex, String label, byte[] publicKey, byte[] d, byte[] p, byte[] q, byte[] dP,
			byte[] dQ, byte[] qInv) throws TAException {
		return swap("TS", encAlgModel, proKeyType, KeyUtil.getKey(proKey), proKeyDeriveFactor, keyFlag, storeIndex,
				label, publicKey, d, p, q, dP, dQ, qInv)[0];
	}

	/** TX: export a symmetric key under an SM2 public key with text auth data; the same command as {@link #TX}. */
	public String[] TX_sm2ExportSymmKey(int curveFlag, int keyType, Object symmKey, String deriveFactor,
			Object publicKey, String authData, byte[] mac) throws TAException {
		return TX(curveFlag, keyType, symmKey, deriveFactor, publicKey,
				authData == null ? null : authData.getBytes(StandardCharsets.UTF_8), mac);
	}

	/**
	 * TY: import a symmetric key sent under an SM2 public key. In: curve flag, key type, key algorithm flag,
	 * store index, label, check mode, key cipher, SM2 private key. Out: key under LMK, check value.
	 */
	public String[] TY_sm2ImportSymmKey(int curveFlag, int keyType, char keyFlag, int storeIndex, String label,
			String checkMode, byte[] keyCipher, Object privateKey) throws TAException {
		return strs(swap("TY", curveFlag, keyType, keyFlag, storeIndex, label, checkMode, keyCipher,
				KeyUtil.getKey(privateKey)));
	}

	/**
	 * MU: MAC of data. In: block flag, key type, key length (0 single, 1 double), data type, key, IV, data.
	 * Out: MAC.
	 */
	public String calculateMAC_MU(int blockFlag, int keyType, int keyLength, int dataType, Object key, String iv,
			byte[] data) throws TAException {
		return str(swap("MU", blockFlag, keyType, keyLength, dataType, KeyUtil.getKey(key), iv, data)[0]);
	}

	/**
	 * A0: generate a work key. In: mode (0 under LMK, 1 also under ZMK), key type, key flag under LMK, ZMK,
	 * key flag under ZMK, store flag ('K' or ' '), store index, label. Out: key under LMK, key under ZMK (mode 1),
	 * check value.
	 */
	public String[] genWorkKeyEnc_A0(int mode, int keyType, char lmkKeyFlag, String zmk, char zmkKeyFlag,
			char storeFlag, int storeIndex, String label) throws TAException {
		return strs(swap("A0", mode, keyType, lmkKeyFlag, zmk, zmkKeyFlag, storeFlag, storeIndex, label));
	}

	/** TV: export a symmetric key under an RSA public key; the same command as {@link #TV}. */
	public Object[] rsaExportSymmKey(Object publicKey, byte[] authData, byte[] mac, int padFlag, int keyType,
			Object symmKey, String deriveFactor) throws TAException {
		return TV(publicKey, authData, mac, padFlag, keyType, symmKey, deriveFactor);
	}

	/** TW without OAEP parameters (MGF hash 0, OAEP data empty), as for PKCS#1 v1.5 padding (1); see {@link #rsaImportSymmKey_TW}. */
	public String[] rsaImportSymmKey(Object privateKey, int padFlag, int keyType, char keyFlag, int storeIndex,
			String label, String checkMode, byte[] keyCipher) throws TAException {
		return rsaImportSymmKey_TW(privateKey, padFlag, 0, null, keyType, keyFlag, storeIndex, label, checkMode,
				keyCipher);
	}

	/**
	 * Packs a command, swaps it with the HSM and returns the answer's fields.
	 * A field is a number (decimal text), a char, a String (UTF-8), byte[] (raw), null (empty),
	 * or an array or collection: its count, then each element as a field.
	 */
	private byte[][] swap(String code, Object... fields) throws TAException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code.charAt(0));
		out.write(code.charAt(1));
		pack(out, fields);
		if (out.size() > 0xFFFF) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Request of command <%s> is %d bytes, more than one frame carries.", code, out.size());
		}
		byte[] rsp = comm.buffSwap(out.toByteArray());
		String head = rsp == null || rsp.length < 4 ? "" : new String(rsp, 0, 4, StandardCharsets.US_ASCII);
		if (head.length() < 4 || head.charAt(0) != code.charAt(0) || head.charAt(1) != code.charAt(1) + 1) {
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Invalid response <%s> of command <%s>.", head, code);
		}
		if (!SUCCESS.equals(head.substring(2))) {
			throw new TAException(new HsmError(head.substring(2)), "Command <%s> failed.", code);
		}
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for (int i = 4; i + 5 <= rsp.length;) {
			int len = Integer.parseInt(new String(rsp, i, 5, StandardCharsets.US_ASCII));
			list.add(Arrays.copyOfRange(rsp, i + 5, i + 5 + len));
			i += 5 + len;
		}
		return list.toArray(new byte[0][]);
	}

	private static void pack(ByteArrayOutputStream out, Object[] fields) {
		for (Object f : fields) {
			if (f instanceof Collection) {
				f = ((Collection<?>) f).toArray();
			}
			if (f instanceof Object[]) {
				Object[] a = (Object[]) f;
				pack(out, new Object[] { a.length });
				pack(out, a);
				continue;
			}
			byte[] b = f == null ? new byte[0] : f instanceof byte[] ? (byte[]) f
					: String.valueOf(f).getBytes(StandardCharsets.UTF_8);
			byte[] len = String.format("%05d", b.length).getBytes(StandardCharsets.US_ASCII);
			out.write(len, 0, len.length);
			out.write(b, 0, b.length);
		}
	}

	/** A field as text. */
	private static String str(byte[] f) {
		return new String(f, StandardCharsets.UTF_8);
	}

	/** All fields as text. */
	private static String[] strs(byte[][] f) {
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			s[i] = str(f[i]);
		}
		return s;
	}

	/** An error code the HSM answered; the code is its two decimal digits. */
	private static class HsmError implements ErrorCodesInf {
		private final String code;

		HsmError(String code) {
			this.code = code;
		}

		public int getCode() {
			try {
				return Integer.parseInt(code);
			} catch (NumberFormatException e) {
				return ErrorCodes.FRMERR_FAILED.getCode();
			}
		}

		@Override
		public String toString() {
			return "[HSM error " + code + "]";
		}
	}
}
