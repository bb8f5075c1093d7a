package cn.torbenia.kits;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between the forms data takes: bytes, hex text, integers, Base64 certificates.
 */
public class Forms {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return data as uppercase hex, e.g. {0x1a, 0x02} gives "1A02"; null for null
	 */
	public static String byteToHexString(byte[] data) {
		if (data == null)
			return null;
		return byteToHexString(data, data.length);
	}

	/**
	 * @return the first len bytes of data as uppercase hex, e.g. a check value of 4 bytes gives 8
	 *         characters; null if data is null or shorter than len
	 */
	public static String byteToHexString(byte[] data, int len) {
		if (data == null || len < 0 || len > data.length)
			return null;
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		return sb.toString();
	}

	/**
	 * @param hex hex text of even length, either case
	 * @return its bytes; null for null
	 * @throws IllegalArgumentException if hex has odd length or a non-hex character
	 */
	public static byte[] hexStringToByte(String hex) {
		if (hex == null)
			return null;
		if (hex.length() % 2 != 0 || (hex.length() > 0 && !isHexadecimal(hex)))
			throw new IllegalArgumentException("Invalid hex string <" + hex + ">.");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Same as hexStringToByte. */
	public static byte[] hexStringToByteArray(String hex) {
		return hexStringToByte(hex);
	}

	/** @return true if s is not empty and holds only 0-9, a-f, A-F */
	public static boolean isHexadecimal(String s) {
		return s != null && s.matches("[0-9a-fA-F]+");
	}

	/** @return n as 4 bytes, big-endian (network order) */
	public static byte[] int2bytes(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/** @return the big-endian value of b, the inverse of int2bytes for 4 bytes */
	public static int bytes2int(byte[] b) {
		int n = 0;
		for (byte x : b)
			n = (n << 8) | (x & 0xff);
		return n;
	}

	/**
	 * @return a[aOff..aOff+aLen) XOR b[bOff..bOff+bLen), as long as the shorter range
	 */
	public static byte[] bytesXor(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
		byte[] r = new byte[Math.min(aLen, bLen)];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (a[aOff + i] ^ b[bOff + i]);
		return r;
	}

	/**
	 * @return a XOR b
	 * @throws TAException if either is null or their lengths differ
	 */
	public static byte[] XOR(byte[] a, byte[] b) throws TAException {
		if (a == null || b == null || a.length != b.length)
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Operands of XOR differ in length.");
		return bytesXor(a, 0, a.length, b, 0, b.length);
	}

	/**
	 * @param cert a certificate as Base64 text, with or without the PEM BEGIN/END lines
	 * @return the DER certificate
	 */
	public static byte[] base64CertToDerCert(byte[] cert) {
		String s = new String(cert, StandardCharsets.US_ASCII).replaceAll("-----[A-Z0-9 ]*-----", "");
		return Base64.decode(s);
	}

	/** Prints a line to standard output, formatted by String.format when args are given. */
	public static void printInfo(String format, Object... args) {
		System.out.println(args.length == 0 ? format : String.format(format, args));
	}
}
