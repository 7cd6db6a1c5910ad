/*
 * Persists and queries users, roles, features and menus through the injected CommonDao, and works
 * with Shiro to let the current subject act as another user. User registration and update run the
 * name checks first, then the SecurityValidator's password preparation, then persist or merge and
 * flush. The reset methods bring a relation set in line with a given list by comparing entity ids,
 * keeping matches, dropping the rest and adding the new ones. Menu methods load hierarchies with
 * criteria queries, then copy or link them into detached trees. setRealm must run before runAs
 * switches to a different user, because the realm's name labels the new principals.
 */
package bralabex.sysmgt.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.springframework.util.Assert;
import org.springframework.web.util.UriComponentsBuilder;

import bralabex.core.util.Filter;
import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.sysmgt.DuplicateNameException;
import bralabex.sysmgt.SecurityValidator;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.auth.AbnormalUserStateException;
import bralabex.sysmgt.auth.DefaultAuthorizingRealm;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Hierarchical;
import bralabex.sysmgt.domain.IUser;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.RelationMenuFeature;
import bralabex.sysmgt.domain.RelationRoleFeature;
import bralabex.sysmgt.domain.RelationUserRole;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.util.ZSecurityUtils;

public class SysmgtDaoImpl implements SysmgtDao {

	/**
	 * Static, so every instance in the same class loader shares this one monitor for the name
	 * check and insert in registerUser.
	 */
	protected static final Object LOCK_UNIQUE_USER_NAME = new Object();

	/**
	 * Set through setCommonDao with the bean named readWriteDao; every query and write in this
	 * class goes through it.
	 */
	private CommonDao dao;

	private Realm realm;

	@Resource
	private SecurityValidator securityValidator;

	@Override
	public CommonDao getCommonDao() {
		return this.dao;
	}

	@Resource(name = "readWriteDao")
	public void setCommonDao(CommonDao dao) {
		this.dao = dao;
	}

	@Override
	public SecurityValidator getSecurityValidator() {
		return securityValidator;
	}

	@Override
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * The count check, the password preparation, the persist and the flush all run under
	 * LOCK_UNIQUE_USER_NAME. The flush runs inside the lock so the insert reaches the database
	 * before another thread can run its count.
	 */
	@Override
	public void registerUser(IUser user) {
		if (ZStringUtils.isEmpty(user.getName())) {
			throw new IllegalArgumentException("user's name must not be empty");
		}

		synchronized (LOCK_UNIQUE_USER_NAME) {
			RuntimeException exception = this.canRegisterUser(user);
			if (exception != null) {
				throw exception;
			}

			this.securityValidator.preparePasswordToSave(user);

			this.dao.persist(user);

			this.dao.flush();
		}
	}

	/**
	 * Counts users of the same concrete class with this name. Returns null only when the count is
	 * zero; otherwise it throws DuplicateNameException itself, so registerUser's own throw runs
	 * only if a subclass returns an exception.
	 */
	protected RuntimeException canRegisterUser(IUser user) {
		long count = this.dao.getSingleLong(new StringBuilder("select count(u) from ").append(user.getClass().getName())
				.append(" u where u.name = ?1").toString(), user.getName());
		if (count == 0) {
			return null;
		}

		throw new DuplicateNameException(user.getClass(), user.getName());
	}

	@Override
	public IUser updateUser(IUser user) {
		if (ZStringUtils.isEmpty(user.getName())) {
			throw new IllegalArgumentException("user's name must not be empty");
		}

		RuntimeException exception = this.canUpdateUser(user);
		if (exception != null) {
			throw exception;
		}

		// this is a update

		if (ZStringUtils.notEmpty(user.getPlainPassword())) {
			this.securityValidator.preparePasswordToSave(user);
		}

		IUser result = this.dao.merge(user);

		this.dao.flush();

		return result;
	}

	/**
	 * Returning null lets every update through; being protected, a subclass can return an
	 * exception to veto one.
	 */
	protected RuntimeException canUpdateUser(IUser user) {
		return null;
	}

