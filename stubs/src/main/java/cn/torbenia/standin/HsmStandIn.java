/*
 * The stand-in for the HSM (a device this machine lacks): it answers the SDK's commands over TCP
 * as the HSM would, doing each operation for real.
 */
package cn.torbenia.standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The HSM stand-in server on 127.0.0.1. A frame is a 2-byte big-endian length of what follows,
 * msgHead, the body, msgTail; head and tail have the lengths the stand-in was started with and are
 * echoed. A request body is the 2-char command code and its fields, an answer body the response
 * code (2nd char of the command code + 1), the 2-digit error code and, on success, its fields
 * (see {@link Fields}). Each connection gets its own thread and carries any number of requests.
 * <pre>
 * java -cp stubs/target/classes cn.torbenia.standin.HsmStandIn [port [headLength [tailLength]]]
 * </pre>
 */
public class HsmStandIn implements Closeable {
	public static final String MODEL = "SJJ1310";
	public static final String VERSION = "HSM stand-in 1.0.0";
	public static final int DEFAULT_PORT = 8018;
	/** error codes: success, malformed request, unknown command */
	public static final String OK = "00", ERR_INPUT = "15", ERR_UNKNOWN = "68";

	/** the commands by code */
	static final Map<String, Command> COMMANDS = new TreeMap<String, Command>();
	static {
		DeviceCommands.register(COMMANDS);
		KeyCommands.register(COMMANDS);
		DataCommands.register(COMMANDS);
		MacCommands.register(COMMANDS);
		PinCommands.register(COMMANDS);
		CardCommands.register(COMMANDS);
		EccCommands.register(COMMANDS);
		RsaCommands.register(COMMANDS);
		EnvelopeCommands.register(COMMANDS);
		Sm9Commands.register(COMMANDS);
		FileCommands.register(COMMANDS);
	}

	private final ServerSocket server;
	private final int headLength, tailLength;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	/** the LMK's key tables of this stand-in */
	final Keys keys = new Keys();

	private HsmStandIn(int port, int headLength, int tailLength) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.headLength = headLength;
		this.tailLength = tailLength;
	}

	/** Starts a stand-in without msgHead and msgTail; port 0 takes a free port. */
	public static HsmStandIn start(int port) throws IOException {
		return start(port, 0, 0);
	}

	/** Starts a stand-in whose frames carry a msgHead and msgTail of these lengths; port 0 takes a free port. */
	public static HsmStandIn start(int port, int headLength, int tailLength) throws IOException {
		HsmStandIn hsm = new HsmStandIn(port, headLength, tailLength);
		daemon(hsm::accept, "hsm-standin-" + hsm.getPort()).start();
		return hsm;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The stand-in's serial: its model and port. */
	public String getSerial() {
		return MODEL + "-STANDIN-" + getPort();
	}

	/** Stops listening and closes the open connections. */
	public void close() throws IOException {
		server.close();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				daemon(() -> serve(s), "hsm-standin-" + s.getRemoteSocketAddress()).start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("HSM stand-in: accept failed: " + e);
				}
			}
		}
	}

	/** Answers the frames of one connection until the client closes it. */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				if (frame.length < headLength + 2 + tailLength) {
					System.err.println("HSM stand-in: frame of " + frame.length + " bytes is too short, closing");
					return;
				}
				byte[] body = answer(Arrays.copyOfRange(frame, headLength, frame.length - tailLength));
				int len = headLength + body.length + tailLength;
				if (len > 0xFFFF) {
					body = Arrays.copyOf(body, 4);
					body[2] = (byte) ERR_INPUT.charAt(0);
					body[3] = (byte) ERR_INPUT.charAt(1);
					len = headLength + body.length + tailLength;
				}
				out.writeShort(len);
				out.write(frame, 0, headLength);
				out.write(body);
				out.write(frame, frame.length - tailLength, tailLength);
				out.flush();
			}
		} catch (EOFException | SocketException e) {
		} catch (IOException e) {
			System.err.println("HSM stand-in: " + e);
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The answer body to a request body. */
	byte[] answer(byte[] req) {
		String code = new String(req, 0, 2, StandardCharsets.ISO_8859_1);
		Command c = COMMANDS.get(code);
		Fields rsp = new Fields();
		String err;
		if (c == null) {
			err = ERR_UNKNOWN;
		} else {
			try {
				err = c.run(this, new Fields(req, 2), rsp);
			} catch (Keys.Refused e) {
				err = e.code;
			} catch (Exception e) {
				err = ERR_INPUT;
			}
		}
		byte[] f = OK.equals(err) ? rsp.toByteArray() : new byte[0];
		byte[] body = new byte[4 + f.length];
		body[0] = (byte) code.charAt(0);
		body[1] = (byte) (code.charAt(1) + 1);
		body[2] = (byte) err.charAt(0);
		body[3] = (byte) err.charAt(1);
		System.arraycopy(f, 0, body, 4, f.length);
		return body;
	}

	/** Arguments: port (default 8018), msgHead length (default 0), msgTail length (default 0). */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int head = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int tail = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		HsmStandIn hsm = start(port, head, tail);
		System.out.println("HSM stand-in " + hsm.getSerial() + " listening on 127.0.0.1:" + hsm.getPort());
		Thread.currentThread().join();
	}
}
