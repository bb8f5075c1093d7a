/*
 * Builds VALUE by joining NAME and VERSION with a hyphen.
 */
package cn.torbenia.hsm.provider;

public class VERSION
{
	private static final String NAME = "TaHsmProv4JCE";
	private static final String VERSION = "0.4.0";
	public static final String VALUE = NAME + "-" + VERSION;
}
