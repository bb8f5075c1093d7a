/*
 * Signs and verifies SM2 signatures through the HSM interface in JCEProviderBase.baseapi, which
 * also computes the message hash. engineInitSign stores the private key and, for a key held in the
 * HSM store, a public key at the same index. The two engineSetParameter methods set the public key
 * and the user ID. The first engineUpdate opens an HSM hash context seeded with the user ID and
 * the encoded public key, so both must be set before any data is fed. engineSign and engineVerify
 * finish that hash, clear the context and pass the digest to the HSM.
 */
package cn.torbenia.hsm.provider.asymmetric;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.hsm.keys.HsmPrivateKey;
import cn.torbenia.hsm.keys.HsmPublicKey;
import cn.torbenia.hsm.provider.parameterSpecs.SM2SignatureParametersSpec;
import cn.torbenia.kits.string.Strings;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SM2签名算法。签名和验签使用HSM完成。
 * 
 * SignatureSpi：写入签名参数全部在此类中完成。<br>
 * SignatureSpi：初始化参数，写入公钥/私钥指定签名算法中有默认参数。<br>
 * SignatureSpi：提供签名算法需要的其他参数。如果出现多个相似的参数，则参数名称大写后避免重名。<br>
 * Signature：本算法中未定义其他函数，沿用Signature类中的函数功能。<br>
 */
public class Sm2Signature extends Signature {
	
	/**
	 * 本Spi类默认实现的算法名称。默认情况下为SM3hash计算后做验签。<br>
	 */
	private static final String defaultAlg="SM2";
	
	/**
	 * 本类中支持的自定义参数，用户标识。
	 */
	private byte[] userId;
	
	/**
	 * 默认构造函数。
	 */
	public Sm2Signature() {
		super(defaultAlg);
	}

