package cn.torbenia.kits.encoders;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.IOException;

/**
 * The DigestInfo step of EMSA-PKCS1-v1_5 (RFC 8017, 9.2): the hash wrapped in the DER
 * DigestInfo of its algorithm, ready for the RSA private key operation.
 */
public class EMSA_PKCS1_V1_5 {

	/**
	 * @param hashAlg SHA1, SHA256, SHA384, SHA512, MD5, SM3, or NONE for data that is passed on as
	 *            it is
	 * @param hash the hash value
	 * @return the DER DigestInfo holding hash
	 * @throws TAException if hashAlg is none of these
	 */
	public static byte[] addPrefix(String hashAlg, byte[] hash) throws TAException {
		ASN1ObjectIdentifier oid;
		switch (hashAlg) {
		case "NONE":
			return hash;
		case "SHA1":
			oid = OIWObjectIdentifiers.idSHA1;
			break;
		case "SHA256":
			oid = NISTObjectIdentifiers.id_sha256;
			break;
		case "SHA384":
			oid = NISTObjectIdentifiers.id_sha384;
			break;
		case "SHA512":
			oid = NISTObjectIdentifiers.id_sha512;
			break;
		case "MD5":
			oid = PKCSObjectIdentifiers.md5;
			break;
		case "SM3":
			oid = GMObjectIdentifiers.sm3;
			break;
		default:
			throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Hash algorithm <%s> Invalid.", hashAlg);
		}
		try {
			return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new TAException(e, "DigestInfo encoding failed.");
		}
	}
}
