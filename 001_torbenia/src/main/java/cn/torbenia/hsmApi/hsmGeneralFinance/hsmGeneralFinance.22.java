package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.asn1.ASN1InputStream;
import cn.torbenia.asn1.ASN1Sequence;
import cn.torbenia.asn1.DEROutputStream;
import cn.torbenia.asn1.x500.X500Name;
import cn.torbenia.asn1.x509.Certificate;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;
import cn.torbenia.p10.P10Utils.SJJ1310.PKCS10CertificationRequest;
import cn.torbenia.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class hsmGeneralFinance {

	private HardLib hardLib = null;

	public class SymmKeyAttribute {
		int keyType;
		char keyAlg;
		String keyCV;
		String label;
		String updateTime;

		/**
		 * 获取密钥类型
		 *
		 * @return 密钥类型
		 */
		public int getKeyType() {
			return keyType;
		}

		/**
		 * 获取密钥算法标识
		 *
		 * @return 密钥算法标识字符
		 */
		public char getKeyAlgFlag() {
			return keyAlg;
		}

		/**
		 * 获取密钥校验值
		 *
		 * @return 密钥校验值
		 */
		public String getKeyCV() {
			return keyCV;
		}

		/**
		 * 获取密钥的标签字符串
		 *
		 * @return 密钥标签
		 */
		public String getKeyLabel() {
			return label;
		}

		/**
		 * 获取密钥更新时间
		 *
		 * @return 密钥更新时间
		 */
		public String getUpdateTime() {
			return updateTime;
		}
	}

	public static int maxBlockSize = 4096;

	/**
	 * 基于给定的算法，主题信息以及索引生成PKCS#10证书请求文件
	 *
	 * @param signAlgName
	 *            指定的签名算法名称
	 * @param subjectDn
	 *            要申请证书的主题信息，为X500格式字符串
	 * @param index
	 *            密钥位置
	 * @return PEM格式的PKCS#10证书请求文件
	 */
	public String pkcs10Request(String signAlgName, String subjectDn,
			int index) throws TAException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			SignatureException, InvalidKeySpecException, IOException {
		if (hardLib == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,
					"接口尚未初始化");
		}
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream baos = null;
		DEROutputStream deros = null;
		X500Name xname = new X500Name(subjectDn);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				signAlgName, xname, null, index, hardLib);
		baos = new ByteArrayOutputStream();
		deros = new DEROutputStream(baos);
		deros.writeObject(csr);
		String sTmp = new String(Base64.encode(baos.toByteArray()));
		sb.append("-----BEGIN CERTIFICATE REQUEST-----\n");
		for (int iCnt = 0; iCnt < sTmp.length();) {
			int iLineLength = 0;
			if (iCnt + 76 > sTmp.length()) {
				iLineLength = sTmp.length() - iCnt;
			} else {
				iLineLength = 76;
			}
			sb.append(sTmp.substring(iCnt, iCnt + iLineLength)).append("\n");
			iCnt += 76;
		}
		sb.append("-----END CERTIFICATE REQUEST-----\n");
		return sb.toString();

	}

	/**
	 * 基于密钥对构建PKCS#10证书请求文件
	 *
	 * @param signAlgName
	 *            指定的签名算法名称
	 * @param subjectDn
	 *            要申请证书的主题信息，为X500格式字符串
	 * @param publicKeyDer
	 *            指定的公钥，base64编码
	 * @param privKeyByLmk
	 *            LMK加密后的私钥数据，hex字符串
	 *
	 * @return PEM格式的PKCS#10证书请求文件
	 */
	public String pkcs10Request(String signAlgName, String subjectDn,
			String publicKeyDer, String privKeyByLmk) throws TAException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException,
			InvalidKeySpecException, IOException {

		if (hardLib == null) {
			throw new TAException(ErrorCodes.FRMERR_UNINITIALIZED,
					"接口尚未初始化");
		}
		StringBuilder sb = new StringBuilder();
		X500Name xname = new X500Name(subjectDn);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				signAlgName, xname, null, cn.torbenia.kits.encoders.Base64.decode(publicKeyDer),
				Forms.hexStringToByte(privKeyByLmk), hardLib);

		ByteArrayOutputStream baos = null;
		DEROutputStream deros = null;
		baos = new ByteArrayOutputStream();
		deros = new DEROutputStream(baos);
		deros.writeObject(csr);
		String sTmp = new String(Base64.encode(baos.toByteArray()));
		sb.append("-----BEGIN CERTIFICATE REQUEST-----\n");
		for (int iCnt = 0; iCnt < sTmp.length();) {
			int iLineLength = 0;
			if (iCnt + 76 > sTmp.length()) {
				iLineLength = sTmp.length() - iCnt;
			} else {
				iLineLength = 76;
			}
			sb.append(sTmp.substring(iCnt, iCnt + iLineLength)).append("\n");
			iCnt += 76;
		}
		sb.append("-----END CERTIFICATE REQUEST-----\n");
		deros.close();
		baos.close();
		return sb.toString();
	}

	private static Certificate getCSPK(byte[] csCert) throws IOException,
			InvalidKeyException {
		InputStream inStream = new ByteArrayInputStream(csCert);
		ASN1Sequence seq = null;
		ASN1InputStream aIn = new ASN1InputStream(inStream);

		try {
			seq = (ASN1Sequence) aIn.readObject();
			Certificate cert = Certificate.getInstance(seq);

			return cert;
		} finally {
			aIn.close();
		}
	}

	/**
	 * SM3withSM2 默认的用户者ID数据
	 */
	private static final byte[] DEFAULT_USERID = { 0x31, 0x32, 0x33, 0x34,
			0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
			0x38 };
	/**
	 * SM2公钥转换DER码的前缀
	 */
	private static final byte[] SM2DER_HEAD = Forms
			.hexStringToByte("3059301306072A8648CE3D020106082A811CCF5501822D03420004");

	/**
	 * 验证SM2的签名
	 *
	 * @param csCert
	 *            签名证书，不支持公钥
	 * @param userId
	 *            用户ID，默认“1234567812345678”
	 * @param indata
	 *            要验签的源数据
	 * @param Signature
	 *            签名数据
	 * @return true 验证签名成功， false验证签名失败
	 */
	public boolean verifySM2Signature(byte[] csCert, byte[] userId,
			byte[] indata, byte[] Signature) throws TAException,
			InvalidKeyException, IOException {

		if (userId == null) {
			userId = DEFAULT_USERID;
		}
		if (indata == null) {
			Logger.appendError("Value of parameter indata Invalid, cannot be null.");
			throw new TAException("Value of parameter indata Invalid, cannot be null.");
		}
		if (Signature == null) {
			Logger.appendError("Value of parameter Signature Invalid, cannot be null.");
			throw new TAException("Value of parameter Signature Invalid, cannot be null.");
		}
		Certificate cert = getCSPK(csCert);
		byte[] pkeyDer = cert.getSubjectPublicKeyInfo().getPublicKeyData()
				.getBytes();
		byte[] publicKey = new byte[SM2DER_HEAD.length + 64];
		System.arraycopy(SM2DER_HEAD,0, publicKey, 0, SM2DER_HEAD.length);
		System.arraycopy(pkeyDer, pkeyDer.length - 64, publicKey,
				SM2DER_HEAD.length, 64);
		boolean result = hardLib.E6_verifyEccSignature(20, 7,
				userId, 1, Signature, indata, publicKey);
		return result;
	}

	/**
	 * 使用密钥对数据进行分块加密，块间依加密模式更新初始向量
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] initVector, byte[] inData) throws TAException {
		int encMode = 0;
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		String[] algs = transformation.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", new Object[] { transformation });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
		}
		if ((algs[0].endsWith("AES") && attrib.keyAlg != 'N'
				&& attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
				|| (algs[0].endsWith("SM4") && attrib.keyAlg != 'R')
				|| (algs[0].endsWith("SM7") && attrib.keyAlg != 'Q')
				|| (algs[0].endsWith("SM1") && attrib.keyAlg != 'P')
				|| (algs[0].endsWith("DES") && attrib.keyAlg != 'Z'
						&& attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", new Object[] { algs[0], keyIndex });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0],
					keyIndex);
		}
		if (algs[1].equals("ECB")) {
			encMode = 0;
		} else if (algs[1].equals("CBC")) {
			encMode = 1;
		} else if (algs[1].equals("CFB")) {
			encMode = 2;
		} else if (algs[1].equals("OFB")) {
			encMode = 3;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", new Object[] { algs[1] });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
		if (padMode == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", new Object[] { algs[2] });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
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
		byte[] outData = new byte[inData.length + initVector.length + 16];
		while (inData.length - offset > maxBlockSize) {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.NONE.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			switch (encMode) {
			case 1:
			case 2:
				System.arraycopy(outBlock, outBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
				}
				break;
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		int paddingMode = Driver.PaddingMode.getObject(algs[2]).getValue();
		if ((encMode == 3 || encMode == 2)
				&& paddingMode == Driver.PaddingMode.NONE.getValue()) {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.PKCS_5.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[inData.length];
			System.arraycopy(outData, 0, ret, 0, ret.length);
			return ret;
		} else {
			outBlock = hardLib.S3_symmEncryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					paddingMode, Forms.byteToHexString(initVector), inBlock);
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}
	}

	/**
	 * 使用密钥对数据进行加密，使用全零初始向量
	 *
	 * @param keyIndex
	 *            使用的密钥索引
	 * @param transformation
	 *            使用的加密算法/模式/填充方式
	 * @param deriveFactor
	 *            密钥分散因子
	 * @param sessionKeyFlag
	 *            会话密钥标识
	 * @param sessionKeyFactor
	 *            会话密钥协商因子
	 * @param inData
	 *            待加密的数据信息
	 * @return 加密的数据
	 */
	public byte[] bufferEncrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] inData) throws TAException {
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		byte[] initVector = null;
		switch (attrib.keyAlg) {
		case 'Z':
		case 'X':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferEncrypt(keyIndex, transformation, deriveFactor,
				sessionKeyFlag, sessionKeyFactor, initVector, inData);
	}

	/**
	 * 使用密钥对数据进行分块解密，块间依加密模式更新初始向量
	 */
	public byte[] bufferDecrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] initVector, byte[] inData) throws TAException {
		int encMode = 0;
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		String[] algs = transformation.toUpperCase().split("/");
		if (algs.length < 3) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", new Object[] { transformation });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
		}
		if ((algs[0].endsWith("AES") && attrib.keyAlg != 'N'
				&& attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
				|| (algs[0].endsWith("SM4") && attrib.keyAlg != 'R')
				|| (algs[0].endsWith("SM1") && attrib.keyAlg != 'P')
				|| (algs[0].endsWith("SM7") && attrib.keyAlg != 'Q')
				|| (algs[0].endsWith("DES") && attrib.keyAlg != 'Z'
						&& attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", new Object[] { algs[0], keyIndex });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0],
					keyIndex);
		}
		if (algs[1].equals("ECB")) {
			encMode = 0;
		} else if (algs[1].equals("CBC")) {
			encMode = 1;
		} else if (algs[1].equals("CFB")) {
			encMode = 2;
		} else if (algs[1].equals("OFB")) {
			encMode = 3;
		} else {
			Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", new Object[] { algs[1] });
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
		}
		Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);

		if (padMode == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", new Object[] { algs[2] });
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Padding Mode <%s> Invalid.", algs[2]);
		}
		if (inData == null) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.", new Object[0]);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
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
		byte[] outData = new byte[inData.length + initVector.length + 16];
		while (inData.length - offset > maxBlockSize) {
			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					Driver.PaddingMode.NONE.getValue(),
					Forms.byteToHexString(initVector), inBlock);
			switch (encMode) {
			case 1:
				System.arraycopy(inBlock, inBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 2:
				System.arraycopy(inBlock, inBlock.length - initVector.length,
						initVector, 0, initVector.length);
				break;
			case 3:
				int o = inBlock.length - initVector.length;
				for (int i = 0; i < initVector.length; i++) {
					initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xFF);
				}
				break;
			default:
				break;
			}
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			if (maxBlockSize > inData.length - offset) {
				inBlock = new byte[inData.length - offset];
			}
			System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
		}
		if ((encMode == 3 || encMode == 2)
				&& padMode.getValue() == Driver.PaddingMode.NONE.getValue()) {
			byte[] tmpBlock = new byte[(inBlock.length + initVector.length - 1)
					/ initVector.length * initVector.length];
			System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);

			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					padMode.getValue(), Forms.byteToHexString(initVector),
					tmpBlock);
			if (outBlock != null) {
				System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
				offset += inBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		} else {
			outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType,
					keyIndex, deriveFactor, sessionKeyFlag, sessionKeyFactor,
					padMode.getValue(), Forms.byteToHexString(initVector),
					inBlock);
			if(outBlock!=null){
			System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
			offset += outBlock.length;
			}
			byte[] ret = new byte[offset];
			System.arraycopy(outData, 0, ret, 0, offset);
			return ret;
		}

	}

	/**
	 * 使用密钥对数据进行解密，使用全零初始向量
	 *
	 * @param keyIndex
	 *            使用的密钥索引
	 * @param transformation
	 *            使用的解密算法/模式/填充方式
	 * @param deriveFactor
	 *            密钥分散因子
	 * @param sessionKeyFlag
	 *            会话密钥标识
	 * @param sessionKeyFactor
	 *            会话密钥协商因子
	 * @param inData
	 *            待解密的数据信息
	 * @return 解密出数据
	 */
	public byte[] bufferDecrypt(int keyIndex, String transformation,
			String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,
			byte[] inData) throws TAException {
		SymmKeyAttribute attrib = getKeyInfo(keyIndex);
		byte[] initVector = null;
		switch (attrib.keyAlg) {
		case 'Z':
		case 'X':
		case 'Y':
			initVector = new byte[8];
			break;
		default:
			initVector = new byte[16];
		}
		return bufferDecrypt(keyIndex, transformation, deriveFactor,
				sessionKeyFlag, sessionKeyFactor, initVector, inData);
	}

}