	/**
	 * Asking to run as the current principal's own id returns at once without any switch.
	 * Otherwise the target must exist and have state STATE_NORMAL; a null state counts as
	 * abnormal.
	 */
	@Override
	public void runAs(String anotherUserId) {
		Subject subject = ZSecurityUtils.getSubject();
		UserPrincipal currentPrincipal = (UserPrincipal) subject.getPrincipal();
		if (currentPrincipal == null) {
			throw new IllegalStateException("can not find current UserPrincipal");
		}

		if (currentPrincipal.getId().equals(anotherUserId)) {
			return;
		}

		User anotherUser = this.dao.find(User.class, anotherUserId);
		if (anotherUser == null) {
			throw new IllegalArgumentException(new StringBuilder("can not find user with id : ").append(anotherUserId)
					.toString());
		}

		if (anotherUser.getState() != null && anotherUser.getState().intValue() == User.STATE_NORMAL) {
			// The principal collection is labelled with the realm's name. Only a
			// DefaultAuthorizingRealm also gets its authorization listener told about the switch.
			PrincipalCollection ps = new SimplePrincipalCollection(new UserPrincipal(anotherUser), this.realm.getName());
			subject.runAs(ps);

			if (this.realm instanceof DefaultAuthorizingRealm) {
				((DefaultAuthorizingRealm) this.realm).getAuthorizationListener().postRunAs(ps);
			}

			return;
		}

		throw new AbnormalUserStateException(new StringBuilder("can not run as an abnormal user : ").append(anotherUser)
				.toString());
	}

	@Override
	public List<Feature> getUserFeatures(String userId) {
		// The subquery gathers the user's roles. distinct collapses a feature granted through more
		// than one of those roles into one row.
		Assert.notNull(userId, "[userId] is required");

		return this.dao.createQuery(Feature.class,
				"select distinct(f) from RelationRoleFeature roleFeature left join roleFeature.feature f "
						+ "where roleFeature.role in (select r from RelationUserRole userRole left join userRole.role r where userRole.user.id = ?1)",
				userId).getResultList();
	}

	@Override
	public List<String> getUserFeatureCodes(String userId) {
		return this.getUserFeatureCodes(userId, null);
	}

	@Override
	public List<String> getUserFeatureCodes(String userId, Integer featureKind) {
		Assert.notNull(userId, "[userId] is required");

		Object[] parameters = null;
		// The parameter array must line up with the positional markers. With kind 2 the query
		// reads "where f.kind = ?2 and roleFeature.role in (...)" with parameters {userId, 2};
		// with null kind only ?1 appears and only userId is passed.
		if (featureKind != null) {
			parameters = new Object[] { userId, featureKind };
		} else {
			parameters = new Object[] { userId };
		}

		return this.dao
				.createQuery(
						String.class,
						new StringBuilder(
								"select distinct(f.code) from RelationRoleFeature roleFeature left join roleFeature.feature f where ")
								.append(featureKind != null ? " f.kind = ?2 and " : "")
								.append("roleFeature.role in (select r from RelationUserRole userRole left join userRole.role r where userRole.user.id = ?1)")
								.toString(), parameters).getResultList();
	}

	@Override
	public Role getRoleWithFeatureRelations(String roleId, boolean fetchFeature) {
		Assert.notNull(roleId, "[roleId] is required");

		// The left joins keep a role that has no feature relations. The second fetch is added only
		// when fetchFeature is true.
		return this.dao.findFirst(Role.class, String.format(
				"select r from Role r left join fetch r.featureRelations fr %s where r.id = ?1",
				fetchFeature ? "left join fetch fr.feature" : ""), roleId);
	}

