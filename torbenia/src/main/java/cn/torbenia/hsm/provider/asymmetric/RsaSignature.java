/*
 * Implements RSA signing and verification on top of the shared Signature base, which holds the
 * keys and the hashContext buffer. Updates feed a backend hash context, created on the first
 * update after init, or for NONE collect the raw bytes; sign and verify then finish the hash, pass
 * hashAlg and the result to EMSA_PKCS1_V1_5.addPrefix, and send that to asymmSignature or
 * asymmSignVerify. Nested classes fix the hash name.
 */
package cn.torbenia.hsm.provider.asymmetric;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.kits.encoders.EMSA_PKCS1_V1_5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class RsaSignature extends Signature
{
	private static final String defaultAlg = "RSA";
	private String hashAlg;

	protected RsaSignature()
	{
		super(defaultAlg);
		hashAlg = "SHA1";
	}

	protected RsaSignature(String hashAlg)
	{
		super(defaultAlg);
		// Uppercasing makes the NONE checks and the name given to hashInit and addPrefix
		// independent of the case passed in.
		this.hashAlg = hashAlg.toUpperCase();
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new InvalidParameterException("Do not need more parameter for RSA Signature.");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		throw new InvalidParameterException("Do not need more parameter for RSA Signature.");
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		engineUpdate(new byte[]{b}, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		// A null hashContext means no data since init or since the last sign or verify, so a fresh
		// backend context is started here; NONE skips this because it keeps raw bytes instead.
		if (hashContext == null && !(hashAlg.equals("NONE")))
		{
			try
			{
				hashContext = JCEProviderBase.baseapi.hashInit(hashAlg);
			} catch (TAException e)
			{
				throw new SignatureException(e.getMessage());
			}
		}

		if (b.length - off < len)
		{
			throw new RuntimeException("Legnth of input<" + b.length + "> too small for calculate length<" + len + ">.");
		}

		if (hashAlg.equals("NONE"))
		{
			// Without a hash, the raw input is accumulated for signing
			if (hashContext == null)
			{
				hashContext = new byte[len];
				System.arraycopy(b, off, hashContext, 0, len);
			}
			else
			{
				byte[] tmpdata = new byte[hashContext.length];
				System.arraycopy(hashContext, 0, tmpdata, 0, tmpdata.length);
				hashContext = new byte[tmpdata.length + len];
				System.arraycopy(tmpdata, 0, hashContext, 0, tmpdata.length);
				System.arraycopy(b, off, hashContext, tmpdata.length, len);
			}
		}
		else
		{
			byte[] data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
			try
			{
				hashContext = JCEProviderBase.baseapi.hashUpdate(hashContext, data);
			} catch (TAException e)
			{
				throw new SignatureException(e.getMessage());
			}

		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		// Null here means nothing was fed since init or the last sign, which includes NONE with no
		// data.
		if (hashContext == null)
			throw new SignatureException("Signature object not initialized.");

		try
		{
			byte[] hashdata;
			if(hashAlg.equals("NONE"))
			{
				hashdata = hashContext;
			}
			else
			{
				hashdata = JCEProviderBase.baseapi.hashFinal(hashContext);
			}
			// signing or verifying resets the object for new data, as the JCA has it
			hashContext = null;
			// hashContext is already cleared before the key operation, so the next update starts a
			// new hash even when signing throws.
			hashdata = EMSA_PKCS1_V1_5.addPrefix(hashAlg, hashdata);
			return JCEProviderBase.baseapi.asymmSignature(prikey, hashdata);
		} catch (TAException e)
		{
			throw new SignatureException(e.getMessage());
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		if (hashContext == null)
			throw new SignatureException("Signature object not initialized.");

		try
		{
			byte[] hashdata;
			if(hashAlg.equals("NONE"))
			{
				hashdata = hashContext;
			}
			else
			{
				hashdata = JCEProviderBase.baseapi.hashFinal(hashContext);
			}
			// Cleared before verifying, as in engineSign, so the next update after a finished or
			// failed verify starts fresh.
			hashContext = null;
			hashdata = EMSA_PKCS1_V1_5.addPrefix(hashAlg, hashdata);
			return JCEProviderBase.baseapi.asymmSignVerify(pubkey, hashdata, sigBytes);
		} catch (TAException e)
		{
			throw new SignatureException(e.getMessage());
		}
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new InvalidParameterException("Do not exist param<" + param + ">.");
	}

	public static class SHA1 extends RsaSignature
	{
		public SHA1()
		{
			super("SHA1");
		}
	}

	public static class NONE extends RsaSignature
	{
		public NONE()
		{
			super("NONE");
		}
	}

	public static class SHA256 extends RsaSignature
	{
		public SHA256()
		{
			super("SHA256");
		}
	}

	public static class SHA384 extends RsaSignature
	{
		public SHA384()
		{
			super("SHA384");
		}
	}

	public static class SHA512 extends RsaSignature
	{
		public SHA512()
		{
			super("SHA512");
		}
	}

	public static class MD5 extends RsaSignature
	{
		public MD5()
		{
			super("MD5");
		}
	}

	public static class SM3 extends RsaSignature
	{
		public SM3()
		{
			super("SM3");
		}
	}

}
