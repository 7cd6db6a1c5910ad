/*
 * Checks the feature codes, role names and visible menus that follow from the roles setUp gives
 * alice. The realm's own lookup is expected to fail on the licence check, so the other tests query
 * SimpleAuthorizationListener directly. Some of them put its answer into the realm's authorization
 * cache and read it back through ZSecurityUtils and the menu filters. Each test rolls back its
 * data, and unbindSubject clears the thread afterwards.
 */
package bralabex.sysmgt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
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
import bralabex.sysmgt.auth.support.SimpleAuthorizationListener;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.support.DefaultMenuFilter;
import bralabex.sysmgt.support.LocalDevEnvMenuFilter;
import bralabex.sysmgt.util.ZSecurityUtils;

@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class AuthorizeTest {

	@Autowired
	SysmgtDao sysmgtDao;

	@Autowired
	DefaultAuthorizingRealm realm;

	@Autowired
	org.apache.shiro.mgt.SecurityManager securityManager;

	Fixtures fixtures;

	User alice;

	Menu system, users, dev, publicOnly, hidden;

	@BeforeEach
	void setUp() {
		fixtures = new Fixtures(sysmgtDao);
		// system is the single top menu, and its four children differ in ordinal: users 1, dev
		// 1.23456789E9, public 2 and hidden none.
		system = fixtures.menu("system", null, 1d);
		users = fixtures.menu("users", system, 1d);
		dev = fixtures.menu("dev", system, 1.23456789E9);
		publicOnly = fixtures.menu("public", system, 2d);
		// The menu was already passed to persistMenuWithFeature before this change, so the change
		// reaches the database only if the menu is still managed when fixtures.clear flushes.
		publicOnly.setUserKind(User.KIND_PUBLIC);
		hidden = fixtures.menu("hidden", system, null);
		alice = fixtures.user("alice");
		Feature report = fixtures.feature("report", Feature.KIND_PAGE);
		// alice gets three roles: admin with the features of system, users and dev; reader with
		// those of public and users; and reporter with the report page feature. The users feature
		// therefore comes through two roles.
		sysmgtDao.resetUserRoles(alice, Arrays.asList(fixtures.role("admin", menuFeatures(system, users, dev)),
				fixtures.role("reader", menuFeatures(publicOnly, users)), fixtures.role("reporter", report)));
		fixtures.clear();
	}

	@AfterEach
	void unbindSubject() {
		ThreadContext.remove();
	}

	@Test
	void theLicenceCheckRefusesTheRealmsOwnLookup() {
		Subject subject = Fixtures.bind(securityManager, alice);

		// isPermitted makes the realm load authorization info, and the test expects that load to
		// fail with the licence message.
		assertEquals("no valid licence",
				assertThrows(IllegalStateException.class, () -> subject.isPermitted("report")).getMessage());
	}

	@Test
	void theListenerGivesTheUsersFeatureCodesAndOnRequestItsRoleNames() {
		PrincipalCollection principals = Fixtures.bind(securityManager, alice).getPrincipals();

		// The realm's configured listener is expected to give permissions but, without
		// requiresRoles set, an empty role set.
		FeatureAuthorizationInfo info = (FeatureAuthorizationInfo) realm.getAuthorizationListener()
				.getAuthorizationInfo(principals);
		// Each distinct code appears once, although users comes through both admin and reader.
		assertEquals(codes(system, users, dev, publicOnly, "report"), new TreeSet<>(info.getStringPermissions()));
		// Only report was made with KIND_PAGE, so filtering by that kind leaves one code.
		assertEquals(codes("report"), new TreeSet<>(info.getFeatureCodes(Feature.KIND_PAGE)));
		assertTrue(info.getRoles().isEmpty());

		// A listener with requiresRoles set also returns the names of alice's three roles.
		assertEquals(Set.of("admin", "reader", "reporter"),
				listenerWithRoles().getAuthorizationInfo(principals).getRoles());
	}

	@Test
	void cachedAuthorizationAnswersForTheSubjectAndItsMenus() {
		authorize(alice);

		assertEquals(codes(system, users, dev, publicOnly, "report"),
				new TreeSet<>(ZSecurityUtils.getAuthorizedFeatureCodes()));
		assertEquals(codes(system, users, dev, publicOnly), new TreeSet<>(ZSecurityUtils.getAuthorizedFeatureCodes(Feature.KIND_MENU)));
		assertEquals(Set.of("admin", "reader", "reporter"), new TreeSet<>(ZSecurityUtils.getAuthorizedRoleNames()));

		// For alice as an internal user, DefaultMenuFilter is expected to show users then dev
		// under system, while LocalDevEnvMenuFilter is expected to show hidden then users.
		assertEquals(Arrays.asList("users", "dev"), names(DefaultMenuFilter.INSTANCE));
		assertEquals(Arrays.asList("hidden", "users"), names(LocalDevEnvMenuFilter.INSTANCE));
	}

	@Test
	void anAnonymousSubjectHasNoFeatureCodes() {
		// Binds only the security manager, so Shiro builds a subject with no principals when code
		// asks for the current subject.
		ThreadContext.bind(securityManager);

		assertTrue(ZSecurityUtils.getAuthorizedFeatureCodes().isEmpty());
		assertTrue(ZSecurityUtils.getAuthorizedFeatureCodes(Feature.KIND_MENU).isEmpty());
	}

	@Test
	void aMenuForAnotherKindOfUserIsRefused() {
		// alice's kind is changed on the object the subject is built from. DefaultMenuFilter is
		// then expected to show public as well, between users and dev.
		alice.setKind(User.KIND_PUBLIC);
		authorize(alice);

		assertEquals(Arrays.asList("users", "public", "dev"), names(DefaultMenuFilter.INSTANCE));
	}

	/**
	 * Binds the user's subject with a listener's info in the realm's cache, where the realm would
	 * put it behind the licence check.
	 */
	private void authorize(User user) {
		PrincipalCollection principals = Fixtures.bind(securityManager, user).getPrincipals();
		// The cache key is the bound subject's own principal collection, so later lookups for this
		// subject are expected to find this entry rather than reach the licence check.
		realm.getAuthorizationCache().put(principals, listenerWithRoles().getAuthorizationInfo(principals));
	}

	private SimpleAuthorizationListener listenerWithRoles() {
		SimpleAuthorizationListener listener = new SimpleAuthorizationListener();
		listener.setSysmgtDao(sysmgtDao);
		listener.setRealm(realm);
		listener.setRequiresRoles(true);
		return listener;
	}

	private List<String> names(bralabex.core.util.Filter<Menu> filter) {
		List<Menu> tops = sysmgtDao.getMenusUnder(null, filter);
		// Expects exactly one top menu, system, and returns its children's names in the order
		// getMenusUnder gives them.
		assertEquals(1, tops.size());
		return tops.get(0).getChildren().stream().map(Menu::getName).collect(Collectors.toList());
	}

	private Feature[] menuFeatures(Menu... menus) {
		// Finds the feature whose code equals the menu's id; a menu without such a feature leaves
		// null in the array.
		return Arrays.stream(menus).map(m -> fixtures.dao().findFirstByProperty(Feature.class, "code", m.getId()))
				.toArray(Feature[]::new);
	}

	private static Set<String> codes(Object... menusOrCodes) {
		// A Menu counts as its id and any other argument as a code; for example, codes(system,
		// "report") gives the sorted set of system's id and "report".
		return Arrays.stream(menusOrCodes).map(o -> o instanceof Menu ? ((Menu) o).getId() : (String) o)
				.collect(Collectors.toCollection(TreeSet::new));
	}

}
