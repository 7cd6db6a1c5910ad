/*
 * Shiro realm that checks the license, then hands authentication and authorization lookups to an
 * AuthorizationListener. Spring injects the dao and, optionally, a listener. afterPropertiesSet
 * then supplies a SimpleAuthorizationListener if none was given, links the listener and the dao
 * back to this realm, and installs the dao's credentials matcher. During login, Shiro calls
 * doGetAuthenticationInfo first and assertCredentialsMatch after it, and the listener may take
 * over the credential check.
 */
package bralabex.sysmgt.auth;

import javax.annotation.Resource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.support.SimpleAuthorizationListener;
import bralabex.sysmgt.license.LicenseUtils;

/**
 * Default {@link AuthorizingRealm} implementation.
 */
public class DefaultAuthorizingRealm extends AuthorizingRealm implements InitializingBean {

    /**
     * Null until it is injected or defaulted in afterPropertiesSet; every override below
     * dereferences it without a null check.
     */
    private AuthorizationListener authorizationListener;
    @Resource
    private SysmgtDao sysmgtDao;

    public SysmgtDao getSysmgtDao() {
        return sysmgtDao;
    }

    public AuthorizationListener getAuthorizationListener() {
        return authorizationListener;
    }

    /**
     * Not required, so a context without a listener bean still starts and falls back to the
     * default listener.
     */
    @Autowired(required = false)
    public void setAuthorizationListener(AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (this.authorizationListener == null) {
            SimpleAuthorizationListener simpleListener = new SimpleAuthorizationListener();
            simpleListener.setSysmgtDao(sysmgtDao);
            this.authorizationListener = simpleListener;
        }

        // Runs after the listener is chosen, so the default listener also receives the realm. The
        // matcher is installed here, before any login can use it.
        authorizationListener.setRealm(this);
        sysmgtDao.setRealm(this);
        setCredentialsMatcher(sysmgtDao.getSecurityValidator().createCredentialsMatcher());
    }


    /**
     * Supports also {@link SsoAuthenticationToken}.
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        // Accepts whatever token class the parent is configured for, plus any
        // SsoAuthenticationToken implementation.
        if (super.supports(token) || token instanceof SsoAuthenticationToken) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Runs before every authentication lookup, so the license is checked on each login
        // attempt.
        LicenseUtils.assertLicenseValidity();
        return authorizationListener.getAuthenticationInfo(token);
    }

    /**
     * Falls back to the configured credentials matcher unless the listener
     * has already checked the credentials.
     */
    @Override
    protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info)
            throws AuthenticationException {
        if (!authorizationListener.assertCredentialsMatch(token, info)) {
            super.assertCredentialsMatch(token, info);
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The license is also checked whenever authorization data is built.
        LicenseUtils.assertLicenseValidity();
        return authorizationListener.getAuthorizationInfo(principals);
    }

    public UserPrincipal getUserPrincipal(PrincipalCollection principals) {
        // The cast assumes this realm's principal is a UserPrincipal; any other principal type
        // throws ClassCastException.
        return (UserPrincipal) super.getAvailablePrincipal(principals);
    }
}
