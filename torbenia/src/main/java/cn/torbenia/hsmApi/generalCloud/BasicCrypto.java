/*
 * Wraps a hardware crypto library (HardLib) in static helpers for several jobs: symmetric
 * encryption and decryption, re-encrypting data from one key to another, MAC generation and
 * checking, hashing, RSA and SM2 encryption, signing and verification, and PKCS#10 request
 * generation. Each public method takes an HSMConnectionPool and copies its HardLib and Logger into
 * the shared static fields. It then validates and defaults its arguments, maps enum or string
 * options to the numeric codes the library takes, and makes the library call. A SimpleKey names a
 * key either by a nonzero index held by the device or, when the index is zero, by key material in
 * a string. getKeyInfo reads the symmetric key attributes for an index from the device once and
 * caches them in a synchronized map; it and asymmericCiperCaculation use the static hardLib, so
 * they depend on a public method having set it first.
 */
package cn.torbenia.hsmApi.generalCloud;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import cn.torbenia.p10.P10Utils.SJJ1310.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;

public class BasicCrypto {
	/**
	 * Shared by all calls and overwritten at the start of each public method with the pool's
	 * library; the protected helpers use whatever the most recent public call stored here, and it
	 * is null until one has run.
	 */
	private static HardLib hardLib = null;
	private static Logger log = null;
	/**
	 * Chunk size for symmetric encryption and decryption: data longer than this goes to the device
	 * in 4096-byte pieces with no padding, and only the remainder is sent with the chosen padding.
	 */
	private static int maxBlockSize = 4096;
	/**
	 * Maps a key index to the type and algorithm letter read from the device; only getKeyInfo
	 * fills it, under a lock on the map itself, and no code in this class removes entries.
	 */
	private static HashMap<Integer, SymmKeyAttribute> symmKeyAttributes = new HashMap<Integer, SymmKeyAttribute>();
	private static final String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
	private static final String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";
	/**
	 * The Base64 text of a request is cut into lines of this many characters between the BEGIN and
	 * END markers.
	 */
	private static final int CERT_REQ_LINE_LENGTH = 76;
	
	/**
	 * 密钥对象
	 *
	 */
	public static class SimpleKey {
		/**
		 * Zero means no device index: every method then falls back to encryptedKeyMaterial.
		 */
		int id = 0;
		String algorithm;
		/**
		 * The encoding depends on the use: symmetric methods pass the string as is and read its
		 * first character as the algorithm letter, RSA and SM2 public keys are hex-decoded, and
		 * RSA and SM2 private keys are Base64-decoded.
		 */
		String encryptedKeyMaterial;
		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}

		/**
		 * @param id the id to set
		 */
		public void setId(int id) {
			this.id = id;
		}

		/**
		 * @return the algorithm
		 */
		public String getAlgrithm() {
			return algorithm;
		}

		/**
		 * @param algorithm the algorithm to set
		 */
		public void setAlgrithm(String algorithm) {
			this.algorithm = algorithm;
		}

		/**
		 * @return the encryptedKeyMaterial
		 */
		public String getEncryptedKeyMaterial() {
			return encryptedKeyMaterial;
		}

		/**
		 * @param encryptedKeyMaterial the encryptedKeyMaterial to set
		 */
		public void setEncryptedKeyMaterial(String encryptedKeyMaterial) {
			this.encryptedKeyMaterial = encryptedKeyMaterial;
		}

		/**
		 * 创建密钥
		 * @param id 密钥索引
		 * @param algorithm 密钥算法
		 */
		public SimpleKey(int id, String algorithm) {
			this.id = id;
			this.algorithm = algorithm;
		}

