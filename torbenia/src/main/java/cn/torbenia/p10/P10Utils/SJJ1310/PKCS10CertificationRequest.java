/*
 * Builds a PKCS#10 certification request whose signature is made by the cryptographic device
 * through HardLib. Both public constructors delegate to the private one. With an index, the public
 * key is read from the device and the key at that index signs. With a public key and an
 * LMK-encrypted private key, both are sent with the signing call. The private constructor picks
 * SM2 or an RSA hash from the name, wraps the public key, DER-encodes reqInfo, signs those bytes
 * and sets the inherited reqInfo, sigAlgId and sigBits.
 */
package cn.torbenia.p10.P10Utils.SJJ1310;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.exceptions.TAException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.Arrays;

/**
 * PKCS#10证书请求，签名由密码机通过HardLib计算：私钥为密码机内的索引，或为公钥加LMK加密的私钥。
 * 签名算法：SM3withSM2，MD5withRSA，SHA1withRSA，SHA224withRSA，SHA256withRSA，SHA384withRSA，SHA512withRSA。
 */
public class PKCS10CertificationRequest extends CertificationRequest {
	/** SM2签名的默认用户标识 */
	private static final byte[] DEFAULT_USERID = "1234567812345678".getBytes();
	/** SM2签名时表示密钥随指令送入的索引 */
	private static final int KEY_IN_COMMAND = 9999;
	/**
	 * Each row pairs a hash name with the code passed to rsaGenerateSignature. Row i must match
	 * RSA_OIDS[i], since rsaHash returns one index used for both arrays.
	 */
	private static final String[][] RSA_HASHES = { { "MD5", "2" }, { "SHA1", "1" }, { "SHA224", "5" },
			{ "SHA256", "6" }, { "SHA384", "7" }, { "SHA512", "8" } };
	private static final ASN1ObjectIdentifier[] RSA_OIDS = { PKCSObjectIdentifiers.md5WithRSAEncryption,
			PKCSObjectIdentifiers.sha1WithRSAEncryption, PKCSObjectIdentifiers.sha224WithRSAEncryption,
			PKCSObjectIdentifiers.sha256WithRSAEncryption, PKCSObjectIdentifiers.sha384WithRSAEncryption,
			PKCSObjectIdentifiers.sha512WithRSAEncryption };

	/**
	 * @param index 密码机内签名密钥的索引
	 */
	public PKCS10CertificationRequest(String signAlgName, X500Name subject, ASN1Set attributes, int index,
			HardLib hardLib) throws TAException, IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException, InvalidKeySpecException {
		this(signAlgName, subject, attributes, null, null, index, hardLib);
	}

	/**
	 * @param publicKey 公钥，DER编码
	 * @param privateKey LMK加密的私钥
	 */
	public PKCS10CertificationRequest(String signAlgName, X500Name subject, ASN1Set attributes, byte[] publicKey,
			byte[] privateKey, HardLib hardLib) throws TAException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException {
		this(signAlgName, subject, attributes, publicKey, privateKey, 0, hardLib);
	}

	private PKCS10CertificationRequest(String signAlgName, X500Name subject, ASN1Set attributes, byte[] publicKey,
			byte[] privateKey, int index, HardLib hardLib) throws TAException, IOException, InvalidKeyException,
			NoSuchAlgorithmException {
		// For example, "sha-256WithRSA" becomes "SHA256WITHRSA", which rsaHash matches to row 3.
		String alg = signAlgName.toUpperCase().replace("-", "");
		boolean sm2 = alg.endsWith("WITHSM2");
		// hash stays -1 for SM2 and is read only in the RSA branch. An unknown RSA name throws
		// here, before any device call.
		int hash = sm2 ? -1 : rsaHash(alg);
		if (publicKey == null) {
			// The key-pair constructor passes index 0, which is read only when publicKey or
			// privateKey is null.
			publicKey = sm2 ? hardLib.E2_getSM2PublicKey(index) : hardLib.ER_getRsaPublicKey(index);
		}
		// A null attributes becomes an empty DER set.
		reqInfo = new CertificationRequestInfo(subject, publicKeyInfo(publicKey, sm2),
				attributes != null ? attributes : new DERSet());
		// The signature covers exactly these DER bytes.
		byte[] tbs = reqInfo.getEncoded("DER");
		byte[] signature;
		if (sm2) {
			sigAlgId = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
			// A null privateKey makes the key at index sign, with empty key arrays. Otherwise
			// KEY_IN_COMMAND has the device use the publicKey and privateKey sent with the
			// command.
			signature = privateKey == null
					? hardLib.E5_genSM2Signature(DEFAULT_USERID, tbs, index, new byte[0], new byte[0], 1)
					: hardLib.E5_genSM2Signature(DEFAULT_USERID, tbs, KEY_IN_COMMAND, publicKey, privateKey, 1);
		} else {
			// The RSA identifier carries a NULL parameter, while the SM2 one above has none.
			sigAlgId = new AlgorithmIdentifier(RSA_OIDS[hash], DERNull.INSTANCE);
			// The key argument is the boxed index or the encrypted key bytes. The hash code comes
			// from the same row as the OID.
			signature = hardLib.rsaGenerateSignature(privateKey == null ? (Object) index : privateKey, 1,
					Integer.parseInt(RSA_HASHES[hash][1]), tbs);
		}
		sigBits = new DERBitString(signature);
	}

	/**
	 * Returns the row whose name plus "WITHRSA" equals alg, e.g. "SHA1WITHRSA" gives 1.
	 */
	private static int rsaHash(String alg) throws NoSuchAlgorithmException {
		for (int i = 0; i < RSA_HASHES.length; i++) {
			if (alg.equals(RSA_HASHES[i][0] + "WITHRSA")) {
				return i;
			}
		}
		throw new NoSuchAlgorithmException("Unknown signature algorithm <" + alg + ">.");
	}

	/**
	 * 公钥为SubjectPublicKeyInfo时原样使用；否则RSA公钥为PKCS#1 RSAPublicKey，SM2公钥为X||Y或04||X||Y。
	 */
	private static SubjectPublicKeyInfo publicKeyInfo(byte[] publicKey, boolean sm2) throws InvalidKeyException {
		try {
			// A DER SubjectPublicKeyInfo is used as it is. A parse failure falls through to the
			// raw forms below.
			return SubjectPublicKeyInfo.getInstance(publicKey);
		} catch (RuntimeException e) {
			// not a SubjectPublicKeyInfo
		}
		if (!sm2) {
			return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
					DERNull.INSTANCE), publicKey);
		}
		if (publicKey.length != 64 && publicKey.length != 65) {
			throw new InvalidKeyException("Invalid SM2 public key of " + publicKey.length + " bytes.");
		}
		// A 64-byte X||Y gets the 0x04 prefix, giving 65 bytes. A 65-byte key is taken as already
		// prefixed, and its first byte is not checked.
		byte[] point = publicKey.length == 65 ? publicKey : Arrays.concatenate(new byte[] { 4 }, publicKey);
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
				GMObjectIdentifiers.sm2p256v1), point);
	}
}
