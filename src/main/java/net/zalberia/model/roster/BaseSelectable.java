package net.zalberia.model.roster;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.BaseEntry;
import net.zalberia.model.data.IChangeable;
import net.zalberia.model.data.Profile;
import net.zalberia.model.data.Rule;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import app.roster.RosterTextUtils;

/**
 * A roster element based on a game data entry, carrying custom name, notes, rules and profiles.
 */
public abstract class BaseSelectable extends BaseRosterElement implements IChangeable {

	@Element(required = false)
	private String customNotes;
	@Attribute(required = false)
	private String customName;
	@Attribute
	private String entryId;
	@Attribute(required = false)
	private String entryGroupId;
	@Attribute(required = false)
	private String page;
	@Attribute(required = false)
	private String publicationId;
	@ElementList(required = false)
	private ArrayList<Profile> profiles = new ArrayList<>(0);
	@ElementList(required = false)
	private ArrayList<Rule> rules = new ArrayList<>(0);
	/**
	 * Starts true so that a newly built element counts as changed until someone clears the flag.
	 */
	private boolean changed = true;

	/**
	 * Creates a new object for the selection page.
	 *
	 * @param entry entry object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	protected BaseSelectable(final BaseEntry entry, final boolean generateId) {
		super(entry, generateId);
		if (entry == null) {
			return;
		}
		// The game data entry is the source of entryId, publication and page; with a null entry
		// they stay null.
		this.entryId = entry.getId();
		this.publicationId = entry.getPublicationId();
		this.page = entry.getPage();
	}

	/**
	 * Sets the fields of the given element. This should be overridden if there are other fields
	 * which should be copied.
	 *
	 * @param selectable element to which the field should be copied
	 * @param keepId true if we simply want to copy the id, false if we want to generate new ids for
	 * all elements
	 */
	protected void copyTo(final BaseSelectable selectable, final boolean keepId) {
		// The base copy runs first, so the id and name are set on the target before the entry
		// fields.
		super.copyTo(selectable, keepId);
		selectable.setEntryId(this.entryId);
		selectable.setEntryGroupId(this.entryGroupId);
		selectable.setCustomName(this.customName);
		selectable.setCustomNotes(this.customNotes);
		selectable.setPublicationId(this.publicationId);
		selectable.setPage(this.page);
		// Rules and profiles are appended to whatever the target already holds, so copying into a
		// non-empty target gives duplicates.
		for (final Rule rule : this.rules) {
			// Each rule is copied, so editing a rule on the copy does not touch the original.
			selectable.getRules().add(rule.copy(false, false));
		}
		for (final Profile profile : this.profiles) {
			selectable.getProfiles().add(profile.copy(false, false));
		}
	}

	/**
	 * @return custom name entered by the user
	 */
	public String getCustomName() {
		return this.customName;
	}

	/**
	 * @return custom notes entered by the user
	 */
	public String getCustomNotes() {
		return this.customNotes;
	}

	/**
	 * @return the entry group id, may be null
	 */
	public String getEntryGroupId() {
		return this.entryGroupId;
	}

	/**
	 * @return the entry id
	 */
	public String getEntryId() {
		return this.entryId;
	}

	@Override
	public String getFullName() {
		final StringBuilder sb = new StringBuilder();
		// The custom name is a prefix, e.g. customName "Alpha" and name "Squad" give "Alpha -
		// Squad"; an empty custom name gives just "Squad".
		if (!RosterTextUtils.isEmpty(this.customName)) {
			sb.append(this.customName);
			sb.append(" - ");
		}
		sb.append(getName());
		return sb.toString();
	}

	/**
	 * @return page of the corresponding entry
	 */
	public String getPage() {
		return this.page;
	}

	/**
	 * @return list of profiles, ie stats
	 */
	public List<Profile> getProfiles() {
		return this.profiles;
	}

	/**
	 * @return id of the publication of the corresponding entry
	 */
	public String getPublicationId() {
		return this.publicationId;
	}

	/**
	 * @return list of rules, ie special rules
	 */
	public List<Rule> getRules() {
		return this.rules;
	}

	@Override
	public boolean isChanged() {
		return this.changed;
	}

	/**
	 * @param changed true if the unit has changed
	 */
	@Override
	public void setChanged(final boolean changed) {
		this.changed = changed;
	}

	/**
	 * @param customName custom name entered by the user
	 */
	public void setCustomName(final String customName) {
		this.customName = customName;
	}

	/**
	 * @param customNotes custom notes entered by the user
	 */
	public void setCustomNotes(final String customNotes) {
		this.customNotes = customNotes;
	}

	/**
	 * @param entryGroupId the entry group id, may be null
	 */
	public void setEntryGroupId(final String entryGroupId) {
		this.entryGroupId = entryGroupId;
	}

	/**
	 * @param entryId entry id
	 */
	public void setEntryId(final String entryId) {
		this.entryId = entryId;
	}

	/**
	 * @param page page of the corresponding entry
	 */
	public void setPage(final String page) {
		this.page = page;
	}

	/**
	 * @param publicationId id of the publication of the corresponding entry
	 */
	public void setPublicationId(final String publicationId) {
		this.publicationId = publicationId;
	}
}
