/*
 * Checks the user, role and feature side of SysmgtDao in plain-password mode, inside a transaction
 * rolled back after each test. Entities come from Fixtures, and most tests clear the persistence
 * context before reading back, so the assertions see freshly loaded entities rather than the
 * instances still held. It covers registering and updating users, replacing whole role-feature and
 * user-role sets from either side, the fetch flag on relation loaders, copying one user's roles to
 * another, and the distinct feature and role lists queried for a user.
 */
package bralabex.sysmgt.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.sysmgt.DuplicateNameException;
import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.RelationRoleFeature;
import bralabex.sysmgt.domain.RelationUserRole;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;

@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class SysmgtDaoImplTest {

	@Autowired
	SysmgtDao sysmgtDao;

	Fixtures fixtures;

	@BeforeEach
	void setUp() {
		fixtures = new Fixtures(sysmgtDao);
	}

	@Test
	void registerUserStoresThePreparedPassword() {
		// Fixtures give each user the password name + "-secret", for example "alice-secret".
		User alice = fixtures.user("alice");
		User bob = fixtures.user("bob");
		fixtures.clear();

		for (User user : Arrays.asList(alice, bob)) {
			User stored = fixtures.dao().find(User.class, user.getId());
			assertEquals(user.getName(), stored.getName());
			// With mode none the stored password is the plain text's hash as
			// DefaultHash.hashAsPassword computes it.
			assertEquals(DefaultHash.hashAsPassword(user.getName() + "-secret"), stored.getPassword());
		}
	}

	@Test
	void registerUserRefusesAnEmptyOrTakenName() {
		fixtures.user("alice");

		// An empty name is refused outright; a taken name reports the entity class and the name in
		// brackets.
		assertThrows(IllegalArgumentException.class, () -> fixtures.user(""));
		DuplicateNameException taken = assertThrows(DuplicateNameException.class, () -> fixtures.user("alice"));
		assertEquals("bralabex.sysmgt.domain.User[alice] exists already", taken.getMessage());
	}

	@Test
	void updateUserPreparesANewPasswordAndKeepsTheStoredOneWithoutIt() {
		User alice = fixtures.user("alice");
		String stored = alice.getPassword();
		fixtures.clear();

		User copy = fixtures.dao().find(User.class, alice.getId());
		// Detaching means updateUser receives an entity the persistence context does not manage.
		fixtures.dao().getEntityManager().detach(copy);
		copy.setPersonName("Alice Liddell");
		// Without a plain password the update keeps the stored hash instead of clearing it.
		User updated = (User) sysmgtDao.updateUser(copy);
		assertEquals("Alice Liddell", updated.getPersonName());
		assertEquals(stored, updated.getPassword());

		// A plain password set on the same copy is hashed on update.
		copy.setPlainPassword("new secret");
		updated = (User) sysmgtDao.updateUser(copy);
		assertEquals(DefaultHash.hashAsPassword("new secret"), updated.getPassword());
	}

	@Test
	void resetRoleFeaturesReplacesTheWholeSet() {
		Feature read = fixtures.feature("read", Feature.KIND_PAGE);
		Feature write = fixtures.feature("write", Feature.KIND_PAGE);
		Feature delete = fixtures.feature("delete", Feature.KIND_PAGE);
		Role role = fixtures.role("editor", read, write);
		assertEquals(Set.of("read", "write"), featureCodes(role));

		// The reset returns the role it worked on, which is reused for the reload after the clear.
		role = sysmgtDao.resetRoleFeatures(role, Arrays.asList(write, delete));
		fixtures.clear();
		role = sysmgtDao.getRoleWithFeatureRelations(role.getId(), true);
		// The true flag fetches each relation's feature along with the relations.
		assertTrue(Hibernate.isInitialized(role.getFeatureRelations().iterator().next().getFeature()));
		assertEquals(Set.of("write", "delete"), featureCodes(role));

		// A null list is accepted and removes every relation.
		role = sysmgtDao.resetRoleFeatures(role, null);
		fixtures.clear();
		assertTrue(sysmgtDao.getRoleWithFeatureRelations(role.getId(), false).getFeatureRelations().isEmpty());
	}

	@Test
	void resetUserRolesAndResetRoleUsersReplaceTheWholeSet() {
		User alice = fixtures.user("alice");
		User bob = fixtures.user("bob");
		Role admin = fixtures.role("admin");
		Role guest = fixtures.role("guest");

		sysmgtDao.resetUserRoles(alice, Arrays.asList(admin, guest));
		// The second call leaves only guest, so the user's set is replaced, not merged.
		sysmgtDao.resetUserRoles(alice, Collections.singletonList(guest));
		fixtures.clear();
		assertEquals(Set.of("guest"), roleNames(sysmgtDao.getUserWithRoleRelations(alice.getId(), true)));

		Role role = sysmgtDao.getRoleWithUserRelations(admin.getId(), false);
		// The role side replaces its user set the same way: after alice and bob, only bob remains.
		sysmgtDao.resetRoleUsers(role, Arrays.asList(alice, bob));
		role = sysmgtDao.resetRoleUsers(role, Collections.singletonList(bob));
		fixtures.clear();
		role = sysmgtDao.getRoleWithUserRelations(admin.getId(), true);
		RelationUserRole relation = role.getUserRelations().iterator().next();
		// With the true flag the relation's user is fetched, not left as an uninitialized proxy.
		assertTrue(Hibernate.isInitialized(relation.getUser()));
		assertEquals(1, role.getUserRelations().size());
		assertEquals("bob", relation.getUser().getName());

		sysmgtDao.resetRoleUsers(role, null);
		fixtures.clear();
		assertTrue(sysmgtDao.getRoleWithUserRelations(admin.getId(), false).getUserRelations().isEmpty());
	}

	@Test
	void relationsAreLoadedOnlyAsTheFlagSays() {
		User alice = fixtures.user("alice");
		sysmgtDao.resetUserRoles(alice, Collections.singletonList(fixtures.role("admin", fixtures.feature("read", 2))));
		fixtures.clear();

		// With false the relation collection is loaded but each relation's role stays an
		// uninitialized proxy.
		User loaded = sysmgtDao.getUserWithRoleRelations(alice.getId(), false);
		assertTrue(Hibernate.isInitialized(loaded.getRoleRelations()));
		assertFalse(Hibernate.isInitialized(loaded.getRoleRelations().iterator().next().getRole()));
	}

	@Test
	void copyAuthorizationToAddsTheMissingRolesOnce() {
		Role admin = fixtures.role("admin");
		Role guest = fixtures.role("guest");
		Role auditor = fixtures.role("auditor");
		User alice = fixtures.user("alice");
		User bob = fixtures.user("bob");
		User carol = fixtures.user("carol");
		sysmgtDao.resetUserRoles(alice, Arrays.asList(admin, guest));
		sysmgtDao.resetUserRoles(bob, Arrays.asList(guest, auditor));

		// Bob already has guest and auditor, so only admin is added and guest is not duplicated,
		// giving three relations; carol had none and gets both of alice's roles.
		sysmgtDao.copyAuthorizationTo(alice, bob);
		sysmgtDao.copyAuthorizationTo(alice, carol);
		fixtures.clear();

		assertEquals(Arrays.asList("admin", "auditor", "guest"), sorted(sysmgtDao.getUserRoleNames(bob.getId())));
		assertEquals(3, sysmgtDao.getUserWithRoleRelations(bob.getId(), false).getRoleRelations().size());
		assertEquals(Arrays.asList("admin", "guest"), sorted(sysmgtDao.getUserRoleNames(carol.getId())));
	}

	@Test
	void userQueriesGiveEachFeatureAndRoleOnce() {
		// Read belongs to both admin and guest, so the union must list it once; the role named
		// other is never given to alice and must not appear.
		Feature read = fixtures.feature("read", Feature.KIND_PAGE);
		Feature menu = fixtures.feature("menu", Feature.KIND_MENU);
		Feature flow = fixtures.feature("flow", Feature.KIND_WORKFLOW);
		Role admin = fixtures.role("admin", read, menu);
		Role guest = fixtures.role("guest", read, flow);
		fixtures.role("other", fixtures.feature("other", Feature.KIND_PAGE));
		User alice = fixtures.user("alice");
		sysmgtDao.resetUserRoles(alice, Arrays.asList(admin, guest));
		fixtures.clear();

		String id = alice.getId();
		// The order of the query results is not asserted, so both sides are sorted before
		// comparing.
		assertEquals(Arrays.asList("flow", "menu", "read"),
				sorted(sysmgtDao.getUserFeatures(id).stream().map(Feature::getCode).collect(Collectors.toList())));
		assertEquals(Arrays.asList("flow", "menu", "read"), sorted(sysmgtDao.getUserFeatureCodes(id)));
		// Filtering by KIND_PAGE leaves only read, since menu and flow have other kinds.
		assertEquals(Arrays.asList("read"), sysmgtDao.getUserFeatureCodes(id, Feature.KIND_PAGE));
		assertEquals(Arrays.asList(admin.getId(), guest.getId()).stream().sorted().collect(Collectors.toList()),
				sorted(sysmgtDao.getUserRoleIds(id)));
		assertEquals(Arrays.asList("admin", "guest"), sorted(sysmgtDao.getUserRoleNames(id)));
		// A user with no roles gets an empty list rather than null.
		assertTrue(sysmgtDao.getUserFeatureCodes(fixtures.user("bob").getId()).isEmpty());
		assertNotNull(sysmgtDao.getUserWithRoleRelations(id, false));
	}

	private static Set<String> featureCodes(Role role) {
		return role.getFeatureRelations().stream().map(r -> r.getFeature().getCode()).collect(Collectors.toSet());
	}

	private static Set<String> roleNames(User user) {
		return user.getRoleRelations().stream().map(r -> r.getRole().getName()).collect(Collectors.toSet());
	}

	/**
	 * Sorts a copy so lists from queries can be compared regardless of their order.
	 */
	private static List<String> sorted(List<String> strings) {
		return strings.stream().sorted().collect(Collectors.toList());
	}

}
