/*
 * Holds the metadata of one downloadable data file: its identity, type, integer revision, target
 * version, author details and links. Simple XML binds each field to an attribute of the file's
 * element. copy() rebuilds an equal object through the full constructor, which sets every field.
 */
package net.zalberia.model.config;

import org.simpleframework.xml.Attribute;

/**
 * Description of one data file in a repository. id, name, type, revision, zalbeRiaVersion and
 * fileUrl are required attributes; a document missing any of them fails to load.
 */
public class RepositoryFile {
	@Attribute
	private String id;
	@Attribute
	private String name;
	@Attribute
	private String type;
	/**
	 * This is parsed as an int, so a non-numeric revision value in the document fails to load.
	 */
	@Attribute
	private int revision;
	@Attribute
	private String zalbeRiaVersion;
	/**
	 * This attribute and the other attributes marked required = false stay null when they are
	 * absent from the document.
	 */
	@Attribute(required = false)
	private String authorName;
	@Attribute(required = false)
	private String authorContact;
	@Attribute(required = false)
	private String authorUrl;
	@Attribute
	private String fileUrl;
	@Attribute(required = false)
	private String communityUrl;
	@Attribute(required = false)
	private String bugTrackerUrl;
	@Attribute(required = false)
	private String reportBugUrl;

	public RepositoryFile() {
	}

	/**
	 * Passes every field to the full constructor in declaration order, so the result matches this
	 * object field for field. The String values themselves are shared rather than duplicated.
	 */
	public RepositoryFile copy() {
		return new RepositoryFile(this.id, this.name, this.type, this.revision, this.zalbeRiaVersion,
				this.authorName, this.authorContact, this.authorUrl, this.fileUrl, this.communityUrl,
				this.bugTrackerUrl, this.reportBugUrl);
	}

	public String getAuthorContact() {
		return this.authorContact;
	}

	public String getAuthorName() {
		return this.authorName;
	}

	public String getAuthorUrl() {
		return this.authorUrl;
	}

	public String getZalbeRiaVersion() {
		return this.zalbeRiaVersion;
	}

	public String getBugTrackerUrl() {
		return this.bugTrackerUrl;
	}

	public String getCommunityUrl() {
		return this.communityUrl;
	}

	public String getFileUrl() {
		return this.fileUrl;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getReportBugUrl() {
		return this.reportBugUrl;
	}

	public int getRevision() {
		return this.revision;
	}

	public String getType() {
		return this.type;
	}

	public void setAuthorContact(String authorContact) {
		this.authorContact = authorContact;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}

	public void setZalbeRiaVersion(String zalbeRiaVersion) {
		this.zalbeRiaVersion = zalbeRiaVersion;
	}

	public void setBugTrackerUrl(String bugTrackerUrl) {
		this.bugTrackerUrl = bugTrackerUrl;
	}

	public void setCommunityUrl(String communityUrl) {
		this.communityUrl = communityUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReportBugUrl(String reportBugUrl) {
		this.reportBugUrl = reportBugUrl;
	}

	/**
	 * No range is enforced, so any int, including zero or a negative value, is stored as given.
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The parameter order follows the field declarations, with revision between type and
	 * zalbeRiaVersion. Swapping two String arguments still compiles, so check the order when
	 * adding fields.
	 */
	public RepositoryFile(String id, String name, String type, int revision, String zalbeRiaVersion,
			String authorName, String authorContact, String authorUrl, String fileUrl, String communityUrl,
			String bugTrackerUrl, String reportBugUrl) {
		this();
		this.id = id;
		this.name = name;
		this.type = type;
		this.revision = revision;
		this.zalbeRiaVersion = zalbeRiaVersion;
		this.authorName = authorName;
		this.authorContact = authorContact;
		this.authorUrl = authorUrl;
		this.fileUrl = fileUrl;
		this.communityUrl = communityUrl;
		this.bugTrackerUrl = bugTrackerUrl;
		this.reportBugUrl = reportBugUrl;
	}
}
