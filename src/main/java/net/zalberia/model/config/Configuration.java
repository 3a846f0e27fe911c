/*
 * Maps the root of the main settings document for the Simple XML framework through its
 * annotations. It holds a version attribute and three optional lists: settings, data index URLs
 * and favourite sets. Each list starts empty, so a document that omits one still loads, and the
 * getters return the live lists for callers to edit.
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
@Namespace(reference = "http://www.zalberia.net/schema/configSchema")
public class Configuration implements Serializable {
	/**
	 * This attribute is required on read, so a document without it fails to load. When it is
	 * present, its value replaces the default.
	 */
	@Attribute
	private String zalbeRiaVersion = "2.03";
	@ElementList(required = false)
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	/**
	 * Because of entry, each URL is read and written as its own dataIndexUrl child element inside
	 * the list.
	 */
	@ElementList(required = false, entry = "dataIndexUrl")
	private ArrayList<String> dataIndexUrls = new ArrayList<String>();
	@ElementList(required = false, entry = "favouriteSet")
	private ArrayList<FavouriteSet> favouriteSets = new ArrayList<FavouriteSet>();

	public Configuration() {
	}

	public String getZalbeRiaVersion() {
		return this.zalbeRiaVersion;
	}

	public List<String> getDataIndexUrls() {
		return this.dataIndexUrls;
	}

	public List<FavouriteSet> getFavouriteSets() {
		return this.favouriteSets;
	}

	public List<Setting> getSettings() {
		return this.settings;
	}

	public void setZalbeRiaVersion(String zalbeRiaVersion) {
		this.zalbeRiaVersion = zalbeRiaVersion;
	}
}