	/**
	 * Diff by feature id. With existing relations to features A and B and given features B and C,
	 * B is removed from the map and its relation kept, A's relation is removed, and C, still in
	 * the map, gets a new relation. A null list removes every existing relation. Collectors.toMap
	 * throws IllegalStateException if two given features share an id.
	 */
	@Override
	public Role resetRoleFeatures(Role role, List<Feature> features) {
		Assert.notNull(role, "[role] is required");

		Map<String, Feature> givenFeatureMap = Collections.emptyMap();
		if (features != null) {
			givenFeatureMap = features.stream().collect(Collectors.toMap(UuidEntity::getId, f -> f));
		}

		List<RelationRoleFeature> relationsToRemove = new ArrayList<>();
		if (role.getFeatureRelations() != null) {
			for (RelationRoleFeature relation : role.getFeatureRelations()) {
				// Removing the id from the map marks that feature as already related, so the add
				// loop below skips it.
				if (givenFeatureMap.remove(relation.getFeature().getId()) == null) {
					relationsToRemove.add(relation);
				}
			}
			for (RelationRoleFeature relation : relationsToRemove) {
				role.getFeatureRelations().remove(relation);
			}
		} else {
			// A new set is created only when there is something to add, so a null relation set
			// stays null when the list is empty.
			if (!givenFeatureMap.isEmpty()) {
				role.setFeatureRelations(new HashSet<>());
			}
		}

		for (Feature feature : givenFeatureMap.values()) {
			RelationRoleFeature relation = new RelationRoleFeature();
			relation.setFeature(feature);
			relation.setRole(role);

			role.getFeatureRelations().add(relation);
		}

		// persistOrMerge returns the managed instance, so callers should use the returned role
		// rather than the one they passed in.
		Role result = this.dao.persistOrMerge(role);

		this.dao.flush();

		return result;
	}

	@Override
	public User getUserWithRoleRelations(String userId, boolean fetchRole) {
		Assert.notNull(userId, "[userId] is required");

		return this.dao.findFirst(User.class, String.format(
				"select u from User u left join fetch u.roleRelations rr %s where u.id = ?1",
				fetchRole ? "left join fetch rr.role" : ""), userId);
	}

	@Override
	public Role getRoleWithUserRelations(String roleId, boolean fetchUser) {
		Assert.notNull(roleId, "[roleId] is required");

		return this.dao.findFirst(Role.class, String.format(
				"select r from Role r left join fetch r.userRelations ur %s where r.id = ?1",
				fetchUser ? "left join fetch ur.user" : ""), roleId);
	}

	/**
	 * Same id diff as resetRoleFeatures, applied from the user's side. For example, roles {r1, r2}
	 * given {r2, r3} keep r2, drop r1 and add r3.
	 */
	@Override
	public User resetUserRoles(User user, List<Role> roles) {
		Assert.notNull(user, "[user] is required");

		Map<String, Role> givenRoleMap = Collections.emptyMap();
		if (roles != null) {
			givenRoleMap = roles.stream().collect(Collectors.toMap(UuidEntity::getId, r -> r));
		}

		List<RelationUserRole> relationsToRemove = new ArrayList<>();
		if (user.getRoleRelations() != null) {
			for (RelationUserRole relation : user.getRoleRelations()) {
				if (givenRoleMap.remove(relation.getRole().getId()) == null) {
					relationsToRemove.add(relation);
				}
			}
			user.getRoleRelations().removeAll(relationsToRemove);
		} else {
			if (!givenRoleMap.isEmpty()) {
				user.setRoleRelations(new HashSet<>());
			}
		}

		for (Role role : givenRoleMap.values()) {
			RelationUserRole relation = new RelationUserRole();
			relation.setUser(user);
			relation.setRole(role);

			user.getRoleRelations().add(relation);
		}

		User result = this.dao.persistOrMerge(user);

		this.dao.flush();

		return result;
	}

