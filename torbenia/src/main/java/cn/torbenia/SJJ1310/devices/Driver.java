package cn.torbenia.SJJ1310.devices;

import cn.torbenia.duty.HsmDriver;
import cn.torbenia.exceptions.TAException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The SJJ1310 driver: frames are a 2-byte big-endian length of what follows, msgHead, the body,
 * msgTail. A request body is the 2-char command code and its fields, an answer body the response
 * code (2nd char of the command code + 1), the 2-digit error code ("00" = success) and its fields;
 * a field is 5 ASCII decimal digits of its byte length and the bytes.
 */
public class Driver extends HsmDriver {
	private static final String C_SERIAL = "NS";
	private static final String C_HEARTBEAT = "NH";

	/** Padding flags of the symmetric commands, by the names callers pass (any case). */
	public enum PaddingMode {
		PBOC_2_ENC(0x00, "PBOC2ENCPADDING", "PBOC20ENCPADDING"),
		ISO9797_1_M2(0x01, "PBOC2MACPADDING", "PBOC20MACPADDING", "ISO9797-1PADDING2", "ISO97971-2PADDING"),
		ISO9797_1_M1(0x02, "ANSIX919PADDING", "X919PADDING", "ISO97971PADDING1", "ISO97971-1PADDING"),
		ANSI_X9_23(0x03, "ISOX923PADDING", "X923PADDING"),
		PKCS_5(0x04, "PKCS5PADDING", "PKCS7PADDING"),
		NONE(0x05, "NOPADDING"),
		PBOC_3_ENC(0x0a, "PBOC3ENCPADDING", "PBOC30ENCPADDING");

		private final int value;
		private final String[] names;

		private PaddingMode(int value, String... names) {
			this.value = value;
			this.names = names;
		}

		public int getValue() {
			return value;
		}

		/** @return the mode of the name, null for an unknown name */
		public static PaddingMode getObject(String name) {
			for (PaddingMode m : values()) {
				for (String n : m.names) {
					if (n.equalsIgnoreCase(name)) {
						return m;
					}
				}
			}
			return null;
		}
	}

	public Driver() {
		super("SJJ1310", null);
	}

	@Override
	protected byte[] calcLengthHead(int bufl) {
		int len = msgHeadLength + bufl + msgTailLength;
		return new byte[] { (byte) (len >> 8), (byte) len };
	}

	@Override
	protected int parseRspLength(byte[] lenhead) throws TAException {
		int len = ((lenhead[0] & 0xff) << 8) | (lenhead[1] & 0xff);
		if (len < msgHeadLength + msgTailLength) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_FAILED, "Response length <%d> Invalid.", len);
		}
		return len;
	}

	@Override
	protected byte[] packageSendMsg(byte[] buf) {
		return getSendMsg(buf);
	}

	/** Strips the length head, the echoed msgHead and msgTail; returns the answer body. */
	@Override
	protected byte[] parseRspMsg(byte[] buf) throws TAException {
		int from = lengthHeadSize + msgHeadLength;
		int to = buf.length - msgTailLength;
		if (to < from || !Arrays.equals(Arrays.copyOfRange(buf, lengthHeadSize, from), Arrays.copyOf(msgHead, msgHeadLength))) {
			throw new TAException(cn.torbenia.common.ErrorCodes.FRMERR_FAILED, "Response head of HSM <%d> Invalid.", hsmNO);
		}
		return Arrays.copyOfRange(buf, from, to);
	}

	@Override
	protected byte[] packageGetSerial() {
		return C_SERIAL.getBytes(StandardCharsets.US_ASCII);
	}

	/** @return the first field of a successful answer, null otherwise */
	@Override
	protected String parseGetSerial(byte[] arr) {
		if (!isOK(C_SERIAL, arr) || arr.length < 9) {
			return null;
		}
		int len = Integer.parseInt(new String(arr, 4, 5, StandardCharsets.US_ASCII));
		return new String(arr, 9, len, StandardCharsets.UTF_8);
	}

	@Override
	protected byte[] packageHeartbeat() {
		return C_HEARTBEAT.getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	protected boolean parseHeartbeat(byte[] buf) {
		return isOK(C_HEARTBEAT, buf);
	}

	/** Whether the answer body carries the response code of cmd and error code "00". */
	private static boolean isOK(String cmd, byte[] rsp) {
		String ok = "" + cmd.charAt(0) + (char) (cmd.charAt(1) + 1) + "00";
		return rsp != null && rsp.length >= 4 && ok.equals(new String(rsp, 0, 4, StandardCharsets.US_ASCII));
	}
}
