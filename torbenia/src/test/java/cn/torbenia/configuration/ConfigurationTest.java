package cn.torbenia.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import javax.naming.ConfigurationException;

import org.junit.Test;

public class ConfigurationTest {
	private static void check(Configuration c) throws ConfigurationException {
		// section names lose their blanks and are matched in upper case, keys in lower case
		assertEquals("SJJ1310", c.getValue("HOST1", "hsmModel"));
		assertEquals("SJJ1310", c.getValue("Host1", "hsmModel"));
		assertEquals(8018, c.getValueInt("HOST1", "port"));
		assertEquals(10, c.getValueInt("HOST1", "linkNum", 10));
		assertEquals("dflt", c.getValue("HOST1", "none", "dflt"));
		try {
			c.getValue("HOST1", "none");
			fail("a missing key must throw");
		} catch (ConfigurationException e) {
		}
	}

	@Test
	public void readsInlineString() throws Exception {
		check(new Configuration("{[LOGGER];logsw=error;[HOST 1];hsmModel=SJJ1310;port=8018;}"));
	}

	@Test
	public void readsIniFile() throws Exception {
		File f = File.createTempFile("hsm", ".ini");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("# comment\n[LOGGER]\nlogsw = error\n\n[HOST 1]\nhsmModel=SJJ1310\nport=8018\n");
		}
		// read without the modification check, whose one time for all files would then pass over the
		// provider's older tassjce.ini in this test run
		check(new Configuration(f.getPath(), false));
	}

	@Test
	public void singletonOutlivesACollectedFailedInstance() throws Exception {
		Configuration c = Configuration.getInstance("{[HOST 1];hsmModel=SJJ1310;port=8018;}");
		// a missing file fails to load, and getInstance keeps the singleton
		assertSame(c, Configuration.getInstance("/no/such.ini"));
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
		}
		assertSame(c, Configuration.getInstance("/no/such.ini"));
	}
}
