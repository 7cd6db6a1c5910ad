/*
 * Checks the menu side of SysmgtDao on a five-menu tree built fresh in each rolled-back test: two
 * top menus, two children of system and one grandchild under users. It covers the feature each
 * persisted menu gets, replacing menu-feature relations, ordinal order of top menus and children,
 * detached copies of subtrees with filtering and URL encoding, and linking a flat list into a
 * tree.
 */
package bralabex.sysmgt.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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

import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.RelationMenuFeature;

@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class MenuTest {

	@Autowired
	SysmgtDao sysmgtDao;

	Fixtures fixtures;

	Menu system, reports, users, roles, grants;

	@BeforeEach
	void setUp() {
		fixtures = new Fixtures(sysmgtDao);
		// Ordinals put reports (1) before system (2) at the top, and users (1) before roles (2)
		// under system; grants has no ordinal.
		system = fixtures.menu("system", null, 2d);
		reports = fixtures.menu("reports", null, 1d);
		users = fixtures.menu("users", system, 1d);
		// Changed on the managed menu before the clear below, so the stored URL keeps the space
		// and the non-ASCII character that the copies must encode.
		users.setUrl("/users list?q=中");
		roles = fixtures.menu("roles", system, 2d);
		grants = fixtures.menu("grants", users, null);
		// Detaches what setUp persisted, so each test loads menus anew instead of reusing these
		// instances.
		fixtures.clear();
	}

	@Test
	void persistMenuWithFeatureMakesTheMenuAndItsFeature() {
		// The menu's id doubles as its feature's code, which is how the feature is looked up.
		Feature feature = fixtures.dao().findFirstByProperty(Feature.class, "code", users.getId());
		assertEquals(Feature.KIND_MENU, feature.getKind());
		assertEquals("users", feature.getName());
		Menu menu = fixtures.dao().find(Menu.class, users.getId());
		assertEquals(Set.of(feature.getId()), featureIds(menu));

		// A menu that is already stored is refused rather than given a second feature.
		assertThrows(IllegalArgumentException.class, () -> sysmgtDao.persistMenuWithFeature(menu));
	}

	@Test
	void resetMenuFeaturesReplacesTheRelations() {
		Feature read = fixtures.feature("read", Feature.KIND_PAGE);
		Feature write = fixtures.feature("write", Feature.KIND_PAGE);
		Menu menu = fixtures.dao().find(Menu.class, roles.getId());

		sysmgtDao.resetMenuFeatures(menu, Arrays.asList(read, write));
		// The second reset leaves only write, so it replaces the set instead of adding to it.
		sysmgtDao.resetMenuFeatures(menu, Collections.singletonList(write));
		fixtures.clear();

		assertEquals(Set.of(write.getId()), featureIds(fixtures.dao().find(Menu.class, roles.getId())));
	}

	@Test
	void toplevelMenusComeInOrdinalOrderWithTheirChildren() {
		// The true flag loads the children with the menus, as Hibernate.isInitialized confirms
		// below.
		List<Menu> tops = sysmgtDao.getToplevelEntities(Menu.class, true);

		assertEquals(Arrays.asList("reports", "system"), names(tops));
		assertTrue(Hibernate.isInitialized(tops.get(1).getChildren()));
		assertEquals(Arrays.asList("users", "roles"), names(tops.get(1).getChildren()));
	}

	@Test
	void menusUnderAParentAreCopiesOfItsSubtree() {
		// A null filter keeps every menu under system.
		List<Menu> under = sysmgtDao.getMenusUnder(system.getId(), null);

		assertEquals(Arrays.asList("users", "roles"), names(under));
		Menu usersCopy = under.get(0);
		Menu loaded = fixtures.dao().find(Menu.class, users.getId());
		// The result is a copy, not the managed entity: it carries its parent's id, an encoded URL
		// and its own children linked back to it, while the stored menu is unchanged.
		assertNotSame(loaded, usersCopy);
		assertEquals(system.getId(), usersCopy.getParentId());
		// The space becomes %20 and the non-ASCII character its UTF-8 bytes in percent form.
		assertEquals("/users%20list?q=%E4%B8%AD", usersCopy.getUrl());
		assertEquals("/users list?q=中", loaded.getUrl());
		assertEquals(Arrays.asList("grants"), names(usersCopy.getChildren()));
		assertSame(usersCopy, usersCopy.getChildren().get(0).getParent());

		// An unknown parent id is an error, not an empty list.
		assertThrows(IllegalArgumentException.class, () -> sysmgtDao.getMenusUnder("no such menu", null));
	}

	@Test
	void aRefusedMenuIsDroppedWithItsSubtree() {
		// A null parent id means the whole tree; the filter refuses users, which drops grants
		// beneath it too.
		List<Menu> tree = sysmgtDao.getMenusUnder(null, menu -> !"users".equals(menu.getName()));

		assertEquals(Arrays.asList("reports", "system"), names(tree));
		assertNull(tree.get(0).getParent());
		assertEquals(Arrays.asList("roles"), names(tree.get(1).getChildren()));
	}

	@Test
	void buildTreeLinksMenusToTheirParentsAndKeepsOrDropsOrphans() {
		// These menus are never persisted; child's parent is a separate instance built from the
		// same string, and buildTree replaces it with the root from the list.
		Menu root = new Menu("root");
		Menu child = new Menu("child");
		child.setParent(new Menu("root"));
		Menu orphan = new Menu("orphan");
		orphan.setParent(new Menu("missing"));
		List<Menu> all = Arrays.asList(child, orphan, root);

		// With false the orphan, whose parent is not in the list, stays as a top menu; with true
		// it is dropped.
		assertEquals(Arrays.asList(root, orphan), sysmgtDao.buildTree(all, false));
		assertSame(root, child.getParent());
		assertEquals(Arrays.asList(child), root.getChildren());

		// The children list set by the first call is reset so the second call builds it again.
		root.setChildren(null);
		assertEquals(Arrays.asList(root), sysmgtDao.buildTree(all, true));
	}

	static List<String> names(List<Menu> menus) {
		return menus.stream().map(Menu::getName).collect(Collectors.toList());
	}

	private static Set<String> featureIds(Menu menu) {
		return menu.getFeatureRelations().stream().map(RelationMenuFeature::getFeatureId).collect(Collectors.toSet());
	}

}
