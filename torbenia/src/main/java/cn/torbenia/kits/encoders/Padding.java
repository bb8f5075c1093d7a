package cn.torbenia.kits.encoders;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;

import java.util.Arrays;

/**
 * Block paddings and their removal. blockSize is in bytes; null data counts as empty.
 */
public class Padding {

	/**
	 * PBOC encryption padding: the length byte Ld, the data, then 0x80 and 0x00 up to a whole
	 * number of blocks (a full block 80 00 .. when Ld||data already fills its last block).
	 * 
	 * @throws TAException if data is longer than 255 bytes, which Ld cannot hold
	 */
	public static byte[] PBOCEncPadding(byte[] data, int blockSize) throws TAException {
		data = nonNull(data);
		if (data.length > 0xff)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data <%d> over 255.", data.length);
		byte[] ld = new byte[data.length + 1];
		ld[0] = (byte) data.length;
		System.arraycopy(data, 0, ld, 1, data.length);
		return ISO9797PaddingMethod2(ld, blockSize);
	}

	/** @return the data of a PBOCEncPadding block, the Ld bytes after the length byte */
	public static byte[] PBOCEncUnPadding(byte[] data, int blockSize) throws TAException {
		data = nonNull(data);
		if (data.length == 0 || (data[0] & 0xff) > data.length - 1)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "Invalid PBOC padding.");
		return Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xff));
	}

	/** ISO/IEC 9797-1 method 1: 0x00 up to a whole, non-zero number of blocks. */
	public static byte[] ISO9797PaddingMethod1(byte[] data, int blockSize) {
		data = nonNull(data);
		int n = data.length == 0 ? blockSize : (data.length + blockSize - 1) / blockSize * blockSize;
		return Arrays.copyOf(data, n);
	}

	/** Removes the trailing 0x00 bytes; a zero the data itself ended with goes too. */
	public static byte[] ISO9797UnPaddingMethod1(byte[] data, int blockSize) {
		data = nonNull(data);
		int n = data.length;
		while (n > 0 && data[n - 1] == 0)
			n--;
		return Arrays.copyOf(data, n);
	}

	/** ISO/IEC 9797-1 method 2: 0x80, then 0x00 up to a whole number of blocks. */
	public static byte[] ISO9797PaddingMethod2(byte[] data, int blockSize) {
		data = nonNull(data);
		byte[] b = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
		b[data.length] = (byte) 0x80;
		return b;
	}

	/** Removes the trailing 0x00 bytes and the 0x80 before them. */
	public static byte[] ISO9797UnPaddingMethod2(byte[] data, int blockSize) throws TAException {
		data = nonNull(data);
		int n = data.length;
		while (n > 0 && data[n - 1] == 0)
			n--;
		if (n == 0 || data[n - 1] != (byte) 0x80)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "Invalid ISO9797 method 2 padding.");
		return Arrays.copyOf(data, n - 1);
	}

	/** ANSI X9.23: 0x00, then a last byte counting the padding bytes (1 to blockSize). */
	public static byte[] ANSIX923Padding(byte[] data, int blockSize) {
		data = nonNull(data);
		int pad = blockSize - data.length % blockSize;
		byte[] b = Arrays.copyOf(data, data.length + pad);
		b[b.length - 1] = (byte) pad;
		return b;
	}

	/** Removes as many bytes as the last byte counts. */
	public static byte[] ANSIX923UnPadding(byte[] data, int blockSize) throws TAException {
		data = nonNull(data);
		int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
		if (pad < 1 || pad > blockSize || pad > data.length)
			throw new TAException(ErrorCodes.FRMERR_CHECK, "Invalid ANSI X9.23 padding.");
		return Arrays.copyOf(data, data.length - pad);
	}

	private static byte[] nonNull(byte[] data) {
		return data == null ? new byte[0] : data;
	}
}
