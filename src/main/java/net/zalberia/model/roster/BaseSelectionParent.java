package net.zalberia.model.roster;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.BaseEntry;

import org.simpleframework.xml.ElementList;

/**
 * A {@link BaseRosterElement} which can be the parent of other elements
 */
public abstract class BaseSelectionParent extends BaseSelectable {

	/**
	 * Child selections own their nesting; a copy of the parent deep copies the whole subtree.
	 */
	@ElementList(required = false)
	private ArrayList<Selection> selections = new ArrayList<>(0);

	/**
	 * Creates a new parent in the selection tree.
	 *
	 * @param entry entry object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	protected BaseSelectionParent(final BaseEntry entry, final boolean generateId) {
		super(entry, generateId);
	}

	/**
	 * Sets the fields of the given element. This should be overridden if there are other fields
	 * which should be copied.
	 *
	 * @param selectable element to which the field should be copied
	 * @param keepId true if we simply want to copy the id, false if we want to generate new ids for
	 * all elements
	 */
	protected void copyTo(final BaseSelectionParent selectable, final boolean keepId) {
		super.copyTo(selectable, keepId);
		for (final Selection selection : this.selections) {
			// The no-argument copy gives each child, and recursively its children, a new id even
			// when keepId is true for this element.
			selectable.getSelections().add(selection.copy());
		}
	}

	/**
	 * @return list of selections
	 */
	public List<Selection> getSelections() {
		return this.selections;
	}
}
