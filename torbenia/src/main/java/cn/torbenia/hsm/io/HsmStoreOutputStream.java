/*
 * Writes a named file to HSM storage through an OutputStream. setRight creates the file with its
 * password, writes gather in an in-memory Bytes buffer, and flush sends the whole buffer with
 * baseapi.fileWrite. Nothing reaches the device until flush, and close only drops the buffer, so
 * flush must come before close.
 */
package cn.torbenia.hsm.io;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.kits.structures.Bytes;

import java.io.IOException;
import java.io.OutputStream;

public class HsmStoreOutputStream extends OutputStream {

	private Bytes bytes;
	private String name;
	private String password;

	public HsmStoreOutputStream(String name) {
		this.bytes = new Bytes();
		this.name = name;
	}

	public void setRight(String password) throws IOException {
		this.password = password;
		try {
			JCEProviderBase.baseapi.fileCreate(name, this.password);
		} catch (TAException e) {
			// an already existing file is not an error
			if (e.getErrorCode() == 0x11)
				;
			else
				throw new IOException(e.getMessage());
		}
	}

	public void flush() {
		byte[] buff = bytes.getBytes();
		try {
			JCEProviderBase.baseapi.fileWrite(name, password, buff);
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void close() {	
		bytes = null;
	}

	@Override
	public void write(int b) throws IOException {
		bytes.writeBytes(new byte[] { (byte) (b & 0xff) });
	}

	@Override
	public void write(byte[] buff, int offset, int len) throws IOException {
		// Rejects a range that runs past the end of buff; for example, length 10, offset 8 and len
		// 5 is refused.
		if (len > (buff.length - offset))
			throw new IOException("Invlaid length<" + buff.length
					+ "> of buff.");

		byte[] ba = new byte[len];
		System.arraycopy(buff, offset, ba, 0, len);
		bytes.writeBytes(ba);
	}

	@Override
	public void write(byte[] buff) {
		bytes.writeBytes(buff);
	}
}
