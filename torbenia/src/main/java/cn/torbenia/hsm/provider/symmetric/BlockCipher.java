package cn.torbenia.hsm.provider.symmetric;

import cn.torbenia.crypto.RuntimeCryptoException;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.JCEHelper;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.hsm.keys.TaSecretKey;
import cn.torbenia.hsm.provider.parameters.IvAlgorithmParameters;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric block cipher implementation backed by the HSM base API.
 * Supports ECB, CBC, OFB and CFB modes for SM4/SM1/AES/DES/DESede.
 */
public class BlockCipher extends CipherSpi {
	/**
	 * Built lazily by engineGetParameters from ivParam, or set to the caller's object by the
	 * AlgorithmParameters form of engineInit.
	 */
	protected AlgorithmParameters engineParams = null;

	// algorithm name: SM4/SM1/AES/DES/DESede.
	private String algName = null;
	// operation mode.
	private int opMode = 0;
	// Cipher mode name.
	private String modeName = null;
	// padding mode name.
	private String paddingmode = null;

	// key object for encrypt/decrypt.
	private TaSecretKey key = null;

	// Iv parameter that contains the Iv. For cipher modes that need a feedback.
	private IvAlgorithmParameters ivParam;
	/**
	 * Expected IV length in bytes, set by engineSetMode: 0 for ECB, otherwise the algorithm's
	 * block size. Update and doFinal reject calls whose lastIv length differs from it.
	 */
	private int ivLength = 0;

	// last supplied iv. initial value is iv.
	private byte[] lastIv;
	// hold data received in last engineUpdate as tail of engineDoFinal.
	private byte[] lastData;
	// internal
	private int blockSize = 0;

	/**
	 * Constructor - must be called by subclass.
	 */
	protected BlockCipher(String algName, int blockSize) {
		super();
		// Both start empty rather than null, so the length arithmetic in update and doFinal works
		// before any data is buffered.
		this.lastIv = new byte[0];
		this.lastData = new byte[0];

		this.algName = algName;
		this.blockSize = blockSize;
	}

	/**
	 * Each nested class fixes the algorithm name passed to the HSM and the blockSize field.
	 * engineGetBlockSize and ivLength take their size from JCEProviderBase instead.
	 */
	public static class DES extends BlockCipher {
		private static final String algName = "DES";
		private static final int blockSize = 64;

		public DES() {
			super(algName, blockSize);
		}
	}

	public static class DESede extends BlockCipher {
		private static final String algName = "DESede";
		private static final int blockSize = 64;

		public DESede() {
			super(algName, blockSize);
		}
	}

	public static class AES extends BlockCipher {
		private static final String algName = "AES";
		private static final int blockSize = 128;

		public AES() {
			super(algName, blockSize);
		}
	}

	public static class SM1 extends BlockCipher {
		private static final String algName = "SM1";
		private static final int blockSize = 128;

		public SM1() {
			super(algName, blockSize);
		}
	}

	public static class SM4 extends BlockCipher {
		private static final String algName = "SM4";
		private static final int blockSize = 128;

		public SM4() {
			super(algName, blockSize);
		}
	}

