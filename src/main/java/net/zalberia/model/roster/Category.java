package net.zalberia.model.roster;

import net.zalberia.model.data.CategoryEntry;

import org.simpleframework.xml.Attribute;

/**
 * A category in the selection tree
 */
public class Category extends BaseSelectable {

	@Attribute(required = false)
	private boolean primary;

	/**
	 * Creates a new category without generating an ID.
	 */
	public Category() {
		// Used by the XML reader; the fields are filled in after construction.
		this(null, false);
	}

	/**
	 * @return true if the category is a primary category
	 */
	public boolean isPrimary() {
		return this.primary;
	}

	/**
	 * @param primary true if it the category is a primary category
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * Creates a new category for the selection page.
	 *
	 * @param entry entry object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	public Category(final CategoryEntry entry, final boolean generateId) {
		super(entry, generateId);
	}

	@Override
	public BaseSelectionParent getParent() {
		// The cast assumes the parent was set to a selection parent; any other parent type throws
		// ClassCastException.
		return (BaseSelectionParent) super.getParent();
	}
}
