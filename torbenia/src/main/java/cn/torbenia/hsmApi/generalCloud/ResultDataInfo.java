/*
 * Mutable record passed between the DataTransform methods. len is the original character count
 * when set by transformEnc and the header length byte when set by dataSeparation. KI and KA are
 * filled only by returnDataSeparation.
 */
package cn.torbenia.hsmApi.generalCloud;

/**
 * 内部数据传输结构
 *
 */
public class ResultDataInfo {
	/**
	 * 数据类型标识
	 */
	private int dataFlag;
	/**
	 * 数据
	 */
	private byte[] data;
	/**
	 * 密钥算法标识
	 */
	private char KA;
	/**
	 * 密钥索引
	 */
	private int KI;
	/**
	 * 数据长度
	 */
	private int len;

	public int getDataFlag() {
		return dataFlag;
	}

	public void setDataFlag(int dataFlag) {
		this.dataFlag = dataFlag;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public char getKA() {
		return KA;
	}

	public void setKA(char kA) {
		KA = kA;
	}

	public int getKI() {
		return KI;
	}

	public void setKI(int kI) {
		KI = kI;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

}
