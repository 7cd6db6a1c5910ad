/*
 * Drives SysmgtAutoConfiguration through ApplicationContextRunner, together with the data source
 * and Hibernate JPA auto-configurations it starts with, and checks which beans it builds from
 * properties and which beans supplied by the user it defers to. Each run starts and closes its own
 * context, so the tests share no state.
 */
package bralabex.sysmgt.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.shiro.web.session.mgt.WebSessionManager;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider;
import bralabex.sysmgt.support.Level0SecurityValidator;
import bralabex.sysmgt.support.Level1SecurityValidator;

class SysmgtAutoConfigurationTest {

	/**
	 * ApplicationContextRunner is immutable: withPropertyValues and withBean return new runners,
	 * so this base is never altered by the tests.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations
			.of(DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class, SysmgtAutoConfiguration.class));

	@Test
	void passwordModeChoosesTheValidatorWhoseMatcherTheRealmUses() {
		// With no mode property the default is aes, the same as setting aes; md5 keeps the Level1
		// validator with md5 as client mode, and none switches to Level0 with an empty client
		// mode.
		assertValidator(runner, Level1SecurityValidator.class, "aes");
		assertValidator(withMode("aes"), Level1SecurityValidator.class, "aes");
		assertValidator(withMode("md5"), Level1SecurityValidator.class, "md5");
		assertValidator(withMode("none"), Level0SecurityValidator.class, "");
	}

	@Test
	void aValidatorBeanKeepsItsHashIterations() {
		// A validator supplied as a bean replaces the auto-configured one and the realm's matcher
		// is built from it, so the 5 iterations show up on that matcher.
		Level0SecurityValidator validator = new Level0SecurityValidator();
		validator.setHashIterations(5);
		runner.withBean(SecurityValidator.class, () -> validator).run(context -> assertEquals(5,
				((HashedCredentialsMatcher) ((AuthorizingRealm) context.getBean(Realm.class)).getCredentialsMatcher())
						.getHashIterations()));
	}

	@Test
	void aProviderBeanIsTheOneThatUserPrincipalAsks() {
		AtomicInteger calls = new AtomicInteger();
		// Counts its calls and delegates to the Shiro-backed provider, which finds no subject
		// bound in this context.
		CurrentUserPrincipalProvider provider = throwIfNotFound -> {
			calls.incrementAndGet();
			return CurrentUserPrincipalShiroProvider.INSTANCE.getCurrent(throwIfNotFound);
		};
		runner.withBean(CurrentUserPrincipalProvider.class, () -> provider).run(context -> {
			// One call to hasPrincipal must reach the registered provider exactly once, showing
			// that UserPrincipal asks the bean rather than a default of its own.
			assertFalse(UserPrincipal.hasPrincipal());
			assertEquals(1, calls.get());
		});
	}

	@Test
	void theSessionTimeoutFollowsTheServletSessionTimeout() {
		// Ten minutes becomes 600000 milliseconds on the session manager: 10 × 60 × 1000.
		runner.withPropertyValues("server.servlet.session.timeout=10m").run(context -> assertEquals(600000L,
				((DefaultWebSessionManager) context.getBean(WebSessionManager.class)).getGlobalSessionTimeout()));
	}

	private ApplicationContextRunner withMode(String mode) {
		return runner.withPropertyValues("bralabex.sysmgt.password-encryption-mode=" + mode);
	}

	/**
	 * Checks the validator's exact class rather than an instanceof, its client password mode, and
	 * that the realm's matcher has the class the validator itself creates, which ties the realm to
	 * the chosen validator.
	 */
	private static void assertValidator(ApplicationContextRunner runner, Class<?> validatorClass, String clientMode) {
		runner.run(context -> {
			SecurityValidator validator = context.getBean(SecurityValidator.class);
			assertSame(validatorClass, validator.getClass());
			assertEquals(clientMode, validator.getClientPasswordEncryptionMode());
			assertSame(validator.createCredentialsMatcher().getClass(),
					((AuthorizingRealm) context.getBean(Realm.class)).getCredentialsMatcher().getClass());
		});
	}

}
