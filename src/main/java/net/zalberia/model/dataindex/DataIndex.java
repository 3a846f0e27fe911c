package net.zalberia.model.dataindex;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The index file of a data repository (index.xml, or zipped as .bsi): the files it offers, the
 * URL it lives at and the URLs of further repositories. strict = false skips unknown content.
 */
@Root(strict = false)
public class DataIndex {
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String description;
	@Attribute(required = false)
	private String indexUrl;
	/**
	 * Kept as the default when a read index has no such attribute.
	 */
	@Attribute(required = false)
	private String zalbeRiaVersion = "2.03";
	/**
	 * Each URL is its own repositoryUrl element. When the list is absent it stays empty, not null.
	 */
	@ElementList(required = false, entry = "repositoryUrl")
	private ArrayList<String> repositoryUrls = new ArrayList<String>();
	@ElementList(required = false)
	private ArrayList<DataIndexEntry> dataIndexEntries = new ArrayList<DataIndexEntry>();

	/**
	 * Needed to read the index from XML.
	 */
	public DataIndex() {
	}

	/**
	 * An index for a bundle; its entries are added to {@link #getDataIndexEntries()}.
	 */
	public DataIndex(String name, String description, List<String> repositoryUrls) {
		this.name = name;
		this.description = description;
		// The URLs are copied, so later changes to the caller's list do not reach the index.
		this.repositoryUrls.addAll(repositoryUrls);
	}

	public String getIndexUrl() {
		return this.indexUrl;
	}

	public List<String> getRepositoryUrls() {
		return this.repositoryUrls;
	}

	/**
	 * Returns the live list, so it can be sorted or added to.
	 */
	public List<DataIndexEntry> getDataIndexEntries() {
		return this.dataIndexEntries;
	}
}
