/*
 * A profile records which profile type it follows, by id and name, and keeps one characteristic
 * for each characteristic type of that type, all mapped to XML through Simple annotations.
 * changeProfileType rebuilds that list from a ProfileType, and the type-based constructor relies
 * on it. Every copy overload ends in the protected copy, which fills the base part through
 * copyToBaseInfo before copying the type fields and each characteristic.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class Profile extends BaseInfo {
	public enum ModifierField implements IModifierField {
		CHARACTERISTIC("characteristic", Modifier.DataType.STRING, "Characteristic");

		private String id;
		private Modifier.DataType dataType;
		private String name;
		
		ModifierField(String id, Modifier.DataType dataType, String name) {
			this.id = id;
			this.dataType = dataType;
			this.name = name;
		}

		/**
		 * Returns null both when RosterTextUtils.isEmpty accepts the id and when no constant
		 * matches; otherwise a linear scan over values(), so "characteristic" yields
		 * CHARACTERISTIC.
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
	
	@Attribute
	private String typeId;

	@Attribute(required = false)
	private String typeName;

	@ElementList(required = false)
	private ArrayList<Characteristic> characteristics = new ArrayList<Characteristic>(0);

	public Profile() {
		this(false);
	}
	
	public Profile(boolean initialize) {
		super(initialize);
	}

	/**
	 * The list is still empty here, so changeProfileType finds no old values and every new
	 * characteristic gets null from the map.
	 */
	public Profile(ProfileType profileType) {
		this(true);
		changeProfileType(profileType);
	}

	public final void changeProfileType(ProfileType profileType) {
		this.typeId = profileType.getId();
		this.typeName = profileType.getName();

		// keep existing values by characteristic name so they survive the type change
		Map<String, String> characteristicData = new HashMap<String, String>();

		// If two characteristics share a name, the later one's value wins in the map; names the
		// new type lacks are lost when the list is cleared.
		for (Characteristic characteristic : characteristics) {
			characteristicData.put(characteristic.getName(), characteristic.getValue());
		}

		characteristics.clear();

		for (CharacteristicType characteristicType : profileType.getCharacteristicTypes()) {
			Characteristic characteristic = new Characteristic(characteristicType);
			// For example, an old list holding A=5 with a new type listing A and B yields A=5 and
			// B with a null value.
			characteristic.setValue(characteristicData.get(characteristic.getName()));

			characteristics.add(characteristic);
		}
	}

	/**
	 * Returns the live list, so additions by callers change this profile; the copy below fills the
	 * new profile this way.
	 */
	public List<Characteristic> getCharacteristics() {
		return characteristics;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	@Override
	public Profile copy(boolean copyIds, boolean flattenGroups) {
		return copy(null, copyIds, flattenGroups, null, false);
	}
	
	protected Profile copy(CatalogueBuilder catalogueBuilder, boolean copyIds, boolean flattenGroups, ILink link, boolean useLinkName) {
		Profile profile = new Profile(false);
		copyToBaseInfo(catalogueBuilder, profile, copyIds, flattenGroups, link, useLinkName);
		profile.setTypeId(this.typeId);
		profile.setTypeName(this.typeName);
		for (Characteristic characteristic : this.characteristics) {
			profile.getCharacteristics().add(characteristic.copy());
		}
		return profile;
	}
	
	public Profile copy(CatalogueBuilder catalogueBuilder, ILink link, boolean useLinkName) {
		return copy(catalogueBuilder, false, false, link, useLinkName);
	}
}
