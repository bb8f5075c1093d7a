/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The fields of a request (read) or of an answer (written): each is 5 ASCII decimal digits of
 * its byte length, then the bytes. Text is UTF-8, numbers are decimal text.
 */
public class Fields {
	private final byte[] buf;
	private int pos;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Reads the fields of buf from pos on. */
	public Fields(byte[] buf, int pos) {
		this.buf = buf;
		this.pos = pos;
	}

	/** An empty answer to add fields to. */
	public Fields() {
		this(new byte[0], 0);
	}

	/** The next field; IllegalArgumentException when it is missing or malformed. */
	public byte[] next() {
		if (pos + 5 > buf.length) {
			throw new IllegalArgumentException("missing field at " + pos);
		}
		int len = Integer.parseInt(new String(buf, pos, 5, StandardCharsets.US_ASCII));
		if (len < 0 || pos + 5 + len > buf.length) {
			throw new IllegalArgumentException("field at " + pos + " runs past the end");
		}
		byte[] f = Arrays.copyOfRange(buf, pos + 5, pos + 5 + len);
		pos += 5 + len;
		return f;
	}

	public String nextText() {
		return new String(next(), StandardCharsets.UTF_8);
	}

	public int nextInt() {
		return Integer.parseInt(nextText().trim());
	}

	public Fields add(byte[] f) {
		byte[] len = String.format("%05d", f.length).getBytes(StandardCharsets.US_ASCII);
		out.write(len, 0, len.length);
		out.write(f, 0, f.length);
		return this;
	}

	public Fields add(String s) {
		return add(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The fields added so far. */
	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
