package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Additional authentication token for SSO
 * 
 * @see AuthenticationToken
 * @see DefaultAuthorizingRealm
 */
public interface SsoAuthenticationToken extends AuthenticationToken {

}
