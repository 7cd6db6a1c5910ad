/*
 * Starts a non-web Spring Boot context whose CommandLineRunner seeds two users, a two-level menu,
 * an admin role with the menus' features and alice's membership in one transaction, prints alice's
 * resulting feature codes, roles and submenus, then logs alice in through SecurityUtils. The
 * context is closed as soon as the runner returns, so the program exits after that single pass.
 */
package bralabex.sysmgt.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.support.TransactionTemplate;

import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;

/**
 * An application that takes the library: H2 in memory, plain passwords, and the SecurityManager
 * bound to SecurityUtils as a host binds it.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(ExampleApplication.class);
		// No web server runs, so the runner binds the SecurityManager to SecurityUtils itself
		// before logging in.
		application.setWebApplicationType(WebApplicationType.NONE);
		// Default properties give way to any given on the command line, so plain passwords and
		// error-only logging can still be overridden.
		application.setDefaultProperties(
				Map.of("bralabex.sysmgt.password-encryption-mode", "none", "logging.level.root", "error"));
		// Closing the context right after run returns ends the program once the runner has
		// finished.
		application.run(args).close();
	}

	@Bean
	public CommandLineRunner example(SysmgtDao sysmgtDao, org.apache.shiro.mgt.SecurityManager securityManager,
			TransactionTemplate transaction) {
		return args -> {
			// Must come before the login below, since SecurityUtils.getSubject needs a
			// SecurityManager to build the subject.
			SecurityUtils.setSecurityManager(securityManager);
			// Seeding runs in one transaction so the feature lookups below find the menus
			// persisted in it; the login runs only after it commits.
			transaction.executeWithoutResult(status -> {
				User alice = newUser("alice", "alice's secret");
				sysmgtDao.registerUser(alice);
				sysmgtDao.registerUser(newUser("bob", "bob's secret"));

				// Ordinals order siblings: Users (1) comes before Roles (2) under System.
				Menu top = newMenu("System", null, 1d);
				sysmgtDao.persistMenuWithFeature(top);
				Menu users = newMenu("Users", top, 1d);
				sysmgtDao.persistMenuWithFeature(users);
				Menu roles = newMenu("Roles", top, 2d);
				sysmgtDao.persistMenuWithFeature(roles);

				Role admin = new Role();
				admin.setName("admin");
				// Each menu's feature is found by its code, which persistMenuWithFeature sets to
				// the menu's id.
				List<Feature> features = Arrays.asList(feature(sysmgtDao, top), feature(sysmgtDao, users),
						feature(sysmgtDao, roles));
				sysmgtDao.resetRoleFeatures(admin, features);
				sysmgtDao.resetUserRoles(alice, Collections.singletonList(admin));

				System.out.println("alice's feature codes: " + sysmgtDao.getUserFeatureCodes(alice.getId()));
				System.out.println("alice's roles: " + sysmgtDao.getUserRoleNames(alice.getId()));
				System.out.println("menus under " + top.getName() + ": " + sysmgtDao.getMenusUnder(top.getId(), null));
			});

			try {
				// The credentials are checked against the password stored at registration; with
				// mode none the plain text is sent as it is.
				SecurityUtils.getSubject().login(new UsernamePasswordToken("alice", "alice's secret"));
				System.out.println("alice logged in");
			} catch (AuthenticationException e) {
				// A refused login reports the cause's message rather than the
				// AuthenticationException's own.
				System.out.println("alice's login was refused: " + e.getCause().getMessage());
			}
		};
	}

	private static User newUser(String name, String password) {
		User user = new User(null, name, name);
		user.setPlainPassword(password);
		user.setKind(User.KIND_INTERNAL);
		user.setState(User.STATE_NORMAL);
		return user;
	}

	private static Menu newMenu(String name, Menu parent, double ordinal) {
		Menu menu = new Menu();
		menu.setName(name);
		menu.setParent(parent);
		menu.setOrdinal(ordinal);
		// The URL is the lower-cased name after a slash, so "Users" gives "/users".
		menu.setUrl("/" + name.toLowerCase());
		return menu;
	}

	private static Feature feature(SysmgtDao sysmgtDao, Menu menu) {
		return sysmgtDao.getCommonDao().findFirstByProperty(Feature.class, "code", menu.getId());
	}

}
