/*
 * A rule is base info with an optional description element, and its ModifierField enum names the
 * description as the one string field a modifier can target. All copy overloads end in the
 * protected copy, which fills the base part through copyToBaseInfo and then carries the
 * description over; the public three-argument form always passes false for copyIds and
 * flattenGroups.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Element;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class Rule extends BaseInfo {
	public enum ModifierField implements IModifierField {
		DESCRIPTION("description", Modifier.DataType.STRING, "Description");

		private String id;
		private Modifier.DataType dataType;
		private String name;
		
		ModifierField(String id, Modifier.DataType dataType, String name) {
			this.id = id;
			this.dataType = dataType;
			this.name = name;
		}

		/**
		 * Returns null for an id RosterTextUtils.isEmpty accepts or one that matches no constant,
		 * so only "description" yields DESCRIPTION.
		 */
		public static ModifierField fromId(String id) {
			if (RosterTextUtils.isEmpty(id)) {
				return null;
			} else {
				for (ModifierField val : ModifierField.values()) {
					if (val.getId().equals(id)) {
						return val;
					}
				}
				return null;
			}
		}

		@Override
		public Modifier.DataType getDataType() {
			return this.dataType;
		}
		@Override
		public String getId() {
			return this.id;
		}
		@Override
		public String getName() {
			return this.name;
		}
	}

	@Element(required = false)
	private String description;

	public Rule() {
		this(false);
	}
	
	public Rule(boolean initialize) {
		super(initialize);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public Rule copy(boolean copyIds, boolean flattenGroups) {
		return copy(null, copyIds, flattenGroups, null, false);
	}
	
	protected Rule copy(CatalogueBuilder catalogueBuilder, boolean copyIds, boolean flattenGroups, ILink link, boolean useLinkName) {
		// The new rule is built with false, and its base part is filled by copyToBaseInfo before
		// the description is set.
		Rule rule = new Rule(false);
		copyToBaseInfo(catalogueBuilder, rule, copyIds, flattenGroups, link, useLinkName);
		rule.setDescription(description);
		return rule;
	}
	
	public Rule copy(CatalogueBuilder catalogueBuilder, ILink link, boolean useLinkName) {
		return copy(catalogueBuilder, false, false, link, useLinkName);
	}	
}