	/**
	 * Mirrors resetUserRoles from the role's side: it diffs the role's user relations by user id
	 * and builds RelationUserRole entries pointing back at this role.
	 */
	@Override
	public Role resetRoleUsers(Role role, List<User> users) {
		Assert.notNull(role, "[role] is required");

		Map<String, User> givenUserMap = Collections.emptyMap();
		if (users != null) {
			givenUserMap = users.stream().collect(Collectors.toMap(UuidEntity::getId, u -> u));
		}

		List<RelationUserRole> relationsToRemove = new ArrayList<>();
		if (role.getUserRelations() != null) {
			for (RelationUserRole relation : role.getUserRelations()) {
				if (givenUserMap.remove(relation.getUser().getId()) == null) {
					relationsToRemove.add(relation);
				}
			}
			role.getUserRelations().removeAll(relationsToRemove);
		} else {
			if (!givenUserMap.isEmpty()) {
				role.setUserRelations(new HashSet<>());
			}
		}

		for (User user : givenUserMap.values()) {
			RelationUserRole relation = new RelationUserRole();
			relation.setUser(user);
			relation.setRole(role);

			role.getUserRelations().add(relation);
		}

		Role result = this.dao.persistOrMerge(role);

		this.dao.flush();

		return result;
	}

	@Override
	public List<String> getUserRoleIds(String userId) {
		Assert.notNull(userId, "[userId] is required");

		return this.dao
				.createQuery(
						String.class,
						"select distinct(role.id) from RelationUserRole ur left join ur.role role where ur.user.id = ?1",
						userId).getResultList();
	}

	@Override
	public List<String> getUserRoleNames(String userId) {
		Assert.notNull(userId, "[userId] is required");

		return this.dao
				.createQuery(
						String.class,
						"select distinct(role.name) from RelationUserRole ur left join ur.role role where ur.user.id = ?1",
						userId).getResultList();
	}

	/**
	 * Adds to targetUser each source role it lacks, and never removes any of its roles. With
	 * source roles {r1, r2} and target roles {r2}, only a relation to r1 is added. Each new
	 * relation points at a Role built from the id alone.
	 */
	@Override
	public void copyAuthorizationTo(User srcUser, User targetUser) {
		if (srcUser == null || targetUser == null) {
			throw new IllegalArgumentException("neither [srcUser] nor [targetUser] be null");
		}

		Set<RelationUserRole> targetRelations = targetUser.getRoleRelations();
		Set<String> targetRoleIds = null;
		if (targetRelations == null) {
			targetRelations = new HashSet<>();
			targetUser.setRoleRelations(targetRelations);

			targetRoleIds = new StringPatriciaTrieSet();
		} else {
			// When the target already has relations, its role ids seed the set, so add returns
			// false for roles it already has and those are skipped.
			targetRoleIds = new StringPatriciaTrieSet();
			for (RelationUserRole ur : targetRelations) {
				targetRoleIds.add(ur.getRole().getId());
			}
		}

		for (RelationUserRole srcUr : srcUser.getRoleRelations()) {
			// add returns false for an id already in the set, which also skips a duplicate role
			// inside the source relations.
			if (targetRoleIds.add(srcUr.getRole().getId())) {
				RelationUserRole copy = new RelationUserRole(targetUser, new Role(srcUr.getRole().getId()));
				targetRelations.add(copy);
			}
		}

		this.dao.persistOrMerge(targetUser);

		this.dao.flush();
	}

	@Override
	public void resetMenuFeatures(Menu menu, List<Feature> features) {
		if (menu == null) {
			throw new IllegalArgumentException("[menu] can't be null");
		}

		Map<String, Feature> givenFeatureMap = Collections.emptyMap();
		if (features != null) {
			givenFeatureMap = features.stream().collect(Collectors.toMap(UuidEntity::getId, f -> f));
		}

		// An effectively final copy so the lambda below can use the map.
		Map<String, Feature> fGivenFeatureMap = givenFeatureMap;
		List<RelationMenuFeature> relationsToRemove = new ArrayList<>();
		if (menu.getFeatureRelations() != null) {
			menu.getFeatureRelations().forEach(r -> {
				// Matches on the relation's stored feature id instead of loading the feature
				// entity. Otherwise this follows the same keep, drop and add diff as the other
				// reset methods.
				if (fGivenFeatureMap.remove(r.getFeatureId()) == null) {
					relationsToRemove.add(r);
				}
			});
			menu.getFeatureRelations().removeAll(relationsToRemove);
		} else {
			if (!fGivenFeatureMap.isEmpty()) {
				menu.setFeatureRelations(new HashSet<>());
			}
		}

		for (Feature feature : fGivenFeatureMap.values()) {
			RelationMenuFeature relation = new RelationMenuFeature(menu, feature);

			menu.getFeatureRelations().add(relation);
		}

		this.dao.merge(menu);

		this.dao.flush();
	}

