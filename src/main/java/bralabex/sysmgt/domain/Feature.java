/*
 * An entity stored in sysmgt_Feature. Each row holds a name, a code, a numeric kind, an optional
 * owning Menu and a set of role links. DynamicUpdate makes Hibernate's UPDATE statements include
 * only the columns that changed. The role links are owned by RelationRoleFeature through its
 * feature property. They cascade every operation and use orphan removal, so a link removed from
 * the set is deleted on flush.
 */
package bralabex.sysmgt.domain;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * 功能。
 */
@Entity
@Table(name = "sysmgt_Feature")
@DynamicUpdate
@SuppressWarnings("serial")
public class Feature extends AbstractAuditableEntity {

	/**
	 * These are values meant for the kind field, but nothing in this class checks kind against
	 * them.
	 */
	public static final int KIND_MENU = 1;
	public static final int KIND_PAGE = 2;
	public static final int KIND_WORKFLOW = 3;

	private String name;
	private String code;
	private Integer kind;
	private Menu menu;
	/**
	 * The Java transient keyword only affects Java serialization. The relation mapping itself
	 * comes from the annotations on getRoleRelations.
	 */
	private transient Set<RelationRoleFeature> roleRelations;

	private String rsvString0;
	private Integer rsvInt0;

	public Feature() {
	}

	public Feature(String code) {
		setCode(code);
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	/**
	 * JsonBackReference makes Jackson leave this property out when it serializes a Feature.
	 * NotFound EXCEPTION makes loading fail when menuId points at no menu.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "menuId")
	@NotFound(action = NotFoundAction.EXCEPTION)
	@JsonBackReference("menu")
	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	/**
	 * Left out of JSON output as a back reference. With orphanRemoval, removing a
	 * RelationRoleFeature from this set deletes that row on flush.
	 */
	@JsonBackReference("roleRelations")
	@OneToMany(mappedBy = "feature", cascade = CascadeType.ALL, orphanRemoval = true)
	public Set<RelationRoleFeature> getRoleRelations() {
		return roleRelations;
	}

	public void setRoleRelations(Set<RelationRoleFeature> roleRelations) {
		this.roleRelations = roleRelations;
	}

	public String getRsvString0() {
		return rsvString0;
	}

	public void setRsvString0(String rsvString0) {
		this.rsvString0 = rsvString0;
	}

	public Integer getRsvInt0() {
		return rsvInt0;
	}

	public void setRsvInt0(Integer rsvInt0) {
		this.rsvInt0 = rsvInt0;
	}

}
