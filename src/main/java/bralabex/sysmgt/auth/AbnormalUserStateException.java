package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Thrown when user's state does not allow authentication.
 *
 */
public class AbnormalUserStateException extends AuthenticationException {

    /**
     * Carries no message; the plain Shiro AuthenticationException message is null.
     */
    public AbnormalUserStateException() {
        super();
    }

    public AbnormalUserStateException(String message) {
        super(message);
    }

}
