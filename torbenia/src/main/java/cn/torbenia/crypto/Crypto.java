/*
 * Encrypts and decrypts with AES or SM4 through Bouncy Castle engines. ECB mode drives the raw
 * engine one block at a time; CBC mode goes through a CBCBlockCipher. The byte-array methods work
 * in place on the caller's array and require its length to be a multiple of the block size. The
 * String methods add their own padding (one -128 byte followed by zeros), encrypt, and
 * Base64-encode; their decrypt counterparts reverse these steps. Both engines and the cipher
 * wrapper are static and shared, which is why every encrypt and decrypt method is synchronized.
 */
package cn.torbenia.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import cn.torbenia.kits.encoders.Base64Encoder;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;

import javax.crypto.ShortBufferException;

/**
 * 使用AES、SM4算法以ECB或CBC模式进行加解密运算的类
 */
public class Crypto {
	/**
	 * Every ECB method reassigns it; it is used only to key the shared engine and to report its
	 * block size.
	 */
	private static BufferedBlockCipher cipher;
	/**
	 * One engine per algorithm is reused by all calls; each call rekeys it through init before
	 * processing.
	 */
	private static AESEngine AES = new AESEngine();
	private static SM4Engine SM4 = new SM4Engine();

	/**
	 * 使用AES算法以ECB模式加密，数据在原数组上被替换
	 * @return 返回加密后的数据数组
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] encryptWithAES(byte[] data, byte[] key) throws ShortBufferException {
		cipher = new BufferedBlockCipher(AES);
		// BufferedBlockCipher.init passes the direction and key on to the wrapped engine, which
		// keys AES for the processBlock calls below; the wrapper itself never processes any data.
		cipher.init(true, new KeyParameter(key));
		// Example: 32 bytes pass as two 16-byte blocks, while 33 bytes are rejected before
		// anything is changed.
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			// Each block is encrypted on its own and overwritten in place, so the returned array
			// is the same object as data.
			AES.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}

	/**
	 * Mirrors the ECB encrypt, with init(false) selecting decryption; the input array is
	 * overwritten with plaintext.
	 */
	public synchronized static byte[] decryptWithAES(byte[] data, byte[] key) throws ShortBufferException {
		cipher = new BufferedBlockCipher(AES);
		cipher.init(false, new KeyParameter(key));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			AES.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}

	public synchronized static String encryptWithAES(String data, byte[] key) {
		cipher = new BufferedBlockCipher(AES);
		cipher.init(true, new KeyParameter(key));

		// getBytes uses the platform default charset, and so does new String on the decrypt side,
		// so both ends must share that default.
		byte[] cipherData = data.getBytes();
		int off = 0;
		int blockSize = cipher.getBlockSize();
		
		// 明文处理，填充的第一个字节为-128，其余为0
		int paddingOctet = blockSize - (cipherData.length % blockSize );
		byte[] padData = { -128 };	
		if (paddingOctet == 1) {
			// 一个八位字节，则原文最后一个字节等于-128
			byte[] newData = new byte[cipherData.length + padData.length];
			System.arraycopy(cipherData, 0, newData, 0, cipherData.length);
			System.arraycopy(padData, 0, newData, cipherData.length, padData.length);
			//在最后面补上-128
			cipherData = newData; // 替换就旧
		}
		else {
			// 多于一个八位字节，则第一个字节为-128，后面的字节全为0
			// 字节填充	
			byte[] padDataSec = new byte[paddingOctet-1];
			// 系统将默认初始化
			byte[] newData = new byte[cipherData.length + paddingOctet];
			System.arraycopy(cipherData, 0, newData, 0, cipherData.length);
			System.arraycopy(padData, 0, newData, cipherData.length, padData.length);
			System.arraycopy(padDataSec, 0, newData, cipherData.length + padData.length, padDataSec.length);
			cipherData = newData; // 替换就旧
		}
		//加密
		do {
			AES.processBlock(cipherData, off, cipherData, off);
			off += cipher.getBlockSize();
		} while (cipherData.length - off >= cipher.getBlockSize());
		
		// The output is the Base64 text of the whole padded ciphertext, so its decoded length is a
		// multiple of the block size.
		return new String(Base64.encode(cipherData));
	}

