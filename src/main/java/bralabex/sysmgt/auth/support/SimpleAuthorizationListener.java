package bralabex.sysmgt.auth.support;

import java.util.List;
import java.util.Objects;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.AbnormalUserStateException;
import bralabex.sysmgt.auth.AuthorizationListener;
import bralabex.sysmgt.auth.DefaultAuthorizingRealm;
import bralabex.sysmgt.auth.FeatureAuthorizationInfo;
import bralabex.sysmgt.auth.SsoAuthenticationToken;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.User;

/**
 * simple authorization listener implementation. authentication is implemented by this listener
 *
 */
public class SimpleAuthorizationListener implements AuthorizationListener {
	/**
	 * the target realm
	 */
	protected Realm realm;
	/**
	 * the {@link SysmgtDao} object
	 */
	protected SysmgtDao sysmgtDao;
	/**
	 * <code>true</code> if user role names are required when authorizing user
	 */
	protected boolean requiresRoles;
	
	@Override
	public void setRealm(Realm realm) {
		Assert.notNull(realm, "[realm] is required");
		this.realm = realm;
	}
	
	/**
	 * sets the {@link SysmgtDao} object
	 *
	 * @param sysmgtDao
	 * 		dao object
	 */
	@Autowired
	public void setSysmgtDao(SysmgtDao sysmgtDao) {
		this.sysmgtDao = sysmgtDao;
	}
	
	/**
	 * sets <code>true</code> if user role names are required when authorizing user
	 *
	 * @param requiresRoles
	 * 		<code>true</code> if user role names are required when authorizing user
	 */
	public void setRequiresRoles(boolean requiresRoles) {
		this.requiresRoles = requiresRoles;
	}
	
	/**
	 * gets the authentication info by the specified authentication token
	 *
	 * @param token
	 * 		the target authentication token
	 * @return authentication info
	 */
	@Override
	public AuthenticationInfo getAuthenticationInfo(AuthenticationToken token) {
		User user = getUserByAuthenticationToken(token);
		// Returning null tells shiro that no account matched the token.
		if (user == null)
			return null;
		if (user.getKind() != null && Objects.equals(user.getState(), Integer.valueOf(User.STATE_NORMAL)))
			return createAuthenticationInfo(user);
		return handleAbnormalUser(user);
	}
	
	/**
	 * gets user object by the specified authentication token
	 *
	 * @param token
	 * 		the target authentication token
	 * @return user object, <code>null</code> if user could not be found
	 */
	protected User getUserByAuthenticationToken(AuthenticationToken token) {
		String principal = (String) token.getPrincipal();
		return sysmgtDao.getCommonDao().findFirstByProperty(User.class, "name", principal);
	}
	
	/**
	 * creates authentication info object on a known user
	 *
	 * @param user
	 * 		the target user
	 * @return authentication info object
	 */
	protected AuthenticationInfo createAuthenticationInfo(User user) {
		// The stored password becomes the credentials, but assertCredentialsMatch never compares
		// them, so the password is not checked here.
		return new SimpleAuthenticationInfo(new UserPrincipal(user), user.getPassword(), null, realm.getName());
	}
	
	/**
	 * handle abnormal user found in authentication process. it will always throw an exception
	 *
	 * @param abnormalUser
	 * 		the abnormal user
	 * @return null, if no exception is thrown
	 */
	protected AuthenticationInfo handleAbnormalUser(User abnormalUser) {
		// Subclasses may return info instead of throwing to let such users log in.
		throw new AbnormalUserStateException();
	}
	
	/**
	 * assert credentials match
	 *
	 * @param token
	 * 		the user-provided authentication token
	 * @param info
	 * 		the stored authentication info
	 * @return <code>true</code> if credentials matched successfully
	 * @see bralabex.sysmgt.auth.SsoAuthenticationToken
	 */
	@Override
	public boolean assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
		// Credentials are accepted only for SSO tokens; any other token type fails matching
		// regardless of the password given.
		return token instanceof SsoAuthenticationToken;
	}
	
	/**
	 * gets {@link AuthorizationInfo} object by the specified principals. a {@link FeatureAuthorizationInfo} object with
	 * {@link Feature feature}s will be returned
	 *
	 * @param principals
	 * 		the target principals
	 * @return authorization info object
	 */
	@Override
	public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
		// This cast throws ClassCastException unless the realm set through setRealm is a
		// DefaultAuthorizingRealm.
		DefaultAuthorizingRealm defaultRealm = (DefaultAuthorizingRealm) realm;
		UserPrincipal principal = defaultRealm.getUserPrincipal(principals);
		List<Feature> features = sysmgtDao.getUserFeatures(principal.getId());
		// Role names are loaded only when requiresRoles is set; otherwise FeatureAuthorizationInfo
		// receives null rather than an empty list.
		List<String> roleNames = requiresRoles ? sysmgtDao.getUserRoleNames(principal.getId()) : null;
		return new FeatureAuthorizationInfo(features, roleNames);
	}
	
	/**
	 * always do nothing
	 */
	@Override
	public void postRunAs(PrincipalCollection principals) {
	}
}
