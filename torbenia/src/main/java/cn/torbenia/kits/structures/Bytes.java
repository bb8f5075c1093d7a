package cn.torbenia.kits.structures;

/**
 * A growable byte buffer that is written at its end and read from its start. Reads advance a read
 * position; writes never move it, and getBytes() always gives everything written.
 */
public class Bytes {

	private byte[] buff = new byte[64];
	private int length = 0;
	private int position = 0;

	public Bytes() {
	}

	/** @param data initial content to read; null gives an empty buffer */
	public Bytes(byte[] data) {
		writeBytes(data);
	}

	/** Appends data; null is ignored. */
	public Bytes writeBytes(byte[] data) {
		if (data == null)
			return this;
		if (length + data.length > buff.length) {
			byte[] b = new byte[Math.max(buff.length * 2, length + data.length)];
			System.arraycopy(buff, 0, b, 0, length);
			buff = b;
		}
		System.arraycopy(data, 0, buff, length, data.length);
		length += data.length;
		return this;
	}

	public Bytes write8bit(byte b) {
		return writeBytes(new byte[] { b });
	}

	/** Appends each array in turn, skipping nulls; with none given, nothing changes. */
	public Bytes appendBuffer(byte[]... buffers) {
		for (byte[] b : buffers)
			writeBytes(b);
		return this;
	}

	/** @return the next unread byte; throws IndexOutOfBoundsException if none is left */
	public byte ReadByte() {
		if (position >= length)
			throw new IndexOutOfBoundsException("No byte left to read.");
		return buff[position++];
	}

	/** @return the next len unread bytes, or fewer if fewer are left */
	public byte[] ReadByteArray(int len) {
		len = Math.max(0, Math.min(len, remainLength()));
		byte[] b = new byte[len];
		System.arraycopy(buff, position, b, 0, len);
		position += len;
		return b;
	}

	/** @return all unread bytes */
	public byte[] ReadByteArray() {
		return ReadByteArray(remainLength());
	}

	public int remainLength() {
		return length - position;
	}

	/** @return a copy of everything written, read or not */
	public byte[] getBytes() {
		byte[] b = new byte[length];
		System.arraycopy(buff, 0, b, 0, length);
		return b;
	}
}
