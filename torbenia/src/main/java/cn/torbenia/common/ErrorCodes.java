package cn.torbenia.common;

import cn.torbenia.common.inf.ErrorCodesInf;

/**
 * Error codes raised by the SDK itself, as opposed to the 2-digit codes the HSM answers. They are
 * negative so the two never meet: -1xx general, -2xx parameters, -3xx configuration, -4xx socket.
 */
public enum ErrorCodes implements ErrorCodesInf {
	FRMERR_UNKNOWN(-100, "Unknown error"),
	FRMERR_FAILED(-101, "Operation failed"),
	FRMERR_UNINITIALIZED(-102, "Not initialized"),
	FRMERR_MEM_NULL(-103, "Null memory"),
	FRMERR_CHECK(-104, "Check failed"),
	FRMERR_PARAMETER(-200, "Invalid parameter"),
	FRMERR_PARAMETER_NULL(-201, "Null parameter"),
	FRMERR_PARAMETER_LENGTH(-202, "Invalid parameter length"),
	FRMERR_PARAMETER_VALUE(-203, "Invalid parameter value"),
	FRMERR_ALGORITHM_INVALID(-204, "Invalid algorithm"),
	FRMERR_CONFIG_PARAMETER(-300, "Invalid configuration parameter"),
	FRMERR_CONFIG_INFO_NULL(-301, "Missing configuration"),
	FRMERR_DEVMODEL_INVALID(-302, "Invalid device model"),
	FRMERR_SOCKET(-400, "Socket error"),
	FRMERR_SOCKET_CONNECT(-401, "Socket connect failed"),
	FRMERR_SOCKET_SERVERPORT(-402, "Invalid server host or port"),
	FRMERR_SOCKET_NODEVICE(-403, "No device available");

	private final int code;
	private final String describe;

	private ErrorCodes(int code, String describe) {
		this.code = code;
		this.describe = describe;
	}

	public int getCode() {
		return code;
	}

	/** @return "[code:description]", e.g. "[-201:Null parameter]" */
	@Override
	public String toString() {
		return "[" + code + ":" + describe + "]";
	}
}
