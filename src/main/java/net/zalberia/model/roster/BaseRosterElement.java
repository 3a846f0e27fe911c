package net.zalberia.model.roster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.INamed;

import org.simpleframework.xml.Attribute;

import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;

/**
 * Base class for all roster objects
 */
public abstract class BaseRosterElement implements Serializable, INamed {

	/**
	 * Without a generated id this stays null until the XML reader or a caller fills it, so
	 * toString and copyTo must cope with a null id.
	 */
	@Attribute
	private String id;
	@Attribute(required = false)
	private String name;
	/**
	 * Not serialized; after loading, callers must restore the parent links themselves or every
	 * element reports itself as a root.
	 */
	private BaseRosterElement parent;
	private List<ErrorEntry> validationErrors;
	private Collection<String> validationErrorIds;

	/**
	 * Creates a new roster element.
	 *
	 * @param data data object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	protected BaseRosterElement(final BaseData data, final boolean generateId) {
		if (generateId) {
			this.id = RosterTextUtils.generateUuid();
		}
		// Both collections start empty rather than null, so callers can add to the returned live
		// instances without a null check.
		this.validationErrors = new ArrayList<>(5);
		this.validationErrorIds = new HashSet<>(5);
		if (data == null) {
			return;
		}
		// Only the name is taken from the game data; all other fields stay unset when data is
		// null.
		this.name = data.getName();
	}

	/**
	 * Sets the fields of the given element. This should be overridden if there are other fields
	 * which should be copied.
	 *
	 * @param element element to which the field should be copied
	 * @param keepId true if we simply want to copy the id, false if we want to generate new ids for
	 * all elements
	 */
	protected void copyTo(final BaseRosterElement element, final boolean keepId) {
		// Fails fast with an exception instead of quietly skipping the copy when there is no
		// target.
		if (element == null) {
			throw new IllegalArgumentException();
		}
		if (keepId) {
			element.setId(this.id);
		} else {
			// With keepId false every copy gets a fresh id, so two copies of one element never
			// share an id.
			element.setId(RosterTextUtils.generateUuid());
		}
		// The parent and the validation errors are not copied; the copy starts detached with empty
		// error lists.
		element.setName(this.name);
	}

	/**
	 * @return id of the roster element
	 */
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @return full name of the item
	 */
	public abstract String getFullName();

	/**
	 * @return parent of the element (null for root node)
	 */
	public BaseRosterElement getParent() {
		return this.parent;
	}

	/**
	 * @return a collection of ids related to validation errors
	 */
	public Collection<String> getValidationErrorIds() {
		return this.validationErrorIds;
	}

	/**
	 * @return a list of validation errors
	 */
	public List<ErrorEntry> getValidationErrors() {
		return this.validationErrors;
	}

	/**
	 * @param id id to set
	 */
	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * @param name name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @param parent parent to set
	 */
	public void setParent(final BaseRosterElement parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Empty parts are left out, so an element with no name and no id prints only its identity
		// string, e.g. "Tac:abc:Tag@1f" becomes "Tag@1f".
		if (!RosterTextUtils.isEmpty(this.name)) {
			sb.append(this.name);
			sb.append(":");
		}
		if (!RosterTextUtils.isEmpty(this.id)) {
			sb.append(this.id);
			sb.append(":");
		}
		sb.append(super.toString());
		return sb.toString();
	}
}
