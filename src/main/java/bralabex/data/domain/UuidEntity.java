package bralabex.data.domain;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.Transient;

import bralabex.core.util.ZStringUtils;

/**
 * An entity whose id is a random UUID of 32 hex digits, given when it is first persisted.
 */
@MappedSuperclass
@SuppressWarnings("serial")
public abstract class UuidEntity implements Serializable {

	private String id;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * <code>true</code> while the entity has no id.
	 */
	@Transient
	public boolean isNew() {
		return id == null;
	}

	@PrePersist
	protected void assignId() {
		// An id set before persist is kept; only a null id gets a new one.
		if (isNew()) {
			setId(ZStringUtils.createIdString());
		}
	}

}
