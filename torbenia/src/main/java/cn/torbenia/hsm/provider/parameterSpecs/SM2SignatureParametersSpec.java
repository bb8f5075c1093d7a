/*
 * Holds the public key and user ID that Sm2Signature and SM2SignatureParameters read through
 * getPublicKey and getUserID. The constructor copies the ID and keeps an HsmPublicKey as is,
 * rewrapping any other X.509 SM2 key as a 256-bit HsmPublicKey. setUserId can later replace the
 * ID.
 */
package cn.torbenia.hsm.provider.parameterSpecs;

import cn.torbenia.hsm.keys.HsmPublicKey;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SM2算法所需要的参数。包括：公钥，以及用户的身份标识。<br>
 * SM2的身份验证方法用户可以设置，所以在类中增加初始化值。<br>
 * 返回参数前，如果设置了用户标识，则获取设置的值，否则使用构造时的值。
 */
public class SM2SignatureParametersSpec implements AlgorithmParameterSpec {

	/**
	 * SM2公钥
	 */
	private HsmPublicKey pubkey;
	
	/**
	 * 用户验证ID号
	 */
	private byte[] userId;


	/**
	 * 构造函数。使用公钥和用户ID构造SM2Signature的初始化参数。
	 * @param publickey 算法公钥。
	 * @param defaultUID 用户身份标识。
	 * @throws KeyException 非HsmPublicKey的公钥格式不是X.509或算法不是SM2。
	 */
	public SM2SignatureParametersSpec(PublicKey publickey,byte[] defaultUID) throws KeyException {
		super();
		this.userId=new byte[defaultUID.length];
		System.arraycopy(defaultUID, 0, userId, 0, userId.length);

		// Both values are read before the type check, so even an HsmPublicKey must report a
		// non-null format and algorithm. The comparison ignores case, so for example "x.509"
		// passes.
		String keyFormat = publickey.getFormat().toUpperCase();
		String algName = publickey.getAlgorithm().toUpperCase();

		/*
		 * 判断输入参数是否合法。<br>
		 * 是HsmPublicKey对象：直接保存。<br>
		 * 非HsmPublicKey对象：验证是X509-SM2密钥，否则抛出异常。<br>
		 */
		if(publickey instanceof HsmPublicKey) {
			pubkey=(HsmPublicKey)publickey;
		} else {
			if(!keyFormat.equals("X.509")) {
				throw new KeyException("Invalid format["+publickey.getFormat()+"] of publickey.");
			}
			if(!algName.equals("SM2")) {
				throw new KeyException("Invalid algorithm["+publickey.getAlgorithm()+"] of publickey.");
			}
			pubkey=new HsmPublicKey(algName, publickey.getEncoded(),keyFormat,256);
		}
	}
	
	/**
	 * 用户指定的用户标识ID。如果指定标识，则在获取参数时，返回指定的用户标识。
	 */
	public void setUserId(byte[] userId) {
		// A null ID is ignored and the earlier value kept, so the stored ID is never null.
		if (userId!=null) {
			this.userId=new byte[userId.length];
			System.arraycopy(userId, 0, this.userId, 0, this.userId.length);
		}
	}

	public HsmPublicKey getPublicKey() {
		return pubkey;
	}

	/**
	 * Returns the internal array, so a caller that changes it changes this spec.
	 */
	public byte[] getUserID() {
		return userId;
	}
}
