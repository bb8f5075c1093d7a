/*
 * PrivateKey that carries either key bytes handed in by a driver or key data fetched from a
 * storage index on the HSM through baseapi. The strength is given by the caller, and getAlgTag
 * asks the driver for the algorithm tag on each call.
 */
package cn.torbenia.hsm.keys;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;

import java.security.PrivateKey;

public class HsmPrivateKey implements PrivateKey {

	private static final long serialVersionUID = -1001708343201604053L;

	private int strength = 0;
	private String algName;
	private String format;
	private byte[] value;
	private int storeIndex = -1;

	public HsmPrivateKey(String algName, byte[] key, String format,
			int storeIndex, int keyStrength) {

		// Algorithm and format are upper-cased here, but the storage-index constructor keeps them
		// as given.
		this.algName = algName.toUpperCase();
		this.value = key;
		this.format = format.toUpperCase();
		this.storeIndex = storeIndex;
		this.strength = keyStrength;
	}

	public HsmPrivateKey(String algName, int storeIndex, int keyStrength) {
		this.algName = algName;
		this.storeIndex = storeIndex;
		PrivateKey prikey;
		try {
			prikey = JCEProviderBase.baseapi.getAsymmPrivateKey(this.algName,
					this.storeIndex);
			// Only the driver's own key type is accepted; any other result fails with a
			// RuntimeException that has no message.
			if (!(prikey instanceof HsmPrivateKey))
				throw new RuntimeException();
			this.value = prikey.getEncoded();
			this.storeIndex = storeIndex;
			this.format = prikey.getFormat();
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}

		this.strength = keyStrength;
	}

	public int getStoreIndex() {
		return this.storeIndex;
	}

	public int getStrength() {
		return this.strength;
	}

	public String getAlgorithm() {
		return this.algName;
	}

	public String getFormat() {
		return this.format;
	}

	public byte[] getEncoded() {
		return this.value;
	}

	public int getAlgTag() {
		return JCEProviderBase.baseapi.getAsymmAlgTag(this.algName);
	}
}
