/*
 * A selection entry is a base selection entry tagged with a required type id, stored as a plain
 * string so setType accepts any value; Type lists the three known ids. Copy overloads funnel into
 * the protected copy, which fills the base part with copyToBaseSelectionEntry, passing the entry
 * link along, and then copies the type string unchanged.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class SelectionEntry extends BaseSelectionEntry {
	public enum Type implements IFilteredQueryChild {
		UNIT("unit", "Unit"), MODEL("model", "Model"), UPGRADE("upgrade", "Upgrade");
		
		/**
		 * Returns null for an id RosterTextUtils.isEmpty accepts or one no constant matches, so
		 * "model" yields MODEL.
		 */
		public static Type fromId(String id) {
			if (RosterTextUtils.isEmpty(id)) {
				return null;
			} else {
				for (Type val : Type.values()) {
					if (val.getId().equals(id)) {
						return val;
					}
				}
				return null;
			}
		}

		/**
		 * Unlike fromId it makes no emptiness check; a null id simply fails every equals call and
		 * gives false.
		 */
		public static boolean isTypeId(String id) {
			for (Type val : Type.values()) {
				if (val.getId().equals(id)) {
					return true;
				}
			}
			return false;
		}
		
		private String id;
		private String name;
		
		Type(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		@Override
		public String getId() {
			return id;
		}
		@Override
		public String getName() {
			return name;
		}
	}

	@Attribute
	private String type;
	
	public SelectionEntry() {
		this(false);
	}
	
	/**
	 * An initialized entry starts as an upgrade; otherwise type stays null until XML or setType
	 * sets it.
	 */
	public SelectionEntry(boolean initialize) {
		super(initialize);
		if (initialize) {
			type = Type.UPGRADE.getId();
		}
	}
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public SelectionEntry copy(boolean copyIds, boolean flattenGroups) {
		return copy(null, copyIds, flattenGroups, null, false);
	}
	
	public SelectionEntry copy(CatalogueBuilder catalogueBuilder, EntryLink link, boolean useLinkName) {
		return copy(catalogueBuilder, false, false, link, useLinkName);
	}
	
	protected SelectionEntry copy(CatalogueBuilder catalogueBuilder, boolean copyIds, boolean flattenGroups, EntryLink link, boolean useLinkName) {
		SelectionEntry selectionEntry = new SelectionEntry(false);
		copyToBaseSelectionEntry(catalogueBuilder, selectionEntry, copyIds, flattenGroups, link, useLinkName);
		selectionEntry.setType(this.type);
		return selectionEntry;
	}
}
