/*
 * Keeps strings as the keys of a PatriciaTrie, with Boolean.TRUE as every value. AbstractSet
 * builds the other set operations, such as addAll, containsAll and equals, on the five methods
 * overridden here.
 */
package bralabex.core.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * A set of strings held in a {@link PatriciaTrie}.
 */
@SuppressWarnings("serial")
public class StringPatriciaTrieSet extends AbstractSet<String> implements Serializable {

	private final PatriciaTrie<Boolean> trie = new PatriciaTrie<>();

	public StringPatriciaTrieSet() {
	}

	public StringPatriciaTrieSet(String[] strings) {
		this(Arrays.asList(strings));
	}

	public StringPatriciaTrieSet(Collection<String> strings) {
		addAll(strings);
	}

	@Override
	public boolean add(String string) {
		// put returns the previous value, which is null only for a key not yet present, so adding
		// a duplicate returns false.
		return trie.put(string, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return trie.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		// Every stored value is Boolean.TRUE, so a non-null result means the string was present.
		return trie.remove(o) != null;
	}

	@Override
	public Iterator<String> iterator() {
		// Iterates the trie's key view, so strings come out in the trie's key order rather than in
		// insertion order.
		return trie.keySet().iterator();
	}

	@Override
	public int size() {
		return trie.size();
	}

}
