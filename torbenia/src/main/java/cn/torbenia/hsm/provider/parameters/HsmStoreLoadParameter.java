package cn.torbenia.hsm.provider.parameters;

import java.security.KeyStore;

/**
 * 使用Hsm时，加载存储器中的KEY需要的参数，包括Hsm的存储器名称和Hsm的加载Password。
 */
public class HsmStoreLoadParameter implements KeyStore.LoadStoreParameter {

	/**
	 * HSM的存储器名称。
	 */
	private String storename;

	/**
	 * HSM加载存储器时使用的Password。
	 */
	private char[] password = new char[0];

	/**
	 * 构造函数。使用存储器名称和HSM密码构造HsmStoreLoadParameter的参数。
	 * @param storename 存储器名。
	 * @param password 加载存储器的password。
	 */
	public HsmStoreLoadParameter(String storename, char[] password) {
		this.storename = storename;
		// The array is stored by reference. Passing null replaces the empty default.
		this.password = password;
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		// A new instance on every call. It carries no store name or password.
		return new HsmStoreProtectionParameter();
	}

	/**
	 * 获取存储名称，在hsm中使用。
	 * 
	 * @return String 存储器的名称。
	 */
	public String getStoreName() {
		return this.storename;
	}

	/**
	 * 获取存储器的password，在hsm中使用。
	 * 
	 * @return char[] 存储器的password。
	 */
	public char[] getPassword() {
		return this.password;
	}
}
