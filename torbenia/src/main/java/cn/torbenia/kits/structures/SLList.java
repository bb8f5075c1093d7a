package cn.torbenia.kits.structures;

/**
 * Singly linked list of values, each stored under a key; Configuration keeps its domains and
 * their keys in it. Keys are compared exactly and are unique.
 */
public class SLList<T> {

	private class Node {
		String key;
		T value;
		Node next;
	}

	private Node head = null;
	private Node tail = null;

	/**
	 * Appends value under key.
	 * 
	 * @throws StructException if key is null or already in the list; the list stays unchanged
	 */
	public void addToTail(String key, T value) throws StructException {
		if (key == null)
			throw new StructException("Invalid null key.");
		if (find(key) != null)
			throw new StructException("Key <" + key + "> already exists.");
		Node n = new Node();
		n.key = key;
		n.value = value;
		if (tail == null)
			head = n;
		else
			tail.next = n;
		tail = n;
	}

	/**
	 * @return the value stored under key, or null if there is none
	 */
	public T get(String key) {
		Node n = find(key);
		return n == null ? null : n.value;
	}

	private Node find(String key) {
		for (Node n = head; n != null; n = n.next)
			if (n.key.equals(key))
				return n;
		return null;
	}
}