	/**
	 * 
	 * @param input
	 *            input byte array.
	 * @param inputOffset
	 *            start offset
	 * @param inputLen
	 *            length to process.
	 * @return result byte array.
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {

		// check input parameters.
		if (this.ivLength > 0)
			if (this.lastIv == null || this.lastIv.length != this.ivLength || this.ivParam == null)
				throw new RuntimeCryptoException("Cipher object not initialized for IV parameter.");

		if (this.lastData == null)
			this.lastData = new byte[0];

		// The total to process is the buffered bytes plus the new bytes.
		int length = this.lastData.length;

		// A null input finishes with only the buffered bytes.
		if (input == null) {
			input = new byte[0];
			inputOffset = 0;
			inputLen = 0;
		}

		// An offset past the array end returns null here, while the output-buffer form throws
		// ShortBufferException.
		if (input.length < inputOffset)
			return null;

		// A length running past the end of input is clamped to what is there. With 10 bytes,
		// offset 4 and inputLen 20, only 6 bytes are taken.
		if (input.length < inputOffset + inputLen)
			length += input.length - inputOffset;
		else
			length += inputLen;

		// catcat last data.
		byte[] opData = new byte[length];
		System.arraycopy(this.lastData, 0, opData, 0, this.lastData.length);
		System.arraycopy(input, inputOffset, opData, this.lastData.length, length - this.lastData.length);

		// The backend gets a copy, so it cannot change lastIv through this array.
		byte[] ivData = new byte[this.lastIv.length];
		System.arraycopy(this.lastIv, 0, ivData, 0, ivData.length);

		byte[] ret = null;
		// With nothing buffered and no new input, the HSM is called only for a padding block.
		// Otherwise an empty result comes back.
		if (opData.length == 0 && !this.padsEmptyData())
			ret = new byte[0];
		else {
			try {
				// The data is padded here with the mode chosen in engineSetPadding. Opmodes other
				// than ENCRYPT_MODE and DECRYPT_MODE leave ret null.
				switch (this.opMode) {
				case Cipher.ENCRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmEncrypt(key, modeName, paddingmode, opData, ivData);
					break;
				case Cipher.DECRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmDecrypt(key, modeName, paddingmode, opData, ivData);
					break;
				default:
					break;
				}
			} catch (TAException e) {
				// engineDoFinal cannot throw TAException, so backend errors become unchecked.
				throw new RuntimeCryptoException(e.getMessage());
			}
		}

		// reset lastiv to the IV given at init and drop lastData, so the cipher is used again as
		// engineInit left it.
		restart();

		return ret;
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a
	 * multiple-part operation. The data is encrypted or decrypted, depending on
	 * how this cipher was initialized. The first inputLen bytes in the input
	 * buffer, starting at inputOffset inclusive, and any input bytes that may
	 * have been buffered during a previous update operation, are processed,
	 * with padding (if requested) being applied. The result is stored in the
	 * output buffer, starting at outputOffset inclusive. If the output buffer
	 * is too small to hold the result, a ShortBufferException is thrown.
	 * Upon finishing, the buffered data is dropped and the IV is the one given at init again.
	 * 
	 * @param input
	 *            The input buffer
	 * @param inputOffset
	 *            The offset in input where the input starts
	 * @param inputLen
	 *            The input length
	 * @param output
	 *            The buffer for the result
	 * @param outputOffset
	 *            The offset in output where the result is stored
	 * @return The number of bytes stored in output
	 * @throws javax.crypto.ShortBufferException
	 * @throws javax.crypto.IllegalBlockSizeException
	 * @throws javax.crypto.BadPaddingException
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// check input parameters.
		if (this.ivLength > 0)
			if (this.lastIv == null || this.lastIv.length != this.ivLength || this.ivParam == null)
				throw new RuntimeCryptoException("Cipher object not initialized for IV parameter.");

		if (this.lastData == null)
			this.lastData = new byte[0];

		int length = this.lastData.length;

		if (input == null) {
			input = new byte[0];
			inputOffset = 0;
			inputLen = 0;
		}

		// An offset past the input array is reported as ShortBufferException.
		if (input.length < inputOffset)
			throw new ShortBufferException("input buffer too short.");

		if (input.length < inputOffset + inputLen)
			length += input.length - inputOffset;
		else
			length += inputLen;

		// catcat last data.
		byte[] opData = new byte[length];
		System.arraycopy(this.lastData, 0, opData, 0, this.lastData.length);
		System.arraycopy(input, inputOffset, opData, this.lastData.length, length - this.lastData.length);

		byte[] ivData = new byte[this.lastIv.length];
		System.arraycopy(this.lastIv, 0, ivData, 0, ivData.length);

		byte[] ret = null;
		if (opData.length == 0 && !this.padsEmptyData())
			ret = new byte[0];
		else {
			try {
				switch (this.opMode) {
				case Cipher.ENCRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmEncrypt(key, modeName, paddingmode, opData, ivData);
					break;
				case Cipher.DECRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmDecrypt(key, modeName, paddingmode, opData, ivData);
					break;
				default:
					break;
				}
			} catch (TAException e) {
				throw new RuntimeCryptoException(e.getMessage());
			}
		}

		// only copy acceptable data.
		if (output.length - outputOffset < ret.length)
			throw new ShortBufferException("output buffer too short, need [" + ret.length + "] bytes.");
		// This copy is reached only when the output fits. The reset follows it, so a
		// ShortBufferException above keeps the buffered data and IV for a retry with a larger
		// buffer.
		System.arraycopy(ret, 0, output, outputOffset, ret.length);
		// reset lastiv and lastData.
		restart();

		return ret.length;

	}

	@Override
	protected int engineGetBlockSize() {
		// The HSM block size for algName; it also sets how many bytes update holds back.
		return JCEProviderBase.getSymmBlocksize(algName);
	}

	@Override
	protected byte[] engineGetIV() {
		// The encoded IV, or null when none was given at init.
		return (ivParam != null) ? (ivParam.engineGetEncoded()) : null;
	}

	/**
	 * get correct output size for specific input length.
	 * 
	 * @param inputLen
	 *            input size.
	 * @return output size.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// The held bytes plus the input, plus a block for padding: at least what update or doFinal
		// can write.
		return this.lastData.length + inputLen + this.engineGetBlockSize();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Built once for each IV given at init and cached. It stays null when no IV was supplied,
		// as in ECB.
		if (engineParams == null) {
			if (ivParam != null) {

				try {
					engineParams = AlgorithmParameters.getInstance(algName, JCEHelper.getTaHsmProvider());
					engineParams.init(this.ivParam.engineGetEncoded());

				} catch (NoSuchAlgorithmException ex) {
					// Checked exceptions become unchecked because engineGetParameters declares
					// none.
					throw new RuntimeException(ex.toString());
				} catch (IOException ex) {
					throw new RuntimeException(ex.toString());
				}

			}
		}
		return engineParams;
	}

	@Override
	protected int engineGetKeySize(Key key) {
		// Key size in bits from the encoded length: a 16-byte key gives 128.
		return key.getEncoded().length * 8;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		this.opMode = opmode;

		// must be symmetrical keys.
		if (!(key instanceof TaSecretKey))
			throw new InvalidKeyException(
					"Key for algorithm " + key.getAlgorithm() + " not suitable for symmetric enryption.");

		// No IV is given here. In modes with ivLength > 0, update and doFinal then fail the IV check
		// unless an earlier init gave one, which is taken again. Bytes held by an unfinished
		// operation are dropped.
		this.key = (TaSecretKey) key;
		restart();

	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		this.opMode = opmode;

		// must be symmetrical keys.
		if (!(key instanceof TaSecretKey))
			throw new InvalidKeyException(
					"Key for algorithm " + key.getAlgorithm() + " not suitable for symmetric enryption.");
		this.key = (TaSecretKey) key;

		// support IvParameterSpec and IvAlgorithmParameters.
		if (params instanceof IvAlgorithmParameters)
			this.ivParam = (IvAlgorithmParameters) params;
		else {
			// A plain IvParameterSpec is wrapped in a new IvAlgorithmParameters. Any other type,
			// null included, is rejected.
			if (params instanceof IvParameterSpec) {
				this.ivParam = new IvAlgorithmParameters();

				try {
					this.ivParam.engineInit((IvParameterSpec) params);
				} catch (InvalidParameterSpecException e) {
					throw new InvalidAlgorithmParameterException(e);
				}
			} else
				throw new InvalidAlgorithmParameterException("Params for not suitable for symmetric encryption.");
		}

		// lastIv starts as the supplied IV. Its length must match the ivLength set by
		// engineSetMode, or every update and doFinal throws. Bytes held by an unfinished
		// operation are dropped, and so are the parameters built from an earlier IV.
		restart();
		this.engineParams = null;

	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		this.opMode = opmode;
		AlgorithmParameterSpec paramSpec = null;

		// must be symmetrical keys.
		if (!(key instanceof TaSecretKey))
			throw new InvalidKeyException(
					"Key for algorithm " + key.getAlgorithm() + " not suitable for symmetric enryption.");
		this.key = (TaSecretKey) key;

		// shall be IvParameterSpec.
		try {
			// Only parameters convertible to IvParameterSpec are accepted.
			paramSpec = params.getParameterSpec(IvParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
		}
		// The delegate repeats the key check and sets ivParam and lastIv. engineParams is assigned
		// after it returns, so engineGetParameters hands back the caller's object.
		this.engineInit(opmode, key, paramSpec, random);

		// set algorithmparam with the specified one.
		this.engineParams = params;
	}

	/**
	 * set underlying feedback mode. only support : "ECB", "CBC", "OFB", "CFB".
	 * else can't support.
	 * 
	 * @param mode
	 *            String
	 * @throws NoSuchAlgorithmException
	 *             if mode is not supported.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// The name is upper-cased, so "cbc" matches. The prefix tests accept a feedback size, as in
		// "OFB128"; it must be the block's, since the HSM feeds back whole blocks.
		this.modeName = mode.toUpperCase();

		// ECB needs no IV; the other modes need one of the algorithm's block size.
		if (modeName.equals("ECB"))
			ivLength = 0;
		else if (modeName.equals("CBC"))
			ivLength = JCEProviderBase.getSymmBlocksize(this.algName);
		else if (modeName.startsWith("OFB"))
			ivLength = JCEProviderBase.getSymmBlocksize(this.algName);
		else if (modeName.startsWith("CFB"))
			ivLength = JCEProviderBase.getSymmBlocksize(this.algName);
		else
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		if (modeName.length() > 3 && !modeName.substring(3).equals(String.valueOf(ivLength * 8)))
			throw new NoSuchAlgorithmException("can't support mode " + mode);

	}

	/**
	 * check a specific padding mode.
	 * 
	 * @param padding
	 *            padding mode name
	 * @throws NoSuchPaddingException
	 *             if padding is unknown.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// The backend returns its own padding name, or null for an unknown one. That name is what
		// doFinal passes to the HSM.
		this.paddingmode = JCEProviderBase.baseapi.checkSymmPadmod(padding);
		if (this.paddingmode == null)
			throw new NoSuchPaddingException("Padding " + padding + " unknown.");
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// check iv fields.
		if (this.ivLength > 0)
			if (this.lastIv == null || this.lastIv.length != this.ivLength || this.ivParam == null)
				throw new RuntimeCryptoException("Cipher object not initialized for IV parameter.");

		// check lastdata fields.
		if (lastData == null)
			lastData = new byte[0];

		int length = this.lastData.length;

		// The byte[] form of update returns null for an offset past the array end.
		if (input.length < inputOffset)
			return null;

		if (input.length < inputOffset + inputLen)
			length += input.length - inputOffset;
		else
			length += inputLen;

		// reserve space for lastData.
		int lastLength = this.keptLength(length);
		// Only whole blocks are processed now, and the remainder is kept in lastData for the next
		// call. With 5 bytes buffered, 30 new and a 16-byte block, 32 go to the HSM and 3 are
		// kept.
		length -= lastLength;
		if (length == 0) {
			keep(input, inputOffset, lastLength);
			return new byte[0];
		}
		// catcat last data.
		byte[] opData = new byte[length];
		System.arraycopy(this.lastData, 0, opData, 0, this.lastData.length);
		System.arraycopy(input, inputOffset, opData, this.lastData.length, length - this.lastData.length);

		byte[] kept = new byte[lastLength];
		byte[] ivData = new byte[this.ivLength];
		System.arraycopy(this.lastIv, 0, ivData, 0, ivData.length);

		System.arraycopy(input, inputOffset + length - this.lastData.length, kept, 0, lastLength);

		byte[] ret = null;
		if (opData.length == 0)
			ret = new byte[0];
		else {
			try {
				switch (this.opMode) {
				case Cipher.ENCRYPT_MODE:
					// NOPADDING because only whole blocks are sent here; padding is applied once,
					// in doFinal.
					ret = JCEProviderBase.baseapi.symmEncrypt(key, modeName, "NOPADDING", opData, ivData);
					break;
				case Cipher.DECRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmDecrypt(key, modeName, "NOPADDING", opData, ivData);
					break;
				default:
					break;
				}
			} catch (TAException e) {
				// engineUpdate declares no TAException, so backend errors become unchecked.
				throw new RuntimeException(e.getMessage());
			}
		}

		// This replaces the buffered tail.
		this.lastData = kept;
		this.lastIv = ivData;

		return ret;
	}

	/**
	 * Continues a multiple-part encryption or decryption operation. The data is
	 * encrypted or decrypted, depending on how this cipher was initialized. The
	 * first inputLen bytes in the input buffer, starting at inputOffset
	 * inclusive, are processed, and the result is stored in the output buffer,
	 * starting at outputOffset inclusive. If the output buffer is too small to
	 * hold the result, a ShortBufferException is thrown. Bytes that do not fill
	 * a whole block are kept for the next update or the final operation.
	 * 
	 * @param input
	 *            The input buffer
	 * @param inputOffset
	 *            The offset in input where the input starts
	 * @param inputLen
	 *            The input length
	 * @param output
	 *            The buffer for the result
	 * @param outputOffset
	 *            The offset in output where the result is stored
	 * @return The number of bytes stored in output
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		// check iv fields.
		if (this.ivLength > 0)
			if (this.lastIv == null || this.lastIv.length != this.ivLength || this.ivParam == null)
				throw new RuntimeCryptoException("Cipher object not initialized for IV parameter.");

		// check lastdata fields.
		if (lastData == null)
			lastData = new byte[0];

		int length = this.lastData.length;

		if (input.length < inputOffset)
			throw new ShortBufferException("input buffer too short.");

		if (input.length < inputOffset + inputLen)
			length += input.length - inputOffset;
		else
			length += inputLen;

		// reserve space for lastData.
		int lastLength = this.keptLength(length);
		length -= lastLength;

		// This check runs before the HSM call, against the whole-block length. A too-small output
		// fails here without changing buffered state.
		if (outputOffset + length > output.length)
			throw new ShortBufferException("input buffer too short.");
		if (length == 0) {
			keep(input, inputOffset, lastLength);
			return 0;
		}
		// catcat last data.
		byte[] opData = new byte[length];
		System.arraycopy(this.lastData, 0, opData, 0, this.lastData.length);
		System.arraycopy(input, inputOffset, opData, this.lastData.length, length - this.lastData.length);

		byte[] kept = new byte[lastLength];
		byte[] ivData = new byte[this.lastIv.length];
		System.arraycopy(this.lastIv, 0, ivData, 0, ivData.length);

		System.arraycopy(input, inputOffset + length - this.lastData.length, kept, 0, lastLength);

		// ret starts empty so the length checks below also work for opmodes that skip the HSM
		// call.
		byte[] ret = new byte[0];
		if (opData.length == 0)
			ret = new byte[0];
		else {
			try {
				switch (this.opMode) {
				case Cipher.ENCRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmEncrypt(key, modeName, "NOPADDING", opData, ivData);
					break;
				case Cipher.DECRYPT_MODE:
					ret = JCEProviderBase.baseapi.symmDecrypt(key, modeName, "NOPADDING", opData, ivData);
					break;
				default:
					break;
				}
			} catch (TAException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		// This second check uses the actual result length. The state is replaced only after it
		// passes, so a ShortBufferException leaves lastData and lastIv untouched.
		if (outputOffset + ret.length > output.length)
			throw new ShortBufferException("output buffer too short for input, need [" + ret.length + "] bytes.");

		// reserve for last data anyway.
		this.lastData = kept;
		this.lastIv = ivData;

		System.arraycopy(ret, 0, output, outputOffset, ret.length);

		return ret.length;
	}

	/**
	 * Starts the cipher again as init left it: from the IV given at init (none without one), with
	 * no bytes held.
	 */
	private void restart() {
		this.lastIv = (ivParam != null) ? ivParam.engineGetEncoded() : new byte[0];
		this.lastData = new byte[0];
	}