		/**
		 * 创建密钥
		 * @param encryptedKeyMaterial 密钥
		 * @param algorithm 密钥算法
		 */
		public SimpleKey(String encryptedKeyMaterial, String algorithm) {
			this.algorithm = algorithm;
			this.encryptedKeyMaterial = encryptedKeyMaterial;
		}
	}
	
	/**
	 * 对称密钥属性
	 * 
	 */
	protected static class SymmKeyAttribute {
		/**
		 * Device key type, parsed from the hex string the device returns; it is compared against
		 * fixed sets of type codes to decide whether a key must be converted before use.
		 */
		int keyType;
		/**
		 * First character of the device's algorithm field; it picks the IV length (8 or 16 bytes)
		 * and is checked against the algorithm suffix of a transformation string.
		 */
		char keyAlg;

		/**
		 * @return the keyType
		 */
		public int getKeyType() {
			return keyType;
		}

		/**
		 * @param keyType the keyType to set
		 */
		public void setKeyType(int keyType) {
			this.keyType = keyType;
		}

		/**
		 * @return the keyAlg
		 */
		public char getKeyAlg() {
			return keyAlg;
		}

		/**
		 * @param keyAlg the keyAlg to set
		 */
		public void setKeyAlg(char keyAlg) {
			this.keyAlg = keyAlg;
		}

		public SymmKeyAttribute() {
		}

		/**
		 * 对称密钥属性
		 */
		static SymmKeyAttribute getInstance() {
			return new SymmKeyAttribute();
		}
	}

	/**
	 * 加解密模式
	 * 
	 *
	 */
	public enum MODE {
		/**
		 * encrypt and decrypt compare each constant's text and map it to the device mode codes ECB
		 * 0, CBC 1, CFB 2 and OFB 3.
		 */
		ECB("ECB"), CBC("CBC"), CFB("CFB"), OFB("OFB");
		private String name;

		private MODE(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * 填充模式
	 * 
	 *
	 */
	public enum PADDING {
		/**
		 * Driver.PaddingMode.getObject looks up the toString text, not the constant name, so
		 * ISO97971PADDING2 is looked up as ISO9797-1PADDING2; if the driver does not know a text,
		 * the calling method throws.
		 */
		PBOC2ENCPADDING("PBOC2ENCPADDING"), PBOC2MACPADDING("PBOC2MACPADDING"), ISO97971PADDING2(
				"ISO9797-1PADDING2"), ANSIX919PADDING("ANSIX919PADDING"), ISO97971PADDING1(
				"ISO97971PADDING1"), ISOX923PADDING("ISOX923PADDING"), PKCS5PADDING(
				"PKCS5PADDING"), PBOC3ENCPADDING("PBOC3ENCPADDING"), NOPADDING(
				"NOPADDING");
		private String name;

		private PADDING(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * HASH摘要代码
	 * 
	 *
	 */
	public enum HASH {
		/**
		 * hash, sign and verify compare these toString texts to choose the device's numeric hash
		 * code.
		 */
		SHA1("SHA1"), MD5("MD5"), ISO101182("ISO10118-2"), SHA224("SHA-224"), 
		SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512"),SM3("SM3");
		private String name;

		private HASH(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * 对称加密, 非对称加解密
	 * @param key 密钥, 算法在密钥对象中配置, 包含密钥值和密钥索引两种表现形式
	 * @param mode 加解密模式, <b>NULL</b>时使用默认值<b>CBC</b>
	 * @param padding 填充模式, <b>NULL</b>时使用默认值<b>PKCS5PADDING</b>
	 * @param inData 加解密数据源
	 * @return 返回按照mode加密的数据
	 * @throws TAException 
	 */
	public static byte[] encrypt(HSMConnectionPool hsm, SimpleKey key, MODE mode, PADDING padding, byte[] inData)
			throws TAException {
		// How the result is built depends on the key's algorithm. For SYM the key is resolved to a
		// device key type, the data is encrypted chunk by chunk with the IV carried from one chunk
		// to the next, and the pieces are joined. For RSA and SM2 a single library call encrypts
		// with the index or the hex-decoded public key, and mode and padding play no part.
		int encMode = 0;
		// 检查hsm
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		byte[] ret = null;

		if (inData == null) {
			log.error("Value of Parameter null of inData.");
			throw new TAException("Value of Parameter null of inData.");
		}
		
		if (key == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		String algFlag = key.getAlgrithm();
		
		if (mode == null) {
			mode = MODE.CBC;
		}

		if (padding == null) {
			padding = PADDING.PKCS5PADDING;
		}
		
		// The array is allocated below and left all zero, so the first chunk is always encrypted
		// under a zero IV; after that it carries the chaining value from chunk to chunk.
		byte[] initVector = null;

		if (algFlag.equals("SYM")) {
			Object hsmKey = null;
			int keyType = 0;
			char keyAlg = 0;

			// An indexed key takes its type and algorithm letter from the cached device
			// attributes.
			if (key.getId() != 0) {
				String transMod = "00A";
				hsmKey = key.getId();
				SymmKeyAttribute attrib = getKeyInfo((int) hsmKey);

				// Letters X, Y and Z, which transfer accepts for a DES suffix, get an 8-byte IV;
				// every other letter gets a 16-byte one.
				switch (attrib.keyAlg) {
				case 'X':
				case 'Y':
				case 'Z':
					initVector = new byte[8];
					break;
				default:
					initVector = new byte[16];
					break;
				}

				keyType = attrib.keyType;
				keyAlg = attrib.keyAlg;

				// Key types outside this set are first converted by the device to type 0x00A, and
				// the returned key replaces the index; keyType then becomes 10 so that the encrypt
				// calls below describe the converted key.
				if (keyType != 0x0A && keyType != 0x00 && keyType != 0x109 && keyType != 0x309 && keyType != 0x0B && keyType != 0x11) {
					hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt(transMod, 16), keyAlg)[0];
					keyType = Integer.parseInt(transMod, 16);
				}
			}

			else if (key.getId() == 0) {
				// With no index the material string is used; its first character is the algorithm
				// letter and picks the IV length by the same X/Y/Z rule as above.
				hsmKey = key.getEncryptedKeyMaterial();

				if (((String) hsmKey).startsWith("Z") || ((String) hsmKey).startsWith("Y") || ((String) hsmKey).startsWith("X")) {
					initVector = new byte[8];
				} else {
					initVector = new byte[16];
				}

				keyType = Integer.parseInt("00A", 16);
				keyAlg = ((String) hsmKey).charAt(0);

				// Material keys always go through AN_keyTypeTransfer from type 0x00A to 0x00A, and
				// the first returned element is the key handed to the encrypt calls.
				hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt("00A", 16), keyAlg)[0];
			}

			// 处理模式
			String flag = mode.toString();
			// The padding text is looked up twice, once to validate it here and again for the
			// final chunk.
			String pad = padding.toString();
			
			// Map the mode text to device codes 0 to 3; every MODE constant has a branch, so the
			// error branch fires only if the enum grows.
			if (flag.equals("ECB")) {
				encMode = 0;
			} else if (flag.equals("CBC")) {
				encMode = 1;
			} else if (flag.equals("CFB")) {
				encMode = 2;
			} else if (flag.equals("OFB")) {
				encMode = 3;
			} else {

				log.error("Encrypt Mode <%s> Invalid.", flag);

				throw new TAException("Encrypt Mode <%s> Invalid.", flag);
			}

			// 填充类型
			Driver.PaddingMode padMode = Driver.PaddingMode.getObject(pad);

			// Checked before any data is sent, so an unknown padding text fails without a device
			// call.
			if (padMode == null) {

				log.error("Padding Mode <%s> Invalid.", pad);

				throw new TAException("Padding Mode <%s> Invalid.", pad);
			}

			byte[] inBlock = null;
			byte[] outBlock = null;
			int offset = 0;

			// The first chunk holds at most maxBlockSize bytes; empty input gives an empty block
			// that still goes through the padded final call.
			if (maxBlockSize < inData.length) {
				inBlock = new byte[maxBlockSize];
			} else {
				inBlock = new byte[inData.length];
			}

			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
			// Sized one IV length larger than the input because padding on the final chunk can
			// make the output longer than the input; ret later keeps only the bytes actually
			// written.
			byte[] outData = new byte[inData.length + initVector.length];

			// Example with 10000 bytes: chunks of 4096 at offsets 0 and 4096 are encrypted without
			// padding, leaving 1808 bytes for the final padded call. With exactly 8192 bytes one
			// unpadded chunk runs and the second 4096 bytes become the final chunk, because the
			// test is strictly greater.
			while ((inData.length - offset) > maxBlockSize) {
				outBlock = hardLib.S3_symmEncryptData(encMode, keyType, hsmKey, null, 0, null, Driver.PaddingMode.NONE.getValue(),
						Forms.byteToHexString(initVector), inBlock);

				// Carries the chaining state across chunks so the joined output matches one pass
				// over the whole input. For CBC and CFB the next IV is the last ciphertext block;
				// for OFB the XOR of the last plaintext and ciphertext blocks gives the keystream
				// block that feeds the next one; ECB needs nothing.
				switch (encMode) {
				case 1:
				case 2:
					System.arraycopy(outBlock, outBlock.length - initVector.length, initVector, 0, initVector.length);
					break;
				case 3:
					int o = inBlock.length - initVector.length;

					for (int i = 0; i < initVector.length; ++i) {
						initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
					}
					break;

				default:
					break;
				}

				// The offset advances by the length the device returned, and that offset is also
				// where the next input chunk is read from.
				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset = offset + outBlock.length;

				// The buffer shrinks only when fewer than maxBlockSize bytes remain; otherwise the
				// same full-size buffer is refilled.
				if (maxBlockSize > (inData.length - offset)) {
					inBlock = new byte[(inData.length - offset)];
				}

				System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
			}

			// 最后一块按指定填充方式加密, 沿用前面各块得到的向量
			outBlock = hardLib.S3_symmEncryptData(encMode, keyType, hsmKey, null, 0, null,
					Driver.PaddingMode.getObject(pad).getValue(), Forms.byteToHexString(initVector), inBlock);
			// The final output is appended after the earlier chunks, and ret receives exactly the
			// offset bytes written.
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset = offset + outBlock.length;
			ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
		}
		else if (algFlag.equals("RSA")) {
			if (key.getId() != 0) {
				
				ret = hardLib.rsaEncryptData(key.getId(), 1, inData);
			}
			else if (key.getEncryptedKeyMaterial() != null || key.getEncryptedKeyMaterial() != "") {
				
				// RSA material for encryption is hex-decoded as the public key.
				ret = hardLib.rsaEncryptData(Forms.hexStringToByte(key.getEncryptedKeyMaterial()), 1, inData);
			}
		}
		else if (algFlag.equals("SM2")) {
			if (key.getId() != 0) {
				// 使用密钥索引加密
				ret = hardLib.E3_encDataBySM2PublicKey(inData, key.getId());
			}
			else if (key.getEncryptedKeyMaterial() != null || key.getEncryptedKeyMaterial() != "") {
				// 使用用户公钥加密sm2
				ret = hardLib.E3_encDataBySM2PublicKey(inData, Forms.hexStringToByte(key.getEncryptedKeyMaterial()));
			}
		}
		else {
			// Any algorithm text other than SYM, RSA or SM2 is logged and rejected.
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}

		return ret;
	}

	/**
	 * 对称解密, 非对称加解密
	 * @param key 密钥, 算法在密钥对象中配置, 包含密钥值和密钥索引两种表现形式
	 * @param mode 加解密模式, <b>NULL</b>时使用默认值<b>CBC</b>
	 * @param padding 填充模式, <b>NULL</b>时使用默认值<b>PKCS5PADDING</b>
	 * @param inData 加解密数据源
	 * @return 返回按照mode解密的数据
	 * @throws TAException 
	 */
	public static byte[] decrypt(HSMConnectionPool hsm, SimpleKey key, MODE mode, PADDING padding, byte[] inData)
			throws TAException {
		// Mirrors encrypt but calls the device decrypt functions. It differs in three ways: which
		// key types skip conversion, where the IV for the next chunk comes from (the ciphertext
		// input rather than the output), and the Base64 decoding of RSA and SM2 private key
		// material.
		int encMode = 0;
		// 检查hsm
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();

		byte[] ret = null;

		if (inData == null) {
			log.error("Invalid null algFlag for inData.");
			throw new TAException("Invalid null algFlag for inData.");
		}

		if (key == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		String algFlag = key.getAlgrithm();
		
		if (mode == null) {
			mode = MODE.CBC;
		}
		
		if (padding == null) {
			padding = PADDING.PKCS5PADDING;
		}

		byte[] initVector = null;

		if (algFlag.equals("SYM")) {
			Object hsmKey = null;
			int keyType = 0;
			char keyAlg = 0;

			if (key.getId() != 0) {
				String transMod = "00A";
				hsmKey = key.getId();
				SymmKeyAttribute attrib = getKeyInfo((int) hsmKey);

				switch (attrib.keyAlg) {
				case 'X':
				case 'Y':
				case 'Z':
					initVector = new byte[8];
					break;
				default:
					initVector = new byte[16];
					break;
				}

				keyType = attrib.keyType;
				keyAlg = attrib.keyAlg;

				// A smaller set than in encrypt: only types 0x0A, 0x309 and 0x0B are used
				// directly, and every other type is converted to 0x00A first.
				if (keyType != 0x0A && keyType != 0x309 && keyType != 0x0B) {
					hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt(transMod, 16), keyAlg)[0];
					keyType = Integer.parseInt(transMod, 16);
				}
			}

			else if (key.getId() == 0) {
				hsmKey = key.getEncryptedKeyMaterial();

				if (((String) hsmKey).startsWith("Z") || ((String) hsmKey).startsWith("Y") || ((String) hsmKey).startsWith("X")) {
					initVector = new byte[8];
				} else {
					initVector = new byte[16];
				}

				keyType = Integer.parseInt("00A", 16);
				keyAlg = ((String) hsmKey).charAt(0);

				hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt("00A", 16), keyAlg)[0];
			}

			// 处理模式
			String flag = mode.toString();
			String pad = padding.toString();

			if (flag.equals("ECB")) {
				encMode = 0;
			} else if (flag.equals("CBC")) {
				encMode = 1;
			} else if (flag.equals("CFB")) {
				encMode = 2;
			} else if (flag.equals("OFB")) {
				encMode = 3;
			} else {

				log.error("Encrypt Mode <%s> Invalid.", flag);

				throw new TAException("Encrypt Mode <%s> Invalid.", flag);
			}

			// 填充类型
			Driver.PaddingMode padMode = Driver.PaddingMode.getObject(pad);

			if (padMode == null) {
				log.error("Padding Mode <%s> Invalid.", pad);

				throw new TAException("Padding Mode <%s> Invalid.", pad);
			}

			byte[] inBlock = null;
			byte[] outBlock = null;
			int offset = 0;

			if (maxBlockSize < inData.length) {
				inBlock = new byte[maxBlockSize];
			} else {
				inBlock = new byte[inData.length];
			}

			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
			// The same extra room as in encrypt; ret keeps only the bytes the device actually
			// returned.
			byte[] outData = new byte[inData.length + initVector.length];

			while ((inData.length - offset) > maxBlockSize) {
				outBlock = hardLib.S4_symmDecryptData(encMode, keyType, hsmKey, null, 0, null, Driver.PaddingMode.NONE.getValue(),
						Forms.byteToHexString(initVector), inBlock);

				// In decryption the ciphertext is the input, so CBC and CFB take the next IV from
				// the last block of inBlock; OFB again XORs input and output to recover the
				// keystream block.
				switch (encMode) {
				case 1:
					System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
					break;
				case 2:
					System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
					break;
				case 3:
					int o = inBlock.length - initVector.length;

					for (int i = 0; i < initVector.length; ++i) {
						initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
					}

					break;
				default:
					break;
				}

				System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
				offset = offset + outBlock.length;

				if (maxBlockSize > (inData.length - offset)) {
					inBlock = new byte[(inData.length - offset)];
				}

				System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
			}

			// The last chunk, which may be empty, is decrypted with the requested padding, so the
			// device is asked to handle the padding only once, at the end.
			outBlock = hardLib.S4_symmDecryptData(encMode, keyType, hsmKey, null, 0, null,
					Driver.PaddingMode.getObject(pad).getValue(), Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset = offset + outBlock.length;
			ret = new byte[offset];

			System.arraycopy(outData, 0, ret, 0, offset);
		}
		else if (algFlag.equals("RSA")) {
			if (key.getId() != 0) {
				ret = hardLib.rsaDecryptData(key.getId(), 1, inData);
			}
			else if (key.getEncryptedKeyMaterial() != null || key.getEncryptedKeyMaterial() != "") {
				// RSA private material is Base64, unlike the hex public material used by encrypt.
				ret = hardLib.rsaDecryptData(Base64.decode(key.getEncryptedKeyMaterial()), 1, inData);
			}
		}
		else if (algFlag.equals("SM2")) {
			if (key.getId() != 0) {
				ret = hardLib.E4_decDataBySM2privateKey(inData, key.getId());
			}
			else if (key.getEncryptedKeyMaterial() != null || key.getEncryptedKeyMaterial() != "") {
				// SM2 private material is Base64-decoded as well, matching the RSA decrypt branch.
				ret = hardLib.E4_decDataBySM2privateKey(inData, Base64.decode(key.getEncryptedKeyMaterial()));
			}
		}
		else {
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}

		return ret;
	}
	
	/**
	 * 密钥变换
	 * @param keyIndex 原密钥
	 * @param srcTransformation 使用原密钥解密的算法:加密模式:填充模式(AES/CBC/PBOC3ENCPADDING)
	 * @param initVector 原始向量
	 * @param encKeyIndex 新密钥
	 * @param newTransformation	使用新密钥加密的算法:加密模式:填充模式(AES/CBC/PBOC3ENCPADDING)
	 * @param inData 除填充算法外，参数中不表明填充算法
	 * @return	返回使用新密钥加密的数据
	 * @throws TAException 
	 */
	public static byte[] transfer(HSMConnectionPool hsm, int keyIndex, String srcTransformation, byte[] initVector, int encKeyIndex,
			String newTransformation, byte[] inData) throws TAException {
		// Re-encrypts data from one indexed key to another in a single device call. Each
		// transformation string is split into algorithm, mode and padding; the algorithm suffix is
		// checked against the key's cached letter, and mode and padding become device codes. The
		// same IV is sent for both the decrypt side and the encrypt side.
		int encMode = 0;
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		// Uses the static hardLib just set above; if the device lookup fails, getKeyInfo throws a
		// TAException.
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);

		// Example: "aes/cbc/pkcs5padding" becomes AES, CBC and PKCS5PADDING after upper-casing;
		// fewer than three parts is rejected, and any extra parts are ignored.
		String[] algs = srcTransformation.toUpperCase().split("/");

		if (algs.length < 3) {
			log.error("Not enough Algument in provider<>", srcTransformation);
			throw new TAException("Not enough Algument in provider<>", srcTransformation);

		}
		// 算法匹配检查
		if (algs[0].endsWith("AES") && ((attrib.keyAlg != 'N') && (attrib.keyAlg != 'M') && (attrib.keyAlg != 'L')) ||
				(algs[0].endsWith("SM4") && (attrib.keyAlg != 'R')) ||
				(algs[0].endsWith("SM1") && (attrib.keyAlg != 'P')) ||
				(algs[0].endsWith("DES") && (attrib.keyAlg != 'Z') && (attrib.keyAlg != 'X')&& (attrib.keyAlg != 'Y'))) {

			// Reached when the suffix and the key letter disagree: AES needs L, M or N, SM4 needs
			// R, SM1 needs P, and DES needs X, Y or Z. A suffix matching none of these passes
			// unchecked, and endsWith lets a name such as 3DES count as DES.
			log.error("Algument<%s> not match to key<%d>", algs[0], keyIndex);

			throw new TAException("Algument<%s> not match to key<%d>", algs[0], keyIndex);
		}

		// 处理模式
		if (algs[1].equals("ECB")) {
			encMode = 0;
		} else if (algs[1].equals("CBC")) {
			encMode = 1;
		} else if (algs[1].equals("CFB")) {
			encMode = 2;
		} else if (algs[1].equals("OFB")) {
			encMode = 3;
		} else {
			log.error("Encrypt Mode <%s> Invalid.", algs[1]);

			throw new TAException("Encrypt Mode <%s> Invalid.", algs[1]);
		}

		// 填充类型
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);

		if (padMode == null) {
			log.error("Padding Mode <%s> Invalid.", algs[2]);

			throw new TAException("Padding Mode <%s> Invalid.", algs[2]);
		}

		// Null data is rejected only after the source key lookup and option parsing, so a bad
		// source transformation is reported first.
		if (inData == null) {
			log.error("Invalid null algFlag for inData.");
			throw new TAException("Invalid null algFlag for inData.");
		}

		int newEncMode = 0;
		// The target key is looked up and its transformation is validated by the same rules as the
		// source.
		SymmKeyAttribute newAttrib = getKeyInfo(encKeyIndex);
		String[] newAlgs = newTransformation.toUpperCase().split("/");

		if (newAlgs.length < 3) {
			log.error("Not enough Algument in provider<>", srcTransformation);
			throw new TAException("Not enough Algument in provider<>", srcTransformation);
		}
		// 算法匹配检查
		if ((newAlgs[0].endsWith("AES") && ((newAttrib.keyAlg != 'N') && (newAttrib.keyAlg != 'M')&& (newAttrib.keyAlg != 'L'))) ||
				(newAlgs[0].endsWith("SM4") && (newAttrib.keyAlg != 'R')) ||
				(newAlgs[0].endsWith("SM1") && (newAttrib.keyAlg != 'P')) ||
				(newAlgs[0].endsWith("DES") && (newAttrib.keyAlg != 'Z') && (newAttrib.keyAlg != 'X')&& (newAttrib.keyAlg != 'Y'))) {
			log.error("Algument<%s> not match to key<%d>", newAlgs[0], keyIndex);
			throw new TAException("Algument<%s> not match to key<%d>", newAlgs[0], keyIndex);
		}

		// 处理模式
		if (newAlgs[1].equals("ECB")) {
			newEncMode = 0;
		} else if (newAlgs[1].equals("CBC")) {
			newEncMode = 1;
		} else if (newAlgs[1].equals("CFB")) {
			newEncMode = 2;
		} else if (newAlgs[1].equals("OFB")) {
			newEncMode = 3;
		} else {
			log.error("Encrypt Mode <%s> Invalid.", newAlgs[1]);
			throw new TAException("Encrypt Mode <%s> Invalid.", newAlgs[1]);
		}
		if (Driver.PaddingMode.getObject(newAlgs[2]) == null) {
			log.error("Padding Mode <%s> Invalid.", newAlgs[2]);
			throw new TAException("Padding Mode <%s> Invalid.", newAlgs[2]);
		}
		// Both keys are passed by index with their cached device types, and initVector is
		// hex-encoded once for each side; the device returns the data under the new key.
		return hardLib.S5_symmTransformCipher(encMode, attrib.keyType, keyIndex, null, 0, null, Driver.PaddingMode
				.getObject(algs[2]).getValue(), Forms.byteToHexString(initVector), newEncMode, newAttrib.keyType,
				encKeyIndex, null, 0, null, Driver.PaddingMode.getObject(newAlgs[2]).getValue(),
				Forms.byteToHexString(initVector), inData);
	}
	
	/**
	 * 生成MAC（密钥=YX/Y/Z时密钥的长度应该是8byte，padding为PBOC3ENCPADDING则有初始向量）
	 * @param key 密钥, ZMK加密密钥, ZAK, ZPK均可以
	 * @param padding 填充方式, <b>NULL</b>时默认为<b>PBOC2MACPADDING</b>
	 * @param inData 数据源，密钥=YX/Y/Z时数据的长度应该是8byte的倍数
	 * @return 16进制MAC
	 * @throws TAException 
	 */
	public static String mac(HSMConnectionPool hsm, SimpleKey key, PADDING padding, String inData)
			throws TAException {
		// 检查hsm
		if (hsm == null) {
			// Produces a hex MAC with a symmetric key given by index or by material. Keys are
			// first converted to type 0x000 unless their type is in an accepted set; GenMAC_D0
			// then runs over inData with a zero IV whose length follows the key letter.
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		if (inData == null) {
			log.error("Value of Parameter null of inData.");
			throw new TAException("Value of Parameter null of inData.");
		}
		
		if (key == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		if (!key.getAlgrithm().equals("SYM")) {
			log.error("Value of SimpleKey.getAlgrithm Faild<%s>", key.algorithm);
			throw new TAException("Value of SimpleKey.getAlgrithm Faild<%s>", key.algorithm);
		}

		
		if (padding == null) {
			padding = PADDING.PBOC2MACPADDING;
		}
		
		Object hsmKey = null;
		int keyType = 1;
		byte[] initVector = null;
		char keyAlg = 0;
		// The conversion target here is type 0x000, unlike 0x00A in encrypt and decrypt.
		String transMod = "000";

		if (key.getId() != 0) {
			hsmKey = key.getId();
			SymmKeyAttribute attrib = getKeyInfo((int) hsmKey);

			// Here the letters L, M, N, P and R get a 16-byte IV and all others 8 bytes;
			// transfer's checks tie these letters to AES, SM1 and SM4.
			switch (attrib.keyAlg) {
			case 'L':
			case 'M':
			case 'N':
			case 'P':
			case 'R':
				initVector = new byte[16];
				break;
			default:
				initVector = new byte[8];
				break;
			}

			keyType = attrib.keyType;
			keyAlg = attrib.keyAlg;

			// Types 0x03, 0x00, 0x07, 0x08, 0x11, 0x109 and 0x209 are used directly; any other
			// indexed key is converted to type 0, and the returned key replaces the index.
			if (keyType != 0x03 && keyType != 0x00 && keyType != 0x07 && keyType != 0x08 && keyType != 0x11
					&& keyType != 0x109 && keyType != 0x209) {
				hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt(transMod, 16), keyAlg)[0];
				keyType = Integer.parseInt(transMod, 16);
			}
		} else if (key.getEncryptedKeyMaterial() != null) {
			hsmKey = key.getEncryptedKeyMaterial();
			
			// The material's first letter picks the IV length, using the same letter set as the
			// indexed path.
			if (((String) hsmKey).startsWith("P") || ((String) hsmKey).startsWith("L") || ((String) hsmKey).startsWith("R")
					|| ((String) hsmKey).startsWith("M") || ((String) hsmKey).startsWith("N")) {
				initVector = new byte[16];
			} else {
				initVector = new byte[8];
			}

			keyType = Integer.parseInt(transMod, 16);
			keyAlg = ((String) hsmKey).charAt(0);

			// Material keys are always passed through the conversion from type 0 to type 0, and
			// the first returned element becomes the key.
			hsmKey = hardLib.AN_keyTypeTransfer(keyType, hsmKey, Integer.parseInt(transMod, 16), keyAlg)[0];
		}
		
		String pad = padding.toString();

		// 填充类型
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(pad);
		
		if (padMode == null) {
			log.error("Padding Mode <%s> Invalid.", pad);

			throw new TAException("Padding Mode <%s> Invalid.", pad);
		}
		
		String[] result = hardLib.GenMAC_D0(1, 8, keyType, hsmKey, "", 0, "", Driver.PaddingMode.getObject(pad).getValue(), inData,
				Forms.byteToHexString(initVector));

		// The first returned element holds the hex MAC when it is longer than two characters;
		// anything shorter is treated as a device code and becomes the exception message.
		if (result[0].length() > 2)
			return result[0];
		else
			throw new TAException("return error code <%s>", result[0]);
	}

	/**
	 * 验证MAC 目前仅支持密钥为密钥索引
	 * 
	 * @param keyIndex
	 *            加密密钥, 加密算法在对称密钥索引的属性信息内
	 * @param algFlag
	 *            填充模式, hsmCode/hashCode/paddingType, 如are431/1/PBOC3ENCPADDING
	 * @param inData
	 *            签名数据源
	 * @param mac
	 *            待验证的16进制mac
	 * @return true or false
	 * @throws TAException 
	 */
	public static boolean verifyMAC(HSMConnectionPool hsm, int keyIndex, String algFlag, String inData, String mac)
			throws TAException {
		// 检查hsm
		if (hsm == null) {
			// Checks a hex MAC with an indexed key. algFlag supplies three parts: an algorithm
			// suffix for the key-letter check, a decimal MAC type passed straight to CheckMAC_D1,
			// and a padding name. The device's boolean answer is returned.
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);

		String[] algs = algFlag.toUpperCase().split("/");

		if (algs.length < 3) {
			log.error("Not enough Algument in provider<>", algFlag);
			throw new TAException("Not enough Algument in provider<>", algFlag);
		}

		// Example: "SM4/1/PBOC3ENCPADDING" gives macType 1; a non-numeric middle part throws
		// NumberFormatException rather than a TAException.
		int macType = Integer.parseInt(algs[1]);
		// 类型匹配检查
		if ((algs[0].endsWith("AES") && ((attrib.keyAlg != 'N') && (attrib.keyAlg != 'M') && (attrib.keyAlg != 'L'))) ||
			    (algs[0].endsWith("SM4") && (attrib.keyAlg != 'R')) ||
				(algs[0].endsWith("SM1") && (attrib.keyAlg != 'P')) ||
			    (algs[0].endsWith("DES") && (attrib.keyAlg != 'Z') && (attrib.keyAlg != 'X')&& (attrib.keyAlg != 'Y'))) {
			// Same letter rules as in transfer: AES needs L, M or N, SM4 needs R, SM1 needs P and
			// DES needs X, Y or Z; other suffixes pass unchecked.
			log.error("Algument<%s> not match to key<%d>", algs[0], keyIndex);
			throw new TAException("Algument<%s> not match to key<%d>", algs[0], keyIndex);
		}

		byte[] initVector = null;

		// Same IV-length rule as in mac, so a MAC made by mac with the same key and padding uses
		// an IV of the same length here.
		switch (attrib.keyAlg) {
		case 'L':
		case 'M':
		case 'N':
		case 'P':
		case 'R':
			initVector = new byte[16];
			break;
		default:
			initVector = new byte[8];
			break;
		}

		// 填充类型
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);

		if (padMode == null) {
			log.error("Padding Mode <%s> Invalid.", algs[2]);

			throw new TAException("Padding Mode <%s> Invalid.", algs[2]);
		}

		if (inData == null) {
			log.error("Invalid null algFlag for inData.");
			throw new TAException("Invalid null algFlag for inData.");
		}

		// Unlike mac, the key goes to the device by index with its cached type and is never
		// converted.
		return hardLib.CheckMAC_D1(1, macType, attrib.keyType, keyIndex, "", 0, "",
				Driver.PaddingMode.getObject(algs[2]).getValue(), inData, Forms.byteToHexString(initVector), mac);
	}
	
	/**
	 * Hash处理函数
	 * @param hashFlag 摘要算法, <b>NULL</b>时为默认<b>SM3</b>
	 * @return 摘要值
	 * @throws TAException 
	 */
	public static byte[] hash(HSMConnectionPool hsm, HASH hashFlag, byte[] inData) throws TAException {

		// Streams the data through the device in three stages: H1 starts a context for the chosen
		// algorithm, H2 takes 4096-byte blocks and returns the context to pass on, and H3 turns
		// the last context into the digest.
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		if (hashFlag == null) {
			hashFlag = HASH.SM3;
		}
		byte[] context = null;
		int hashALGFLAG = 0;

		// Every HASH constant matches exactly one branch, so the code never stays at 0.
		if (hashFlag.toString().equals("SHA1"))
			hashALGFLAG = 1; // SHA-1
		else if (hashFlag.toString().equals("MD5"))
			hashALGFLAG = 2; // MD5
		else if (hashFlag.toString().equals("ISO10118-2"))
			hashALGFLAG = 3; // ISO10118-2
		else if (hashFlag.toString().equals("SHA-224"))
			hashALGFLAG = 5; // SHA-224
		else if (hashFlag.toString().equals("SHA-256"))
			hashALGFLAG = 6; // SHA-256
		else if (hashFlag.toString().equals("SHA-384"))
			hashALGFLAG = 7; // SHA-384
		else if (hashFlag.toString().equals("SHA-512"))
			hashALGFLAG = 8; // SHA-512
		else if (hashFlag.toString().equals("SM3"))
			hashALGFLAG = 20; // SM3

		// Both branches make the same call, because 20 is passed either way.
		if (hashALGFLAG != 20) {
			context = hardLib.H1_hashInit(hashALGFLAG, new byte[] {}, new byte[] {});
		} else if (hashALGFLAG == 20) {
			context = hardLib.H1_hashInit(20, new byte[] {}, new byte[] {});
		}

		int LEN = 4096;
		int begin = 0;
		byte[] block = new byte[LEN];
		byte[] nextContext = null;

		// Example with 9000 bytes: the loop sends two full blocks of 4096 and the last 808 bytes
		// go in the final update. With exactly 8192 bytes the loop sends one block and the second
		// full block is the final update; empty input sends a single empty update.
		while ((inData.length - begin) > LEN) {
			System.arraycopy(inData, begin, block, 0, block.length);
			nextContext = hardLib.H2_hashUpdate(context, block);
			begin = begin + LEN;
			// Each update returns a new context, and only that new context is passed on.
			context = nextContext;
		}

		block = new byte[(inData.length - begin)];
		System.arraycopy(inData, begin, block, 0, block.length);

		byte[] lastContext = hardLib.H2_hashUpdate(context, block);

		return hardLib.H3_hashFinal(lastContext);
	}
	
	/**
	 * ArithForSJJ1310
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param algFlag
	 *            算法标识, RSA/Encrypt, RSA/Decrypt, SM2/Encrypt or SM2/Decrypt, 为空时为SM2/Encrypt
	 * @param inData
	 *            数据
	 * @return byte[]
	 * @throws TAException 
	 */
	protected static byte[] asymmericCiperCaculation(int keyIndex, String algFlag, byte[] inData) throws TAException {
		// 检查hsm
		if (hardLib == null || log == null) {
			// Unlike the public methods, this helper takes no pool and relies on the static
			// hardLib and log left by the last public call, so it fails if none has run yet.
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		if(algFlag == null || algFlag.equals("")) {
			algFlag = "SM2/Encrypt";
		}
		byte[] result=null;
		// The first part selects RSA or SM2 and the second Encrypt or Decrypt, both compared
		// case-sensitively; for example "RSA/Decrypt" calls rsaDecryptData, while any unknown
		// combination returns null without an error.
		String[] algs = algFlag.split("/");
		if (algs[0].equals("RSA")) {
			if (algs[1].equals("Encrypt")) {
				result = hardLib.rsaEncryptData(keyIndex, 1, inData);
			} else if (algs[1].equals("Decrypt")) {
				result = hardLib.rsaDecryptData(keyIndex, 1, inData);
			}
		}
		else if (algs[0].equals("SM2")) {
			if (algs[1].equals("Encrypt")) {
				// sm2加密
				result = hardLib.E3_encDataBySM2PublicKey(inData, keyIndex);
			} else if (algs[1].equals("Decrypt")) {
				// sm2解密
				result = hardLib.E4_decDataBySM2privateKey(inData, keyIndex);
			}
		}
		return result;
	}
	
	/**
	 * 签名
	 * @param privateKey 私钥
	 * @param hashFlag 摘要算法
	 * @param inData 签名数据
	 * @return 成功时返回签名, 否则抛出异常
	 * @throws TAException 
	 */
	public static byte[] sign(HSMConnectionPool hsm, SimpleKey privateKey, SimpleKey publicKey, HASH hashFlag, byte[] inData)
			throws TAException {
		// Signs inData with RSA or SM2 using the private key's index or its Base64 material; an
		// SM2 key given as material also needs the public key's hex material.
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		byte[] result = null;
		
		if (privateKey == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		if (inData == null) {
			log.error("Value of Parameter of inData null");
			throw new TAException("Value of Parameter of inData null");
		}
		
		// SM3 is the default, but the RSA branch maps only SHA1, MD5, ISO10118-2 and the SHA-2
		// names, so an RSA key with a null or SM3 hashFlag throws; the SM2 branch never passes
		// hashFlag to the device.
		if (hashFlag == null) {
			hashFlag = HASH.SM3;
		}
		
		String algFlag = privateKey.getAlgrithm();//RSA SM2
        
		Object hsmKey = null;
		
		if (algFlag.equals("RSA")) {
			String hash = hashFlag.toString();
			int hashAlgFlag = 0;
			
			if (hash.equals("SHA1"))
				hashAlgFlag = 1; // SHA-1
			else if (hash.equals("MD5"))
				hashAlgFlag = 2; // MD5
			else if (hash.equals("ISO10118-2"))
				hashAlgFlag = 3; // ISO10118-2
			else if (hash.equals("SHA-224"))
				hashAlgFlag = 5; // SHA-224
			else if (hash.equals("SHA-256"))
				hashAlgFlag = 6; // SHA-256
			else if (hash.equals("SHA-384"))
				hashAlgFlag = 7; // SHA-384
			else if (hash.equals("SHA-512"))
				hashAlgFlag = 8; // SHA-512
			else {
				throw new TAException("RSA签名填充模式有误");
			}
			
			if (privateKey.getId() != 0) {
				hsmKey = privateKey.getId();
				result = hardLib.rsaGenerateSignature(hsmKey, 1, hashAlgFlag, inData);
			}
			else if (privateKey.getEncryptedKeyMaterial() != null || privateKey.getEncryptedKeyMaterial() != "") {
				// RSA private material is Base64-decoded and passed as the key in place of an
				// index.
				hsmKey = Base64.decode(privateKey.getEncryptedKeyMaterial());
				result = hardLib.rsaGenerateSignature(hsmKey, 1, hashAlgFlag, inData);
			}
		} else if (algFlag.equals("SM2")) {
			if (privateKey.getId() != 0) {
				// An empty user ID is passed here; the six-argument overload lets the caller
				// supply one.
				result = hardLib.E5_genSM2Signature(new byte[] {}, inData, privateKey.getId(),
						new byte[] {},new byte[] {}, 0);
			}
			else if (privateKey.getEncryptedKeyMaterial() != null || privateKey.getEncryptedKeyMaterial() != "") 
				{
				if(publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				
					// With material, the index argument is the fixed value 9999 and the key
					// arrives as hex-decoded public and Base64-decoded private bytes.
					result = hardLib.E5_genSM2Signature(new byte[] {}, inData, 9999,
							Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial()),
							Base64.decode(privateKey.getEncryptedKeyMaterial()), 0);
				}	
			}
		} 
		else {
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}
		
		// A null result from the library becomes a sign failure rather than being returned.
		if(result == null || result.equals("")){
			throw new TAException("sign failed...");
		}

		return result;

	}
	
	/**
	 * 签名, 可用userid来分配
	 * @param privateKey 私钥
	 * @param hashFlag 摘要算法
	 * @param inData 签名数据
	 * @return 成功时返回签名, 否则抛出异常
	 * @throws TAException 
	 */
	public static byte[] sign(HSMConnectionPool hsm, SimpleKey privateKey, SimpleKey publicKey, HASH hashFlag, byte[] inData, byte[] userID)
			throws TAException {
		
		// Works like the five-argument sign, except that userID (an empty array when null) is
		// passed to both SM2 signing calls; RSA signing ignores it.
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		if (privateKey == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		if (inData == null) {
			log.error("Value of Parameter of inData null");
			throw new TAException("Value of Parameter of inData null");
		}
	
		byte[] result = null;
		
		if (hashFlag == null) {
			hashFlag = HASH.SM3;
		}
		if(userID == null) {
			userID = new byte[] {};
		}
		
		String algFlag = privateKey.getAlgrithm();//RSA SM2
        
		Object hsmKey = null;
		
		if (algFlag.equals("RSA")) {
			String hash = hashFlag.toString();
			int hashAlgFlag = 0;
			
			if (hash.equals("SHA1"))
				hashAlgFlag = 1; // SHA-1
			else if (hash.equals("MD5"))
				hashAlgFlag = 2; // MD5
			else if (hash.equals("ISO10118-2"))
				hashAlgFlag = 3; // ISO10118-2
			else if (hash.equals("SHA-224"))
				hashAlgFlag = 5; // SHA-224
			else if (hash.equals("SHA-256"))
				hashAlgFlag = 6; // SHA-256
			else if (hash.equals("SHA-384"))
				hashAlgFlag = 7; // SHA-384
			else if (hash.equals("SHA-512"))
				hashAlgFlag = 8; // SHA-512
			else {
				throw new TAException("RSA签名填充模式有误");
			}
			
			if (privateKey.getId() != 0) {
				hsmKey = privateKey.getId();
				result = hardLib.rsaGenerateSignature(hsmKey, 1, hashAlgFlag, inData);
			}
			else if (privateKey.getEncryptedKeyMaterial() != null || privateKey.getEncryptedKeyMaterial() != "") {
				hsmKey = Base64.decode(privateKey.getEncryptedKeyMaterial());
				result = hardLib.rsaGenerateSignature(hsmKey, 1, hashAlgFlag, inData);
			}
		} else if (algFlag.equals("SM2")) {
			if (privateKey.getId() != 0) {
				result = hardLib.E5_genSM2Signature(userID, inData, privateKey.getId(),
						new byte[] {},new byte[] {}, 0);
			}
			else if (privateKey.getEncryptedKeyMaterial() != null || privateKey.getEncryptedKeyMaterial() != "") 
				{
				if(publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				
					result = hardLib.E5_genSM2Signature(userID, inData, 9999,
							Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial()),
							Base64.decode(privateKey.getEncryptedKeyMaterial()), 0);
				}

			}
		} 
		else {
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}
		
		if(result == null || result.equals("")){
			throw new TAException("sign failed...");
		}

		return result;
	}
	
	/**
	 * 验证签名
	 * 
	 * @param publicKey
	 *            verify密钥
	 * @param hashFlag
	 *            摘要码 如SHA-512
	 * @param inData
	 *            签名数据
	 * @param signature
	 *            签名值
	 * @return true or false
	 * @throws TAException 
	 */
	public static boolean verify(HSMConnectionPool hsm, SimpleKey publicKey,  HASH hashFlag, byte[] inData,
			byte[] signature) throws TAException {

		// Verifies with RSA or SM2, using the key's index or its hex public material, and returns
		// a boolean. RSA returns the library's boolean directly; SM2 maps a return code of 0 to
		// true and any other code to false.
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		boolean result = false;
		
		String algFlag = null;
		
		if (publicKey == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		if (inData == null) {
			log.error("Value of Parameter of inData null");
			throw new TAException("Value of Parameter of inData null");
		}
		
		// As in sign, the SM3 default is rejected by the RSA branch, so RSA callers must name a
		// SHA, MD5 or ISO10118-2 hash.
		if (hashFlag == null) {
			hashFlag = HASH.SM3;
		}
		
		algFlag = publicKey.getAlgrithm();//RSA SM2
		
		Object hsmKey = null;
		
		if (algFlag.equals("RSA")) {
			String hash = hashFlag.toString();
			int hashAlgFlag = 0;
			
			if (hash.equals("SHA1"))
				hashAlgFlag = 1; // SHA-1
			else if (hash.equals("MD5"))
				hashAlgFlag = 2; // MD5
			else if (hash.equals("ISO10118-2"))
				hashAlgFlag = 3; // ISO10118-2
			else if (hash.equals("SHA-224"))
				hashAlgFlag = 5; // SHA-224
			else if (hash.equals("SHA-256"))
				hashAlgFlag = 6; // SHA-256
			else if (hash.equals("SHA-384"))
				hashAlgFlag = 7; // SHA-384
			else if (hash.equals("SHA-512"))
				hashAlgFlag = 8; // SHA-512
			else {
				throw new TAException("RSA验签填充模式有误");
			}
			
			if (publicKey.getId() != 0) {
				hsmKey = publicKey.getId();
				result = hardLib.rsaVerifySignature(hsmKey, 1, hashAlgFlag, inData, signature);
			}
			else if (publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				// Public RSA material is hex, matching the encoding encrypt uses.
				hsmKey = Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial());
				result = hardLib.rsaVerifySignature(hsmKey, 1, hashAlgFlag, inData, signature);
			}
		} else if (algFlag.equals("SM2")) {
			// Starts at a nonzero value, so unless a device call returns 0 the signature counts as
			// not verified.
			int verifyCode = 1;
			
			if (publicKey.getId() != 0) {
				verifyCode = hardLib.E6_verifySM2Signature(new byte[] {}, 0, signature, inData, publicKey.getId(),
						new byte[] {});
			}
			else if (publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				// Material keys use the fixed index 9999 with the hex-decoded public key, as SM2
				// signing does.
				verifyCode = hardLib.E6_verifySM2Signature(new byte[] {}, 0, signature, inData, 9999,
						Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial()));
			}
			
			if (verifyCode == 0) {
				result = true;
			} else {
				result = false;
			}
			
		} else {
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}
		
		return result;
	}

	/**
	 * 验证签名, 可用userid来分配
	 * 
	 * @param publicKey
	 *            verify密钥
	 * @param hashFlag
	 *            摘要码 如SHA-512
	 * @param inData
	 *            签名数据
	 * @param userID
	 *            用户标识
	 * @param signature
	 *            签名值
	 * @return true or false
	 * @throws TAException 
	 */
	public static boolean verify(HSMConnectionPool hsm, SimpleKey publicKey,  HASH hashFlag, byte[] inData,
			byte[] userID, byte[] signature) throws TAException {

		// Works like the other verify, except that userID (an empty array when null) goes to the
		// SM2 checks only.
		if (hsm == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		boolean result = false;
		
		if (publicKey == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "密钥实例尚未初始化");
		}
		
		if (inData == null) {
			log.error("Invalid null algFlag for inData.");
			throw new TAException("Invalid null algFlag for inData.");
		}
		
		if (hashFlag == null) {
			hashFlag = HASH.SM3;
		}
		if(userID == null) {
			userID = new byte[] {};
		}
		
		String algFlag = publicKey.getAlgrithm();//RSA SM2
		
		Object hsmKey = null;
		
		if (algFlag.equals("RSA")) {
			String hash = hashFlag.toString();
			int hashAlgFlag = 0;
			
			if (hash.equals("SHA1"))
				hashAlgFlag = 1; // SHA-1
			else if (hash.equals("MD5"))
				hashAlgFlag = 2; // MD5
			else if (hash.equals("ISO10118-2"))
				hashAlgFlag = 3; // ISO10118-2
			else if (hash.equals("SHA-224"))
				hashAlgFlag = 5; // SHA-224
			else if (hash.equals("SHA-256"))
				hashAlgFlag = 6; // SHA-256
			else if (hash.equals("SHA-384"))
				hashAlgFlag = 7; // SHA-384
			else if (hash.equals("SHA-512"))
				hashAlgFlag = 8; // SHA-512
			else {
				throw new TAException("RSA验签填充模式有误");
			}
			
			if (publicKey.getId() != 0) {
				hsmKey = publicKey.getId();
				result = hardLib.rsaVerifySignature(hsmKey, 1, hashAlgFlag, inData, signature);
			}
			else if (publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				hsmKey = Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial());
				result = hardLib.rsaVerifySignature(hsmKey, 1, hashAlgFlag, inData, signature);
			}
		} else if (algFlag.equals("SM2")) {
			int verifyCode = 1;
			
			if (publicKey.getId() != 0) {
				verifyCode = hardLib.E6_verifySM2Signature(userID, 0, signature, inData, publicKey.getId(),
						new byte[] {});
			}
			else if (publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "") {
				verifyCode = hardLib.E6_verifySM2Signature(userID, 0, signature, inData, 9999,
						Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial()));
			}
			
			if (verifyCode == 0) {
				result = true;
			} else {
				result = false;
			}
			
		} else {
			log.error("This method does not support other options.<%s>", algFlag);
			throw new TAException("This method does not support other options.<%s>", algFlag);
		}
		
		return result;
	}

	/**
	 * GENERATE CERTIFICATE REQUEST 生成PEM -----BEGIN CERTIFICATE REQUEST-----
	 * 
	 * -----END CERTIFICATE REQUEST-----
	 * 
	 * @param signAlgName
	 *            签名算法名, 必须符合私钥算法
	 * @param subjectDn
	 *            生成Cer必要内容提交,使用","分割, C=CN,O=Example,ST=北京,L=北京市,
	 *            OU=安全中心,CN=user@example.com
	 * @param privateKey
	 *            私钥, 算法为RSA或SM2
	 * @param publicKey
	 *            公钥
	 * @return PEM格式的证书请求, 失败时可能为空
	 * @throws TAException 
	 */
	public static String certificateRequestGeneration(HSMConnectionPool hsm, String signAlgName, String subjectDn,
			SimpleKey privateKey, SimpleKey publicKey) throws TAException {
		// 检查hsm
		if (hsm == null) {
			// Builds a PKCS#10 request signed through the device and returns it as PEM text. The
			// subject is parsed into an X500Name, and the request is built from the private key's
			// index or from hex public and Base64 private material. It is then DER-encoded,
			// Base64-encoded and wrapped in BEGIN and END lines.
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED, "接口尚未初始化");
		}
		
		hardLib = hsm.getHardLib();
		log = hsm.getLogger();
		
		if (privateKey == null) {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "privatKey密钥实例尚未初始化");
		}
		
		if (!(privateKey.getAlgrithm().equals("RSA") || privateKey.getAlgrithm().equals("SM2"))) {
			log.error("getAlgrithm of privatKey Faild.<%s>", privateKey.getAlgrithm());
			throw new TAException("getAlgrithm of privatKey Faild.<%s>", privateKey.getAlgrithm());
		}
		
		StringBuilder sb = new StringBuilder();
		// X500Name parses the comma-separated subject, e.g. C=CN,O=Example,CN=user; it runs
		// outside the try, so a malformed subject reaches the caller as Bouncy Castle's exception.
		X500Name xname = new X500Name(subjectDn);

		try {
			PKCS10CertificationRequest csr = null;
		    if (privateKey.getId() != 0) {
		    	csr = new PKCS10CertificationRequest(signAlgName, xname, null, privateKey.getId(), hardLib);
		    }
		    else if ((privateKey.getEncryptedKeyMaterial() != null || privateKey.getEncryptedKeyMaterial() != "")
		    		&& (publicKey.getEncryptedKeyMaterial() != null || publicKey.getEncryptedKeyMaterial() != "")) {
		    	csr = new PKCS10CertificationRequest(signAlgName, xname, null, Forms.hexStringToByte(publicKey.getEncryptedKeyMaterial()), Base64.decode(privateKey.getEncryptedKeyMaterial()), hardLib);
		    }
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream deros = new DEROutputStream(baos);
			
			deros.writeObject(csr);

			String encoded = new String(Base64.encode(baos.toByteArray()));
			sb.append(BEGIN_CERT_REQ).append("\n");
			
			// Example: a 200-character encoding gives lines of 76, 76 and 48 characters, each
			// ending in a newline.
			for (int iCnt = 0; iCnt < encoded.length(); iCnt += CERT_REQ_LINE_LENGTH) {
				int iLineLength;
				
				if (iCnt + CERT_REQ_LINE_LENGTH > encoded.length())
					iLineLength = encoded.length() - iCnt;
				else
					iLineLength = CERT_REQ_LINE_LENGTH;
				
				sb.append(encoded.substring(iCnt, iCnt + iLineLength)).append("\n");
			}

			sb.append(END_CERT_REQ).append("\n");
			deros.close();
			baos.close();
		} 
		catch (TAException e) {
			// Failures inside the try are printed rather than rethrown, so the caller gets
			// whatever was appended before the failure, which is an empty string if it happened
			// before the BEGIN line.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * 获取对称密钥属性
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return 对称密钥属性, 不存在时抛出异常
	 * @throws TAException 
	 */
	protected static SymmKeyAttribute getKeyInfo(int keyIndex) throws TAException {
		// Returns the cached attributes for an index and reads them from the device on first use;
		// the lock on the map also covers the device read, so concurrent first lookups of one
		// index read it only once.
		SymmKeyAttribute attrib;
		
		synchronized (symmKeyAttributes) {
			attrib = symmKeyAttributes.get(keyIndex);
			
			if (attrib == null) {
				attrib = SymmKeyAttribute.getInstance();
				
				List<String> list = null;
				
				try {
					list = hardLib.KG_readKeyInfo(keyIndex);
					// The first field is a hex type code, and the first character of the second
					// field is the algorithm letter; the entry is stored only after both have been
					// read.
					attrib.keyType = Integer.parseInt(list.get(0), 16);
					attrib.keyAlg = list.get(1).charAt(0);
					symmKeyAttributes.put(keyIndex, attrib);
				} catch (TAException e) {
					// A device failure is rethrown carrying only the original error code as text,
					// and nothing is cached, so the next call for that index reads the device
					// again.
					throw new TAException(String.valueOf(e.getErrorCode()));
				}
			}
		}
		
		return attrib;
	}
}
