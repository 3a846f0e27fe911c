/*
 * Maps the root of a separate XML document that stores only favourite sets, under its own
 * namespace, with the same required version attribute as the main configuration. The set list is
 * optional on read and starts empty, and getFavouriteSets returns that live list.
 */
package net.zalberia.model.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root
@Namespace(reference = "http://www.zalberia.net/schema/favouritesSchema")
public class FavouritesConfiguration implements Serializable {
	@Attribute
	private String zalbeRiaVersion = "2.03";
	@ElementList(required = false)
	private ArrayList<FavouriteSet> favouriteSets = new ArrayList<FavouriteSet>();

	public FavouritesConfiguration() {
	}

	public String getZalbeRiaVersion() {
		return this.zalbeRiaVersion;
	}

	public List<FavouriteSet> getFavouriteSets() {
		return this.favouriteSets;
	}

	public void setZalbeRiaVersion(String zalbeRiaVersion) {
		this.zalbeRiaVersion = zalbeRiaVersion;
	}
}
