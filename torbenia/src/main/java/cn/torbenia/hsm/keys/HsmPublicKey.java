/*
 * PublicKey wrapping key bytes from an HSM driver, built from given bytes or by fetching the key
 * at a storage index through baseapi. storeIndex is -1 when no storage index was given. The
 * strength comes from the caller, and getAlgTag asks the driver on each call.
 */
package cn.torbenia.hsm.keys;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;

/**
 * getEncoded turns the value into an X.509 SubjectPublicKeyInfo for SM2 (raw point bytes, or the
 * point of a SubjectPublicKeyInfo) and RSA (a DER key sequence). Any other algorithm returns the
 * value unchanged.
 */
public class HsmPublicKey implements PublicKey {

	private static final long serialVersionUID = 2737804003575971111L;
	private int strength = 0;
	private String algName;
	private String format;
	private byte[] value;
	private int storeIndex = -1;
	
	public HsmPublicKey(String algName, byte[] key, String format,
			int keyStrength) {	
		// Keeps algName's case, while the five-argument constructor upper-cases it; getEncoded
		// compares case-insensitively either way.
		this.algName = algName;
		this.value = key;
		this.format = format;
		this.storeIndex = -1;
		this.strength = keyStrength;
	}
	
	public HsmPublicKey(String algName, byte[] key, String format,
			int storeIndex, int keyStrength) {
		
		this.algName = algName.toUpperCase();
		this.value = key;
		this.format = format;
		this.storeIndex = storeIndex;
		this.strength = keyStrength;
	}

	public HsmPublicKey(String algName, int storeIndex, int keyStrength) {
		
		this.algName = algName;
		this.storeIndex = storeIndex;
		PublicKey pubkey;
		try {
			pubkey = JCEProviderBase.baseapi.getAsymmPublicKey(this.algName, this.storeIndex);
			if (!(pubkey instanceof HsmPublicKey))
				throw new RuntimeException();
			// Copies the raw value field rather than calling getEncoded, which would return an
			// X.509 encoding for SM2 and RSA. format stays null on this path.
			this.value = ((HsmPublicKey) pubkey).value;
			this.storeIndex = storeIndex;
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		this.strength = keyStrength;
	}

	public int getStoreIndex() {
		return this.storeIndex;
	}

	public int getStrength() {
		return this.strength;
	}

	public String getAlgorithm() {
		return this.algName;
	}

	public String getFormat() {
		return this.format;
	}

	public byte[] getValue() {
		return this.value;
	}

	public byte[] getEncoded() {	
		if (algName.toUpperCase().equals("SM2")) {
			ASN1EncodableVector v1 = new ASN1EncodableVector();
			 // The algorithm identifier is a sequence of the EC public-key OID followed by the SM2
			 // curve OID as its parameter.
			 ASN1ObjectIdentifier ecDerIdentifier = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
			 ASN1ObjectIdentifier sm2DerIdentifier = new  ASN1ObjectIdentifier("1.2.156.10197.1.301");
			 
			v1.add(ecDerIdentifier);
			v1.add(sm2DerIdentifier);
			
			DERSequence derAlgSeq = new DERSequence(v1);
			
			 byte[] sm2key=null;
			if (this.value.length == 64) {
				// raw X||Y coordinates, prepend the uncompressed point tag
				sm2key = new byte[65];
				sm2key[0] = 0x04;
				System.arraycopy(this.value, 0, sm2key, 1, 64);
			}
			else if (this.value.length == 65) {
				sm2key = new byte[65];
				System.arraycopy(this.value, 0, sm2key, 0, 65);
			}
			else if (this.value.length > 65) {
				// an X.509 SubjectPublicKeyInfo, as the device answers: its point
				sm2key = SubjectPublicKeyInfo.getInstance(this.value).getPublicKeyData().getBytes();
			}
		
			// Values shorter than 64 bytes leave sm2key null and end in the exception below.
			if (sm2key != null) {
				DERBitString derPubkey = new DERBitString(sm2key);
				ASN1EncodableVector v2 = new ASN1EncodableVector();
				v2.add(derAlgSeq);
				v2.add(derPubkey);
				
				DERSequence subKeyInfoSeq = new DERSequence(v2);
				// Wraps the algorithm sequence and the point, as a BIT STRING, in a
				// SubjectPublicKeyInfo and returns its encoding.
				SubjectPublicKeyInfo subPublicKeyInfo = SubjectPublicKeyInfo.getInstance(subKeyInfoSeq);
				try {
					return subPublicKeyInfo.getEncoded();
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
			else
				throw new RuntimeException("Abnormal length of keydata.");
		}
		else if (algName.toUpperCase().equals("RSA")) {
			try {
				Enumeration elements = null;
				byte[] baModulus = new byte[0];
				byte[] baExponent = new byte[0];
				// The value must be a DER SEQUENCE whose first two INTEGERs are the modulus and
				// the public exponent. Other shapes throw ClassCastException or
				// NoSuchElementException, which are not caught here.
				ASN1InputStream aips = new ASN1InputStream(value);
				ASN1Sequence aSeq = (ASN1Sequence) aips.readObject();
				aips.close();
				elements = aSeq.getObjects( );
				// toByteArray keeps a leading zero for a positive value, so new BigInteger
				// restores the same numbers.
				baModulus = ((ASN1Integer) elements.nextElement( )).getValue( ).toByteArray( );
				baExponent = ((ASN1Integer) elements.nextElement( )).getValue( ).toByteArray( );
			
				
				RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(baModulus), new BigInteger(baExponent));
				
				// KeyFactory.getInstance uses the first installed provider that offers RSA, and
				// its public key's getEncoded gives the X.509 bytes.
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				
				return keyFactory.generatePublic(pubKeySpec).getEncoded();
				
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e.getMessage());
			} catch (InvalidKeySpecException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		else
			return this.value;
	}

	public int getAlgTag() {
		return JCEProviderBase.baseapi.getAsymmAlgTag(algName);
	}
	
}
