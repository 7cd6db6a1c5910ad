/*
 * Spring calls onApplicationEvent on each context refresh, and it hands that refreshed context to
 * every listener added through the static addListener. The list is static, so every instance of
 * this class and every refresh share one set of listeners.
 */
package bralabex.core.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Hands each refreshed context to the added listeners, in the order they were added.
 */
public class ZSpringApplicationListener implements ApplicationListener<ContextRefreshedEvent> {

	/**
	 * A copy-on-write list lets addListener run while a refresh is looping over the listeners.
	 * That loop goes on over the list as it stood when the loop began.
	 */
	private static final List<ContextRefreshEventListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static void addListener(ContextRefreshEventListener listener) {
		LISTENERS.add(listener);
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		for (ContextRefreshEventListener listener : LISTENERS) {
			// Listeners run one after another on the refreshing thread, so an exception from one
			// stops the rest for that event.
			listener.postContextRefresh(event.getApplicationContext());
		}
	}

}
