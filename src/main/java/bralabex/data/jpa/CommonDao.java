package bralabex.data.jpa;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import bralabex.data.UserFetcher;
import bralabex.data.domain.AuditableEntity;
import bralabex.data.domain.UuidEntity;

/**
 * Data access on the shared {@link EntityManager}. Each call joins the caller's transaction, or
 * runs in its own.
 * <p>
 * An {@link AuditableEntity} records the current user, if any, as its creator and last updater
 * when persisted, and as its last updater when merged.
 */
@Transactional
public class CommonDao {

	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * This stays null when there is no UserFetcher bean, and then no entity gets audit users.
	 */
	@SuppressWarnings("rawtypes")
	private UserFetcher userFetcher;

	public EntityManager getEntityManager() {
		return entityManager;
	}

	@Autowired(required = false)
	public void setUserFetcher(UserFetcher<?> userFetcher) {
		this.userFetcher = userFetcher;
	}

	@SuppressWarnings("unchecked")
	public void persist(Object entity) {
		// Asks without throwing, so a persist with no current user still goes ahead and leaves
		// both fields unset.
		Object user = getCurrentUser(entity);
		if (user != null) {
			((AuditableEntity<Object>) entity).setCreatedUser(user);
			((AuditableEntity<Object>) entity).setLastUpdatedUser(user);
		}
		entityManager.persist(entity);
	}

	/**
	 * @return the managed copy
	 */
	@SuppressWarnings("unchecked")
	public <T> T merge(T entity) {
		// Sets the user on the given object before merge copies its state onto the managed
		// instance.
		Object user = getCurrentUser(entity);
		if (user != null) {
			((AuditableEntity<Object>) entity).setLastUpdatedUser(user);
		}
		return entityManager.merge(entity);
	}

	/**
	 * Persists a new entity, else merges it.
	 * 
	 * @return the managed entity
	 */
	public <T extends UuidEntity> T persistOrMerge(T entity) {
		// After persist the given instance is the managed one, while merge returns a different
		// instance, so callers must use the returned value.
		if (entity.isNew()) {
			persist(entity);
			return entity;
		}
		return merge(entity);
	}

	public <T> T find(Class<T> entityClass, Object id) {
		return entityManager.find(entityClass, id);
	}

	public void flush() {
		entityManager.flush();
	}

	/**
	 * @param params
	 *            the values of the positional parameters ?1, ?2...
	 */
	public <T> TypedQuery<T> createQuery(Class<T> resultClass, String jpql, Object... params) {
		TypedQuery<T> query = entityManager.createQuery(jpql, resultClass);
		// Parameters are 1-based: params[0] binds ?1.
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}

	/**
	 * @return the first result, or null if there is none
	 */
	public <T> T findFirst(Class<T> resultClass, String jpql, Object... params) {
		// Limiting to one row avoids loading the rest. Unlike getSingleResult, no row gives null
		// instead of an exception.
		List<T> results = createQuery(resultClass, jpql, params).setMaxResults(1).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	public <T> T findFirstByProperty(Class<T> entityClass, String property, Object value) {
		// The entity and property names go into the JPQL text as they are; only the value is a
		// bound parameter.
		return findFirst(entityClass, "select e from " + entityClass.getName() + " e where e." + property + " = ?1",
				value);
	}

	public long getSingleLong(String jpql, Object... params) {
		// getSingleResult throws when there is no row or more than one, and a null result fails
		// when it is unboxed to long.
		return createQuery(Long.class, jpql, params).getSingleResult();
	}

	private Object getCurrentUser(Object entity) {
		return entity instanceof AuditableEntity && userFetcher != null ? userFetcher.getCurrentUser(false) : null;
	}

}
