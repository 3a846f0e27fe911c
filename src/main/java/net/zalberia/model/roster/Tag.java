package net.zalberia.model.roster;

/**
 * A user entered tag
 */
public class Tag extends BaseRosterElement {

	/**
	 * Creates a tag without generating an id.
	 */
	public Tag() {
		this(false);
	}

	@Override
	public String getFullName() {
		// The full name is the tag name itself, possibly null.
		return getName();
	}

	/**
	 * Creates a new tag.
	 *
	 * @param generateId if we want to generate a new Id
	 */
	public Tag(final boolean generateId) {
		super(null, generateId);
	}

	/**
	 * Creates a new tag with a new id.
	 *
	 * @param name name of the tag
	 */
	public Tag(final String name) {
		// Tags made from a name always get a new id.
		this(true);
		setName(name);
	}
}
