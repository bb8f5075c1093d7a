package cn.torbenia.SJJ1310.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.standin.HsmStandIn;

public class HardLibTest {
	static HsmStandIn hsm1, hsm2;

	static String host(int n, int port) {
		return "[HOST " + n + "];hsmModel=SJJ1310;host=127.0.0.1;port=" + port + ";linkNum=-2;timeout=3;";
	}

	static String config(int port) {
		return "{[LOGGER];logsw=error;logPath=./target/talogs/;" + host(1, port) + "}";
	}

	@BeforeClass
	public static void start() throws Exception {
		hsm1 = HsmStandIn.start(0);
		hsm2 = HsmStandIn.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		hsm1.close();
		hsm2.close();
	}

	@Test
	public void connectsFromStringAndIniFileAndReadsDevice() throws Exception {
		HardLib lib = HardLib.getInstance(config(hsm1.getPort()));
		assertArrayEquals(new String[] { hsm1.getSerial() }, lib.getDeviceSerial());
		assertTrue(lib.getDeviceInfo().contains(hsm1.getSerial()));
		lib.finalize();

		File ini = File.createTempFile("hsm", ".ini");
		ini.deleteOnExit();
		try (FileWriter w = new FileWriter(ini)) {
			w.write(config(hsm2.getPort()).replaceAll("[{};]", "\n"));
		}
		lib = HardLib.getInstance(ini.getPath());
		assertArrayEquals(new String[] { hsm2.getSerial() }, lib.getDeviceSerial());
		lib.finalize();
	}

	@Test
	public void twoHostsAreBothUsedAndUpdateConfigureSwitches() throws Exception {
		HardLib lib = HardLib.getInstance("{[LOGGER];logsw=error;logPath=./target/talogs/;"
				+ host(1, hsm1.getPort()) + host(2, hsm2.getPort()) + "}");
		assertEquals(Arrays.asList(hsm1.getSerial(), hsm2.getSerial()), Arrays.asList(lib.getDeviceSerial()));
		lib.updateConfigure(config(hsm2.getPort()));
		assertArrayEquals(new String[] { hsm2.getSerial() }, lib.getDeviceSerial());
		lib.finalize();
	}

	@Test
	public void randomHasTheAskedLengthAndDiffers() throws Exception {
		HardLib lib = HardLib.getInstance(config(hsm1.getPort()));
		byte[] a = lib.generateRandom(16);
		assertEquals(16, a.length);
		assertFalse(Arrays.equals(a, lib.generateRandom(16)));
		assertEquals(0, lib.generateRandom(0).length);
		lib.finalize();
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

	@Test
	public void hsmErrorCodeBecomesTAException() throws Exception {
		HardLib lib = HardLib.getInstance(config(hsm1.getPort()));
		try {
			lib.generateRandom(-1);
			fail("a negative length must fail");
		} catch (TAException e) {
			assertEquals(15, e.getErrorCode());
		}
		try {
			Method swap = HardLib.class.getDeclaredMethod("swap", String.class, Object[].class);
			swap.setAccessible(true);
			swap.invoke(lib, "ZZ", new Object[0]);
			fail("a command the stand-in does not know must fail");
		} catch (InvocationTargetException e) {
			assertEquals(68, ((TAException) e.getCause()).getErrorCode());
		}
		lib.finalize();
	}
}
