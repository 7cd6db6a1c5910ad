/*
 * Persists one link between a Role and a Feature, with a UUID id from UuidEntity. Both sides load
 * lazily through the roleId and featureId columns of sysmgt_RelationRoleFeature.
 */
package bralabex.sysmgt.domain;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import bralabex.data.domain.UuidEntity;

/**
 * 角色与功能的关系。
 */
@Entity
@Table(name = "sysmgt_RelationRoleFeature")
@SuppressWarnings("serial")
public class RelationRoleFeature extends UuidEntity {

	/**
	 * The class declares no constructor, so callers create it empty and fill both sides through
	 * the setters.
	 */
	private Role role;
	private Feature feature;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "roleId")
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "featureId")
	public Feature getFeature() {
		return feature;
	}

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

}
