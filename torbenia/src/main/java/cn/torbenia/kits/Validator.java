package cn.torbenia.kits;

/**
 * Checks on parameter values.
 */
public class Validator {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** @return the length of s, 0 for null */
	public static int lengthof(String s) {
		return s == null ? 0 : s.length();
	}
}
