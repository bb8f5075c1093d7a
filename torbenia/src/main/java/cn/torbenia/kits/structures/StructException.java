package cn.torbenia.kits.structures;

/**
 * Thrown by the structures when an element cannot be stored.
 */
public class StructException extends Exception {

	private static final long serialVersionUID = 3127468516234510541L;

	public StructException(String message) {
		super(message);
	}
}
