package bralabex.core.context;

import org.springframework.context.ApplicationContext;

/**
 * Called by {@link ZSpringApplicationListener} each time a context is refreshed.
 */
public interface ContextRefreshEventListener {

	/**
	 * This runs on every refresh, so it can run more than once for one context.
	 */
	void postContextRefresh(ApplicationContext applicationContext);

}
