package bralabex.core.util;

import org.springframework.util.ClassUtils;

public abstract class ZReflectionUtils {

	private ZReflectionUtils() {
	}

	/**
	 * Gets the class behind a CGLIB proxy, or the given class if it is none.
	 */
	public static Class<?> findOriginalClass(Class<?> clazz) {
		// Spring recognises a CGLIB subclass by the "$$" in its name.
		return ClassUtils.getUserClass(clazz);
	}

}
