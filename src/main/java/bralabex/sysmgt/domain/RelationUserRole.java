/*
 * Persists one link between a User and a Role, with a UUID id from UuidEntity. Both sides are lazy
 * many-to-one associations stored in the userId and roleId columns of sysmgt_RelationUserRole.
 */
package bralabex.sysmgt.domain;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import bralabex.data.domain.UuidEntity;

/**
 * 用户与角色的关系。
 */
@Entity
@Table(name = "sysmgt_RelationUserRole")
@SuppressWarnings("serial")
public class RelationUserRole extends UuidEntity {

	private User user;
	private Role role;

	public RelationUserRole() {
	}

	/**
	 * Both sides are set here, but the id stays null until the first persist assigns it in
	 * UuidEntity's PrePersist callback.
	 */
	public RelationUserRole(User user, Role role) {
		this.user = user;
		this.role = role;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "userId")
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "roleId")
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

}
