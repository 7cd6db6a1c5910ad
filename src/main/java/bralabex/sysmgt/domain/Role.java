/*
 * A role entity stored in sysmgt_Role. Each role is tied to users and to features through
 * RelationUserRole and RelationRoleFeature. Both sets are owned by the relation entity's role
 * property. Both cascade every operation and use orphan removal, so a link dropped from either set
 * is deleted on flush. Both are left out of Jackson output as back references.
 */
package bralabex.sysmgt.domain;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;

/**
 * 角色。
 */
@Entity
@Table(name = "sysmgt_Role")
@DynamicUpdate
@SuppressWarnings("serial")
public class Role extends AbstractAuditableEntity {

	private String name;
	private Integer rsvInt0;
	private String rsvString0;
	/**
	 * The transient keyword only affects Java serialization. JPA maps these sets through the
	 * getters.
	 */
	private transient Set<RelationUserRole> userRelations;
	private transient Set<RelationRoleFeature> featureRelations;

	public Role() {
	}

	/**
	 * Sets only the id, with every other field left null.
	 */
	public Role(String id) {
		setId(id);
	}

	@Transient
	public String getRecordName() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getRsvInt0() {
		return rsvInt0;
	}

	public void setRsvInt0(Integer rsvInt0) {
		this.rsvInt0 = rsvInt0;
	}

	public String getRsvString0() {
		return rsvString0;
	}

	public void setRsvString0(String rsvString0) {
		this.rsvString0 = rsvString0;
	}

	@JsonBackReference("userRelations")
	@OneToMany(mappedBy = "role", cascade = CascadeType.ALL, orphanRemoval = true)
	public Set<RelationUserRole> getUserRelations() {
		return userRelations;
	}

	public void setUserRelations(Set<RelationUserRole> userRelations) {
		this.userRelations = userRelations;
	}

	@JsonBackReference("featureRelations")
	@OneToMany(mappedBy = "role", cascade = CascadeType.ALL, orphanRemoval = true)
	public Set<RelationRoleFeature> getFeatureRelations() {
		return featureRelations;
	}

	public void setFeatureRelations(Set<RelationRoleFeature> featureRelations) {
		this.featureRelations = featureRelations;
	}

}
