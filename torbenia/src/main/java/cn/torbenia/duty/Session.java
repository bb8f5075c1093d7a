package cn.torbenia.duty;

import cn.torbenia.IO.TSocket;

import java.io.IOException;

/**
 * A socket taken from a device's pool for a caller's own use; HsmDriver.closeSession hands it back.
 */
public class Session {
	public TSocket socket;
	/** index of the device in Communication's list */
	public int hsmNO;

	/** @param hsm the device the socket belongs to */
	public Session(HsmDriver hsm, TSocket socket) throws IOException {
		this.socket = socket;
	}

	/** Drops the references; the socket itself goes back to the pool. */
	@Override
	public void finalize() {
		socket = null;
	}
}
