/*
 * Builds users, features, roles and menus for tests, using SysmgtDao's methods where they exist
 * and its CommonDao otherwise. It also binds a Shiro subject to the current thread. Tests usually
 * create their data first, then call clear so that later reads come from the database. They undo
 * the thread binding with ThreadContext.remove when they finish.
 */
package bralabex.sysmgt;

import java.util.Arrays;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;

import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;

/**
 * Makes test data through the context's {@link SysmgtDao}, as an application does.
 */
public class Fixtures {

	private final SysmgtDao sysmgtDao;

	public Fixtures(SysmgtDao sysmgtDao) {
		this.sysmgtDao = sysmgtDao;
	}

	public CommonDao dao() {
		return sysmgtDao.getCommonDao();
	}

	public User user(String name, Integer kind, Integer state) {
		User user = new User(null, name, name.toUpperCase());
		// The plain password is derived from the name; for example, alice gets alice-secret, which
		// LoginTest logs in with.
		user.setPlainPassword(name + "-secret");
		user.setKind(kind);
		user.setState(state);
		sysmgtDao.registerUser(user);
		return user;
	}

	public User user(String name) {
		// The one-argument form gives an internal user in the normal state, the kind of user the
		// login and menu tests expect to be accepted.
		return user(name, User.KIND_INTERNAL, User.STATE_NORMAL);
	}

	public Feature feature(String code, int kind) {
		Feature feature = new Feature(code);
		feature.setKind(kind);
		dao().persist(feature);
		return feature;
	}

	public Role role(String name, Feature... features) {
		Role role = new Role();
		role.setName(name);
		// Callers get the value returned by resetRoleFeatures, not the Role built here.
		return sysmgtDao.resetRoleFeatures(role, Arrays.asList(features));
	}

	public Menu menu(String name, Menu parent, Double ordinal) {
		Menu menu = new Menu();
		menu.setName(name);
		menu.setParent(parent);
		menu.setOrdinal(ordinal);
		sysmgtDao.persistMenuWithFeature(menu);
		return menu;
	}

	/**
	 * Binds a subject to the thread as a host does; the user's subject when one is given, else an
	 * anonymous one. ThreadContext.remove() unbinds it.
	 */
	public static Subject bind(org.apache.shiro.mgt.SecurityManager securityManager, User user) {
		Subject.Builder builder = new Subject.Builder(securityManager);
		if (user != null) {
			// The principal collection wraps a UserPrincipal for the user under a fixed realm
			// name, and it is marked authenticated without any login.
			builder.principals(new SimplePrincipalCollection(new UserPrincipal(user), "realm")).authenticated(true);
		}
		Subject subject = builder.buildSubject();
		// Binding puts the subject and its security manager in Shiro's ThreadContext, where
		// thread-based lookups such as SecurityUtils.getSubject find them.
		new SubjectThreadState(subject).bind();
		return subject;
	}

	public void clear() {
		// Flush comes before clear; otherwise inserts and updates still pending in the persistence
		// context would be discarded with it.
		dao().flush();
		dao().getEntityManager().clear();
	}

}
