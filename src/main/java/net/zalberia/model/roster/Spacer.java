package net.zalberia.model.roster;

import net.zalberia.model.data.BaseData;

/**
 * A spacer in the selection tree, used to separate some sections.
 */
public class Spacer extends BaseRosterElement {

	/**
	 * Creates a spacer with a new identifier within the parent.
	 *
	 * @param parent parent element
	 */
	public Spacer(final BaseRosterElement parent) {
		// Spacers always get a fresh id and carry no game data, so their name stays null.
		super(null, true);
		setParent(parent);
	}

	/**
	 * Creates the spacer.
	 *
	 * @param data the object this item is based on
	 * @param generateId if a random identifier should be assigned to the item
	 */
	public Spacer(final BaseData data, final boolean generateId) {
		super(data, generateId);
	}

	@Override
	public String getFullName() {
		// A fixed label; the name is ignored.
		return "spacer";
	}
}
