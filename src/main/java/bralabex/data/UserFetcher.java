package bralabex.data;

/**
 * Finds the user of the current request or thread.
 */
public interface UserFetcher<U> {

	/**
	 * The overload below lets a caller get null instead of an exception when there is no current
	 * user.
	 */
	U getCurrentUser();

	/**
	 * @param throwOnNotFound
	 *            whether to throw when there is no current user, instead of returning null
	 */
	U getCurrentUser(boolean throwOnNotFound);

}
