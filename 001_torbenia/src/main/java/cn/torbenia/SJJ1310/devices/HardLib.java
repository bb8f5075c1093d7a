package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.duty.Communication;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.naming.ConfigurationException;

/**
 * One method per HSM command: each checks its input, packs the command code and its fields,
 * swaps them with the HSM through {@link Communication} and unpacks the answer.
 * <pre>
 * request  = code(2) + fields
 * response = code(2) + error code(2, "00" = success) + fields
 * field    = length(4 ASCII decimal digits) + bytes
 * </pre>
 */
public class HardLib {
	private static final String MODEL = "SJJ1310";
	private static final String SUCCESS = "00";

	/* Command codes of the methods whose names carry none; the HSM stand-in answers the same codes. */
	static final String C_generateRandom = "TE";
	static final String C_getDeviceInfo = "NX";
	static final String C_getHsmFunctionState = "NQ";

	private Configuration conf;
	private Logger log;
	private Communication comm;

	private HardLib(Configuration conf, String pwd) throws TAException {
		this.conf = conf;
		this.log = Logger.getInstance(conf);
		try {
			this.comm = new Communication(MODEL, conf, log, pwd);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for loading the HSM configuration.");
		}
	}

	private static Configuration load(String conf) throws TAException {
		try {
			return Configuration.getInstance(conf, false);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for loading configuration <%s>.", conf);
		}
	}

	/**
	 * @param conf the configuration string <code>{[SECTION];key=value;...}</code> or an .ini file path
	 */
	public static HardLib getInstance(String conf) throws TAException {
		return new HardLib(load(conf), null);
	}

	/**
	 * @param pwd the key store password for TLS connections
	 */
	public static HardLib getInstance(String conf, String pwd) throws TAException {
		return new HardLib(load(conf), pwd);
	}

	public static HardLib getInstance(Configuration conf) throws TAException {
		return new HardLib(conf, null);
	}

	public static HardLib getInstance(Configuration conf, String pwd) throws TAException {
		return new HardLib(conf, pwd);
	}

	/** Reconnects to the devices of a new configuration. */
	public synchronized boolean updateConfigure(String config) throws TAException {
		Configuration c = load(config);
		try {
			comm.updateConfigure(MODEL, c, log);
		} catch (ConfigurationException e) {
			throw new TAException(e, "Failed for updating configuration <%s>.", config);
		}
		conf = c;
		return true;
	}

	/** Closes the connections to the devices. */
	@Override
	public void finalize() {
		comm.finalize();
	}

	public Logger getLogInstance() {
		return log;
	}

	/** Serial numbers of the configured devices, one a device. */
	public String[] getDeviceSerial() {
		return comm.getDeviceSerial();
	}

	/** Model, serial number and version of the device, one a line. */
	public String getDeviceInfo() throws TAException {
		return String.join(System.getProperty("line.separator"), strs(swap(C_getDeviceInfo)));
	}

	/** The device's function states: a header, then one entry a function. */
	public ArrayList<String> getHsmFunctionState() throws TAException {
		return new ArrayList<String>(Arrays.asList(strs(swap(C_getHsmFunctionState))));
	}

	/** <code>length</code> random bytes made by the device. */
	public byte[] generateRandom(int length) throws TAException {
		return swap(C_generateRandom, length)[0];
	}

	/**
	 * Packs a command, swaps it with the HSM and returns the answer's fields.
	 * A field is a number (decimal text), a char, a String (UTF-8), byte[] (raw), null (empty),
	 * or an array or collection: its count, then each element as a field.
	 */
	private byte[][] swap(String code, Object... fields) throws TAException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code.charAt(0));
		out.write(code.charAt(1));
		pack(out, fields);
		byte[] rsp = comm.buffSwap(out.toByteArray());
		String head = rsp == null || rsp.length < 4 ? "" : new String(rsp, 0, 4, StandardCharsets.US_ASCII);
		if (head.length() < 4 || head.charAt(0) != code.charAt(0) || head.charAt(1) != code.charAt(1) + 1) {
			throw new TAException(ErrorCodes.FRMERR_FAILED, "Invalid response <%s> of command <%s>.", head, code);
		}
		if (!SUCCESS.equals(head.substring(2))) {
			throw new TAException(new HsmError(head.substring(2)), "Command <%s> failed.", code);
		}
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for (int i = 4; i + 4 <= rsp.length;) {
			int len = Integer.parseInt(new String(rsp, i, 4, StandardCharsets.US_ASCII));
			list.add(Arrays.copyOfRange(rsp, i + 4, i + 4 + len));
			i += 4 + len;
		}
		return list.toArray(new byte[0][]);
	}

	private static void pack(ByteArrayOutputStream out, Object[] fields) {
		for (Object f : fields) {
			if (f instanceof Collection) {
				f = ((Collection<?>) f).toArray();
			}
			if (f instanceof Object[]) {
				Object[] a = (Object[]) f;
				pack(out, new Object[] { a.length });
				pack(out, a);
				continue;
			}
			byte[] b = f == null ? new byte[0] : f instanceof byte[] ? (byte[]) f
					: String.valueOf(f).getBytes(StandardCharsets.UTF_8);
			byte[] len = String.format("%04d", b.length).getBytes(StandardCharsets.US_ASCII);
			out.write(len, 0, len.length);
			out.write(b, 0, b.length);
		}
	}

	/** A field as text. */
	private static String str(byte[] f) {
		return new String(f, StandardCharsets.UTF_8);
	}

	/** All fields as text. */
	private static String[] strs(byte[][] f) {
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++) {
			s[i] = str(f[i]);
		}
		return s;
	}

	/** An error code the HSM answered; the code is its two decimal digits. */
	private static class HsmError implements ErrorCodesInf {
		private final String code;

		HsmError(String code) {
			this.code = code;
		}

		public int getCode() {
			try {
				return Integer.parseInt(code);
			} catch (NumberFormatException e) {
				return ErrorCodes.FRMERR_FAILED.getCode();
			}
		}

		@Override
		public String toString() {
			return "[HSM error " + code + "]";
		}
	}
}
