/*
 * A profile type is a base type plus an ordered list of characteristic types, the template
 * Profile.changeProfileType turns into characteristics. Its copy fills the base part through
 * copyToBaseType and copies every characteristic type with the same copyIds and flattenGroups
 * flags.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ProfileType extends BaseType {
	@ElementList(required = false)
	private ArrayList<CharacteristicType> characteristicTypes = new ArrayList<CharacteristicType>(0);

	public ProfileType() {
		this(false);
	}

	public List<CharacteristicType> getCharacteristicTypes() {
		return characteristicTypes;
	}
	
	@Override
	public ProfileType copy(boolean copyIds, boolean flattenGroups) {
		ProfileType profileType = new ProfileType(false);
		super.copyToBaseType(profileType, copyIds, flattenGroups, null);
		for (CharacteristicType characteristicType : this.characteristicTypes) {
			profileType.getCharacteristicTypes().add(characteristicType.copy(copyIds, flattenGroups));
		}
		return profileType;
	}

	public ProfileType(boolean initialize) {
		super(initialize);
	}
}
