package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import cn.torbenia.exceptions.TAException;

public class HardLibTest {
	static String host(int n, int port) {
		return "[HOST " + n + "];hsmModel=SJJ1310;host=127.0.0.1;port=" + port + ";linkNum=-2;timeout=3;";
	}

	static String config(int port) {
		return "{[LOGGER];logsw=error;logPath=./target/talogs/;" + host(1, port) + "}";
	}

	@Test(timeout = 20000)
	public void refusedHostEndsInTAException() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try {
			HardLib.getInstance(config(port));
			fail("a refused host must fail");
		} catch (TAException e) {
		}
	}
}
