/*
 * Describes one repository: its name, its index URL, optional descriptive and link attributes, an
 * archived flag and the files it offers. Simple XML maps each scalar field to an attribute and the
 * file list to an optional element list. copy() and the full constructor together make a duplicate
 * whose file list is a new list of new RepositoryFile objects, so edits to the duplicate's files
 * do not reach this repository.
 */
package net.zalberia.model.config;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.INamed;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Repository implements INamed {
	/**
	 * This attribute and indexUrl are the only required ones here, so a document lacking either
	 * fails to load.
	 */
	@Attribute
	private String name;
	@Attribute(required = false)
	private String description;
	@Attribute(required = false)
	private String version;
	@Attribute(required = false)
	private String lastUpdated;
	@Attribute(required = false)
	private String lastUpdateDescription;
	@Attribute
	private String indexUrl;
	@Attribute(required = false)
	private String repositoryUrl;
	@Attribute(required = false)
	private String communityUrl;
	@Attribute(required = false)
	private String feedUrl;
	@Attribute(required = false)
	private String bugTrackerUrl;
	@Attribute(required = false)
	private String reportBugUrl;
	/**
	 * This is optional. A document without it leaves the primitive default of false, and so does
	 * the full constructor, which takes no archived argument.
	 */
	@Attribute(required = false)
	private boolean archived;
	/**
	 * Each instance starts with its own empty list. The full constructor appends copies to it, and
	 * an absent element on read leaves it empty.
	 */
	@ElementList(required = false)
	private ArrayList<RepositoryFile> repositoryFiles = new ArrayList<RepositoryFile>();

	public Repository() {
	}

	/**
	 * Copies the string fields and the file entries, each file through RepositoryFile.copy().
	 * archived is not passed to the constructor, so it is set on the copy afterwards.
	 */
	public Repository copy() {
		Repository copy = new Repository(this.name, this.description, this.version, this.lastUpdated, this.lastUpdateDescription,
				this.indexUrl, this.repositoryUrl, this.communityUrl, this.feedUrl, this.bugTrackerUrl,
				this.reportBugUrl, this.repositoryFiles);
		copy.archived = this.archived;
		return copy;
	}

	public String getBugTrackerUrl() {
		return this.bugTrackerUrl;
	}

	public String getCommunityUrl() {
		return this.communityUrl;
	}

	public String getDescription() {
		return this.description;
	}

	public String getFeedUrl() {
		return this.feedUrl;
	}

	public String getIndexUrl() {
		return this.indexUrl;
	}

	public String getLastUpdateDescription() {
		return this.lastUpdateDescription;
	}

	public String getLastUpdated() {
		return this.lastUpdated;
	}

	/**
	 * Implements the INamed accessor by returning the required name attribute.
	 */
	@Override
	public String getName() {
		return this.name;
	}

	public String getReportBugUrl() {
		return this.reportBugUrl;
	}

	/**
	 * Returns the live list, so additions and removals made by callers change this repository's
	 * files directly.
	 */
	public List<RepositoryFile> getRepositoryFiles() {
		return this.repositoryFiles;
	}

	public String getRepositoryUrl() {
		return this.repositoryUrl;
	}

	public String getVersion() {
		return this.version;
	}

	public boolean isArchived() {
		return this.archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setBugTrackerUrl(String bugTrackerUrl) {
		this.bugTrackerUrl = bugTrackerUrl;
	}

	public void setCommunityUrl(String communityUrl) {
		this.communityUrl = communityUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public void setIndexUrl(String indexUrl) {
		this.indexUrl = indexUrl;
	}

	public void setLastUpdateDescription(String lastUpdateDescription) {
		this.lastUpdateDescription = lastUpdateDescription;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReportBugUrl(String reportBugUrl) {
		this.reportBugUrl = reportBugUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Sets every attribute except archived, which stays false until setArchived is called.
	 * repositoryFiles must not be null, because the loop iterates it. Each element is added as
	 * RepositoryFile.copy(), so later changes to the caller's list or its file objects do not
	 * affect this repository.
	 */
	public Repository(String name, String description, String version, String lastUpdated,
			String lastUpdateDescription, String indexUrl, String repositoryUrl, String communityUrl, String feedUrl,
			String bugTrackerUrl, String reportBugUrl, List<RepositoryFile> repositoryFiles) {
		this();
		this.name = name;
		this.description = description;
		this.version = version;
		this.lastUpdated = lastUpdated;
		this.lastUpdateDescription = lastUpdateDescription;
		this.indexUrl = indexUrl;
		this.repositoryUrl = repositoryUrl;
		this.communityUrl = communityUrl;
		this.feedUrl = feedUrl;
		this.bugTrackerUrl = bugTrackerUrl;
		this.reportBugUrl = reportBugUrl;

		for (RepositoryFile repositoryFile : repositoryFiles) {
			this.repositoryFiles.add(repositoryFile.copy());
		}
	}
}
