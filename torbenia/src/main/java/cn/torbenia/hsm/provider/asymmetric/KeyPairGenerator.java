/*
 * Generates asymmetric key pairs by passing the algorithm name, key size, storeIndex and an
 * optional parameter object to JCEProviderBase.baseapi.generateAsymmKeyPair. Constructors set
 * defaults (RSA 1024, SM2 256), the initialize calls may replace the size, and setStoreIndex, a
 * public method outside the JCA interface, sets the index sent with each request. These settings
 * persist across generateKeyPair calls.
 */
package cn.torbenia.hsm.provider.asymmetric;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class KeyPairGenerator extends KeyPairGeneratorSpi
{
	private String algName = null;
	private int strength;
	/**
	 * Starts at -1 and is sent unchanged unless setStoreIndex is called.
	 */
	private int storeIndex = -1;
	private Object extattribute = null;

	public KeyPairGenerator(String algName, int keysize)
	{
		this.algName = algName;
		this.strength = keysize;
	}

	public void setStoreIndex(int storeIndex)
	{
		this.storeIndex = storeIndex;
	}

	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		strength = keysize;
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Only an RSA generator accepts a spec, and only an RSAKeyGenParameterSpec; its size
		// replaces strength and the whole spec goes to the backend as extattribute. An SM2
		// generator rejects every spec.
		if (algName.equals("RSA") && params instanceof RSAKeyGenParameterSpec)
		{
			this.extattribute = params;
			this.strength = ((RSAKeyGenParameterSpec) params).getKeysize();
		} else
			throw new InvalidAlgorithmParameterException("Class<" + params.getClass().getName() + "> of params.");
	}

	@Override
	public KeyPair generateKeyPair()
	{
		try
		{
			return JCEProviderBase.baseapi.generateAsymmKeyPair(this.algName, this.strength, storeIndex, extattribute);
		} catch (TAException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public static class RSA extends KeyPairGenerator
	{
		private static final String defaultAlgName = "RSA";
		private static final int defaultSize = 1024;

		public RSA()
		{
			super(defaultAlgName, defaultSize);
		}
	}

	public static class SM2 extends KeyPairGenerator
	{
		private static final String defaultAlgName = "SM2";
		private static final int defaultSize = 256;

		public SM2()
		{
			super(defaultAlgName, defaultSize);
		}
	}
}