	/**
	 * How many of length bytes update keeps for the next call: those that fall short of a block,
	 * or, decrypting with padding, the last whole block, for doFinal to strip the padding. With PBOC
	 * 2.0 padding, whose length byte counts all the data, all of them go to doFinal.
	 */
	private int keptLength(int length) {
		if ("PBOC20ENCPADDING".equals(this.paddingmode))
			return length;
		int lastLength = length % this.engineGetBlockSize();
		if (lastLength == 0 && length > 0 && this.opMode == Cipher.DECRYPT_MODE && !"NOPADDING".equals(this.paddingmode))
			return this.engineGetBlockSize();
		return lastLength;
	}

	/**
	 * Whether doFinal sends empty data to the HSM: only to encrypt with a padding that adds a block
	 * to whole blocks, so that the padding block comes back. NoPadding, X9.19 (zeros) and PBOC 3.0
	 * add none.
	 */
	private boolean padsEmptyData() {
		return this.opMode == Cipher.ENCRYPT_MODE
				&& !Arrays.asList("NOPADDING", "X919PADDING", "PBOC30ENCPADDING").contains(this.paddingmode);
	}

	/**
	 * Keeps the held and the new bytes, none of which update sends to the HSM, for the next call.
	 */
	private void keep(byte[] input, int inputOffset, int lastLength) {
		byte[] kept = new byte[lastLength];
		System.arraycopy(this.lastData, 0, kept, 0, this.lastData.length);
		System.arraycopy(input, inputOffset, kept, this.lastData.length, lastLength - this.lastData.length);
		this.lastData = kept;
	}

}
