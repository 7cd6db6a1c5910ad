/*
 * Starts an auto-configured context and checks its contents. It expects seven tables whose names
 * begin with SYSMGT_, the default SysmgtDao, UserFetcher and realm. It also expects a
 * DefaultWebSecurityManager wired with that realm, the ehCacheManager bean, the session manager
 * and the remember-me manager. DirtiesContext before the class makes Spring drop any cached
 * context, so this class gets a newly refreshed one. The check of LicenseUtils.context relies on
 * that new refresh.
 */
package bralabex.sysmgt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.mgt.RememberMeManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.WebSessionManager;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.annotation.DirtiesContext.ClassMode;

import bralabex.data.UserFetcher;
import bralabex.sysmgt.auth.DefaultAuthorizingRealm;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.DefaultUserFetcher;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.sysmgt.support.SysmgtDaoImpl;

@SpringBootTest(classes = TestApplication.class)
@DirtiesContext(classMode = ClassMode.BEFORE_CLASS)
class StartTest {

	@Autowired
	ApplicationContext context;

	@Autowired
	JdbcTemplate jdbc;

	@Test
	void autoConfiguredContextHasTablesBeansAndListeners() {
		// The underscore is escaped in the LIKE pattern because a bare _ matches any single
		// character; for example, a table named SYSMGTX would otherwise count.
		assertEquals(7, jdbc.queryForObject(
				"select count(*) from information_schema.tables where upper(table_name) like 'SYSMGT\\_%'", Integer.class));
		assertInstanceOf(SysmgtDaoImpl.class, context.getBean(SysmgtDao.class));
		assertInstanceOf(DefaultUserFetcher.class, context.getBean(UserFetcher.class));
		Realm realm = context.getBean(Realm.class);
		assertInstanceOf(DefaultAuthorizingRealm.class, realm);

		DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager) context
				.getBean(org.apache.shiro.mgt.SecurityManager.class);
		assertSame(realm, securityManager.getRealms().iterator().next());
		// Spring resolves the name ehCacheManager to the manager that the factory bean produces,
		// so Shiro's cache wrapper must hold that same Ehcache manager.
		assertSame(context.getBean("ehCacheManager"),
				((EhCacheManager) securityManager.getCacheManager()).getCacheManager());
		assertSame(context.getBean(WebSessionManager.class), securityManager.getSessionManager());
		assertSame(context.getBean(RememberMeManager.class), securityManager.getRememberMeManager());

		// The context matches only if LicenseUtils.ContextListener was added to
		// ZSpringApplicationListener and ran on this refresh.
		assertSame(context, LicenseUtils.context);
		// No subject has been bound on the test thread, and the assertion expects no principal to
		// be found.
		assertFalse(UserPrincipal.hasPrincipal());
	}

}
