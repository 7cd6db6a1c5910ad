package bralabex.core.util;

import java.util.Base64;
import java.util.UUID;

public abstract class ZStringUtils {

	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	private ZStringUtils() {
	}

	/**
	 * <code>true</code> if the string is null or "".
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	public static boolean notEmpty(String string) {
		return !isEmpty(string);
	}

	public static byte[] decodeBase64ToBytes(String base64) {
		// Throws IllegalArgumentException on input that is not basic Base64.
		return Base64.getDecoder().decode(base64);
	}

	/**
	 * Creates a random id of 32 hex digits.
	 */
	public static String createIdString() {
		// Dropping the four dashes turns the 36-character UUID into 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

}
