package bralabex.data.jpa.support;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

/**
 * Builds a criteria query on one entity.
 *
 * @param <T>
 *            the entity class
 * @param <R>
 *            the result class
 */
public class CriteriaQueryHelper<T, R> {

	private final EntityManager entityManager;
	private final CriteriaBuilder builder;
	private final CriteriaQuery<R> criteriaQuery;
	private final Root<T> root;

	public CriteriaQueryHelper(EntityManager entityManager, Class<T> entityClass, Class<R> resultClass) {
		this.entityManager = entityManager;
		this.builder = entityManager.getCriteriaBuilder();
		this.criteriaQuery = builder.createQuery(resultClass);
		// The single root; every path, join and order below starts from it.
		this.root = criteriaQuery.from(entityClass);
	}

	public CriteriaBuilder getBuilder() {
		return builder;
	}

	public CriteriaQuery<R> getCriteriaQuery() {
		return criteriaQuery;
	}

	public Root<T> getRoot() {
		return root;
	}

	public <X> Path<X> getPath(String attributeName) {
		// JPA throws IllegalArgumentException when the entity has no attribute of this name.
		return root.get(attributeName);
	}

	/**
	 * Left joins the attribute, so rows without a joined entity stay in the result.
	 *
	 * @param fetch
	 *            whether the joined entities are loaded with the root
	 */
	public void join(String attributeName, boolean fetch) {
		if (fetch) {
			// A fetch loads the association in the same select. A plain join only makes it
			// available for conditions.
			root.fetch(attributeName, JoinType.LEFT);
		} else {
			root.join(attributeName, JoinType.LEFT);
		}
	}

	public Order newOrder(String attributeName, boolean ascending) {
		return ascending ? builder.asc(getPath(attributeName)) : builder.desc(getPath(attributeName));
	}

	public TypedQuery<R> getQueryToExec() {
		// This reads the query's state at the time of the call, so add conditions and orders
		// first.
		return entityManager.createQuery(criteriaQuery);
	}

}