	public synchronized static String decryptWithAES(String data, byte[] key) throws IOException {
		byte[] cipherdata = Base64Encoder.decode(data);
		byte[] plaindata = null;

		cipher = new BufferedBlockCipher(AES);
		cipher.init(false, new KeyParameter(key));
		int off = 0;
		do {
			AES.processBlock(cipherdata, off, cipherdata, off);
			off += cipher.getBlockSize();
		} while (cipherdata.length - off >= cipher.getBlockSize());
		
		// Decryption works in place on the decoded buffer; a new array is made only when the
		// padding is cut off.
		plaindata = cipherdata; // 替换就旧
		
		// 去除填充，填充的第一个字节为-128，其余为0
		for(int i=plaindata.length-1; i>=0; i--){
			//从末尾找到第一个-128，截去它及其后的所有字节
			if(plaindata[i] == -128){
				// For a 5-byte message in one 16-byte block, the -128 sits at index 5, so the
				// first 5 bytes are kept; if no -128 is found, the whole buffer is returned.
				byte[] oldData = new byte[i];
				System.arraycopy(plaindata, 0, oldData, 0, oldData.length);
				plaindata = oldData;
				break;
			}
		}
		
		return new String(plaindata);
	}

	/**
	 * 使用SM4算法以ECB模式加密，数据在原数组上被替换
	 * @return 返回加密后的数据数组
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] encryptWithSM4(byte[] data, byte[] key) throws ShortBufferException {
		// Same in-place ECB loop as the AES byte-array variant, using the shared SM4 engine.
		cipher = new BufferedBlockCipher(SM4);
		cipher.init(true, new KeyParameter(key));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			SM4.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}

	public synchronized static byte[] decryptWithSM4(byte[] data, byte[] key) throws ShortBufferException {
		cipher = new BufferedBlockCipher(SM4);
		cipher.init(false, new KeyParameter(key));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			SM4.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}

	/**
	 * Same padding, encryption and Base64 steps as the AES String variant, driven by the SM4
	 * engine.
	 */
	public synchronized static String encryptWithSM4(String data, byte[] key) {
		cipher = new BufferedBlockCipher(SM4);
		cipher.init(true, new KeyParameter(key));

		byte[] cipherData = data.getBytes();
		int blockSize = cipher.getBlockSize();
		
		// 明文处理，填充的第一个字节为-128，其余为0
		int paddingOctet = blockSize - (cipherData.length % blockSize );
		byte[] padData = { -128 };	
		if (paddingOctet == 1) {
			// 一个八位字节，则原文最后一个字节等于-128
			byte[] newData = new byte[cipherData.length + padData.length];
			System.arraycopy(cipherData, 0, newData, 0, cipherData.length);
			System.arraycopy(padData, 0, newData, cipherData.length, padData.length);
			//在最后面补上-128
			cipherData = newData; // 替换就旧
		}
		else {
			// 多于一个八位字节，则第一个字节为-128，后面的字节全为0
			// 字节填充	
			byte[] padDataSec = new byte[paddingOctet-1];
			// 系统将默认初始化
			byte[] newData = new byte[cipherData.length + paddingOctet];
			System.arraycopy(cipherData, 0, newData, 0, cipherData.length);
			System.arraycopy(padData, 0, newData, cipherData.length, padData.length);
			System.arraycopy(padDataSec, 0, newData, cipherData.length + padData.length, padDataSec.length);
			cipherData = newData; // 替换就旧
		}
		
		//加密
		int off = 0;
		do {
			SM4.processBlock(cipherData, off, cipherData, off);
			off += cipher.getBlockSize();
		} while (cipherData.length - off >= cipher.getBlockSize());
		
		return new String(Base64.encode(cipherData));
	}

