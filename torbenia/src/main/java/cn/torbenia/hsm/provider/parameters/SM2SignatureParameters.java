/*
 * Holds SM2 signature parameters as a JCA AlgorithmParametersSpi: an HsmPublicKey and a user ID,
 * starting with no key and a built-in default ID. A key can come from a
 * SM2SignatureParametersSpec, which also supplies the ID, or from X.509 bytes, which leave the ID
 * unchanged. engineGetParameterSpec hands both back as a new spec for
 * Sm2Signature.engineSetParameter. The encoded form carries only the public key, so decoding it
 * restores the key but not a custom ID. Getting a spec, an encoding or the string form needs a key
 * to be set first.
 */
package cn.torbenia.hsm.provider.parameters;

import cn.torbenia.hsm.keys.HsmPublicKey;
import cn.torbenia.hsm.provider.parameterSpecs.SM2SignatureParametersSpec;
import cn.torbenia.kits.Forms;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.KeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * 算法参数SM2SignatureParameters，用于SM2签名初始化。<br>
 *   SM2签名的流程<br>
 *     1、设置初始化参数和用户编号<br>
 *     2、设置更新数据<br>
 *     3、签名<br>
 *     4、验签<br><br>
 *
 * 算法参数用户填写签名所需的信息。<br>
 * 公钥：SM2签名计算需要公钥，公钥以HsmPublicKey形式保存。<br>
 * 用户标识：用户标识在可以最终计算编码结果部分使用。本版本中使用默认或者指定参数，所以在更新前设置和修改。<br>
 * 用户标识默认值：1234567812345678。 <br><br>
 *
 * 调用方法序列：<br>
 *     1.创建对象<br>
 *     2.设置参数，包括：<br>
 *        1)调用方指定：使用{@link SM2SignatureParametersSpec}或X.509编码初始化。<br>
 *        2)默认使用：无需用户指定。<br>
 *     3.更新计算进度。<br>
 *     4.最终计算。<br>
 */
public class SM2SignatureParameters extends AlgorithmParametersSpi {
	
	/**
	 * SM2算法中的默认用户标识。
	 */
	private static final byte[] defaultUID={0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x31,0x32
		,0x33,0x34,0x35,0x36,0x37,0x38};

	/**
	 * 签名需要的公钥，使用X.509标准表达的公钥。
	 */
	private HsmPublicKey pubkey;

	/**
	 * 长度为用户ID字节长度的变量。初始化为默认的用户ID，使用参数结构初始化时替换为其中的用户标识。<br>
	 */
	private byte[] userId = new byte[defaultUID.length];

	/**
	 * 构造函数。使用默认用户标识初始化。
	 */
	public SM2SignatureParameters() {
		// The default is copied so the shared static array is never handed out through getUserId
		// or a spec.
		System.arraycopy(defaultUID, 0, this.userId, 0, this.userId.length);
	}
	
	/**
	 * 获取公钥接口。未初始化时为NULL。
	 * @return 换算的公钥。
	 */
	public HsmPublicKey getPublicKey() {
		return this.pubkey;
	}
	
	/**
	 * 获取用户标识。
	 * @return 当前的用户标识。
	 */
	public byte[] getUserId() {
		// Returns the internal array, not a copy.
		return this.userId;
	}

	/**
	 * 使用指定的参数配置本类对象。
	 * @param paramSpec 需要使用的配置信息。格式参考{@link #engineGetParameterSpec(Class)}。
	 * @throws InvalidParameterSpecException 无效的参数类。
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (paramSpec instanceof SM2SignatureParametersSpec) {
			SM2SignatureParametersSpec spec =(SM2SignatureParametersSpec)paramSpec;
			this.pubkey=spec.getPublicKey();
			if (this.pubkey==null) {
				throw new InvalidParameterSpecException("Invalid publickey<null> in paramSpec.");
			}
			// The spec's array is shared by reference. A later setUserId on the spec allocates a
			// new array there, so it does not reach this object.
			this.userId=spec.getUserID();
		} else {
			throw new InvalidParameterSpecException("Invalid ParameterSpec<"+paramSpec.getClass().getName()+">.");
		}
	}

	/**
	 * 使用指定的编码初始化本对象数据。支持：X.509标准编码。
	 * @param params 生成本对象使用的编码数据。
	 * @throws IOException 不支持的编码。
	 */
	@Override
	protected void engineInit(byte[] params) throws IOException {
		// The format is not checked here: the bytes are always parsed as a 256-bit X.509 SM2 key,
		// and userId is left unchanged.
		this.pubkey=new HsmPublicKey("SM2", params,"X.509", 256);
	}

	/**
	 * 使用指定的编码初始化本对象数据。支持：X.509标准编码。
	 * @param params 生成本对象使用的编码数据。
	 * @param format 编码的标准说明。
	 * @throws IOException 不支持的编码。
	 */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		// The format is matched case-insensitively, so "x.509" is accepted; any other format fails
		// without touching the current key.
		if (format.toUpperCase().equals("X.509")) {
			this.pubkey=new HsmPublicKey("SM2", params,"X.509", 256);
		} else {
			throw new IOException("Invalid format<"+format+">.");
		}
	}

	/**
	 * 获取本对象的{@link AlgorithmParameterSpec}结构。
	 * @param paramSpec 需要的内容类型。
	 * @return 指定类型需要的参数结构。
	 * @throws InvalidParameterSpecException 请求的结构未实现。
	 */
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		if (SM2SignatureParametersSpec.class==paramSpec) {
			try {
				// The spec constructor copies userId, so the returned spec does not share it, and
				// a key not yet set makes that constructor fail on the null key. An HsmPublicKey
				// takes the branch without checks, so KeyException cannot arise from it.
				return new SM2SignatureParametersSpec(this.pubkey, this.userId);
			} catch (KeyException e) {
				throw new RuntimeException(e.getMessage());
			}
		} else {
			throw new InvalidParameterSpecException("Invalid ParameterSpec<"+paramSpec.getName()+">.");
		}
	}

	/**
	 * 编码输出接口。必须有值。
	 * @return 本对象编码后的数据。
	 * @throws IOException 对象的内容不全。无法编码。
	 */
	@Override
	protected byte[] engineGetEncoded() throws IOException {
		if (this.pubkey!=null) {
			// Only the public key is encoded; the user ID is not part of the output.
			return this.pubkey.getEncoded();
		}else {
			throw new IOException("null value in Parameters.");
		}
	}

	/**
	 * 编码输出接口。必须有值。
	 * @param format 输出的编码格式。
	 * @return 本对象编码后的数据。
	 * @throws IOException 对象的内容不全。无法编码。
	 */
	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		if (this.pubkey==null) {
			throw new IOException("null value in Parameters.");
		} else if (format.toUpperCase().equals(this.pubkey.getFormat().toUpperCase())){
			return this.pubkey.getEncoded();
		}else {
			throw new IOException("Invalid format<"+format+"> for Parameters.");
		}
	}
	
	/**
	 * 获取本对象的可识别内容。包括：公钥和用户标识。
	 * @return 输出可阅读字符串。
	 */
	@Override
	protected String engineToString() {
		// Both fields are printed as hex, and a key must already be set, since pubkey.getEncoded()
		// is called directly.
		return String.format("SM2Signature PUBLICKEY: %s\n" + 
				"SM2Signature USERID: %s\n",Forms.byteToHexString(this.pubkey.getEncoded())
				,Forms.byteToHexString(this.userId));
	}
}
