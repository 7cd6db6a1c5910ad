package bralabex.sysmgt.util;

import java.util.Collection;
import java.util.Collections;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SessionsSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.AbstractValidatingSessionManager;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

import bralabex.sysmgt.auth.FeatureAuthorizationInfo;

public abstract class ZSecurityUtils {

    private ZSecurityUtils() {}
    
    public static Subject getSubject() {
        return SecurityUtils.getSubject();
    }
    
    public static void logoutQuietly() {
        try {
            // Logout failures are swallowed so callers on error or cleanup paths are not
            // interrupted.
            Subject subject = getSubject();
            if (subject != null) {
                subject.logout();
            }
        } catch (Exception e) {
        }
    }
    
    public static Session getSession() {
        return getSubject().getSession();
    }
    
    /**
     * Get reference of the FIRST realm that is an instance of given realmClass.
     * @param realmClass Class of the realm
     * @return The matched realm
     * @throws IllegalStateException if no matched realm found
     * @see ZSecurityUtils#getAuthorizationInfo()
     */
    public static <T extends Realm> T getAuthorizingRealm(Class<T> realmClass) {
        org.apache.shiro.mgt.SecurityManager securityManager = null;
        RealmSecurityManager realmSecurityMgr = null;
        
        try {
            securityManager = SecurityUtils.getSecurityManager();
            // A security manager that is not a RealmSecurityManager fails this cast; the
            // ClassCastException is rethrown as IllegalStateException like any other lookup
            // failure.
            realmSecurityMgr = (RealmSecurityManager)securityManager;
        } catch (Exception e) {
            throw new IllegalStateException("Could not get " + RealmSecurityManager.class.getName(), e);
        }
        
        Collection<Realm> realms = realmSecurityMgr.getRealms();
        if (realms != null) {
            for (Realm realm : realms) {
                // Subclasses match, so asking for AuthorizingRealm returns the first realm of any
                // authorizing type in the manager's registration order.
                if (realmClass.isAssignableFrom(realm.getClass())) {
                    return (T)realm;
                }
            }
        }
        
        throw new IllegalStateException("No " + realmClass.getName());
    }
    
    /**
     * Get current {@link AuthorizationInfo}
     * @return the current {@link AuthorizationInfo} or <b>null</b> if it is not in the authorization cache
     * @throws IllegalStateException if no {@link AuthorizingRealm} is found or authorization caching is disabled
     * @see ZSecurityUtils#getAuthorizingRealm(Class)
     * @see AuthorizingRealm#getAuthorizationCache()
     * @see RealmSecurityManager#getRealms()
     */
    public static AuthorizationInfo getAuthorizationInfo() {
        PrincipalCollection principals = getSubject().getPrincipals();
        
        // find the authorized realm
        AuthorizingRealm curRealm = getAuthorizingRealm(AuthorizingRealm.class);
        
        // trigger AuthorizationInfo resolution: isPermitted(PrincipalCollection, String)
        curRealm.isPermitted(principals, Long.toString(System.currentTimeMillis()));
        
        if (!curRealm.isAuthorizationCachingEnabled()) {
            throw new IllegalStateException("Authorization caching is disabled");
        }
        
        Cache<Object, AuthorizationInfo> authzCache = curRealm.getAuthorizationCache();
        // The cache is keyed by the PrincipalCollection; if the subject is not logged in or the
        // entry was evicted, this returns null and callers must handle it.
        AuthorizationInfo authzInfo = authzCache.get(principals);
        
        return authzInfo;
    }

    /**
     * Get roles this Subject is assigned to
     * @return the role names, or an empty collection if there are none
     * @see AuthorizationInfo#getRoles()
     * @see ZSecurityUtils#getAuthorizationInfo()
     */
    public static Collection<String> getAuthorizedRoleNames() {
        AuthorizationInfo authzInfo = getAuthorizationInfo();
        Collection<String> roles = authzInfo != null ? authzInfo.getRoles() : null;
        return roles != null ? roles : Collections.<String>emptyList();
    }
    
    /**
     * Alias of <code>getAuthorizedFeatureCodes(null)</code>
     */
    public static Collection<String> getAuthorizedFeatureCodes() {
        return getAuthorizedFeatureCodes(null);
    }
    
    /**
     * Get feature-codes and permissions this Subject is assigned to
     * @see AuthorizationInfo#getStringPermissions()
     * @see FeatureAuthorizationInfo#getFeatureCodes(Integer)
     * @see ZSecurityUtils#getAuthorizationInfo()
     */
    public static Collection<String> getAuthorizedFeatureCodes(Integer featureKind) {
        Collection<String> codes = null;
        AuthorizationInfo authzInfo = getAuthorizationInfo();
        if (authzInfo instanceof FeatureAuthorizationInfo) {
            FeatureAuthorizationInfo featureAuthzInfo = (FeatureAuthorizationInfo)authzInfo;
            codes = featureAuthzInfo.getFeatureCodes(featureKind);
        } else if (authzInfo != null) {
            // A plain AuthorizationInfo has no notion of feature kinds, so only the null kind can
            // fall back to string permissions.
            if (featureKind != null) {
                throw new IllegalStateException(authzInfo.getClass().getName() + " can not resolve featureKind");
            } else {
                codes = authzInfo.getStringPermissions();
            }
        }
        // Roles fall back to an empty list and codes to an empty set, so callers never receive
        // null from either accessor.
        return codes != null ? codes : Collections.<String>emptySet();
    }

    /**
     * Find session manager of specified type.
     * @param mgrCls type of the session manager
     * @return The matched session manager or <code>null</code> if no one found
     */
    private static <T extends SessionManager> T findSessionManager(Class<T> mgrCls) {
        org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
        // Non-session security managers yield null, which makes the timeout methods no-ops and the
        // session count zero.
        if (!(securityManager instanceof SessionsSecurityManager)) {
            return null;
        }

        SessionManager sessionManager = ((SessionsSecurityManager) securityManager).getSessionManager();
        if (mgrCls.isInstance(sessionManager)) {
            return (T) sessionManager;
        } else {
            return null;
        }
    }

    public static void setSessionTimeout(Session session, long maxIdleTimeInMillis) {
        AbstractValidatingSessionManager sessionManager = findSessionManager(AbstractValidatingSessionManager.class);
        if (sessionManager != null) {
            // The manager is only checked for presence; the timeout is set on the given session,
            // and a null session throws.
            session.setTimeout(maxIdleTimeInMillis);
        }
    }

    public static void restoreSessionTimeout(Session session) {
        AbstractValidatingSessionManager sessionManager = findSessionManager(AbstractValidatingSessionManager.class);
        if (sessionManager != null) {
            // Resets a per-session override back to the manager-wide default.
            session.setTimeout(sessionManager.getGlobalSessionTimeout());
        }
    }

    public static int getActiveSessionCount() {
        DefaultSessionManager sessionManager = findSessionManager(DefaultSessionManager.class);
        if (sessionManager != null) {
            // Validating first expires stale sessions so they are not counted as active.
            sessionManager.validateSessions();
            return sessionManager.getSessionDAO().getActiveSessions().size();
        }
        return 0;
    }
}
