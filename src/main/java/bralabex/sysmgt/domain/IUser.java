package bralabex.sysmgt.domain;

/**
 * A user whose password the {@link bralabex.sysmgt.SecurityValidator} prepares and checks.
 */
public interface IUser {

	String getName();

	/**
	 * The stored form, as opposed to getPlainPassword's input from the client.
	 */
	String getPassword();

	void setPassword(String password);

	/**
	 * The password as given by the client, before it is prepared for saving.
	 */
	String getPlainPassword();

}
