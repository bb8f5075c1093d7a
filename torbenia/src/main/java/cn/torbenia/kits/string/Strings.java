package cn.torbenia.kits.string;

import java.util.Locale;

/**
 * String helpers.
 */
public class Strings {

	/** @return s in upper case, independent of the default locale */
	public static String toUpperCase(String s) {
		return s.toUpperCase(Locale.ROOT);
	}
}
