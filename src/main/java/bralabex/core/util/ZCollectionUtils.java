package bralabex.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ZCollectionUtils {

	/**
	 * A zero-length array cannot change, so this one instance is shared.
	 */
	public static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];

	private ZCollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		// Null counts as empty, so callers need no null check.
		return collection == null || collection.isEmpty();
	}

	/**
	 * Creates a new mutable and serializable map with string keys.
	 */
	public static <V> Map<String, V> stringMap() {
		return new HashMap<>();
	}

}
