package bralabex.data.domain;

/**
 * An entity that records the user who created it and the user who last updated it.
 */
public interface AuditableEntity<U> {

	/**
	 * CommonDao sets both users on persist and only the last updater on merge.
	 */
	U getCreatedUser();

	void setCreatedUser(U createdUser);

	U getLastUpdatedUser();

	void setLastUpdatedUser(U lastUpdatedUser);

}
