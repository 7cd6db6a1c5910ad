package bralabex.sysmgt.auth.support;

/**
 * Thrown when the current user is asked for and there is none.
 */
@SuppressWarnings("serial")
public class UserNotFoundException extends RuntimeException {

	public UserNotFoundException(String message) {
		// Unchecked, so callers need not declare it.
		super(message);
	}

}
