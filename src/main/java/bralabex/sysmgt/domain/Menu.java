/*
 * A menu entry stored in sysmgt_Menu and arranged as a tree. Each entry points to its parent
 * through parentId and loads its children sorted by ordinal. Feature lists and feature-link sets
 * hang off each entry. Operations on a menu cascade to its children, features and feature links.
 * Only the feature links use orphan removal. ensureChildren and addFeatureRelation create the
 * collections they need when these are still null. clone returns a copy with no tree or feature
 * links, for handling outside that structure.
 */
package bralabex.sysmgt.domain;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * 菜单(“条目”)。
 */
@Entity
@Table(name = "sysmgt_Menu")
@DynamicUpdate
@SuppressWarnings("serial")
public class Menu extends AbstractAuditableEntity implements Cloneable, Hierarchical {

	private String name;
	private String icon;
	private Double ordinal;
	private String url;
	private Boolean seperator;// 是否在此项前写入分割线
	private Boolean showChildrenOnNextSection;
	private Menu parent;
	/**
	 * Sorted by ordinal when loaded. It stays null on a new Menu until setChildren or
	 * ensureChildren is called.
	 */
	private List<Menu> children;
	private List<Feature> features;
	/**
	 * The transient keyword only affects Java serialization. JPA maps this collection through the
	 * getter's annotations.
	 */
	private transient Set<RelationMenuFeature> featureRelations;
	private Integer userKind;
	private String remarks;
	private String rsvString0;
	private String rsvString1;
	private Integer rsvInt0;

	public Menu() {}

	public Menu(String id) {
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Boolean getSeperator() {
		return seperator;
	}

	public void setSeperator(Boolean seperator) {
		this.seperator = seperator;
	}

	public Boolean getShowChildrenOnNextSection() {
		return showChildrenOnNextSection;
	}

	public void setShowChildrenOnNextSection(Boolean showChildrenOnNextSection) {
		this.showChildrenOnNextSection = showChildrenOnNextSection;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public Double getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(Double ordinal) {
		this.ordinal = ordinal;
	}

	@JsonIgnore
	@Transient
	public double getOrdinalOrDefault() {
		return this.ordinal != null ? this.ordinal : 0d;
	}

	/**
	 * The kind of user the menu is for; null for any.
	 */
	public Integer getUserKind() {
		return userKind;
	}

	public void setUserKind(Integer userKind) {
		this.userKind = userKind;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getRsvString0() {
		return rsvString0;
	}

	public void setRsvString0(String rsvString0) {
		this.rsvString0 = rsvString0;
	}

	public String getRsvString1() {
		return rsvString1;
	}

	public void setRsvString1(String rsvString1) {
		this.rsvString1 = rsvString1;
	}

	public Integer getRsvInt0() {
		return rsvInt0;
	}

	public void setRsvInt0(Integer rsvInt0) {
		this.rsvInt0 = rsvInt0;
	}

	/**
	 * Derived from the parent link and not a column. It returns null for a root menu.
	 */
	@Transient
	public String getParentId() {
		Menu p = getParent();
		return p != null ? p.getId() : null;
	}

	/**
	 * The parent is kept out of JSON while the children are serialized, so output goes down the
	 * tree and never back up.
	 */
	@JsonIgnore
	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parentId")
	@NotFound(action = NotFoundAction.EXCEPTION)
	public Menu getParent() {
		return parent;
	}

	public void setParent(Menu parent) {
		this.parent = parent;
	}

	/**
	 * CascadeType.ALL carries persist, merge and remove down to the children. There is no
	 * orphanRemoval, so taking a child out of this list does not delete it.
	 */
	@Override
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
	@OrderBy("ordinal")
	public List<Menu> getChildren() {
		return children;
	}

	public void setChildren(List<Menu> children) {
		this.children = children;
	}

	/**
	 * Uses a starting capacity of 4 when it has to create the list.
	 */
	public List<Menu> ensureChildren() {
		return this.ensureChildren(4);
	}

	/**
	 * Creates a list only when none is set. After that, every call returns the same list, and the
	 * capacity argument is ignored.
	 */
	public List<Menu> ensureChildren(int capacity) {
		if (this.getChildren() == null) {
			setChildren(new ArrayList<>(capacity));
		}
		return this.getChildren();
	}

	/**
	 * Loaded sorted by kind, then by code. Operations cascade to the features, but removing one
	 * from the list does not delete it.
	 */
	@OneToMany(mappedBy = "menu", cascade = CascadeType.ALL)
	@OrderBy("kind, code")
	public List<Feature> getFeatures() {
		return features;
	}

	public void setFeatures(List<Feature> features) {
		this.features = features;
	}

	@JsonBackReference("featureRelations")
	@OneToMany(mappedBy = "menu", cascade = CascadeType.ALL, orphanRemoval = true)
	public Set<RelationMenuFeature> getFeatureRelations() {
		return featureRelations;
	}

	public void setFeatureRelations(Set<RelationMenuFeature> featureRelations) {
		this.featureRelations = featureRelations;
	}

	/**
	 * Creates the HashSet on first use. Each call builds a new RelationMenuFeature linking this
	 * menu to the given feature.
	 */
	public void addFeatureRelation(Feature feature) {
		if (this.featureRelations == null) {
			this.featureRelations = new HashSet<>();
		}
		this.featureRelations.add(new RelationMenuFeature(this, feature));
	}

	/**
	 * super.clone() makes a shallow copy. The four links are then cleared, so the copy shares no
	 * collection or parent with the original. Every other field is carried over from
	 * super.clone().
	 */
	@Override
	public Menu clone() {
		Menu menuCopy = null;
		try {
			menuCopy = (Menu) super.clone();
			menuCopy.children = null;
			menuCopy.parent = null;
			menuCopy.features = null;
			menuCopy.featureRelations = null;
		} catch (Exception exception) {
			throw new UnsupportedOperationException("failed to clone menu", exception);
		}
		return menuCopy;
	}

	@Override
	public String toString() {
		// For example, name "Home" and url "/index" give "Home@/index". A name with a null url
		// gives just the name. A null name falls back to the superclass's toString().
		if (name != null) {
			return url != null ? name + "@" + url : name;
		}
		return super.toString();
	}
}
