/*
 * Generates symmetric keys through the HSM base API. Each nested subclass fixes an algorithm name
 * and default key size, which the constructor stores in one KeyGenerationParameters object. The
 * init methods change that object's size and random source, or replace it with the caller's own
 * object. engineGenerateKey passes the current parameters to the base API and returns its key, so
 * each init affects every key generated after it.
 */
package cn.torbenia.hsm.provider.symmetric;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.hsm.keys.KeyGenerationParameters;
import cn.torbenia.hsm.keys.TaSecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class KeyGenerator extends KeyGeneratorSpi {
	private KeyGenerationParameters keygenParam = null;

	/**
	 * construct an object for specified algName and keysize
	 * 
	 * @param algName
	 * @param keySize
	 */
	protected KeyGenerator(String algName, int keySize) {
		keygenParam = new KeyGenerationParameters(algName, keySize);
	}

	static public class DES extends KeyGenerator {
		private static final String algName = "DES";
		/**
		 * 64 bits is the full DES key, counting its parity bits.
		 */
		private static final int defaultSize = 64;

		public DES() {
			super(algName, defaultSize);
		}
	}

	static public class DESede extends KeyGenerator {
		private static final String algName = "DESede";
		/**
		 * 192 bits is three 64-bit DES keys.
		 */
		private static final int defaultSize = 192;

		public DESede() {
			super(algName, defaultSize);
		}
	}

	static public class AES extends KeyGenerator {
		private static final String algName = "AES";
		private static final int defaultSize = 128;

		public AES() {
			super(algName, defaultSize);
		}

		/**
		 * Lets a size other than the 128-bit default be chosen when the generator is constructed.
		 */
		public AES(int keySize) {
			super(algName, keySize);
		}

	}
	
	static public class SM4 extends KeyGenerator {
		private static final String algName = "SM4";
		private static final int defaultSize = 128;

		public SM4() {
			super(algName, defaultSize);
		}

	}
	
	static public class SM1 extends KeyGenerator {
		private static final String algName = "SM1";
		private static final int defaultSize = 128;

		public SM1() {
			super(algName, defaultSize);
		}

	}


	/**
	 * @return SecretKey
	 */
	@Override
	protected SecretKey engineGenerateKey() {
		TaSecretKey retkey = null;

		if (keygenParam != null) {
			try {
				retkey = JCEProviderBase.baseapi.generateSymmKey(keygenParam);
			} catch (TAException e) {
				// engineGenerateKey may throw no checked exception, so the HSM failure is rethrown
				// unchecked.
				throw new RuntimeException(e.getMessage());
			}

		}

		return retkey;
	}

	@Override
	protected void engineInit(SecureRandom random) {
		keygenParam.setRandom(random);
	}

	/**
	 * @param params
	 *            AlgorithmParameterSpec , For this key generator, the params
	 *            must be cn.torbenia.hsm.keys.KeyGenerationParameters
	 * @param random
	 *            SecureRandom
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (params instanceof KeyGenerationParameters) {
			// The caller's object is used as it is, so its algorithm and strength replace the
			// subclass defaults, and the random source is written into that same object.
			keygenParam = (KeyGenerationParameters) params;
			keygenParam.setRandom(random);
		} else
			throw new InvalidAlgorithmParameterException(
					"Invalid parameter passed to keygenerator init - " + params.getClass().getName());
	}

	/**
	 * @param keysize
	 *            int
	 * @param random
	 *            SecureRandom
	 */
	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		// Size in bits, like the defaults; for example, init(256) on AES replaces 128.
		keygenParam.setStrength(keysize);
		keygenParam.setRandom(random);
	}

}
