package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AuthenticationInfo;

import bralabex.sysmgt.domain.User;

/**
 * Handles authentication of users needing special treatment.
 */
public interface AbnormalUserHandler {
    /**
     * 
     * @param user the user to handle
     * @return user authentication information
     */
    AuthenticationInfo handle(User user);
}