	/**
	 * 签名初始化，使用HSM私钥初始化。如果私钥保存在存储器中，则使用存储器中同一序号的公钥。
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		// Dropping any open hash context discards data fed before this init, and the next update
		// starts a fresh hash with the user ID and public key set at that moment.
		this.hashContext = null;
		if ((privateKey instanceof HsmPrivateKey) && (privateKey.getAlgorithm().equals(this.algName))) {
			this.prikey = (HsmPrivateKey) privateKey;
			/*
			 * 获取对应公钥。
			 */
			if (this.prikey.getStoreIndex() > 0) {
				this.pubkey = new HsmPublicKey(this.prikey.getAlgorithm(), this.prikey.getStoreIndex(),
						256);
			}
		} else {
			// This branch is reached when the key is not an HsmPrivateKey or names another
			// algorithm. A wrong algorithm is reported first; otherwise the error names the key's
			// class.
			if (!privateKey.getAlgorithm().equals(this.algName)) {
				throw new InvalidKeyException("Invalid Algorithm of publicKey<" + privateKey.getAlgorithm() + ">.");
			} else {
				throw new InvalidKeyException("Invalid Class of publicKey<" + privateKey.getClass().getName() + ">.");
			}
		}
	}
	
	/**
	 * 用于声明签名操作所需的参数。参数param为需要使用的参数。参数value为参数值。使用前首先使用{@link #engineGetParameter(String)}查询是否可用。
	 * 目前可以设置的参数为：<br>
	 * PUBLICKEY ： 签名需要的公钥。支持使用 {@link HsmPublicKey}类、X.509编码的byte[]、{@link java.lang.Integer} 类（目前使用存储器中的序号）。<br>
	 * USERID ：用户ID。<br>
	 * 
	 * @param param 需要设置的参数名称，参考说明。
	 * @param value 参数值，参考说明。
	 * 
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// The name is matched after upper-casing, so "publicKey" and "PUBLICKEY" both work; only
		// PUBLICKEY and USERID are accepted, and any other name throws.
		if(Strings.toUpperCase(param).equals("PUBLICKEY")) {
			// For PUBLICKEY, a value of any type other than the three handled below leaves pubkey
			// unchanged and raises no error.
			if(value instanceof HsmPublicKey) {
				pubkey=(HsmPublicKey)value;
			} else if(value instanceof byte[]) {
				byte[] key=new byte[64];
				System.arraycopy((byte[])value, ((byte[])value).length-64, key, 0, 64);
				// The whole byte array is parsed as an X.509-encoded 256-bit SM2 key.
				pubkey=new HsmPublicKey(defaultAlg, (byte[])value, "X.509", 256);
			} else if(value instanceof Integer) {
				// An Integer is taken as an index into the HSM key store, as in engineInitSign.
				pubkey=new HsmPublicKey(defaultAlg, ((Integer)value), 256);
			}
		} else if(Strings.toUpperCase(param).equals("USERID")) {
			if (value==null) {
				throw new InvalidParameterException("Invalid value<null> for "+param+".");
			} else if (value instanceof String) {
				// String.getBytes() encodes with the platform default charset.
				userId=((String)value).getBytes();
			} else if (value instanceof byte[]){
				// The array is kept by reference, so later changes by the caller alter the ID used
				// when the next hash starts.
				userId=(byte[])value;
			} else {
				throw new InvalidParameterException("Invalid classtype<"+value.getClass().getName()+"> of "+param+".");
			}
		} else {
			throw new InvalidParameterException("Do not need more parameter for RSA Signature.");
		}
	}

	/**
	 * 用于声明签名操作所需的参数。参数缺省为null。使用前首先使用{@link #engineGetParameter(String)}查询是否可用。
	 * 目前可以设置的参数为：<br>
	 * {@link SM2SignatureParametersSpec}：设置公钥和用户标识。
	 * @param params 参数实例，支持的类，参考说明。
	 */
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params instanceof SM2SignatureParametersSpec) {
			pubkey=((SM2SignatureParametersSpec)params).getPublicKey();
			userId=((SM2SignatureParametersSpec)params).getUserID();
		} else {
			throw new InvalidAlgorithmParameterException("Invalid class<"+params.getClass().getName()+">.");
		}
	}
	
	/**
	 * 增加一个字节，更新计算结果。
	 * @param b 输入数据，更新的数据。
	 * @throws SignatureException 更新数据错误。
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		this.engineUpdate(new byte[] { b }, 0, 1);
	}

	/**
	 * 增加一个数据流，更新计算结果。
	 * @param b 输入数据流，更新的数据流。
	 * @param off 数据流的偏移量。
	 * @param len 数据流的数据长度。
	 * @throws SignatureException 更新数据错误。
	 */
	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

		// The hash is started lazily so that a user ID and public key set after init still take
		// effect. Once the context is open, later parameter changes are ignored until sign, verify
		// or a new init clears it. A null pubkey fails here.
		if (this.hashContext == null) {
			try {
				this.hashContext = JCEProviderBase.baseapi.hashInit(userId, pubkey.getEncoded());
			} catch (TAException e) {
				throw new SignatureException(e.getCause());
			}
		}
		// This check runs after the hash is opened, so a rejected call still leaves a started
		// context. For example, b.length 6, off 2 and len 5 give 4 < 5, which throws.
		if (b.length - off < len) {
			throw new RuntimeException("Legnth of input<" + b.length + "> too small for calculate length<" + len + ">.");
		}
		// The slice is copied out because hashUpdate takes a whole array, and the context it
		// returns replaces the old one.
		byte[] data = new byte[len];
		System.arraycopy(b, off, data, 0, data.length);
		try {
			this.hashContext = JCEProviderBase.baseapi.hashUpdate(this.hashContext, data);
		} catch (TAException e) {
			throw new SignatureException(e.getCause());
		}
	}
	
	/**
	 * 进行最终的数字签名操作，并返回签名内容。该函数直接使用hsm进行签名操作。
	 * @return 签名内容。
	 * @throws SignatureException 签名操作过程出现错误。
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
		// 未更新数据说明HASH计算未开始
		if (this.hashContext == null) {
			// Signing with no update since init fails even for an empty message, because only
			// engineUpdate opens the hash.
			throw new SignatureException("Signature object not initialized.");
		}
		byte[] hashdata, sigresult;
		try {
			hashdata = JCEProviderBase.baseapi.hashFinal(this.hashContext);
			// signing or verifying resets the object for new data, as the JCA has it
			this.hashContext = null;
			// The context is cleared before this call, so a failed HSM signature still leaves the
			// object ready for new data. A failure in hashFinal leaves the old context in place.
			sigresult = JCEProviderBase.baseapi.asymmSignature(this.prikey, hashdata);
		} catch (TAException e) {
			throw new SignatureException(e.getCause());
		}
		return sigresult;
	}

	/**
	 * 进行验证操作，判断输入数据是否是有对应公钥进行的计算。该函数使用hsm进行验证操作。
	 * @param sigBytes 包含数字签名的编码数据。
	 * @return 成功返回true，失败返回false。
	 * @throws SignatureException 验签操作过程出现错误。
	 */
	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// 未更新数据说明HASH计算未开始
		if (this.hashContext == null) {
			throw new SignatureException("Signature object not initialized.");
		}
		byte[] hashdata;
		try {
			hashdata = JCEProviderBase.baseapi.hashFinal(this.hashContext);
			this.hashContext = null;
			// Verification uses pubkey rather than prikey, so the public key must come from the
			// store index or from the parameters. The HSM's boolean result is returned as is.
			return JCEProviderBase.baseapi.asymmSignVerify(pubkey, hashdata, sigBytes);
		} catch (TAException e) {
			throw new SignatureException(e.getCause());
		}
	}

	/**
	 * 获取参数值。使用参数定义字符串获取当前可以获取的数据内容。实现本类型获取的参数包括：<br>
     * PUBLICKEY：校验或签名时所使用的公钥值。
     * USERID：当前签名或验签操作使用的用户身份标识。
	 * @param param 要获取的参数的定义名称。
	 * @return 本次操作中已设置的参数值。
	 * @throws InvalidParameterException 请求的参数不存在。
	 */
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		if (Strings.toUpperCase(param).equals("PUBLICKEY")) {
			// The stored objects themselves are returned, null when not yet set.
			return pubkey;
		} else if (Strings.toUpperCase(param).equals("USERID")) {
			return userId;
		}
		throw new InvalidParameterException("Do not exist param<"+param+">.");
	}
	
	/**
	 * This subclass adds nothing, so it behaves exactly like Sm2Signature under its own class
	 * name.
	 */
	public static class SM3 extends Sm2Signature {}
}
