package cn.torbenia.common.inf;

/**
 * An error code of the framework. toString() gives the text TAException appends to its message.
 */
public interface ErrorCodesInf {

	/** @return the numeric code, the value TAException.getErrorCode() returns */
	int getCode();
}
