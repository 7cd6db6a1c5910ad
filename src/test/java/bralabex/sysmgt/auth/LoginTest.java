/*
 * Checks login for users made by Fixtures. A real login through the security manager is expected
 * to fail on the licence check, so the other tests call the realm's authorization listener and
 * credential matcher directly. The property sets password encryption mode to none for this
 * context. Each test rolls back its data and unbinds its subject afterwards.
 */
package bralabex.sysmgt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.auth.support.SimpleSsoAuthenticationToken;
import bralabex.sysmgt.domain.User;

@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class LoginTest {

	@Autowired
	SysmgtDao sysmgtDao;

	@Autowired
	DefaultAuthorizingRealm realm;

	@Autowired
	org.apache.shiro.mgt.SecurityManager securityManager;

	Fixtures fixtures;

	@BeforeEach
	void setUp() {
		fixtures = new Fixtures(sysmgtDao);
	}

	@AfterEach
	void unbindSubject() {
		ThreadContext.remove();
	}

	@Test
	void theLicenceCheckRefusesALogin() {
		fixtures.user("alice");

		// Shiro wraps an exception from a realm that is not an AuthenticationException, so the
		// licence message is read from the cause.
		AuthenticationException refused = assertThrows(AuthenticationException.class, () -> Fixtures
				.bind(securityManager, null).login(new UsernamePasswordToken("alice", "alice-secret")));
		assertEquals("no valid licence", refused.getCause().getMessage());
	}

	@Test
	void behindTheLicenceCheckANormalUserLogsInWithTheRightPassword() {
		User alice = fixtures.user("alice");
		AuthenticationInfo info = realm.getAuthorizationListener()
				.getAuthenticationInfo(new UsernamePasswordToken("alice", "alice-secret"));

		// The primary principal is expected to be a UserPrincipal carrying the stored user's id.
		assertEquals(alice.getId(), ((UserPrincipal) info.getPrincipals().getPrimaryPrincipal()).getId());
		realm.assertCredentialsMatch(new UsernamePasswordToken("alice", "alice-secret"), info);
		assertThrows(IncorrectCredentialsException.class,
				() -> realm.assertCredentialsMatch(new UsernamePasswordToken("alice", "a guess"), info));
		// Wrapped in a SimpleSsoAuthenticationToken, the wrong password is expected to pass the
		// check without an exception.
		realm.assertCredentialsMatch(new SimpleSsoAuthenticationToken(new UsernamePasswordToken("alice", "a guess")),
				info);
	}

	@Test
	void unknownAndAbnormalUsersAreRefused() {
		// Each of these users has one abnormal field: no kind, a disabled state, or no state.
		fixtures.user("nokind", null, User.STATE_NORMAL);
		fixtures.user("disabled", User.KIND_INTERNAL, User.STATE_DISABLED);
		fixtures.user("nostate", User.KIND_PUBLIC, null);
		AuthorizationListener listener = realm.getAuthorizationListener();

		// An unknown name yields null rather than an exception, while each abnormal user below is
		// expected to be refused with AbnormalUserStateException even with the right password.
		assertNull(listener.getAuthenticationInfo(new UsernamePasswordToken("nobody", "")));
		for (String name : new String[] { "nokind", "disabled", "nostate" }) {
			assertThrows(AbnormalUserStateException.class,
					() -> listener.getAuthenticationInfo(new UsernamePasswordToken(name, name + "-secret")));
		}
	}

}
