/*
 * SecretKey for an HSM driver, built either from key bytes and a check value or by copying the key
 * the driver returns for a storage index. Both paths need baseapi loaded: the first asks it for
 * the algorithm tag, the second for the whole key.
 */
package cn.torbenia.hsm.keys;

import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsm.baseapi.JCEProviderBase;
import cn.torbenia.kits.Forms;

import javax.crypto.SecretKey;

public class TaSecretKey implements SecretKey {

	private static final long serialVersionUID = -3656870886618298658L;

	private String algName;
	private String formate;
	private int storeIndex;
	private int algTag;
	private byte[] key;
	private byte[] keycv;

	public TaSecretKey(String format, String algName, byte[] key, byte[] keycv) {

		this.formate = format;
		this.algName = algName;
		this.storeIndex = -1;
		this.key = key;
		this.keycv = keycv;
		// The tag is looked up from the key length in bits; for example, a 16-byte key is looked
		// up as 128.
		this.algTag = JCEProviderBase.baseapi.getSymmAlgTag(algName, key.length * 8);
	}

	public TaSecretKey(String algName, int storageID) {
		try {
			TaSecretKey deviceKey = JCEProviderBase.baseapi.getSymmKey(algName, storageID);
			this.formate = deviceKey.getFormat();
			this.algName = deviceKey.getAlgorithm();
			this.storeIndex = storageID;
			this.key = deviceKey.getEncoded();
			this.keycv = deviceKey.getKeycv();
			this.algTag = deviceKey.getAlgTag();
		} catch (TAException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public int getStoreIndex() {
		return this.storeIndex;
	}

	public String getAlgorithm() {
		return this.algName;
	}

	public String getFormat() {
		return this.formate;
	}

	public byte[] getEncoded() {

		// Falls back to Forms.int2bytes of the storage index when no key bytes are held; an index
		// of 0 or below then gives null.
		if (this.key != null)
			return this.key;
		else if (this.storeIndex > 0)
			return Forms.int2bytes(this.storeIndex);
		else
			return null;
	}

	public byte[] getKeycv() {
		return this.keycv;
	}

	public int getAlgTag() {
		return this.algTag;
	}

}
