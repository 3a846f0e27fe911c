/*
 * A selection entry group is a base selection entry that may name one default entry by id. Its
 * copies fill the base part through copyToBaseSelectionEntry and then decide how that id carries
 * over, depending on whether an entry link is given.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class SelectionEntryGroup extends BaseSelectionEntry {
	@Attribute(required = false)
	private String defaultSelectionEntryId;

	public SelectionEntryGroup() {
		this(false);
	}
	
	public SelectionEntryGroup(boolean initialize) {
		super(initialize);
	}
	
	public String getDefaultSelectionEntryId() {
		return defaultSelectionEntryId;
	}

	public void setDefaultSelectionEntryId(String defaultSelectionEntryId) {
		this.defaultSelectionEntryId = defaultSelectionEntryId;
	}

	public SelectionEntryGroup copy(CatalogueBuilder catalogueBuilder, EntryLink link, boolean useLinkName) {
		return copy(catalogueBuilder, false, false, link, useLinkName);
	}
	
	@Override
	public SelectionEntryGroup copy(boolean copyIds, boolean flattenGroups) {
		return copy(null, copyIds, flattenGroups, null, false);
	}	
	
	protected SelectionEntryGroup copy(CatalogueBuilder catalogueBuilder, boolean copyIds, boolean flattenGroups, EntryLink link, boolean useLinkName) {
		SelectionEntryGroup selectionEntryGroup = new SelectionEntryGroup(false);
		copyToBaseSelectionEntry(catalogueBuilder, selectionEntryGroup, copyIds, flattenGroups, link, useLinkName);
		// With a link, a present id is passed through RosterTextUtils.qualifyName together with
		// the link's id, and a null id stays null. Without a link, the id is kept only when
		// copyIds is true, so copy(false, false) returns a group with no default.
		if (link != null) {
			if (this.defaultSelectionEntryId != null) {
				selectionEntryGroup.setDefaultSelectionEntryId(RosterTextUtils.qualifyName(link.getId(), this.defaultSelectionEntryId));
			}
		} else {
			if (copyIds) {
				selectionEntryGroup.setDefaultSelectionEntryId(this.defaultSelectionEntryId);
			} else {
				selectionEntryGroup.setDefaultSelectionEntryId(null);
			}
		}
		return selectionEntryGroup;
	}
}
