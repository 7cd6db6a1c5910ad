/*
 * Checks that UserAdapter writes a stored User as its id string, reads it back, and maps null to
 * null both ways.
 */
package bralabex.sysmgt.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import bralabex.sysmgt.Fixtures;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.TestApplication;
import bralabex.sysmgt.domain.User;

/**
 * Password encryption is off for this context, and Spring rolls back each test's transaction, so
 * the fixture user is not kept between tests.
 */
@SpringBootTest(classes = TestApplication.class, properties = "bralabex.sysmgt.password-encryption-mode=none")
@Transactional
class UserAdapterTest {

	@Autowired
	SysmgtDao sysmgtDao;

	@Test
	void writesAUserAsItsIdAndReadsItBack() throws Exception {
		// The user is created through the DAO so it has an id for the adapter to write.
		User alice = new Fixtures(sysmgtDao).user("alice");

		String written = UserAdapter.INSTANCE.marshal(alice);
		assertEquals(alice.getId(), written);
		// Only the id is compared, so the round trip is checked by identity rather than by field
		// equality.
		assertEquals(alice.getId(), UserAdapter.INSTANCE.unmarshal(written).getId());
		assertNull(UserAdapter.INSTANCE.marshal(null));
		assertNull(UserAdapter.INSTANCE.unmarshal(null));
	}

}
