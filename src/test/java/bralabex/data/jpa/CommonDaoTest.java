package bralabex.data.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.auth.UserPrincipal;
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

		subjectOf(alice).execute(() -> dao.persist(role));
		fixtures.clear();
		Role detached = dao.find(Role.class, role.getId());
		dao.getEntityManager().detach(detached);
		detached.setName("administrator");
		subjectOf(bob).execute(() -> dao.merge(detached));
		fixtures.clear();

		Role stored = dao.find(Role.class, role.getId());
		assertEquals("administrator", stored.getName());
		assertEquals(alice.getId(), stored.getCreatedUser().getId());
		assertEquals(bob.getId(), stored.getLastUpdatedUser().getId());

		Role anonymous = new Role();
		dao.persist(anonymous);
		assertNull(anonymous.getCreatedUser());
		assertNull(anonymous.getLastUpdatedUser());
	}

	private Subject subjectOf(User user) {
		return new Subject.Builder(securityManager)
				.principals(new SimplePrincipalCollection(new UserPrincipal(user), "realm")).authenticated(true)
				.buildSubject();
	}

}
