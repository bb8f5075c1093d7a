/*
 * Reads a named file from HSM storage as an InputStream. setRight fetches the whole file through
 * baseapi.fileRead into a Bytes buffer, and the read methods then consume that buffer. setRight
 * must be called before reading, and close drops the buffer.
 */
package cn.torbenia.hsm.io;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.kits.structures.Bytes;

import java.io.IOException;
import java.io.InputStream;

public class HsmStoreInputStream extends InputStream {

	private String name;
	private String password;
	private Bytes bytes;

	public HsmStoreInputStream(String name) {
		this.name = name;
	}

	public void setRight(String password) {
		this.password = password;
		try {
			byte[] ba = JCEProviderBase.baseapi.fileRead(name, this.password);
			bytes = new Bytes(ba);
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Bytes getBuff() {
		return this.bytes;
	}

	@Override
	public int read() throws IOException {

		if (bytes.remainLength() < 1)
			return -1;
		byte b = bytes.ReadByte();
		// Masks to 0..255, so a byte 0xFF returns 255 rather than -1, which would mean end of
		// stream.
		return ((int) b) & 0xff;
	}
	
	
	@Override
	public int read(byte[] buff, int offset, int len) throws IOException {
		if (bytes.remainLength() == 0)
			return -1;
		byte[] ba = bytes.ReadByteArray(len);
		int rlen = ba.length;
		System.arraycopy(ba, 0, buff, offset, rlen);
		return rlen;
	}
	
	@Override
	public int read(byte[] buff) throws IOException {
		return read(buff, 0, buff.length);
	}

	@Override
	public void close() {
		bytes = null;
	}
}
