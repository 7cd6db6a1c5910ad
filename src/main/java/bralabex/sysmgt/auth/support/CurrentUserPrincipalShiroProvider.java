/*
 * Supplies the current UserPrincipal from the Shiro subject bound to the running thread;
 * throwOnNotFound decides whether a missing principal or a failed lookup yields null or an
 * IllegalStateException.
 */
package bralabex.sysmgt.auth.support;

import org.apache.shiro.SecurityUtils;

import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.sysmgt.auth.UserPrincipal;

/**
 * the provider which is based on shiro
 *
 *
 */
public class CurrentUserPrincipalShiroProvider implements CurrentUserPrincipalProvider {
	/**
	 * the singleton instance
	 */
	public static final CurrentUserPrincipalProvider INSTANCE = new CurrentUserPrincipalShiroProvider();
	
	@Override
	public UserPrincipal getCurrent(boolean throwOnNotFound) {
		UserPrincipal current = null;
		try {
			// A principal of another type fails this cast and, like a missing subject, is handled
			// by the catch below.
			current = (UserPrincipal) SecurityUtils.getSubject().getPrincipal();
			if (current == null && throwOnNotFound)
				throw new IllegalStateException("Could not find UserPrincipal from current subject(shiro)");
			return current;
		} catch (Exception ex) {
			if (throwOnNotFound)
				throw new IllegalStateException("Could not find UserPrincipal from current subject(shiro)", ex);
			return null;
		}
	}
}