	@Override
	public <T extends Hierarchical> List<T> getToplevelEntities(Class<T> entityClass, boolean fetchChildren) {
		return this.getChildren(entityClass, null, fetchChildren);
	}

	/**
	 * With a null parent the predicate selects rows whose parent is null, meaning top-level
	 * entities. When fetchGrandsons is true, the children association is fetch-joined. Fetch
	 * joining a collection repeats a parent row once per child, so distinct(true) is needed to
	 * return each parent once. Results are ordered by the ordinal attribute.
	 */
	protected <T extends Hierarchical> List<T> getChildren(Class<T> entityClass, UuidEntity parent,
			boolean fetchGrandsons) {
		CriteriaQueryHelper<T, T> helper = new CriteriaQueryHelper<>(this.dao.getEntityManager(), entityClass,
				entityClass);
		if (fetchGrandsons) {
			helper.join("children", true);
		}

		String parentPath = "parent";

		Predicate predicate = null;
		if (parent == null) {
			predicate = helper.getBuilder().isNull(helper.getPath(parentPath));
		} else {
			predicate = helper.getBuilder().equal(helper.getPath(parentPath), parent);
		}

		helper.getCriteriaQuery().select(helper.getRoot()).where(predicate)
				.orderBy(helper.newOrder("ordinal", true)).distinct(true);

		return helper.getQueryToExec().getResultList();
	}

	/**
	 * Returns clones, never the loaded entities, so the filtering and URL encoding below do not
	 * touch managed menus. When parentId is set, each top-level copy hangs under a new Menu
	 * holding only that id.
	 */
	@Override
	public List<Menu> getMenusUnder(String parentId, Filter<Menu> filter) {
		List<Menu> children = this.getAllMenusUnder(parentId);

		List<Menu> childrenCopy = null;
		if (children == null || children.isEmpty()) {
			childrenCopy = Collections.emptyList();
		} else {
			childrenCopy = new ArrayList<>(children.size());

			Menu transientParent = null;
			if (ZStringUtils.notEmpty(parentId)) {
				transientParent = new Menu(parentId);
			}
			this.filterNextSectionMenus(transientParent, children, childrenCopy, filter);
		}

		return childrenCopy;
	}

	protected List<Menu> getAllMenusUnder(String parentId) {
		// template method

		Menu parent = null;
		if (ZStringUtils.isEmpty(parentId)) {
			// get all top menus, and their all children, and their sons' children ...
			return this.getChildren(Menu.class, parent, true);
		}

		// A non-empty id that matches no menu fails fast rather than returning an empty list.
		parent = this.dao.find(Menu.class, parentId);
		if (parent == null) {
			throw new IllegalArgumentException(new StringBuilder("No menu with id : ").append(parentId).toString());
		}

		// get parent's all children, and their sons' children ...
		return this.getChildren(Menu.class, parent, true);

	}

