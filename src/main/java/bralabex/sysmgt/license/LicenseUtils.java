/*
 * STAND-IN: the licence's verification is not part of this project. This class only keeps the
 * members that the project calls, and assertLicenseValidity() always refuses.
 */
package bralabex.sysmgt.license;

import org.springframework.context.ApplicationContext;

import bralabex.core.context.ContextRefreshEventListener;

/**
 * Licence checks.
 */
public abstract class LicenseUtils {

	/**
	 * The last refreshed context; set by {@link ContextListener}.
	 */
	public static ApplicationContext context;

	private LicenseUtils() {
	}

	/**
	 * Always refuses: no licence can be verified here.
	 *
	 * @throws IllegalStateException
	 *             always
	 */
	public static void assertLicenseValidity() {
		// Every call ends here, so any path that checks the licence fails with this message.
		throw new IllegalStateException("no valid licence");
	}

	/**
	 * Sets {@link LicenseUtils#context} on each context refresh.
	 */
	public static class ContextListener implements ContextRefreshEventListener {

		@Override
		public void postContextRefresh(ApplicationContext applicationContext) {
			// Each refresh overwrites the value, so it holds the latest refreshed context in the
			// JVM.
			context = applicationContext;
		}
	}

}
