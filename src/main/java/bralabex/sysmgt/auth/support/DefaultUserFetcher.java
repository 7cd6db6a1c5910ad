/*
 * Resolves the current User through UserPrincipal.getCurrent, treating any failure there like an
 * absent principal; getCurrentUser() always demands a user, while the flag form lets callers get
 * null instead of UserNotFoundException.
 */
package bralabex.sysmgt.auth.support;

import bralabex.data.UserFetcher;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.User;

/**
 * default impl
 *
 */
public class DefaultUserFetcher implements UserFetcher<User> {
	private static final DefaultUserFetcher INSTANCE = new DefaultUserFetcher();
	
	/**
	 * gets singleton instance
	 * @return singleton instance
	 */
	public static DefaultUserFetcher getInstance() {
		return INSTANCE;
	}
	
	@Override
	public User getCurrentUser() {
		return getCurrentUser(true);
	}
	
	@Override
	public User getCurrentUser(boolean throwOnNotFound) {
		UserPrincipal current = null;
		try {
			// Exceptions are dropped here, so only throwOnNotFound decides the outcome.
			current = UserPrincipal.getCurrent();
		} catch (Exception ignored) {
		}
		User user = current != null ? current.getUser() : null;
		if (user == null && throwOnNotFound)
			throw new UserNotFoundException("CurrentUser is not found");
		return user;
	}
	
}
