package bralabex.core;

/**
 * An exception that carries a message meant for the end user.
 */
public interface ReadableException {

	/**
	 * The text meant for the end user, which may differ from the technical message.
	 */
	String getReadableMessage();

	void setReadableMessage(String readableMessage);

}
