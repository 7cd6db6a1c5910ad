package bralabex.sysmgt.boot;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.mgt.RememberMeManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.web.mgt.CookieRememberMeManager;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.session.mgt.WebSessionManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import bralabex.sysmgt.auth.DefaultAuthorizingRealm;

/**
 * the sysmgt configuration for shiro
 *
 */
@EnableConfigurationProperties(ServerProperties.class)
@Configuration
public class ShiroConfiguration {
	/**
	 * the server properties
	 */
	private final ServerProperties serverProperties;
	
	/**
	 * creates shiro configuration object, and enable server properties
	 *
	 * @param applicationContext
	 * 		the application context
	 * @param serverProperties
	 * 		the server properties
	 */
	public ShiroConfiguration(ApplicationContext applicationContext, ServerProperties serverProperties) {
		this.serverProperties = serverProperties;
	}
	
	/**
	 * the shiro realm bean. it creates a {@link DefaultAuthorizingRealm} and sets the authorizationCacheName property
	 *
	 * @return the shiro realm bean
	 */
	@ConditionalOnMissingBean
	@Primary
	@Bean
	public Realm realm() {
		DefaultAuthorizingRealm realm = new DefaultAuthorizingRealm();
		// The authorization cache uses this name, so an ehcache configuration entry with the same
		// name controls its size and expiry.
		realm.setAuthorizationCacheName("shiroAuthorization");
		return realm;
	}
	
	/**
	 * the shiro security manager
	 *
	 * @return security manager object
	 */
	@ConditionalOnMissingBean
	@Bean
	public org.apache.shiro.mgt.SecurityManager securityManager() {
		// uses web security manager. it will do nothing on properties not exist
		DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager() {
			@Override
			@javax.annotation.Resource
			public void setRealm(Realm realm) {
				// Each setter override exists only to carry the injection annotation, so the
				// container fills in the collaborators after construction instead of this method
				// wiring them.
				super.setRealm(realm);
			}
			
			@Override
			@javax.annotation.Resource(name = "securityCacheManager")
			public void setCacheManager(CacheManager cacheManager) {
				super.setCacheManager(cacheManager);
			}
			
			@Override
			@javax.annotation.Resource(type = WebSessionManager.class)
			public void setSessionManager(SessionManager sessionManager) {
				super.setSessionManager(sessionManager);
			}
			
			@Override
			@javax.annotation.Resource
			public void setRememberMeManager(RememberMeManager rememberMeManager) {
				super.setRememberMeManager(rememberMeManager);
			}
		};
		// set properties by automatic autowire feature
		return securityManager;
	}
	
	/**
	 * the cache manager to be used by shiro
	 *
	 * @return default instance, which uses ehcache
	 */
	@ConditionalOnMissingBean
	@Bean
	public CacheManager securityCacheManager() {
		return new EhCacheManager() {
			// The ehcache manager bean named ehCacheManager must exist when this bean is created;
			// the shiro wrapper itself adds no caches.
			@javax.annotation.Resource(name = "ehCacheManager")
			@Override
			public void setCacheManager(net.sf.ehcache.CacheManager manager) {
				super.setCacheManager(manager);
			}
		};
	}
	
	/**
	 * the remember-me manager to be used by shiro
	 *
	 * @return default instance. uses CookieRememberMeManager
	 */
	@ConditionalOnMissingBean
	@Bean
	public RememberMeManager rememberMeManager() {
		CookieRememberMeManager rememberMeManager = new CookieRememberMeManager();
		rememberMeManager.setCipherKey(createRememberMeCipherKey());
		return rememberMeManager;
	}
	
	/**
	 * the session manager to be be used by shiro
	 *
	 * @return default instance. uses DefaultWebSessionManager
	 */
	@ConditionalOnMissingBean
	@Bean
	public WebSessionManager sessionManager() {
		DefaultWebSessionManager sessionManager = new DefaultWebSessionManager();
		// The session timeout follows the servlet session timeout from server properties,
		// converted to milliseconds; for example, 30 minutes gives 1800000.
		sessionManager.setGlobalSessionTimeout(serverProperties.getServlet().getSession().getTimeout().toMillis());
		return sessionManager;
	}
	
	/**
	 * creates cipher key for remember-me feature
	 *
	 * @return the cipher key
	 */
	private byte[] createRememberMeCipherKey() {
		try {
			// A fresh random 128-bit AES key is made on each start, so remember-me cookies issued
			// before a restart can no longer be decrypted and those users must log in again.
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128, new SecureRandom());
			SecretKey secretKey = keyGenerator.generateKey();
			return secretKey.getEncoded();
		} catch (Exception ex) {
			throw new IllegalStateException("failed to generate cipherKey", ex);
		}
	}
}
