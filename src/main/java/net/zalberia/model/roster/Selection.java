package net.zalberia.model.roster;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A non-root roster object, ie. a unit in the page model.
 */
public class Selection extends BaseSelectionParent {

	@ElementList(required = false)
	private ArrayList<Category> categories = new ArrayList<>(0);
	/**
	 * Defaults to 1, which getFullName shows without a count prefix.
	 */
	@Attribute
	private int number = 1;
	@ElementList(required = false)
	private ArrayList<Cost> costs = new ArrayList<>(0);
	@Attribute
	private String type;

	/**
	 * Creates a new selection without generating IDs.
	 */
	public Selection() {
		this(null, false);
	}

	/**
	 * Same as {@link #copy(boolean)} but creates new IDs.
	 *
	 * @return new selection
	 */
	public Selection copy() {
		return copy(false);
	}

	/**
	 * @return list of categories
	 */
	public List<Category> getCategories() {
		return this.categories;
	}

	/**
	 * @return list of points or other (e.g. size)
	 */
	public List<Cost> getCosts() {
		return this.costs;
	}

	@Override
	public String getFullName() {
		// Only counts other than 1 are shown, e.g. number 3 and name "Boyz" give "3x Boyz"; 0
		// gives "0x Boyz".
		if (this.number == 1) {
			return super.getFullName();
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(this.number);
		sb.append("x ");
		sb.append(super.getFullName());
		return sb.toString();
	}

	/**
	 * @return number/size of the unit
	 */
	public int getNumber() {
		return this.number;
	}

	/**
	 * @return the type of the selection
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @param categories changed list of categories
	 */
	public void setCategories(final List<Category> categories) {
		this.categories = new ArrayList<>(categories);
	}

	/**
	 * @param costs list of points or other (e.g. size)
	 */
	public void setCosts(final List<Cost> costs) {
		this.costs = new ArrayList<>(costs);
	}

	/**
	 * @param number number/size of the unit
	 */
	public void setNumber(final int number) {
		this.number = number;
	}

	/**
	 * @param type the type of the selection
	 */
	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * Same as {@link #copy()} but lets you decide if the ID should be copied or newly generated.
	 *
	 * @param copyId true to copy the id, false to generate a new id
	 * @return new selection
	 */
	public Selection copy(final boolean copyId) {
		// The plain constructor is used so no id is generated before copyTo decides on it.
		final Selection copiedSelection = new Selection();
		// Categories and costs are not copied by this method; the copy starts with empty lists for
		// both.
		copyTo(copiedSelection, copyId);
		copiedSelection.setNumber(this.number);
		copiedSelection.setType(this.type);
		return copiedSelection;
	}

	/**
	 * Creates a new selection for the selection page.
	 *
	 * @param entry entry object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	public Selection(final SelectionEntry entry, final boolean generateId) {
		super(entry, generateId);
		if (entry == null) {
			return;
		}
		// Only the type is taken from the entry here; the other entry fields come from the base
		// classes.
		this.type = entry.getType();
	}

	/**
	 * Creates a new selection for the selection page and generates a new id.
	 *
	 * @param entry entry object from game data, may be null
	 * @param entryGroup entryGroup the selection is in, may be null
	 */
	public Selection(final SelectionEntryGroup entryGroup, final SelectionEntry entry) {
		// Chains to the id-generating constructor, then records the group only when one is given.
		this(entry);
		if (entryGroup != null) {
			setEntryGroupId(entryGroup.getId());
		}
	}

	/**
	 * Creates a new selection for the selection page and generates a new id.
	 *
	 * @param entry entry object from game data, may be null
	 */
	public Selection(final SelectionEntry entry) {
		this(entry, true);
	}

	@Override
	public BaseSelectionParent getParent() {
		return (BaseSelectionParent) super.getParent();
	}
}
