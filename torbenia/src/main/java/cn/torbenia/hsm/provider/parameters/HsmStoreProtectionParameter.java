/*
 * Carries no state; HsmStoreLoadParameter.getProtectionParameter returns a new instance each call.
 */
package cn.torbenia.hsm.provider.parameters;

import java.security.KeyStore;

/**
 * 使用Hsm时，从存储器中存储或读取KEY需要的参数。
 */
public class HsmStoreProtectionParameter implements KeyStore.ProtectionParameter{

	public HsmStoreProtectionParameter() {
	}
}