	/**
	 * Same steps as the AES String decrypt, using the SM4 engine; the padding is found the same
	 * way.
	 */
	public synchronized static String decryptWithSM4(String data, byte[] key) throws IOException {
		byte[] cipherdata = Base64Encoder.decode(data);
		byte[] plaindata = null;

		cipher = new BufferedBlockCipher(SM4);
		cipher.init(false, new KeyParameter(key));
		int off = 0;
		do {
			SM4.processBlock(cipherdata, off, cipherdata, off);
			off += cipher.getBlockSize();
		} while (cipherdata.length - off >= cipher.getBlockSize());
		
		plaindata = cipherdata; // 替换就旧

		// 去除填充，填充的第一个字节为-128，其余为0
		for(int i=plaindata.length-1; i>=0; i--){
			//从末尾找到第一个-128，截去它及其后的所有字节
			if(plaindata[i] == -128){
				byte[] oldData = new byte[i];
				System.arraycopy(plaindata, 0, oldData, 0, oldData.length);
				plaindata = oldData;
				break;
			}
		}

		return new String(plaindata);
	}

	/**
	 * Demonstration run of the ECB loop over 50 bytes. Its loop test uses > rather than >=, so
	 * with 16-byte blocks it processes offsets 0, 16 and 32, then stops at 48 and leaves the last
	 * 2 bytes untouched.
	 */
	public static void main(String[] args) {
		byte[] key = new byte[16];

		// 填入明文并加密
		cipher = new BufferedBlockCipher(AES);
		cipher.init(true, new KeyParameter(key));
		byte[] data = new byte[50];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		int off = 0;
		do {
			AES.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off > cipher.getBlockSize());

		// 解密
		cipher.init(false, new KeyParameter(key));
		off = 0;
		do {
			AES.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off > cipher.getBlockSize());
	}
	

	/**
	 * 使用AES算法以CBC模式加密
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] encryptWithAES(byte[] data, byte[] key,byte[] IV) throws ShortBufferException {
		// This local variable shadows the static cipher field; CBCBlockCipher holds the chaining
		// state, so blocks must pass through it in order from offset 0.
		CBCBlockCipher cipher = new CBCBlockCipher(AES);
		// The IV is passed together with the key; Bouncy Castle's CBC init rejects an IV whose
		// length differs from the block size.
		cipher.init(true, new ParametersWithIV(new KeyParameter(key), IV));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			// Each ciphertext block depends on the one before it; overwriting in place works
			// because CBC keeps its own copy of the previous block.
			cipher.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}
	
	/**
	 * 使用AES算法以CBC模式解密
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] decryptWithAES(byte[] data, byte[] key, byte[] IV) throws ShortBufferException {
		CBCBlockCipher cipher = new CBCBlockCipher(AES);
		// Decryption needs the same key and IV used to encrypt; each plaintext block is recovered
		// from its own ciphertext block and the previous one.
		cipher.init(false, new ParametersWithIV(new KeyParameter(key), IV));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			cipher.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}
	
	/**
	 * 使用SM4算法以CBC模式加密
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] encryptWithSM4(byte[] data, byte[] key, byte[] IV) throws ShortBufferException {
		// Same CBC flow as the AES variant, over the SM4 engine; the ECB methods share this
		// engine, and init rekeys it on each call.
		CBCBlockCipher cipher = new CBCBlockCipher(SM4);
		cipher.init(true, new ParametersWithIV(new KeyParameter(key), IV));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			cipher.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}

	/**
	 * 使用SM4算法以CBC模式解密
	 * @throws ShortBufferException
	 */
	public synchronized static byte[] decryptWithSM4(byte[] data, byte[] key, byte[] IV) throws ShortBufferException {
		// CBC decryption with SM4, mirroring the AES variant; the data is overwritten in place and
		// returned.
		CBCBlockCipher cipher = new CBCBlockCipher(SM4);
		cipher.init(false, new ParametersWithIV(new KeyParameter(key), IV));
		if (data.length % cipher.getBlockSize() != 0)
			throw new DataLengthException("data not block size aligned");
		int off = 0;
		do {
			cipher.processBlock(data, off, data, off);
			off += cipher.getBlockSize();
		} while (data.length - off >= cipher.getBlockSize());

		return data;
	}
}
