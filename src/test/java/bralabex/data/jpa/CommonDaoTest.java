/*
 * Checks CommonDao's auditing in a Spring Boot context. Persisting a Role while alice's subject is
 * bound should record her as creator and last updater. Merging a detached copy while bob's subject
 * is bound should change only the last updater. With no subject bound, a persisted role should
 * record no user. The class-level Transactional rolls the test's data back.
 */
package bralabex.data.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;

@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class CommonDaoTest {

	@Autowired
	SysmgtDao sysmgtDao;

	@Autowired
	org.apache.shiro.mgt.SecurityManager securityManager;

	@Test
	void auditableEntitiesRecordTheCurrentUser() {
		Fixtures fixtures = new Fixtures(sysmgtDao);
		CommonDao dao = fixtures.dao();
		User alice = fixtures.user("alice");
		User bob = fixtures.user("bob");
		Role role = new Role();
		role.setName("admin");

		Fixtures.bind(securityManager, alice);
		dao.persist(role);
		// Flushing and clearing makes the next find read the row from the database instead of
		// returning the same in-memory object.
		fixtures.clear();
		Role detached = dao.find(Role.class, role.getId());
		// Detaching makes merge copy the change onto a new managed instance, so the test covers
		// merge's own setting of the last updater.
		dao.getEntityManager().detach(detached);
		detached.setName("administrator");
		Fixtures.bind(securityManager, bob);
		dao.merge(detached);
		fixtures.clear();
		// Unbinds bob's subject, so the last persist below runs with no current user and is
		// expected to record none.
		ThreadContext.remove();

		Role stored = dao.find(Role.class, role.getId());
		assertEquals("administrator", stored.getName());
		assertEquals(alice.getId(), stored.getCreatedUser().getId());
		assertEquals(bob.getId(), stored.getLastUpdatedUser().getId());

		Role anonymous = new Role();
		dao.persist(anonymous);
		assertNull(anonymous.getCreatedUser());
		assertNull(anonymous.getLastUpdatedUser());
	}

}
