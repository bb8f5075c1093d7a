/*
 * Mutable pair of an integer data flag and a string. toString renders it as {flag,data}, and the
 * no-argument constructor leaves the data null.
 */
package cn.torbenia.hsmApi.generalCloud;

public class DataInfo {
	private int dataFlag;
	private String data = null;
	public int getDataFlag() {
		return dataFlag;
	}
	public void setDataFlag(int dataFlag) {
		this.dataFlag = dataFlag;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		return "{" + dataFlag + "," + data + "}";
	}

	public DataInfo(int dataFlag, String data) {
		this.dataFlag = dataFlag;
		this.data = data;
	}
	
	public DataInfo(){
	}
}
