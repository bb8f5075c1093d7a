package cn.torbenia.SJJ1310.devices;

import cn.torbenia.kits.Forms;

/**
 * Key types and the text in which a key travels to the HSM.
 */
public class KeyUtil {
	private static final String[][] KEYTYPES = {
		{ "ZMK", "000" }, { "KEK", "000" }, { "ZPK", "001" }, { "PVK", "002" }, { "TPK", "002" },
		{ "TMK", "002" }, { "TAK", "003" }, { "ZAK", "008" }, { "BDK", "009" }, { "ZEK", "00A" },
		{ "DEK", "00A" }, { "TEK", "00B" }, { "MK-AC", "109" }, { "MK-SMI", "209" },
		{ "MK-SMC", "309" }, { "MK-DAK", "409" }, { "MK-DN", "509" }, { "CVK", "402" }
	};

	/**
	 * @param keyType a key type's name, e.g. <code>ZEK</code>, or its code in hex, e.g. <code>00A</code>
	 * @return the key type's code in hex; other text comes back as given
	 */
	public static String getKeyType(String keyType) {
		if (keyType == null) {
			return null;
		}
		for (String[] t : KEYTYPES) {
			if (t[0].equalsIgnoreCase(keyType)) {
				return t[1];
			}
		}
		return keyType;
	}

	/**
	 * @param key a stored key's index (Integer), a key cipher under the LMK (String) or key bytes
	 * @return the key's text on the wire: <code>K</code> and four digits for an index, the cipher
	 *         itself, or the bytes in hex
	 */
	public static String getKey(Object key) {
		if (key instanceof Integer) {
			return String.format("K%04d", (Integer) key);
		}
		if (key instanceof byte[]) {
			return Forms.byteToHexString((byte[]) key);
		}
		return key == null ? null : key.toString();
	}

	public static class KeyType {
		/** The code of a key type's name or hex code, as a number. */
		public static int getValue(String keyType) {
			return Integer.parseInt(getKeyType(keyType), 16);
		}
	}
}
