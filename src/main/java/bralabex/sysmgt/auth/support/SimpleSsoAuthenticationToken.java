package bralabex.sysmgt.auth.support;

import org.apache.shiro.authc.AuthenticationToken;
import org.springframework.util.Assert;

import bralabex.sysmgt.auth.SsoAuthenticationToken;

/**
 * simple sso token implementation
 *
 */
public class SimpleSsoAuthenticationToken implements SsoAuthenticationToken {
	/**
	 * the underlying token
	 */
	private final AuthenticationToken underlyingToken;
	
	/**
	 * creates a sso token on the specified underlying token
	 *
	 * @param underlyingToken
	 * 		the underlying token
	 */
	public SimpleSsoAuthenticationToken(AuthenticationToken underlyingToken) {
		// Every getter delegates to this token, so a null here would only fail later on first use.
		Assert.notNull(underlyingToken, "[underlyingToken] is required");
		this.underlyingToken = underlyingToken;
	}
	
	/**
	 * gets the underlying token
	 *
	 * @return underlying token
	 */
	public AuthenticationToken getUnderlyingToken() {
		return underlyingToken;
	}
	
	@Override
	public Object getPrincipal() {
		// Principal and credentials come straight from the wrapped token, so the realm looks up
		// the user by the same principal as a plain login.
		return underlyingToken.getPrincipal();
	}
	
	@Override
	public Object getCredentials() {
		return underlyingToken.getCredentials();
	}
	
}
