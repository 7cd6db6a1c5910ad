/*
 * Hooks to which DefaultAuthorizingRealm delegates authentication lookup, credential checks and
 * authorization. Each default does nothing or returns null or false.
 */
package bralabex.sysmgt.auth;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Listener for customizing behaviors of {@link DefaultAuthorizingRealm}.
 * 
 * @see SimpleAuthorizationListener
 */
public interface AuthorizationListener {

  default void setRealm(Realm realm) {
  }

  default AuthenticationInfo getAuthenticationInfo(AuthenticationToken token) {
    return null;
  }

  /**
   * Returning false means the credentials were not checked here, so the realm runs its configured
   * credentials matcher instead.
   */
  default boolean assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
    return false;
  }

  default AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
      return null;
  }
  
  default void postRunAs(PrincipalCollection newContext) {
  }
}
