package bralabex.core.util;

/**
 * Decides whether an item is kept.
 */
public interface Filter<T> {

	/**
	 * Returns true to keep the item and false to drop it.
	 */
	boolean isAcceptable(T item);

}
