/*
 * A user account stored in sysmgt_User. It holds a login name, personal and contact details, a
 * stored password, a numeric kind and state, certificate data, reserved columns and links to
 * roles. plainPassword and extendedData exist only in memory and are never written to the table.
 * Both passwords are kept out of JSON. Role links are owned by RelationUserRole, cascade every
 * operation and use orphan removal. clone produces a copy without role links or audit data, so
 * saving the copy does not carry over either from the original.
 */
package bralabex.sysmgt.domain;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicUpdate;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 用户。
 */
@Entity
@Table(name = "sysmgt_User")
@DynamicUpdate
@SuppressWarnings("serial")
public class User extends AbstractAuditableEntity implements Cloneable, IUser {

	/**
	 * Values meant for the kind field. The extension kinds start at 10, leaving a gap after the
	 * two base kinds. Nothing in this class checks kind against these values.
	 */
	public static final int KIND_INTERNAL = 0;
	public static final int KIND_PUBLIC = 1;

	public static final int KIND_EXT_0 = 10;
	public static final int KIND_EXT_1 = 11;

	/**
	 * Values meant for the state field: 0 normal, 1 disabled, 9 locked after too many failed
	 * logins. The class itself does not enforce them.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_DISABLED = 1;
	public static final int STATE_TOO_MANY_FAILED_LOGINS = 9;

	private String name;// user name
	private String personName;
	private String department;
	private String position;
	private String officePhone;
	private String password;
	private String plainPassword;

	private Integer kind;
	private String bizEntityId;// 对应的业务实体标识

	/** Certificate Authority key */
	private String caKey;
	/** Certificate Authority expiration date */
	@DateTimeFormat(pattern = "yyyy-M-d")
	private Date caExpirationDate;

	private String mobile;
	private String email;

	private Integer state;

	private String rsvString0;
	private String rsvString1;
	private String rsvString2;
	private String rsvString3;
	private Integer rsvInt0;
	private transient Set<RelationUserRole> roleRelations;
	private transient Object extendedData;// to hold (transient) extended data

	public User() {}

	public User(String id) {
		setId(id);
	}

	public User(String id, String name, String personName) {
		setId(id);
		setName(name);
		setPersonName(personName);
	}

	/**
	 * Uses the person's name, not the login name held in name.
	 */
	@Transient
	public String getRecordName() {
		return getPersonName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Neither a column nor a JSON property. It holds the value only in memory.
	 */
	@JsonIgnore
	@Transient
	public String getPlainPassword() {
		return plainPassword;
	}

	public void setPlainPassword(String plainPassword) {
		this.plainPassword = plainPassword;
	}

	public Integer getKind() {
		return kind;
	}

	public void setKind(Integer kind) {
		this.kind = kind;
	}

	public String getBizEntityId() {
		return bizEntityId;
	}

	public void setBizEntityId(String bizEntityId) {
		this.bizEntityId = bizEntityId;
	}

	public String getCaKey() {
		return caKey;
	}

	public void setCaKey(String caKey) {
		this.caKey = caKey;
	}

	public Date getCaExpirationDate() {
		return caExpirationDate;
	}

	public void setCaExpirationDate(Date caExpirationDate) {
		this.caExpirationDate = caExpirationDate;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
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

	public String getRsvString2() {
		return rsvString2;
	}

	public void setRsvString2(String rsvString2) {
		this.rsvString2 = rsvString2;
	}

	public String getRsvString3() {
		return rsvString3;
	}

	public void setRsvString3(String rsvString3) {
		this.rsvString3 = rsvString3;
	}

	public Integer getRsvInt0() {
		return rsvInt0;
	}

	public void setRsvInt0(Integer rsvInt0) {
		this.rsvInt0 = rsvInt0;
	}

	/**
	 * Creates an empty HashSet only when the field is null. Otherwise it returns the set already
	 * assigned, whether that was set directly or loaded through JPA.
	 */
	public Set<RelationUserRole> ensureRoleRelations() {
		if (roleRelations == null) {
			roleRelations = new HashSet<>();
		}
		return roleRelations;
	}

	/**
	 * Left out of JSON as a back reference. With orphanRemoval, removing a RelationUserRole from
	 * this set deletes that link on flush.
	 */
	@JsonBackReference("roleRelations")
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	public Set<RelationUserRole> getRoleRelations() {
		return roleRelations;
	}

	public void setRoleRelations(Set<RelationUserRole> roleRelations) {
		this.roleRelations = roleRelations;
	}

	/**
	 * Neither persisted nor serialized. It lasts only as long as this object.
	 */
	@Transient
	@JsonIgnore
	public Object getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(Object extendedData) {
		this.extendedData = extendedData;
	}

	/**
	 * super.clone() gives a shallow copy. The code then clears the role set, so the copy shares no
	 * collection with the original. It also clears all six audit fields, so they start empty on
	 * the copy.
	 */
	@Override
	public User clone() {
		User userCopy = null;
		try {
			userCopy = (User) super.clone();
		} catch (CloneNotSupportedException exception) {
			throw new IllegalStateException("failed to clone " + User.class.getName(), exception);
		}

		// Without this, the copy and the original would hold the same Set instance, and a change
		// through one would show in the other.
		userCopy.setRoleRelations(null);

		// reset others
		userCopy.setCreatedTime(null);
		userCopy.setCreatedUserRn(null);
		userCopy.setCreatedUser(null);
		userCopy.setLastUpdatedTime(null);
		userCopy.setLastUpdatedUserRn(null);
		userCopy.setLastUpdatedUser(null);
		return userCopy;
	}

}
