/*
 * Checked exception for the HSM layer that can carry an integer error code alongside its message.
 * Constructors given an error code store its getCode, and the two taking ErrorCodesInf also append
 * its toString to the message. Constructors wrapping a TAException cause copy that cause's code,
 * and the rest leave the code at 0.
 */
package cn.torbenia.exceptions;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.inf.ErrorCodesInf;

public class TAException extends Exception {

	private static final long serialVersionUID = 8653012635371289584L;
	
	/**
	 * Stays 0 unless a constructor is given an error code or a TAException cause.
	 */
	private int errorCode = 0;

	public TAException(String message) {
		super(message);
	}

	public TAException(ErrorCodesInf errCode, String message) {
		super(message + errCode.toString());
		this.errorCode = errCode.getCode();
	}

	public TAException(ErrorCodesInf errCode, String format, Object ... args) {
		super(String.format(format, args)  + errCode.toString());
		this.errorCode = errCode.getCode();
	}

	public TAException(String format, Object ... args) {
		super(String.format(format, args));
	}

	public TAException(Throwable cause, String format, Object ... args) {
		super(String.format(format, args), cause);
	}

	public TAException(String message, Throwable cause) {
		super(message, cause);
		if (cause instanceof TAException) {
			this.errorCode = ((TAException) cause).getErrorCode();
		}

	}

	public TAException(Throwable cause, ErrorCodes errCode, String message) {
		super(message, cause);
		this.errorCode = errCode.getCode();
	}

	public TAException(String message, TAException e) {
		super(message, e);
		this.errorCode = e.getErrorCode();
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