	/**
	 * Only the first level is added to childrenCopy; deeper levels recurse with a null list and
	 * are attached only to their copied parent's children. A menu the filter rejects is skipped
	 * together with its whole subtree.
	 */
	protected void filterNextSectionMenus(Menu transientParent, List<Menu> children, List<Menu> childrenCopy,
			Filter<Menu> filter) {
		if (children == null) {
			return;
		}

		for (Menu child : children) {
			if (filter != null && !filter.isAcceptable(child)) {
				continue;
			}

			Menu childCopy = child.clone();

			// encode the copied menu url
			String menuUrl = null;
			if ((menuUrl = childCopy.getUrl()) != null) {
				try {
					// Spring builds the URI and percent-encodes it, so a space in a path becomes
					// %20. Any failure is rethrown as IllegalArgumentException naming the raw URL.
					childCopy.setUrl(UriComponentsBuilder.fromUriString(menuUrl).build().encode().toUriString());
				} catch (Exception exception) {
					throw new IllegalArgumentException(new StringBuilder(
							"failed to encode the menu url : ").append(menuUrl).toString(), exception);
				}
			}

			if (transientParent != null) {
				if (transientParent.getChildren() == null) {
					transientParent.setChildren(new ArrayList<>(children.size()));
				}
				transientParent.getChildren().add(childCopy);
				childCopy.setParent(transientParent);
			}

			if (childrenCopy != null) {
				childrenCopy.add(childCopy);
			}

			List<Menu> grandSons = child.getChildren();
			if (grandSons != null && !grandSons.isEmpty()) {
				this.filterNextSectionMenus(childCopy, grandSons, null, filter);
			}
		}
	}

	/**
	 * Links a flat list into a tree in two passes. The first pass indexes every menu by id; the
	 * second finds each parent by id, so a parent may appear anywhere in the list. With [B (parent
	 * A), A (no parent), C (parent X)], B goes under A and C is an orphan. The result is [A, C],
	 * or [A] when ignoreOrphan is true. With duplicate ids, the later menu wins in the index.
	 */
	@Override
	public List<Menu> buildTree(List<Menu> all, boolean ignoreOrphan) {
		if (ZCollectionUtils.isEmpty(all)) {
			return Collections.emptyList();
		}

		List<Menu> rootMenus = new ArrayList<>();

		List<Menu> orphans = null;
		PatriciaTrie<Menu> trie = new PatriciaTrie<>();

		for (Menu menu : all) {
			trie.put(menu.getId(), menu);
			if (menu.getParent() == null || ZStringUtils.isEmpty(menu.getParent().getId())) {
				// this is a root menu
				rootMenus.add(menu);
			}
		}

		for (Menu menu : all) {
			if (menu.getParent() == null || ZStringUtils.isEmpty(menu.getParent().getId())) {
				// top menus, these menus have been added to rootList
				continue;
			}

			// this menu has parent

			Menu parent = trie.get(menu.getParent().getId());
			if (parent != null) {
				// Replaces the menu's parent reference, which may hold only an id, with the
				// instance from the list.
				menu.setParent(parent);

				// ensure children is a List
				if (!(parent.getChildren() instanceof ArrayList)) {
					// A children collection that is not an ArrayList is nulled, so ensureChildren
					// starts from null instead of from that collection.
					parent.setChildren(null);
				}

				parent.ensureChildren().add(menu);
			} else {
				if (orphans == null) {
					orphans = new ArrayList<>(4);
				}
				orphans.add(menu);
			}
		}

		if (!ignoreOrphan && orphans != null) {
			rootMenus.addAll(orphans);
		}

		return rootMenus;
	}

	/**
	 * The menu must still be new. It is persisted first, and only then is its id read to become
	 * the id of its companion feature of kind KIND_MENU, which copies the menu's name.
	 */
	@Override
	public void persistMenuWithFeature(Menu menu) {
		if (menu == null) {
			throw new NullPointerException("[menu] is requried");
		}

		if (!menu.isNew()) {
			throw new IllegalArgumentException("[menu] must be transient");
		}

		// persist the menu
		this.dao.persist(menu);

		Feature feature = new Feature(menu.getId());
		feature.setKind(Feature.KIND_MENU);
		feature.setName(menu.getName());

		// The relation is created before the feature is persisted, and both writes are flushed
		// together at the end.
		menu.addFeatureRelation(feature);

		// persist the feature
		this.dao.persist(feature);

		this.dao.flush();
	}

}
