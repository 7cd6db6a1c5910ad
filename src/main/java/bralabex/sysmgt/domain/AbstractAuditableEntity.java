/*
 * A mapped superclass that gives each subclass entity a record of who created it and who last
 * updated it, and when. Each user is stored both as a lazy link to a User row and as a separate
 * string column ending in Rn. The creation columns are marked not updatable, so they keep the
 * values written at insert time. The last-update columns are left updatable. Neither user link has
 * a database foreign-key constraint. A link to a missing user raises an exception when it is
 * loaded.
 */
package bralabex.sysmgt.domain;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.springframework.format.annotation.DateTimeFormat;

import bralabex.data.domain.AuditableEntity;
import bralabex.data.domain.UuidEntity;

/**
 * Abstract entity that allows audit tracking on users.
 */
@MappedSuperclass
public abstract class AbstractAuditableEntity extends UuidEntity implements AuditableEntity<User> {

	/**
	 * Kept next to createdUserRn; the two are set independently, and nothing here keeps them in
	 * step.
	 */
	private User createdUser;
	private String createdUserRn;
	/**
	 * The pattern "yyyy-M-d" also accepts months and days written without a leading zero.
	 */
	@DateTimeFormat(pattern = "yyyy-M-d")
	private Date createdTime;

	private User lastUpdatedUser;
	private String lastUpdatedUserRn;
	@DateTimeFormat(pattern = "yyyy-M-d")
	private Date lastUpdatedTime;

	/**
	 * updatable = false means later updates of the entity never rewrite createdUserId.
	 * NO_CONSTRAINT leaves the column without a schema foreign key. NotFound EXCEPTION makes
	 * loading fail if the id points at no user.
	 */
	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "createdUserId", foreignKey = @ForeignKey(value = ConstraintMode.NO_CONSTRAINT), updatable = false)
	@NotFound(action = NotFoundAction.EXCEPTION)
	@JsonManagedReference("createdUser")
	@XmlTransient
	public User getCreatedUser() {
		return createdUser;
	}

	@Override
	public void setCreatedUser(User createdUser) {
		this.createdUser = createdUser;
	}

	@Column(updatable = false)
	@XmlTransient
	public String getCreatedUserRn() {
		return createdUserRn;
	}

	public void setCreatedUserRn(String createdUserRn) {
		this.createdUserRn = createdUserRn;
	}

	@Column(updatable = false)
	@XmlTransient
	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Unlike the creator link, this join column is updatable, so each update can point it at a
	 * different user.
	 */
	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "lastUpdatedUserId", foreignKey = @ForeignKey(value = ConstraintMode.NO_CONSTRAINT))
	@NotFound(action = NotFoundAction.EXCEPTION)
	@JsonManagedReference("lastUpdatedUser")
	@XmlTransient
	public User getLastUpdatedUser() {
		return lastUpdatedUser;
	}

	@Override
	public void setLastUpdatedUser(User lastUpdatedUser) {
		this.lastUpdatedUser = lastUpdatedUser;
	}

	@XmlTransient
	public String getLastUpdatedUserRn() {
		return lastUpdatedUserRn;
	}

	public void setLastUpdatedUserRn(String lastUpdatedUserRn) {
		this.lastUpdatedUserRn = lastUpdatedUserRn;
	}

	@XmlTransient
	public Date getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(Date lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

}
