/*
 * Implements a JCA message digest by handing every step to JCEProviderBase.baseapi: the
 * constructor gets an opaque context from hashInit, each update passes that context and new bytes
 * to hashUpdate and keeps the context it returns, and engineDigest passes it to hashFinal. The
 * context array is the only running state, so each call must store the returned one. Backend
 * TAExceptions surface as RuntimeExceptions carrying only the message.
 */
package cn.torbenia.hsm.provider;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;

import java.security.MessageDigestSpi;

public class Digest extends MessageDigestSpi
{
	private String algName;
	private byte[] context;

	protected Digest(String algName)
	{
		this.algName = algName;
		try
		{
			context = JCEProviderBase.baseapi.hashInit(this.algName);
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineUpdate(byte input)
	{
		try
		{
			context = JCEProviderBase.baseapi.hashUpdate(context, new byte[]{input});
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		if (input.length - offset < len)
		{
			throw new RuntimeException("Legnth of input<" + input.length + "> too small for calculate length<" + len + ">.");
		}
		// hashUpdate takes a whole array, so the requested slice is copied out first; e.g. offset
		// 2 and len 3 of a 10-byte array sends bytes 2 to 4.
		byte[] data = new byte[len];
		System.arraycopy(input,offset,data,0,len);
		try
		{
			context = JCEProviderBase.baseapi.hashUpdate(context, data);
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected byte[] engineDigest()
	{
		try
		{
			byte[] digest = JCEProviderBase.baseapi.hashFinal(context);
			// the digest resets the object, as the JCA has it
			engineReset();
			return digest;
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineReset()
	{
		try
		{
			context = JCEProviderBase.baseapi.hashInit(algName);
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Each nested class supplies the no-argument constructor that the TaHsmProvider registry entry
	 * instantiates; the string passed up is the backend's name, so SM3 asks hashInit for SM3-256.
	 */
	public static class MD5 extends Digest
	{
		public MD5()
		{
			super("MD5");
		}
	}

	public static class SM3 extends Digest
	{
		public SM3()
		{
			super("SM3-256");
		}
	}

	public static class SHA1 extends Digest
	{
		public SHA1()
		{
			super("SHA-1");
		}
	}

	public static class SHA256 extends Digest
	{
		public SHA256()
		{
			super("SHA-256");
		}
	}

	public static class SHA384 extends Digest
	{
		public SHA384()
		{
			super("SHA-384");
		}
	}

	public static class SHA512 extends Digest
	{
		public SHA512()
		{
			super("SHA-512");
		}
	}

	public static class ISO10118_2 extends Digest
	{
		public ISO10118_2()
		{
			super("ISO10118_2");
		}
	}
}
