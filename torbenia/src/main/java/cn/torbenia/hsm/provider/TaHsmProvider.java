/*
 * Registers a JCA provider under PROVIDER_NAME and fills its service table, mapping each algorithm
 * name to the class the JCA instantiates for it. Both constructors run setup inside doPrivileged
 * and then call JCEProviderBase.getBaseapi, with the given password or null, discarding its
 * result. The registered classes, such as Digest and RsaSignature, reach the backend through
 * JCEProviderBase.baseapi. Entries of the form Alg.Alias.Type.Name point an extra name at a
 * canonical one, so a lookup by either name reaches the same class.
 */
package cn.torbenia.hsm.provider;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.kits.Forms;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public class TaHsmProvider extends Provider
{
	private static final long serialVersionUID = -3988746570744810276L;
	public static final String PROVIDER_NAME = "tassjce";
	public static final double version = 1.0;
	/**
	 * Description handed to the Provider constructor, built from version; with version 1.0 it ends
	 * in v1.0.
	 */
	private static String info = "TassHsm Security Provider v" + version;

	public TaHsmProvider(String password) throws TAException
	{
		super(PROVIDER_NAME, version, info);
		// Filling the table runs as a privileged action, so permission checks stop at this code's
		// protection domain rather than also covering callers further up the stack.
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				setup();
				return null;
			}
		});
		Forms.printInfo("Loading tassjce Provider...");
		// Called after setup, so the service table already exists at this point; a TAException
		// from this call escapes the constructor.
		JCEProviderBase.getBaseapi(password);
		Forms.printInfo("Load tassjce Provider done.");
	}

	public TaHsmProvider() throws TAException
	{
		super(PROVIDER_NAME, version, info);
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				setup();
				return null;
			}
		});
		// Same steps as the password constructor, but passes null and prints only the completion
		// message.
		JCEProviderBase.getBaseapi(null);
		Forms.printInfo("Load tassjce Provider done.");
	}

	/**
	 * Each put maps Type.Algorithm to a binary class name, with $ marking a nested class, which
	 * the JCA loads by reflection when getInstance asks for that algorithm; the named classes need
	 * public no-argument constructors, as the Digest subclasses have.
	 */
	private void setup()
	{
		/**
		 * FUNCTION KeyGenerator(密钥产生器)
		 */
		put("KeyGenerator.SM1", "cn.torbenia.hsm.provider.symmetric.KeyGenerator$SM1");
		put("KeyGenerator.SM4", "cn.torbenia.hsm.provider.symmetric.KeyGenerator$SM4");
		put("KeyGenerator.AES", "cn.torbenia.hsm.provider.symmetric.KeyGenerator$AES");
		put("KeyGenerator.DES", "cn.torbenia.hsm.provider.symmetric.KeyGenerator$DES");
		put("KeyGenerator.DESede", "cn.torbenia.hsm.provider.symmetric.KeyGenerator$DESede");

		/**
		 * Cipher
		 */
		put("Cipher.SM1", "cn.torbenia.hsm.provider.symmetric.BlockCipher$SM1");
		put("Cipher.SM4", "cn.torbenia.hsm.provider.symmetric.BlockCipher$SM4");
		put("Cipher.AES", "cn.torbenia.hsm.provider.symmetric.BlockCipher$AES");
		put("Cipher.DES", "cn.torbenia.hsm.provider.symmetric.BlockCipher$DES");
		put("Cipher.DESede", "cn.torbenia.hsm.provider.symmetric.BlockCipher$DESede");

		/**
		 * AlgorithmParameters
		 */
		put("AlgorithmParameters.SM1", "cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters");
		put("AlgorithmParameters.SM4", "cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters");
		put("AlgorithmParameters.AES", "cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters");
		put("AlgorithmParameters.DES", "cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters");
		put("AlgorithmParameters.DESede", "cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters");

		/**
		 * FUNCTION KeyPairGenerator(非对称密钥生成器)
		 */
		put("KeyPairGenerator.SM2", "cn.torbenia.hsm.provider.asymmetric.KeyPairGenerator$SM2");
		put("KeyPairGenerator.RSA", "cn.torbenia.hsm.provider.asymmetric.KeyPairGenerator$RSA");

		/**
		 * FUNCTION Signature.SM2
		 */
		put("AlgorithmParameters.SM2Signature", "cn.torbenia.hsm.provider.parameters.SM2SignatureParameters");

		put("Signature.SM3withSM2", "cn.torbenia.hsm.provider.asymmetric.Sm2Signature$SM3");
		// Each of these aliases, including the object identifier form, resolves to SM3withSM2 and
		// so to Sm2Signature$SM3.
		put("Alg.Alias.Signature.SM2", "SM3withSM2");
		put("Alg.Alias.Signature.SM3-512WithSM2", "SM3withSM2");
		put("Alg.Alias.Signature.SM3-512/SM2", "SM3withSM2");
		put("Alg.Alias.Signature.SM3/SM2", "SM3withSM2");
		put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");

		/**
		 * FUNCTION Signature.RSA
		 */
		put("Signature.RSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$SHA1");
		put("Signature.SHA1WithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$SHA1");
		put("Alg.Alias.Signature.SHA1WithRSAEncryption", "SHA1WithRSA");
		put("Alg.Alias.Signature.SHA1WITHRSAENCRYPTION", "SHA1WithRSA");
		put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1WithRSA");
		put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.113549.1.1.1", "SHA1WithRSA");
		put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.113549.1.1.5", "SHA1WithRSA");
		put("Alg.Alias.Signature.SHA1/RSA", "SHA1WithRSA");
		put("Alg.Alias.Signature.SHA-1/RSA", "SHA1WithRSA");

		put("Signature.SHA256WithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$SHA256");
		put("Alg.Alias.Signature.SHA256/RSA", "SHA256WithRSA");
		put("Alg.Alias.Signature.SHA-256/RSA", "SHA256WithRSA");

		put("Signature.SHA384WithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$SHA384");
		put("Alg.Alias.Signature.SHA384/RSA", "SHA384WithRSA");
		put("Alg.Alias.Signature.SHA-384/RSA", "SHA384WithRSA");

		put("Signature.SHA512WithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$SHA512");
		put("Alg.Alias.Signature.SHA512/RSA", "SHA512WithRSA");
		put("Alg.Alias.Signature.SHA-512/RSA", "SHA512WithRSA");

		put("Signature.MD5WithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$MD5");
		put("Alg.Alias.Signature.MD5/RSA", "MD5WithRSA");
		put("Alg.Alias.Signature.MD5WithRSAEncryption", "MD5WithRSA");
		put("Alg.Alias.Signature.MD5WITHRSAENCRYPTION", "MD5WithRSA");
		put("Alg.Alias.Signature.1.2.840.113549.2.5with1.2.840.113549.1.1.1", "MD5WithRSA");

		// NONEWithRSA selects RsaSignature$NONE, which signs the collected input without hashing
		// it.
		put("Signature.NONEWithRSA", "cn.torbenia.hsm.provider.asymmetric.RsaSignature$NONE");

		/**
		 * MessageDigest
		 */
		put("MessageDigest.SHA1", "cn.torbenia.hsm.provider.Digest$SHA1");
		put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
		put("Alg.Alias.MessageDigest.SHA_1", "SHA1");
		put("MessageDigest.SHA256", "cn.torbenia.hsm.provider.Digest$SHA256");
		put("Alg.Alias.MessageDigest.SHA-256", "SHA256");
		put("Alg.Alias.MessageDigest.SHA_256", "SHA256");
		put("MessageDigest.SHA384", "cn.torbenia.hsm.provider.Digest$SHA384");
		put("Alg.Alias.MessageDigest.SHA-384", "SHA384");
		put("Alg.Alias.MessageDigest.SHA_384", "SHA384");
		put("MessageDigest.SHA512", "cn.torbenia.hsm.provider.Digest$SHA512");
		put("Alg.Alias.MessageDigest.SHA-512", "SHA512");
		put("Alg.Alias.MessageDigest.SHA_512", "SHA512");
		put("MessageDigest.MD5", "cn.torbenia.hsm.provider.Digest$MD5");
		// SM3 is registered under the short name while Digest$SM3 asks the backend for SM3-256;
		// the alias lets the long name resolve too.
		put("MessageDigest.SM3", "cn.torbenia.hsm.provider.Digest$SM3");
		put("Alg.Alias.MessageDigest.SM3-256", "SM3");
		put("MessageDigest.ISO10118-2", "cn.torbenia.hsm.provider.Digest$ISO10118_2");
		put("Alg.Alias.MessageDigest.ISO10118_2", "ISO10118-2");

		/**
		 * KeyStore
		 */
		put("KeyStore.HSM", "cn.torbenia.hsm.provider.keystores.TaHsmKeyStore");
		put("Alg.Alias.KeyStore.Hsm", "HSM");
		put("Alg.Alias.KeyStore.TaHsm", "HSM");
		put("KeyStore.P12", "cn.torbenia.hsm.provider.keystores.PKCS12KeyStoreSpi");
		put("Alg.Alias.KeyStore.PKCS12", "P12");

		/**
		 * CertificateFactory
		 */
		put("CertificateFactory.X.509", "cn.torbenia.hsm.provider.factories.X509CertificateFactory");
		put("Alg.Alias.CertificateFactory.x.509", "X.509");
		put("Alg.Alias.CertificateFactory.x509", "X.509");
		put("Alg.Alias.CertificateFactory.X509", "X.509");
	}
}
