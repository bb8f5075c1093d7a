package cn.torbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.hsmGeneralFinance.hsmGeneralFinance;
import cn.torbenia.standin.HsmStandIn;

/**
 * One HSM stand-in for every test of the run: hsmGeneralFinance is a singleton, so all test classes
 * share it and this stand-in's key tables.
 */
public class TestHsm {
	private static HsmStandIn hsm;

	public static synchronized HsmStandIn hsm() throws IOException {
		if (hsm == null) {
			hsm = HsmStandIn.start(0);
		}
		return hsm;
	}

	public static String config() throws IOException {
		return "{[LOGGER];logsw=error;logPath=./target/talogs/;[HOST 1];hsmModel=SJJ1310;host=127.0.0.1;port="
				+ hsm().getPort() + ";linkNum=-2;timeout=3;}";
	}

	/** hsmGeneralFinance, pointed at the shared stand-in. */
	public static hsmGeneralFinance api() throws IOException, TAException {
		hsmGeneralFinance api = hsmGeneralFinance.getInstance(config());
		api.updateConfigure(config());
		return api;
	}

	/** A call to the SDK. */
	public interface Call {
		void run() throws Exception;
	}

	/** Asserts that the call ends in a TAException of this error code. */
	public static void refused(int code, Call call) throws Exception {
		try {
			call.run();
			fail("no error " + code);
		} catch (TAException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
