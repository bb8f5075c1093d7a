/*
 * Holds the state shared by this package's signature engines: the algorithm name, the keys set by
 * the init calls, and the hashContext buffer that subclasses fill through their updates. Both init
 * methods clear hashContext, so data passed before a re-init is dropped, and accept only an
 * HsmPublicKey or HsmPrivateKey whose algorithm matches exactly.
 */
package cn.torbenia.hsm.provider.asymmetric;

import cn.torbenia.hsm.keys.HsmPrivateKey;
import cn.torbenia.hsm.keys.HsmPublicKey;
import cn.torbenia.kits.Forms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public abstract class Signature extends SignatureSpi
{
	protected static final int OP_SIGN = 0x01;
	protected static final int OP_VERIFY = 0x02;

	protected String algName;

	protected HsmPublicKey pubkey;
	protected HsmPrivateKey prikey;

	protected byte[] hashContext = null;

	protected Signature(String algName)
	{
		// Stored uppercased and compared with equals against the key's getAlgorithm(), so a
		// subclass passing rsa accepts only keys that report RSA.
		this.algName = algName.toUpperCase();
		// Logs the name as passed, before uppercasing.
		Forms.printInfo("algName: %s", algName);
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		this.hashContext = null;
		// The checks run in order: a matching algorithm on the right class is accepted, a
		// different algorithm gives the algorithm error, and a matching algorithm on another class
		// gives the class error.
		if (publicKey instanceof HsmPublicKey && publicKey.getAlgorithm().equals(algName))
			this.pubkey = (HsmPublicKey) publicKey;
		else if (!publicKey.getAlgorithm().equals(algName))
			throw new InvalidKeyException("Invalid Algorithm of publicKey<" + publicKey.getAlgorithm() + ">.");
		else
			throw new InvalidKeyException("Invalid Class of publicKey<" + publicKey.getClass().getName() + ">.");
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		// Setting a private key leaves any earlier pubkey in place, and the reverse holds for
		// engineInitVerify.
		this.hashContext = null;
		if (privateKey instanceof HsmPrivateKey && privateKey.getAlgorithm().equals(algName))
		{
			this.prikey = (HsmPrivateKey) privateKey;
		}
		else if (!privateKey.getAlgorithm().equals(algName))
			throw new InvalidKeyException("Invalid Algorithm of publicKey<" + privateKey.getAlgorithm() + ">.");
		else
			throw new InvalidKeyException("Invalid Class of publicKey<" + privateKey.getClass().getName() + ">.");
	}

	@Override
	protected abstract void engineUpdate(byte input) throws SignatureException;

	@Override
	protected abstract void engineUpdate(byte[] input, int offset, int len) throws SignatureException;

	@Override
	protected abstract byte[] engineSign() throws SignatureException;

	@Override
	protected abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;

	@Override
	protected abstract void engineSetParameter(String param, Object value) throws InvalidParameterException;

	@Override
	abstract protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

	@Override
	abstract protected Object engineGetParameter(String param) throws InvalidParameterException;

}
