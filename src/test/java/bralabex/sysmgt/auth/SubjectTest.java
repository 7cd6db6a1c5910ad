/*
 * Checks, in a Spring Boot context with plain passwords, how the current user is resolved from a
 * thread-bound Shiro subject, how a run-as switch is validated and reported to the realm's
 * listener, and how session timeouts and quiet logout behave. Each test binds its subject through
 * Fixtures.bind, and the thread binding is dropped after every test so no subject carries over to
 * the next one.
 */
package bralabex.sysmgt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.data.UserFetcher;
import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.auth.support.UserNotFoundException;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;

/**
 * The current user, run-as and sessions of a subject bound as a host binds it.
 */
@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class SubjectTest {

	@Autowired
	SysmgtDao sysmgtDao;

	@Autowired
	DefaultAuthorizingRealm realm;

	@Autowired
	org.apache.shiro.mgt.SecurityManager securityManager;

	@Autowired
	UserFetcher<User> userFetcher;

	@Autowired
	DefaultWebSessionManager sessionManager;

	/**
	 * Recreated by setUp inside each test's transaction and rolled back with it.
	 */
	User alice, bob;

	@BeforeEach
	void setUp() {
		Fixtures fixtures = new Fixtures(sysmgtDao);
		alice = fixtures.user("alice");
		bob = fixtures.user("bob");
	}

	@AfterEach
	void unbindSubject() {
		// Clears everything ThreadContext holds for this thread, including the bound subject and
		// security manager, so a later test on the same thread starts unbound.
		ThreadContext.remove();
	}

	@Test
	void theCurrentUserIsTheSubjectsPrincipal() {
		// Binding alice makes her the principal that both UserPrincipal and the UserFetcher
		// report.
		Fixtures.bind(securityManager, alice);
		assertTrue(UserPrincipal.hasPrincipal());
		assertEquals(alice.getId(), UserPrincipal.getCurrent().getId());
		assertTrue(UserPrincipal.isCurrentUser(alice));
		assertFalse(UserPrincipal.isCurrentUser(bob));
		assertEquals(alice.getId(), userFetcher.getCurrentUser().getId());

		// Rebinding with null replaces alice's subject with one that has no principal, which the
		// flagged lookups below are checked against.
		Fixtures.bind(securityManager, null);
		assertFalse(UserPrincipal.hasPrincipal());
		assertNull(userFetcher.getCurrentUser(false));
		assertThrows(UserNotFoundException.class, () -> userFetcher.getCurrentUser(true));
	}

	@Test
	void runAsSwitchesToAnotherNormalUserAndTellsTheListener() {
		// A disabled internal user, there only to show that run-as refuses accounts that are not
		// in the normal state.
		User disabled = new Fixtures(sysmgtDao).user("disabled", User.KIND_INTERNAL, User.STATE_DISABLED);
		Subject subject = Fixtures.bind(securityManager, alice);
		List<PrincipalCollection> runAs = new ArrayList<>();
		// The realm bean is shared by the whole context, so its listener is swapped for a recorder
		// here and put back in the finally block even when an assertion fails.
		AuthorizationListener listener = realm.getAuthorizationListener();
		realm.setAuthorizationListener(new AuthorizationListener() {
			@Override
			public void postRunAs(PrincipalCollection principals) {
				runAs.add(principals);
			}
		});
		try {
			// Running as yourself is accepted but does not switch the subject or notify the
			// listener; an unknown id and a disabled user are refused before any notification.
			sysmgtDao.runAs(alice.getId());
			assertFalse(subject.isRunAs());
			assertThrows(IllegalArgumentException.class, () -> sysmgtDao.runAs("nobody"));
			assertThrows(AbnormalUserStateException.class, () -> sysmgtDao.runAs(disabled.getId()));
			assertTrue(runAs.isEmpty());

			// Only this switch to bob should reach the listener, exactly once.
			sysmgtDao.runAs(bob.getId());
		} finally {
			realm.setAuthorizationListener(listener);
		}
		assertTrue(subject.isRunAs());
		assertEquals(bob.getId(), ((UserPrincipal) subject.getPrincipal()).getId());
		assertEquals(1, runAs.size());
		// The listener receives the very principal object the subject now reports, not an equal
		// copy.
		assertSame(subject.getPrincipal(), runAs.get(0).getPrimaryPrincipal());
	}

	@Test
	void sessionsTimeOutAndEndAsAsked() {
		Subject subject = Fixtures.bind(securityManager, alice);
		// Getting the session creates one if none exists yet, which is why the active count is at
		// least one below.
		Session session = subject.getSession();
		int active = ZSecurityUtils.getActiveSessionCount();
		assertTrue(active > 0);

		// Timeouts are in milliseconds; the restore is checked against the session manager's
		// global timeout, so it must not keep the 1000 set just before.
		ZSecurityUtils.setSessionTimeout(session, 1000);
		assertEquals(1000, session.getTimeout());
		ZSecurityUtils.restoreSessionTimeout(session);
		assertEquals(sessionManager.getGlobalSessionTimeout(), session.getTimeout());

		// Quiet logout ends this subject's session, so the active count drops by exactly one and
		// the subject is no longer authenticated.
		ZSecurityUtils.logoutQuietly();
		assertEquals(active - 1, ZSecurityUtils.getActiveSessionCount());
		assertFalse(subject.isAuthenticated());
	}

}
