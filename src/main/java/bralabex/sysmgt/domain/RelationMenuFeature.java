/*
 * Persists one link between a Menu and a Feature, with a UUID id inherited from UuidEntity. Each
 * side is a lazy many-to-one stored in the menuId or featureId column of
 * sysmgt_RelationMenuFeature.
 */
package bralabex.sysmgt.domain;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import bralabex.data.domain.UuidEntity;

/**
 * 菜单与功能的关系。
 */
@Entity
@Table(name = "sysmgt_RelationMenuFeature")
@SuppressWarnings("serial")
public class RelationMenuFeature extends UuidEntity {

	private Menu menu;
	private Feature feature;

	/**
	 * JPA needs a no-argument constructor to build the entity when loading it.
	 */
	public RelationMenuFeature() {
	}

	/**
	 * The id stays null until the first persist, when UuidEntity's PrePersist callback assigns
	 * one.
	 */
	public RelationMenuFeature(Menu menu, Feature feature) {
		this.menu = menu;
		this.feature = feature;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "menuId")
	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "featureId")
	public Feature getFeature() {
		return feature;
	}

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

	/**
	 * Transient, so JPA maps no column for this getter; it gives null when no feature is set.
	 */
	@Transient
	public String getFeatureId() {
		return feature != null ? feature.getId() : null;
	}

}
