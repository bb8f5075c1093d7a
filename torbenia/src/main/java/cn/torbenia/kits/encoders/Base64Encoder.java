package cn.torbenia.kits.encoders;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64 decoding for callers that handle a bad input as an IOException.
 */
public class Base64Encoder {

	/**
	 * @throws IOException if data is not valid Base64
	 */
	public static byte[] decode(String data) throws IOException {
		try {
			return Base64.decode(data);
		} catch (RuntimeException e) {
			throw new IOException("Invalid Base64 data.", e);
		}
	}
}
