package cn.torbenia.IO;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * One pooled connection to an HSM: plain TCP, or TLS when the protocol is not "TCP"
 * (the protocol name, e.g. "TLSv1.2", names the SSLContext).
 */
public class TSocket {
	/** Provider of the TLS context; null uses the JDK's. */
	public static Provider pvd = null;
	/** Enabled cipher suites of a TLS socket, null for TCP. */
	public String[] tlsSuite = null;

	private Socket socket;
	/** false once an exchange failed or the heartbeat was not answered */
	private boolean status = true;

	public TSocket(String protocol, String cipherSuites, String host, int port, int connTimeout,
			int readTimeout, KeyManager[] km, TrustManager[] tm) throws TAException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), connTimeout);
			socket.setSoTimeout(readTimeout);
			if (protocol != null && !protocol.equalsIgnoreCase("TCP")) {
				SSLContext ctx = pvd == null ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, pvd);
				ctx.init(km, tm, null);
				SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(socket, host, port, true);
				if (cipherSuites != null && cipherSuites.trim().length() != 0) {
					ssl.setEnabledCipherSuites(cipherSuites.trim().split("\\s*,\\s*"));
				}
				ssl.startHandshake();
				tlsSuite = ssl.getEnabledCipherSuites();
				socket = ssl;
			}
		} catch (IOException e) {
			close();
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT, "Connect to <" + host + ":" + port + "> Failed.");
		} catch (GeneralSecurityException e) {
			close();
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_CONNECT, "TLS <" + protocol + "> to <" + host + ":" + port + "> Failed.");
		}
	}

	/**
	 * Writes one frame and reads one answer: the 2-byte big-endian length head and the bytes it
	 * counts, returned together with the head.
	 */
	public byte[] bufferSwap(byte[] buf) throws TAException {
		try {
			OutputStream os = getOutputStream();
			os.write(buf);
			os.flush();
			DataInputStream is = new DataInputStream(getInputStream());
			int len = is.readUnsignedShort();
			byte[] rsp = new byte[len + 2];
			rsp[0] = (byte) (len >> 8);
			rsp[1] = (byte) len;
			is.readFully(rsp, 2, len);
			return rsp;
		} catch (IOException e) {
			setInvalid();
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET, "Swap with <" + socket.getRemoteSocketAddress() + "> Failed.");
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public boolean getStatus() {
		return status;
	}

	/** Valid and still open. */
	public boolean isOK() {
		return status && !socket.isClosed();
	}

	public void setInvalid() {
		status = false;
	}

	public void setValid() {
		status = true;
	}

	public void close() {
		status = false;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String toString() {
		return "TSocket" + socket.getRemoteSocketAddress();
	}
}
